/*
 * Binds the views of a PlaylistPlaylistFragment layout to the fragment's fields, wires its click
 * handlers, and clears those fields again. inject looks up each view by id inside source through
 * finder, casts it to the field's type and assigns it. reset nulls the same eight fields. The
 * fragment calls ButterKnife.inject with the root view it has chosen, so the ids are searched only
 * in that view.
 */
package com.sellenia.wamp.fragment.playlist;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sellenia.wamp.R;
import com.sellenia.wamp.widgets.BlurImageView;
import com.sellenia.wamp.widgets.FontTextView;

public class PlaylistPlaylistFragment$$ViewInjector<T extends com.sellenia.wamp.fragment.playlist.PlaylistPlaylistFragment> implements ButterKnife.Injector<T> {
    /**
     * The two background views are looked up as optional, so a layout without them leaves those
     * fields null. Every other id goes through findRequiredView, which fails with the quoted
     * description when the view is missing. castView fails the same way when the view's type does
     * not match the field.
     */
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findOptionalView(source, R.id.artworkBackground, null);
        target.artworkBackground = finder.castView(view, R.id.artworkBackground, "field 'artworkBackground'");
        view = finder.findOptionalView(source, R.id.artworkBackgroundOverlay, null);
        target.artworkBackgroundOverlay = view;
        view = finder.findRequiredView(source, R.id.artwork, "field 'artwork'");
        target.artwork = finder.castView(view, R.id.artwork, "field 'artwork'");
        view = finder.findRequiredView(source, R.id.playButton, "field 'playButton' and method 'playButtonClicked'");
        target.playButton = finder.castView(view, R.id.playButton, "field 'playButton'");
        // Each listener is a DebouncingOnClickListener, which drops a click that follows another
        // too closely. It ignores the clicked view and calls the fragment method directly.
        view.setOnClickListener(
          new DebouncingOnClickListener() {
            @Override public void doClick(
              View p0
            ) {
              target.playButtonClicked();
            }
          });
        view = finder.findRequiredView(source, R.id.playlistName, "field 'playlistName'");
        target.playlistName = finder.castView(view, R.id.playlistName, "field 'playlistName'");
        view = finder.findRequiredView(source, R.id.favoriteButton, "field 'favoriteButton' and method 'favoriteButtonClicked'");
        target.favoriteButton = finder.castView(view, R.id.favoriteButton, "field 'favoriteButton'");
        view.setOnClickListener(
          new DebouncingOnClickListener() {
            @Override public void doClick(
              View p0
            ) {
              target.favoriteButtonClicked();
            }
          });
        // Both favorite and favoriteButton route to favoriteButtonClicked, so tapping either one
        // toggles the same state.
        view = finder.findRequiredView(source, R.id.favorite, "field 'favorite' and method 'favoriteButtonClicked'");
        target.favorite = finder.castView(view, R.id.favorite, "field 'favorite'");
        view.setOnClickListener(
          new DebouncingOnClickListener() {
            @Override public void doClick(
              View p0
            ) {
              target.favoriteButtonClicked();
            }
          });
        view = finder.findRequiredView(source, R.id.offlineSwitch, "field 'offlineSwitch'");
        target.offlineSwitch = finder.castView(view, R.id.offlineSwitch, "field 'offlineSwitch'");
        // The two share views get a click listener but no field, so reset has nothing to clear for
        // them.
        view = finder.findRequiredView(source, R.id.shareButton, "method 'shareButtonClicked'");
        view.setOnClickListener(
          new DebouncingOnClickListener() {
            @Override public void doClick(
              View p0
            ) {
              target.shareButtonClicked();
            }
          });
        view = finder.findRequiredView(source, R.id.share, "method 'shareButtonClicked'");
        view.setOnClickListener(
          new DebouncingOnClickListener() {
            @Override public void doClick(
              View p0
            ) {
              target.shareButtonClicked();
            }
          });
      }

  /**
   * Nulls only the bound fields, so the fragment stops referencing the views. Listeners already
   * set on those views stay attached.
   */
  @Override public void reset(T target) {
    target.artworkBackground = null;
    target.artworkBackgroundOverlay = null;
    target.artwork = null;
    target.playButton = null;
    target.playlistName = null;
    target.favoriteButton = null;
    target.favorite = null;
    target.offlineSwitch = null;
  }
}
