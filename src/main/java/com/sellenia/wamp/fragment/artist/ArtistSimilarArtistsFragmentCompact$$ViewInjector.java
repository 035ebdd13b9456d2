/*
 * Binds the required gridView id to ArtistSimilarArtistsFragmentCompact.mGridView during inject,
 * failing when the layout lacks it, and clears the field in reset.
 */
package com.sellenia.wamp.fragment.artist;

import android.view.View;

import butterknife.ButterKnife;

import com.sellenia.wamp.R;
import com.sellenia.wamp.widgets.NonScrollableGridView;

public class ArtistSimilarArtistsFragmentCompact$$ViewInjector<T extends ArtistSimilarArtistsFragmentCompact> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.gridView, "field 'mGridView'");
    target.mGridView = (NonScrollableGridView) finder.castView(view, R.id.gridView, "field 'mGridView'");
  }

  @Override public void reset(T target) {
    target.mGridView = null;
  }
}
