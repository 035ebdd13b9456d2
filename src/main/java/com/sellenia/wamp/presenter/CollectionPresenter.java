/*
 * Loads a list of items page by page from an RxJava observable supplied by a subclass, appends
 * each page to an in-memory list and forwards it to a collection view. It also saves and restores
 * that list, the paging offset and an all-loaded flag through a Bundle. Loading starts in
 * loadBundleData, which restores saved state when a bundle is given and otherwise fetches from the
 * start, and later pages come from loadMore. Results arrive on the main thread, and success and
 * failure go to a parent presenter when one was given, or straight to the view otherwise.
 */
package com.sellenia.wamp.presenter;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.model.JsonList;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.views.CollectionView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public abstract class CollectionPresenter<T> extends Presenter<CollectionView<T>> {
    private static final String KEY_ITEMS = "items";
    private static final String KEY_ALL_DATA_LOADED = "allDataLoaded";

    /**
     * mOffset grows by each page's limit in processData; within this class mLimit is only saved
     * and restored, so subclasses set and use it.
     */
    protected int mOffset;
    protected int mLimit;

    /**
     * Holds only the most recent load; onDestroy unsubscribes it so a late response does not reach
     * the view after destruction.
     */
    private Subscription mSubscription;

    private List<T> mItems = new ArrayList<>();
    private boolean mAllDataLoaded;

    protected CollectionPresenter(ParentPresenter parentPresenter) {
        super(parentPresenter);
    }

    protected CollectionPresenter(CollectionView<T> arrayView) {
        super(arrayView);
    }

    public List<T> getItems() {
        return mItems;
    }

    @Override
    public boolean hasData() {
        // False when the restored list is null as well as when it is empty, so a bundle without
        // items falls back to a fresh load.
        return mItems != null && !mItems.isEmpty();
    }

    @Override
    public void onDestroy() {
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void loadBundleData(Bundle bundle) {
        // The super call reaches this class's prefix overload by virtual dispatch, so items,
        // offset, limit and the flag are already restored before loadItemsFromBundle checks them.
        super.loadBundleData(bundle);

        if (bundle == null) {
            loadInitial();
        } else {
            loadItemsFromBundle();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void loadBundleData(Bundle bundle, String prefix) {
        super.loadBundleData(bundle, prefix);

        if (bundle != null) {
            prefix = validatePrefix(prefix);
            loadBundleDataSpecific(bundle, prefix);
            // The list comes back as whatever was stored under this key and is null if the key is
            // absent; hasData treats null as no data.
            mItems = (List<T>) bundle.get(prefix + KEY_ITEMS);
            mOffset = bundle.getInt(prefix + "offset");
            mLimit = bundle.getInt(prefix + "limit");
            mAllDataLoaded = bundle.getBoolean(prefix + KEY_ALL_DATA_LOADED);
        }
    }


    public void loadInitial() {
        if (view != null) {
            view.showLoading();
        }

        load();
    }

    private void loadItemsFromBundle() {
        if (!hasData()) {
            // Nothing was restored, so fetch from the start
            loadInitial();
        } else {
            if (view != null) {
                // Replays the restored state to the view: the all-loaded flag first, then every
                // saved item in one call.
                if (mAllDataLoaded) {
                    view.setAllDataLoaded();
                }
                view.addItems(mItems);
                view.setDoneLoading();
            }
        }
    }

    public void loadMore() {
        load();
    }

    private void load() {
        mSubscription = getObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonList<T>>() {
                    @Override
                    public void onNext(JsonList<T> items) {
                        super.onNext(items);

                        processData(items);

                        if (view != null) {
                            view.setDoneLoading();
                            view.hideLoading();
                        }

                        // With a parent presenter, completion is reported upward and the finished
                        // and dataLoaded flags, which are saved with the bundle, are set; without
                        // a parent these flags keep their values.
                        if (parentPresenter != null) {
                            finished = true;
                            dataLoaded = true;
                            parentPresenter.dataLoadedFor(CollectionPresenter.this);
                        }
                    }

                    @Override
                    public void onError(RestError error) {
                        super.onError(error);

                        finished = true;
                        hasError = true;

                        if (parentPresenter != null) {
                            parentPresenter.dataErrorFor(CollectionPresenter.this, error);
                        } else if (view != null && !hasData()) {
                            if (error.isNetworkError()) {
                                view.showNetworkError();
                            } else {
                                view.showError(getErrorMessage());
                            }

                            view.hideLoading();
                        }
                    }
                });
    }

    private void processData(JsonList<T> items) {
        if (items != null) {
            // Advances the offset by the limit the response reports, e.g. offset 40 with a limit
            // of 20 becomes 60, whether or not the page was full.
            mOffset += items.getLimit();
        }

        // A null response counts as the end of the data, as does one reporting that all items were
        // fetched.
        if (items == null || items.hasFetchedAllItems()) {
            mAllDataLoaded = true;
            if (view != null) {
                view.setAllDataLoaded();
            }
        }

        if (items != null && !items.isEmpty()) {
            mItems.addAll(items.getItems());

            if (view != null) {
                view.addItems(items.getItems());
            }
        }
    }

    @Override
    public void saveBundleData(Bundle bundle, String prefix) {
        super.saveBundleData(bundle, prefix);
        prefix = validatePrefix(prefix);
        saveBundleDataSpecific(bundle, prefix);
        // The cast needs the list to be Serializable; mItems starts as an ArrayList, and a
        // restored list is whatever was saved here.
        bundle.putSerializable(prefix + KEY_ITEMS, (Serializable) mItems);
        bundle.putInt(prefix + "offset", mOffset);
        bundle.putInt(prefix + "limit", mLimit);
        bundle.putBoolean(prefix + KEY_ALL_DATA_LOADED, mAllDataLoaded);
    }

    protected abstract void loadBundleDataSpecific(Bundle bundle, String prefix);

    protected abstract void saveBundleDataSpecific(Bundle bundle, String prefix);

    protected abstract String getErrorMessage();

    protected abstract Observable<JsonList<T>> getObservable();

    public abstract void onCreateContextMenu(ContextMenu menu, MenuInflater menuInflater, T item, int position);

    public abstract boolean onContextItemSelected(MenuItem menuItem, FragmentActivity activity, T item);
}
