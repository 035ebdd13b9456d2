/*
 * Binds the promotion element layout's artwork, header and sub-header views into the fragment's
 * fields and routes taps on the container view to containerClicked. inject fills the fields from
 * the given source through ButterKnife's finder, and reset clears them again.
 */
package com.sellenia.wamp.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sellenia.wamp.R;

public class PromotionElementFragment$$ViewInjector<T extends com.sellenia.wamp.fragment.PromotionElementFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.artwork, "field 'mArtwork'");
    target.mArtwork = (ImageView) finder.castView(view, R.id.artwork, "field 'mArtwork'");
    view = (View) finder.findRequiredView(source, R.id.header, "field 'mHeader'");
    target.mHeader = (TextView) finder.castView(view, R.id.header, "field 'mHeader'");
    view = (View) finder.findRequiredView(source, R.id.subHeader, "field 'mSubHeader'");
    target.mSubHeader = (TextView) finder.castView(view, R.id.subHeader, "field 'mSubHeader'");
    // The container view is looked up only to attach its click handler and is kept in no field, so
    // reset leaves it alone.
    view = (View) finder.findRequiredView(source, R.id.container, "method 'containerClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.containerClicked();
        }
      });
  }
  @Override public void reset(T target) {
    target.mArtwork = null;
    target.mHeader = null;
    target.mSubHeader = null;
  }
}
