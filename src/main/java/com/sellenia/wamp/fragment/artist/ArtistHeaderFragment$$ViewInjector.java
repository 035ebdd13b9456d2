/*
 * Binds the artist header layout's views to the fields of ArtistHeaderFragment and attaches click
 * listeners that call its handler methods, then clears those fields again in reset. inject looks
 * up each id in source through the Finder. Only artworkBackground and artworkBackgroundOverlay are
 * optional and may stay null; every other id is required, so a layout without one of them fails
 * during inject. Several pairs of ids call the same handler: favoriteButton and favorite,
 * artistRadioButton and artistRadio, shareButton and share.
 */
package com.sellenia.wamp.fragment.artist;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sellenia.wamp.R;
import com.sellenia.wamp.widgets.BlurImageView;
import com.sellenia.wamp.widgets.FontTextView;

public class ArtistHeaderFragment$$ViewInjector<T extends ArtistHeaderFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Optional lookup with no description, so a layout variant without this id leaves the field
    // null, which the fragment checks before using it.
    view = (View) finder.findOptionalView(source, R.id.artworkBackground, null);
    target.mArtworkBackground = (BlurImageView) finder.castView(view, R.id.artworkBackground, "field 'mArtworkBackground'");
    // The overlay is kept as a plain View, so no cast is needed.
    view = (View) finder.findOptionalView(source, R.id.artworkBackgroundOverlay, null);
    target.mArtworkBackgroundOverlay = view;
    // Required lookup; the description string names the field in the error raised when the id is
    // absent from the layout.
    view = (View) finder.findRequiredView(source, R.id.artwork, "field 'mArtwork'");
    target.mArtwork = (ImageView) finder.castView(view, R.id.artwork, "field 'mArtwork'");
    view = (View) finder.findRequiredView(source, R.id.artistName, "field 'mArtistName'");
    target.mArtistName = (TextView) finder.castView(view, R.id.artistName, "field 'mArtistName'");
    // One lookup serves both the field and the click listener of the same view.
    view = (View) finder.findRequiredView(source, R.id.favoriteButton, "field 'mFavoriteButton' and method 'favoriteButtonClicked'");
    target.mFavoriteButton = (FontTextView) finder.castView(view, R.id.favoriteButton, "field 'mFavoriteButton'");
    // The listener forwards each click to the target's handler; the target is captured here, so
    // clicks after reset still reach the same fragment instance.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.favoriteButtonClicked();
        }
      });
    view = (View) finder.findRequiredView(source, R.id.artistRadioButton, "field 'mArtistRadioButton' and method 'artistRadioButtonClicked'");
    target.mArtistRadioButton = (FontTextView) finder.castView(view, R.id.artistRadioButton, "field 'mArtistRadioButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.artistRadioButtonClicked();
        }
      });
    // A second view that shares artistRadioButtonClicked with artistRadioButton, so both open the
    // same radio action.
    view = (View) finder.findRequiredView(source, R.id.artistRadio, "field 'mArtistRadio' and method 'artistRadioButtonClicked'");
    target.mArtistRadio = (TextView) finder.castView(view, R.id.artistRadio, "field 'mArtistRadio'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.artistRadioButtonClicked();
        }
      });
    // The divider only gets a field; it has no click handler.
    view = (View) finder.findRequiredView(source, R.id.storeDivider, "field 'mStoreDivider'");
    target.mStoreDivider = view;
    view = (View) finder.findRequiredView(source, R.id.storeButton, "field 'mStoreButton' and method 'storeButtonClicked'");
    target.mStoreButton = (FrameLayout) finder.castView(view, R.id.storeButton, "field 'mStoreButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.storeButtonClicked();
        }
      });
    // This view has no field, only a listener, and toggles the favorite exactly like
    // favoriteButton.
    view = (View) finder.findRequiredView(source, R.id.favorite, "method 'favoriteButtonClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.favoriteButtonClicked();
        }
      });
    view = (View) finder.findRequiredView(source, R.id.shareButton, "method 'shareButtonClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.shareButtonClicked();
        }
      });
    // This view shares shareButtonClicked with shareButton, so both open the same share dialog.
    view = (View) finder.findRequiredView(source, R.id.share, "method 'shareButtonClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.shareButtonClicked();
        }
      });
    // The play and biography views are bound for clicks only, so reset has nothing of theirs to
    // clear.
    view = (View) finder.findRequiredView(source, R.id.playButton, "method 'playButtonClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.playButtonClicked();
        }
      });
    view = (View) finder.findRequiredView(source, R.id.biographyButton, "method 'biographyButtonClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.biographyButtonClicked();
        }
      });
  }

  /**
   * Nulls the nine fields set in inject; it does not remove the click listeners set on the views.
   */
  @Override public void reset(T target) {
    target.mArtworkBackground = null;
    target.mArtworkBackgroundOverlay = null;
    target.mArtwork = null;
    target.mArtistName = null;
    target.mFavoriteButton = null;
    target.mArtistRadioButton = null;
    target.mArtistRadio = null;
    target.mStoreDivider = null;
    target.mStoreButton = null;
  }
}
