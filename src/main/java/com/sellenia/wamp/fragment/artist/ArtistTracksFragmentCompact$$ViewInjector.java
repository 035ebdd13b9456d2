/*
 * Binds the compact track list: inject finds the required listView in source and stores it, cast
 * to NonScrollableListView, on the target, and reset clears that field again.
 */
package com.sellenia.wamp.fragment.artist;

import android.view.View;

import butterknife.ButterKnife;

import com.sellenia.wamp.R;
import com.sellenia.wamp.widgets.NonScrollableListView;

public class ArtistTracksFragmentCompact$$ViewInjector<T extends ArtistTracksFragmentCompact> implements ButterKnife.Injector<T> {
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.listView, "field 'mListView'");
        target.mListView = (NonScrollableListView) finder.castView(view, R.id.listView, "field 'mListView'");
    }

    public void reset(T target) {
        target.mListView = null;
    }
}
