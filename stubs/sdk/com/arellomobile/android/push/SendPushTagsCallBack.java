// Stand-in for the push SDK's com.arellomobile.android.push.SendPushTagsCallBack (not served from
// Maven Central): the callback that PushManager.sendTagsFromUI reports to.
package com.arellomobile.android.push;

import com.arellomobile.android.push.exception.PushWooshException;

import java.util.Map;

public interface SendPushTagsCallBack {

    void taskStarted();

    void onSentTagsSuccess(Map<String, String> tags);

    void onSentTagsError(PushWooshException e);
}
