/*
 * Album list backed by EditorialModule, built on AlbumsFragment. Type and path arrive in the
 * arguments or the saved state and are read back in loadBundleData. loadData then fetches a page
 * using the inherited offset and limit and passes it to the inherited list observer. The static
 * helpers reuse any fragment already under TAG before creating one.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.sellenia.wamp.module.EditorialModule;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EditorialAlbumsFragment extends AlbumsFragment {
    public static final String TAG = EditorialAlbumsFragment.class.getSimpleName();

    private static final String ARG_TYPE = "type";
    private static final String ARG_PATH = "path";

    private String mType;
    private String mPath;

    /**
     * Public methods
     */
    public static EditorialAlbumsFragment getInstance(FragmentManager fragmentManager, String type, String path,
                                                      boolean endless, boolean scrollable, int numberOfItems) {
        EditorialAlbumsFragment fragment = (EditorialAlbumsFragment) fragmentManager.findFragmentByTag(TAG);

        if (fragment == null) {
            fragment = EditorialAlbumsFragment.newInstance(type, path, endless, scrollable, numberOfItems);
        }

        return fragment;
    }

    public static EditorialAlbumsFragment newInstance(String type, String path, boolean endless, boolean scrollable, int numberOfItems) {
        EditorialAlbumsFragment fragment = new EditorialAlbumsFragment();

        Bundle args = new Bundle();
        args.putBoolean("endless", endless);
        // numberOfItems is stored under the "limit" key.
        args.putInt("limit", numberOfItems);
        args.putString(ARG_PATH, path);
        args.putBoolean("scrollable", scrollable);
        args.putString(ARG_TYPE, type);

        fragment.setArguments(args);

        return fragment;
    }

    public static void showInstance(FragmentManager fragmentManager, String type, String path, boolean endless,
                                    boolean scrollable, int numberOfItems, int containerViewId) {
        EditorialAlbumsFragment fragment = (EditorialAlbumsFragment) fragmentManager.findFragmentByTag(TAG);

        if (fragment == null) {
            fragment = EditorialAlbumsFragment.newInstance(type, path, endless, scrollable, numberOfItems);

            fragmentManager.beginTransaction()
                    .replace(containerViewId, fragment, TAG)
                    .commit();
        } else {
            // An existing fragment only gets its visible-item count updated; type, path and flags
            // from this call are ignored, and no transaction runs.
            fragment.setNumberOfVisibleItems(numberOfItems);
        }
    }

    /**
     * Fragment lifecycle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same keys as the arguments, so loadBundleData reads either bundle the
        // same way.
        outState.putString(ARG_PATH, mPath);
        outState.putString(ARG_TYPE, mType);
    }

    @Override
    protected void loadBundleData(Bundle bundle) {
        super.loadBundleData(bundle);

        mPath = bundle.getString(ARG_PATH);
        mType = bundle.getString(ARG_TYPE);
    }

    @Override
    protected void loadData() {
        // Kept in mSubscription, and results go to mJsonListObserver.
        mSubscription = EditorialModule.getInstance().getAlbums(mType, mPath, mOffset, mLimit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mJsonListObserver);
    }

    @Override
    public String getSectionName() {
        // E.g. a path of "pop" gives "Albums/pop".
        return "Albums/" + mPath;
    }

    @Override
    public String getUniqueFragmentId() {
        // E.g. type "new", path "pop", endless true, scrollable false appends
        // "__new_pop_true_false" to the parent id; the separator in the format plus the leading
        // "_" make the double underscore.
        return String.format("%s_%s", super.getUniqueFragmentId(), "_" + mType + "_" + mPath + "_" + mEndless + "_" + mScrollable);
    }
}
