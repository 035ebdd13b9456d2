/*
 * Binds the home fragment's views and click handlers from an inflated view hierarchy, and later
 * clears them. inject looks up each required view by id, casts where the field type is narrower
 * than View, stores four of them in the fragment's fields, and attaches debouncing click listeners
 * that call the fragment's handler methods. reset nulls the four stored fields, but the listeners
 * stay attached to the views.
 */
package com.sellenia.wamp.fragment.home;

import android.view.View;
import android.widget.ScrollView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sellenia.wamp.R;

public class HomeFragment$$ViewInjector<T extends HomeFragment> implements ButterKnife.Injector<T> {
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails if the id is absent; the description string names the field and
        // method for the error it raises.
        view = finder.findRequiredView(source, R.id.scrollView, "field 'mScrollView'");
        // castView is needed because mScrollView is typed ScrollView while the finder returns a
        // plain View.
        target.mScrollView = finder.castView(view, R.id.scrollView, "field 'mScrollView'");
        view = finder.findRequiredView(source, R.id.videosTitle, "field 'videosTitle' and method 'videosTitleClicked'");
        target.videosTitle = view;
        // The listener captures the final target, so a click reaches this fragment's handler;
        // DebouncingOnClickListener ignores rapid repeated clicks.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0) {
                target.videosTitleClicked();
            }
        });
        view = finder.findRequiredView(source, R.id.videos, "field 'videos'");
        target.videos = view;
        view = finder.findRequiredView(source, R.id.playlistsDivider, "field 'playlistsDivider'");
        target.playlistsDivider = view;
        // This title is looked up only to attach its click handler; no field stores it, so reset
        // has nothing to clear for it.
        view = finder.findRequiredView(source, R.id.playlistsTitle, "method 'playlistsTitleClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0) {
                target.playlistsTitleClicked();
            }
        });
        view = finder.findRequiredView(source, R.id.albumsTitle, "method 'albumsTitleClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0) {
                target.albumsTitleClicked();
            }
        });
        view = finder.findRequiredView(source, R.id.tracksTitle, "method 'tracksTitleClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0) {
                target.tracksTitleClicked();
            }
        });
    }

    /**
     * Only the four stored fields are nulled; the click listeners remain on the views.
     */
    @Override public void reset(T target) {
        target.mScrollView = null;
        target.videosTitle = null;
        target.videos = null;
        target.playlistsDivider = null;
    }
}
