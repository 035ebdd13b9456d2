/*
 * Wires ArtistDiscographyFragment to its layout. inject looks up the scroll view, header
 * container, progress bar and five divider views by id and stores them in the fragment's fields.
 * It then attaches click listeners to five section-title views, each calling the matching
 * *MoreClicked method on the fragment. reset nulls only the stored fields; the click listeners
 * stay on the title views, which are never kept in fields.
 */
package com.sellenia.wamp.fragment.artist;

import android.view.View;

import butterknife.ButterKnife;

import com.sellenia.wamp.R;

public class ArtistDiscographyFragment$$ViewInjector<T extends com.sellenia.wamp.fragment.artist.ArtistDiscographyFragment>
        implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Each findRequiredView fails, naming the quoted field or method, when its id is absent
        // from source, and castView fails when the view has the wrong type. A layout mismatch
        // therefore surfaces during inject rather than at first use.
        view = finder.findRequiredView(source, R.id.scrollView, "field 'mScrollView'");
        target.mScrollView = finder.castView(view, R.id.scrollView, "field 'mScrollView'");
        view = finder.findRequiredView(source, R.id.artistDiscographyHeader, "field 'mArtistHeader'");
        target.mArtistHeader = finder.castView(view, R.id.artistDiscographyHeader, "field 'mArtistHeader'");
        view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
        target.mProgressBar = finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
        view = finder.findRequiredView(source, R.id.tracksDivider, "field 'tracksDivider'");
        // The divider fields are typed as plain View, so the found view is assigned without a
        // cast.
        target.tracksDivider = view;
        view = finder.findRequiredView(source, R.id.albumsDivider, "field 'albumsDivider'");
        target.albumsDivider = view;
        view = finder.findRequiredView(source, R.id.epsAndSinglesDivider, "field 'epsAndSinglesDivider'");
        target.epsAndSinglesDivider = view;
        view = finder.findRequiredView(source, R.id.otherAlbumsDivider, "field 'otherAlbumsDivider'");
        target.otherAlbumsDivider = view;
        view = finder.findRequiredView(source, R.id.similarArtistsDivider, "field 'similarArtistsDivider'");
        target.similarArtistsDivider = view;
        // Title views serve only as click targets and are not stored; the view local is reused for
        // each lookup.
        view = finder.findRequiredView(source, R.id.tracksTitle, "method 'tracksMoreClicked'");
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override
                    public void doClick(
                            android.view.View view) {
                        target.tracksMoreClicked();
                    }
                });
        view = finder.findRequiredView(source, R.id.albumsTitle, "method 'albumsMoreClicked'");
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override
                    public void doClick(
                            android.view.View view) {
                        target.albumsMoreClicked();
                    }
                });
        view = finder.findRequiredView(source, R.id.epsAndSinglesTitle, "method 'epsAndSinglesMoreClicked'");
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override
                    public void doClick(
                            android.view.View view) {
                        target.epsAndSinglesMoreClicked();
                    }
                });
        view = finder.findRequiredView(source, R.id.otherAlbumsTitle, "method 'otherAlbumsMoreClicked'");
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override
                    public void doClick(
                            android.view.View view) {
                        target.otherAlbumsMoreClicked();
                    }
                });
        view = finder.findRequiredView(source, R.id.similarArtistsTitle, "method 'similarArtistsMoreClicked'");
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override
                    public void doClick(
                            android.view.View view) {
                        target.similarArtistsMoreClicked();
                    }
                });
    }

    @Override
    public void reset(T target) {
        // Only the fields set by inject are cleared; each title view's listener still references
        // target until that view is released.
        target.mScrollView = null;
        target.mArtistHeader = null;
        target.mProgressBar = null;
        target.tracksDivider = null;
        target.albumsDivider = null;
        target.epsAndSinglesDivider = null;
        target.otherAlbumsDivider = null;
        target.similarArtistsDivider = null;
    }
}
