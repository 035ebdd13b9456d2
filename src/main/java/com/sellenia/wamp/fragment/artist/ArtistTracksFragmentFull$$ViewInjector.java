/*
 * Binds the full track list and its progress bar: inject looks each view up by id in source, casts
 * it and stores it on the target, and reset sets both fields back to null.
 */
package com.sellenia.wamp.fragment.artist;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.sellenia.wamp.R;

public class ArtistTracksFragmentFull$$ViewInjector<T extends ArtistTracksFragmentFull> implements ButterKnife.Injector<T> {
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Fails if the layout has no view with this id, naming mListView in the message.
        view = finder.findRequiredView(source, R.id.listView, "field 'mListView'");
        target.mListView = (ListView) finder.castView(view, R.id.listView, "field 'mListView'");
        view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
        target.mProgressBar = (ProgressBar) finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
    }

    public void reset(T target) {
        target.mListView = null;
        target.mProgressBar = null;
    }
}
