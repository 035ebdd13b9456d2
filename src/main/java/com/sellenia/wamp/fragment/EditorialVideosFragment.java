/*
 * Lists videos from EditorialModule.getVideos for an editorial type and path, relying on
 * VideosFragment for paging, the result observer and the subscription. newInstance stores the
 * endless and scrollable flags, the limit, the path and the type as arguments, and loadBundleData
 * reads type and path back after the parent. showInstance adds a new fragment under TAG or changes
 * only the visible item count of an existing one, while getInstance never adds to the manager.
 * Path and type are written to saved state under the argument keys.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.sellenia.wamp.module.EditorialModule;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EditorialVideosFragment extends VideosFragment {
    public static final String TAG = EditorialVideosFragment.class.getSimpleName();

    private static final String ARG_TYPE = "type";
    private static final String ARG_PATH = "path";

    private String mType;
    private String mPath;

    public static EditorialVideosFragment getInstance(FragmentManager fm,
                                                      String type,
                                                      String path,
                                                      boolean endless,
                                                      boolean scrollable,
                                                      int limit) {
        // An existing fragment under TAG is returned unchanged, whatever type, path or flags are
        // passed.
        EditorialVideosFragment fragment = (EditorialVideosFragment) fm.findFragmentByTag(TAG);

        if (fragment == null) {
            fragment = newInstance(type, path, endless, scrollable, limit);
        }

        return fragment;
    }

    public static EditorialVideosFragment newInstance(String type,
                                                      String path,
                                                      boolean endless,
                                                      boolean scrollable,
                                                      int limit) {
        EditorialVideosFragment fragment = new EditorialVideosFragment();
        Bundle args = new Bundle();
        args.putBoolean("endless", endless);
        args.putInt("limit", limit);
        args.putString(ARG_PATH, path);
        args.putBoolean("scrollable", scrollable);
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);

        return fragment;
    }

    public static EditorialVideosFragment showInstance(FragmentManager fm,
                                                       String type,
                                                       String path,
                                                       boolean endless,
                                                       boolean scrollable,
                                                       int limit,
                                                       int containerViewId) {
        EditorialVideosFragment fragment = (EditorialVideosFragment) fm.findFragmentByTag(TAG);

        if (fragment == null) {
            fragment = newInstance(type, path, endless, scrollable, limit);

            // Replacing the container content and tagging with TAG makes this fragment the one
            // later lookups return; the commit runs asynchronously.
            fm.beginTransaction()
                    .replace(containerViewId, fragment, TAG)
                    .commit();
        } else {
            // Only the number of visible items follows the new limit; type, path and flags remain
            // those of the first creation.
            fragment.setNumberOfVisibleItems(limit);
        }

        return fragment;
    }

    @Override
    public String getUniqueFragmentId() {
        // The id repeats the underscore at the join: base "B", type "featured", path "p", endless
        // false and scrollable true give "B__featured_p_false_true".
        return String.format("%s_%s",
                super.getUniqueFragmentId(),
                "_" + mType + "_" + mPath + "_" + mEndless + "_" + mScrollable);
    }

    @Override
    protected void loadBundleData(Bundle bundle) {
        // Requires a non-null bundle; path and type are read after the parent's own keys.
        super.loadBundleData(bundle);

        mPath = bundle.getString(ARG_PATH);
        mType = bundle.getString(ARG_TYPE);
    }

    @Override
    protected void loadData() {
        // Fetches the window starting at mOffset of size mLimit off the main thread and delivers
        // it to the parent's mJsonListObserver.
        mSubscription = EditorialModule.getInstance().getVideos(mType, mPath, mOffset, mLimit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mJsonListObserver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the argument keys, so the saved bundle carries path and type next to the
        // parent's state.
        outState.putString(ARG_PATH, mPath);
        outState.putString(ARG_TYPE, mType);
    }
}
