package com.sellenia.wamp.fragment.album;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sellenia.wamp.R;
import com.sellenia.wamp.widgets.BlurImageView;
import com.sellenia.wamp.widgets.FontTextView;

/**
 * Wires the annotated views and click handlers of AlbumAlbumFragment. inject and reset must run
 * against the same target, and reset clears only the fields, not the listeners.
 */
public class AlbumAlbumFragment$$ViewInjector<T extends AlbumAlbumFragment> implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findOptionalView(source, R.id.artworkBackground, null);
        target.mArtworkBackground = finder.castView(view, R.id.artworkBackground, "field 'mArtworkBackground'");
        // The overlay field is declared as a plain View, so the found view is stored without a
        // cast.
        view = finder.findOptionalView(source, R.id.artworkBackgroundOverlay, null);
        target.mArtworkBackgroundOverlay = view;
        view = finder.findRequiredView(source, R.id.artwork, "field 'mArtwork'");
        target.mArtwork = finder.castView(view, R.id.artwork, "field 'mArtwork'");
        // The description names both the field and the click method because one lookup serves both
        // the field and the listener.
        view = finder.findRequiredView(source, R.id.playButton, "field 'mPlayButton' and method 'playButtonClicked'");
        target.mPlayButton = finder.castView(view, R.id.playButton, "field 'mPlayButton'");
        // A debouncing listener, so rapid repeated taps do not start several plays at once.
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0
                    ) {
                        target.playButtonClicked();
                    }
                });
        view = finder.findRequiredView(source, R.id.albumTitle, "field 'mAlbumTitle'");
        target.mAlbumTitle = finder.castView(view, R.id.albumTitle, "field 'mAlbumTitle'");
        view = finder.findRequiredView(source, R.id.albumArtist, "field 'mAlbumArtist' and method 'albumArtistClicked'");
        target.mAlbumArtist = finder.castView(view, R.id.albumArtist, "field 'mAlbumArtist'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0
                    ) {
                        target.albumArtistClicked();
                    }
                });
        view = finder.findRequiredView(source, R.id.albumInfo, "field 'mAlbumInfo'");
        target.mAlbumInfo = finder.castView(view, R.id.albumInfo, "field 'mAlbumInfo'");
        view = finder.findRequiredView(source, R.id.favoriteButton, "field 'mFavoriteButton' and method 'favoriteButtonClicked'");
        target.mFavoriteButton = finder.castView(view, R.id.favoriteButton, "field 'mFavoriteButton'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0
                    ) {
                        target.favoriteButtonClicked();
                    }
                });
        // This second view also routes to favoriteButtonClicked, so the text label and the icon
        // button toggle the same state.
        view = finder.findRequiredView(source, R.id.favorite, "field 'mFavorite' and method 'favoriteButtonClicked'");
        target.mFavorite = finder.castView(view, R.id.favorite, "field 'mFavorite'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0
                    ) {
                        target.favoriteButtonClicked();
                    }
                });
        view = finder.findRequiredView(source, R.id.offlineSwitch, "field 'mOfflineSwitch'");
        target.mOfflineSwitch = finder.castView(view, R.id.offlineSwitch, "field 'mOfflineSwitch'");
        // The share views have no field, only a click handler, so reset has nothing to clear for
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
     * Clears exactly the ten fields assigned in inject. The views keep their listeners, which
     * still hold the target.
     */
    @Override public void reset(T target) {
        target.mArtworkBackground = null;
        target.mArtworkBackgroundOverlay = null;
        target.mArtwork = null;
        target.mPlayButton = null;
        target.mAlbumTitle = null;
        target.mAlbumArtist = null;
        target.mAlbumInfo = null;
        target.mFavoriteButton = null;
        target.mFavorite = null;
        target.mOfflineSwitch = null;
    }
}
