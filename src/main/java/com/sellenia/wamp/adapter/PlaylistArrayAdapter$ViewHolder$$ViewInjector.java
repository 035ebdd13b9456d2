/*
 * Wires the five @InjectView fields of PlaylistArrayAdapter.ViewHolder for ButterKnife. inject
 * looks up each view id in the source, requires it to be present, and casts it to the field's
 * type. reset sets the same five fields back to null.
 */
package com.sellenia.wamp.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.sellenia.wamp.R;

public class PlaylistArrayAdapter$ViewHolder$$ViewInjector<T extends PlaylistArrayAdapter.ViewHolder> implements ButterKnife.Injector<T> {
    @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
        View view;
        // findRequiredView fails if the id is missing from the inflated layout; the description
        // string names the field in that failure.
        view = finder.findRequiredView(source, R.id.artwork, "field 'artwork'");
        target.artwork = finder.castView(view, R.id.artwork, "field 'artwork'");
        view = finder.findRequiredView(source, R.id.name, "field 'name'");
        target.name = finder.castView(view, R.id.name, "field 'name'");
        view = finder.findRequiredView(source, R.id.count, "field 'count'");
        target.count = finder.castView(view, R.id.count, "field 'count'");
        view = finder.findRequiredView(source, R.id.createdBy, "field 'createdBy'");
        target.createdBy = finder.castView(view, R.id.createdBy, "field 'createdBy'");
        view = finder.findRequiredView(source, R.id.duration, "field 'duration'");
        target.duration = finder.castView(view, R.id.duration, "field 'duration'");
    }

    /**
     * Clears the same five fields that inject set, so the holder stops referring to the row's
     * views.
     */
    @Override public void reset(T target) {
        target.artwork = null;
        target.name = null;
        target.count = null;
        target.createdBy = null;
        target.duration = null;
    }
}
