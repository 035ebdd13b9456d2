/*
 * Lists playlists that EditorialModule.getPlaylists returns for an editorial type and path; paging
 * state, the result observer and the subscription come from PlaylistsFragment. newInstance packs
 * the list flags, the limit, the type and the path into the arguments, and loadBundleData reads
 * type and path back after the parent reads its own keys. getInstance and showInstance first look
 * for an existing fragment under TAG; only showInstance adds a new one to the manager.
 * onSaveInstanceState writes path and type under the same keys the arguments use.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.sellenia.wamp.module.EditorialModule;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EditorialPlaylistsFragment extends PlaylistsFragment {
    public static final String TAG = EditorialPlaylistsFragment.class.getSimpleName();

    /**
     * The keys for endless, limit, scrollable and useList are written as literal strings in
     * newInstance and are not declared here.
     */
    private static final String ARG_TYPE = "type";
    private static final String ARG_PATH = "path";

    private String mType;
    private String mPath;

    public static EditorialPlaylistsFragment getInstance(FragmentManager fm,
                                                         String type,
                                                         String path,
                                                         boolean endless,
                                                         boolean scrollable,
                                                         int limit,
                                                         boolean useList) {
        // A fragment found under TAG keeps its original arguments; the parameters are used only
        // when a new one is created.
        EditorialPlaylistsFragment fragment = (EditorialPlaylistsFragment) fm.findFragmentByTag(TAG);

        if (fragment == null) {
            fragment = newInstance(type, path, endless, scrollable, limit, useList);
        }

        return fragment;
    }

    public static EditorialPlaylistsFragment newInstance(String type,
                                                         String path,
                                                         boolean endless,
                                                         boolean scrollable,
                                                         int limit,
                                                         boolean useList) {
        EditorialPlaylistsFragment fragment = new EditorialPlaylistsFragment();
        Bundle args = new Bundle();
        args.putBoolean("endless", endless);
        args.putInt("limit", limit);
        args.putString(ARG_PATH, path);
        args.putBoolean("scrollable", scrollable);
        args.putString(ARG_TYPE, type);
        args.putBoolean("useList", useList);
        fragment.setArguments(args);

        return fragment;
    }

    public static EditorialPlaylistsFragment showInstance(FragmentManager fm,
                                                          String type,
                                                          String path,
                                                          boolean endless,
                                                          boolean scrollable,
                                                          int limit,
                                                          int containerViewId,
                                                          boolean useList) {
        EditorialPlaylistsFragment fragment = (EditorialPlaylistsFragment) fm.findFragmentByTag(TAG);

        // The new fragment replaces whatever sits in containerViewId and is tagged TAG so later
        // lookups find it; commit runs asynchronously, so the manager may not list it immediately.
        if (fragment == null) {
            fragment = newInstance(type, path, endless, scrollable, limit, useList);

            fm.beginTransaction()
                    .replace(containerViewId, fragment, TAG)
                    .commit();
        } else {
            // For an existing fragment only the visible item count changes; type, path and flags
            // stay as first created.
            fragment.setNumberOfVisibleItems(limit);
        }

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written after the parent's state so the bundle carries both the parent's keys and path
        // and type.
        outState.putString(ARG_PATH, mPath);
        outState.putString(ARG_TYPE, mType);
    }

    @Override
    public String getSectionName() {
        // For path "new" this gives "Playlists/new".
        return "Playlists/" + mPath;
    }

    @Override
    public String getUniqueFragmentId() {
        // The appended part starts with "_", so the separator doubles. With base "B", type
        // "featured", path "p" and flags true, false, true the id is
        // "B__featured_p_true_false_true".
        return String.format("%s_%s",
                super.getUniqueFragmentId(),
                "_" + mType + "_" + mPath + "_" + mEndless + "_" + mScrollable + "_" + mUseList);
    }

    @Override
    protected void loadBundleData(Bundle bundle) {
        // The bundle must be non-null, since its path and type are read without a check.
        super.loadBundleData(bundle);

        mPath = bundle.getString(ARG_PATH);
        mType = bundle.getString(ARG_TYPE);
    }

    @Override
    protected void loadData() {
        // mOffset and mLimit come from the parent's paging; results go to the parent's
        // mJsonListObserver on the main thread.
        mSubscription = EditorialModule.getInstance().getPlaylists(mType, mPath, mOffset, mLimit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mJsonListObserver);
    }
}
