/*
 * Binds the fragment's progress bar and list view from an inflated view, and routes list item
 * clicks to the fragment's onItemSelected with the clicked position. inject must run after the
 * layout is inflated and before either field is used. reset clears both fields so the fragment
 * keeps no views after teardown.
 */
package com.sellenia.wamp.fragment.artist;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.sellenia.wamp.R;

public class ArtistTweetFragment$$ViewInjector<T extends ArtistTweetFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
    target.mProgressBar = finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
    // The description names both the field and the click method, so a missing list view is
    // reported against both bindings.
    view = finder.findRequiredView(source, R.id.listView, "field 'mListView' and method 'onItemSelected'");
    target.mListView = finder.castView(view, R.id.listView, "field 'mListView'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          AdapterView<?> p0,
          View p1,
          int p2,
          long p3
        ) {
          // Only the position is forwarded; the parent view, the row view and the row id are
          // dropped.
          target.onItemSelected(p2);
        }
      });
  }

  @Override public void reset(T target) {
    target.mProgressBar = null;
    target.mListView = null;
  }
}
