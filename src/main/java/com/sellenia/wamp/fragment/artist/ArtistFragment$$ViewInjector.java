/*
 * Binds the artist fragment's content container and progress bar from its inflated layout through
 * ButterKnife. Both views are required, so a layout lacking either id fails binding, and reset
 * clears both references.
 */
package com.sellenia.wamp.fragment.artist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.sellenia.wamp.R;

public class ArtistFragment$$ViewInjector<T extends ArtistFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.container, "field 'mContainer'");
    target.mContainer = finder.castView(view, R.id.container, "field 'mContainer'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
    target.mProgressBar = finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
  }

  /**
   * Nulls both views so the fragment holds no references to a destroyed view hierarchy.
   */
  @Override public void reset(T target) {
    target.mContainer = null;
    target.mProgressBar = null;
  }
}
