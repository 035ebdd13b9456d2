/*
 * Binds and unbinds the grid of an ArtistAlbumsFragmentCompact so the fragment can reach it
 * through mGridView.
 */
package com.sellenia.wamp.fragment.artist;

import android.view.View;

import butterknife.ButterKnife;

import com.sellenia.wamp.R;

public class ArtistAlbumsFragmentCompact$$ViewInjector<T extends ArtistAlbumsFragmentCompact>
        implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, T target, Object source) {
        View view;
        // The quoted field name only appears in the error ButterKnife raises when R.id.gridView is
        // missing or is not the field's type.
        view = finder.findRequiredView(source, R.id.gridView, "field 'mGridView'");
        target.mGridView = finder.castView(view, R.id.gridView, "field 'mGridView'");
    }

    @Override
    public void reset(T target) {
        target.mGridView = null;
    }
}
