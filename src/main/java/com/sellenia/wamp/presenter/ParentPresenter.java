/*
 * Presenter that child presenters notify when their data load succeeds or fails.
 */
package com.sellenia.wamp.presenter;

import com.sellenia.wamp.rest.RestError;

public abstract class ParentPresenter extends Presenter {
    protected ParentPresenter() {
        super();
    }

    public abstract void dataLoadedFor(Presenter presenter);

    public abstract void dataErrorFor(Presenter presenter, RestError error);
}
