/*
 * Binds the biography dialog's name and biography text views, found by id in a source view, into
 * the target's fields; reset nulls both so the target no longer holds those views.
 */
package com.sellenia.wamp.fragment.artist;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.sellenia.wamp.R;

public class ArtistBiographyDialog$$ViewInjector<T extends com.sellenia.wamp.fragment.artist.ArtistBiographyDialog>
        implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with the quoted field description when the id is missing from
        // source, and castView fails when the view is not a TextView, so a mismatched layout fails
        // during inject.
        view = finder.findRequiredView(source, R.id.artistName, "field 'mArtistNameTextView'");
        target.mArtistNameTextView = finder.castView(view, R.id.artistName, "field 'mArtistNameTextView'");
        view = finder.findRequiredView(source, R.id.artistBiography, "field 'mArtistBiographyTextView'");
        target.mArtistBiographyTextView =
                finder.castView(view, R.id.artistBiography, "field 'mArtistBiographyTextView'");
    }

    @Override
    public void reset(T target) {
        target.mArtistNameTextView = null;
        target.mArtistBiographyTextView = null;
    }
}
