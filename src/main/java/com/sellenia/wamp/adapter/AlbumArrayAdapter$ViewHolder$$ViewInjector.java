/*
 * Binds the three views of AlbumArrayAdapter.ViewHolder from a row view and clears them again in
 * reset. ButterKnife finds this class by its name when the holder calls ButterKnife.inject, which
 * is why the holder's fields are not private.
 */
package com.sellenia.wamp.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.sellenia.wamp.R;

public class AlbumArrayAdapter$ViewHolder$$ViewInjector<T extends AlbumArrayAdapter.ViewHolder> implements ButterKnife.Injector<T> {

    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with the given field description if the id is missing, so a
        // layout without any of these ids cannot be bound.
        view = (View) finder.findRequiredView(source, R.id.artwork, "field 'artwork'");
        target.artwork = (ImageView) finder.castView(view, R.id.artwork, "field 'artwork'");
        view = (View) finder.findRequiredView(source, R.id.albumTitle, "field 'albumTitle'");
        target.albumTitle = (TextView) finder.castView(view, R.id.albumTitle, "field 'albumTitle'");
        view = (View) finder.findRequiredView(source, R.id.albumArtist, "field 'albumArtist'");
        target.albumArtist = (TextView) finder.castView(view, R.id.albumArtist, "field 'albumArtist'");
    }

    @Override
    public void reset(T target) {
        target.artwork = null;
        target.albumTitle = null;
        target.albumArtist = null;
    }
}
