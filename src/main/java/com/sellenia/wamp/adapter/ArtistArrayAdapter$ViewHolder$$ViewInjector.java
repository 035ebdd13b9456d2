/*
 * Binds the artwork and artist name views of ArtistArrayAdapter.ViewHolder from a row view and
 * sets them back to null in reset. ButterKnife looks this class up by name from the holder's
 * inject call, and the target fields must stay non-private for these assignments.
 */
package com.sellenia.wamp.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.sellenia.wamp.R;

public class ArtistArrayAdapter$ViewHolder$$ViewInjector<T extends ArtistArrayAdapter.ViewHolder> implements ButterKnife.Injector<T> {

    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = (View) finder.findRequiredView(source, R.id.artwork, "field 'artwork'");
        target.artwork = (ImageView) finder.castView(view, R.id.artwork, "field 'artwork'");
        view = (View) finder.findRequiredView(source, R.id.artistName, "field 'artistName'");
        target.artistName = (TextView) finder.castView(view, R.id.artistName, "field 'artistName'");
    }

    @Override
    public void reset(T target) {
        target.artwork = null;
        target.artistName = null;
    }
}
