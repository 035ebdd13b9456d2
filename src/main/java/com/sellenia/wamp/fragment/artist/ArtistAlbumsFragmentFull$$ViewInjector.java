/*
 * Binds the grid and the progress bar of an ArtistAlbumsFragmentFull by id, and reset clears both
 * fields again.
 */
package com.sellenia.wamp.fragment.artist;

import android.view.View;

import butterknife.ButterKnife;

import com.sellenia.wamp.R;

public class ArtistAlbumsFragmentFull$$ViewInjector<T extends ArtistAlbumsFragmentFull>
        implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.gridView, "field 'mGridView'");
        target.mGridView = finder.castView(view, R.id.gridView, "field 'mGridView'");
        // The progress bar is bound the same way as the grid; showLoading and hideLoading switch
        // visibility between the two.
        view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
        target.mProgressBar = finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
    }

    @Override
    public void reset(T target) {
        target.mGridView = null;
        target.mProgressBar = null;
    }
}
