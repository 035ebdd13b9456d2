// Stand-in for the push SDK's com.arellomobile.android.push.exception.PushWooshException (not
// served from Maven Central). The app only names the type, in SendPushTagsCallBack.onSentTagsError.
package com.arellomobile.android.push.exception;

public class PushWooshException extends Exception {

    public PushWooshException(String message) {
        super(message);
    }
}
