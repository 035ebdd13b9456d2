/*
 * Base for presenters that hold either a view of type V or a parent presenter, plus three status
 * flags (data loaded, finished, has error) saved to and restored from a Bundle under optionally
 * prefixed keys. The no-prefix load and save methods delegate to the prefix overloads, so
 * subclasses override the overloads and call super before adding their own keys. Lifecycle hooks
 * are empty defaults.
 */
package com.sellenia.wamp.presenter;

import android.os.Bundle;

public abstract class Presenter<V> {
    private static final String ARG_DATA_LOADED = "dataLoaded";
    private static final String ARG_FINISHED = "finished";
    private static final String ARG_HAS_ERROR = "hasError";

    protected V view;
    protected ParentPresenter parentPresenter;

    protected boolean dataLoaded;
    protected boolean finished;
    protected boolean hasError;

    protected Presenter() {
    }

    protected Presenter(V view) {
        this.view = view;
    }

    protected Presenter(ParentPresenter parentPresenter) {
        this.parentPresenter = parentPresenter;
    }

    /**
     * Turns a prefix into a key prefix: null or empty gives none, and "list" gives "list_", so the
     * flag key becomes "list_dataLoaded".
     */
    protected String validatePrefix(String prefix) {
        if (prefix == null || prefix.isEmpty()) {
            prefix = "";
        } else {
            prefix += "_";
        }

        return prefix;
    }

    public abstract String getUniqueId();

    public void loadBundleData(Bundle bundle) {
        loadBundleData(bundle, "");
    }

    public void loadBundleData(Bundle bundle, String prefix) {
        if (bundle != null) {
            prefix = validatePrefix(prefix);
            dataLoaded = bundle.getBoolean(prefix + ARG_DATA_LOADED);
            finished = bundle.getBoolean(prefix + ARG_FINISHED);
            hasError = bundle.getBoolean(prefix + ARG_HAS_ERROR);
        }
    }

    public void saveBundleData(Bundle bundle) {
        saveBundleData(bundle, "");
    }

    public void saveBundleData(Bundle bundle, String prefix) {
        prefix = validatePrefix(prefix);
        bundle.putBoolean(prefix + ARG_DATA_LOADED, dataLoaded);
        bundle.putBoolean(prefix + ARG_FINISHED, finished);
        bundle.putBoolean(prefix + ARG_HAS_ERROR, hasError);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public abstract boolean hasData();
}
