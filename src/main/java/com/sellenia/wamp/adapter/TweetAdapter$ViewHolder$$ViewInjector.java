/*
 * Binds the five widgets of a tweet list row to a TweetAdapter.ViewHolder. inject finds each view
 * by its resource id in the source through the ButterKnife finder, casts it to the field's type
 * and stores it on the holder. reset clears those same five fields to null. The quoted field names
 * are passed with each lookup so that a failed find or cast can name the field.
 */
package com.sellenia.wamp.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.sellenia.wamp.R;
import com.sellenia.wamp.widgets.CircleImageView;

public class TweetAdapter$ViewHolder$$ViewInjector<T extends TweetAdapter.ViewHolder> implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, T target, Object source) {
        // One local is reused; each lookup overwrites it before its cast.
        View view;
        view = finder.findRequiredView(source, R.id.profileImage, "field 'profileImage'");
        target.profileImage = (CircleImageView) finder.castView(view, R.id.profileImage, "field 'profileImage'");
        view = finder.findRequiredView(source, R.id.text, "field 'text'");
        target.text = (TextView) finder.castView(view, R.id.text, "field 'text'");
        view = finder.findRequiredView(source, R.id.image, "field 'image'");
        target.image = (ImageView) finder.castView(view, R.id.image, "field 'image'");
        view = finder.findRequiredView(source, R.id.screenName, "field 'screenName'");
        target.screenName = (TextView) finder.castView(view, R.id.screenName, "field 'screenName'");
        view = finder.findRequiredView(source, R.id.time, "field 'time'");
        target.time = (TextView) finder.castView(view, R.id.time, "field 'time'");
    }

    @Override
    public void reset(T target) {
        // Drops every reference that inject set, so the holder no longer keeps the row's views.
        target.profileImage = null;
        target.text = null;
        target.image = null;
        target.screenName = null;
        target.time = null;
    }
}
