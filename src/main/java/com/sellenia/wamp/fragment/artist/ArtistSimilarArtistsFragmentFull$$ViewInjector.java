/*
 * Binds the similar-artists fragment's grid and progress bar: inject looks each view up by id in
 * source, casts it and stores it on the target, and reset clears both fields so the target keeps
 * no views.
 */
package com.sellenia.wamp.fragment.artist;

import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.sellenia.wamp.R;

public class ArtistSimilarArtistsFragmentFull$$ViewInjector<T extends ArtistSimilarArtistsFragmentFull> implements ButterKnife.Injector<T> {
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // A missing id fails here, and the quoted field name goes into the error message.
        view = finder.findRequiredView(source, R.id.gridView, "field 'mGridView'");
        target.mGridView = (GridView) finder.castView(view, R.id.gridView, "field 'mGridView'");
        view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
        target.mProgressBar = (ProgressBar) finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
    }

    public void reset(T target) {
        target.mGridView = null;
        target.mProgressBar = null;
    }
}
