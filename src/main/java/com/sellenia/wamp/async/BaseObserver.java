/*
 * Base Rx observer that notes whether onNext ever ran and passes that flag to
 * onCompleted(boolean). Every error is funnelled into onError(RestError), which prints it and
 * marks it handled when the invalid-session handler accepts it.
 */
package com.sellenia.wamp.async;

import com.sellenia.wamp.rest.InvalidSessionHandler;
import com.sellenia.wamp.rest.RestError;

import rx.Observer;

public class BaseObserver<T> implements Observer<T> {
    private boolean haveResult;

    @Override
    public void onCompleted() {
        onCompleted(haveResult);
    }

    public void onCompleted(boolean haveResult) {
    }

    @Override
    public final void onError(Throwable e) {
        // Any other throwable reaches onError(RestError) as the cause of a RestError.
        if (e instanceof RestError) {
            onError((RestError) e);
        } else {
            RestError error = new RestError();
            error.initCause(e);
            onError(error);
        }
    }

    public void onError(RestError e) {
        e.printStackTrace();

        InvalidSessionHandler sessionHandler = InvalidSessionHandler.getInstance();
        // Subclasses that override onError(RestError) lose this session handling unless they call
        // super.
        if (sessionHandler.handleException(e)) {
            e.setHandled(true);
        }
    }

    @Override
    public void onNext(T t) {
        haveResult = true;
    }
}
