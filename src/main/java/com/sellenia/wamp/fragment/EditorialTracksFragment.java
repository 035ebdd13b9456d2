/*
 * Lists tracks that EditorialModule.getTracks returns for an editorial type and path, building on
 * TracksFragment for paging, the result observer and the subscription. newInstance stores the
 * endless and scrollable flags, the limit, the path and the type as arguments, and loadBundleData
 * restores type and path after the parent's keys. getInstance and showInstance reuse a fragment
 * found under TAG and otherwise create one; only showInstance commits it to the manager.
 * getPlayContext and getPlayContextId both return null.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.sellenia.wamp.enums.PlayContext;
import com.sellenia.wamp.module.EditorialModule;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EditorialTracksFragment extends TracksFragment {
    public static final String TAG = EditorialTracksFragment.class.getSimpleName();

    private static final String ARG_TYPE = "type";
    private static final String ARG_PATH = "path";

    private String mType;
    private String mPath;

    public static EditorialTracksFragment getInstance(FragmentManager fm,
                                                      String type,
                                                      String path,
                                                      boolean endless,
                                                      boolean scrollable,
                                                      int limit) {
        // When a fragment already exists under TAG, every parameter is ignored.
        EditorialTracksFragment fragment = (EditorialTracksFragment) fm.findFragmentByTag(TAG);

        if (fragment == null) {
            fragment = newInstance(type, path, endless, scrollable, limit);
        }

        return fragment;
    }

    public static EditorialTracksFragment newInstance(String type,
                                                      String path,
                                                      boolean endless,
                                                      boolean scrollable,
                                                      int limit) {
        EditorialTracksFragment fragment = new EditorialTracksFragment();
        Bundle args = new Bundle();
        args.putBoolean("endless", endless);
        args.putInt("limit", limit);
        args.putString(ARG_PATH, path);
        args.putBoolean("scrollable", scrollable);
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);

        return fragment;
    }

    public static EditorialTracksFragment showInstance(FragmentManager fm,
                                                       String type,
                                                       String path,
                                                       boolean endless,
                                                       boolean scrollable,
                                                       int limit,
                                                       int containerViewId) {
        EditorialTracksFragment fragment = (EditorialTracksFragment) fm.findFragmentByTag(TAG);

        // Unlike the playlist and video variants, an existing fragment is returned without
        // updating its limit.
        if (fragment == null) {
            fragment = newInstance(type, path, endless, scrollable, limit);

            // Tagging with TAG lets later getInstance or showInstance calls find this fragment;
            // the commit is asynchronous.
            fm.beginTransaction()
                    .replace(containerViewId, fragment, TAG)
                    .commit();
        }

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Path and type go in after the parent's state, under the same keys newInstance uses.
        outState.putString(ARG_PATH, mPath);
        outState.putString(ARG_TYPE, mType);
    }

    @Override
    public PlayContext getPlayContext() {
        // No play context is given for editorial tracks; callers of this override receive null.
        return null;
    }

    @Override
    public String getPlayContextId() {
        return null;
    }

    @Override
    public String getSectionName() {
        // For path "top" the section name is "Tracks/top".
        return "Tracks/" + mPath;
    }

    @Override
    public String getUniqueFragmentId() {
        // The format separator plus the leading "_" gives a double underscore: base "B", type
        // "featured", path "p", endless true and scrollable false yield
        // "B__featured_p_true_false".
        return String.format("%s_%s",
                super.getUniqueFragmentId(),
                "_" + mType + "_" + mPath + "_" + mEndless + "_" + mScrollable);
    }

    @Override
    protected void loadBundleData(Bundle bundle) {
        // The parent reads its own keys first; path and type are then read with no null check on
        // the bundle.
        super.loadBundleData(bundle);

        mPath = bundle.getString(ARG_PATH);
        mType = bundle.getString(ARG_TYPE);
    }

    @Override
    protected void loadData() {
        // Requests the page at mOffset with size mLimit; the parent's mJsonListObserver receives
        // the list on the main thread.
        mSubscription = EditorialModule.getInstance().getTracks(mType, mPath, mOffset, mLimit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mJsonListObserver);
    }
}
