/*
 * Renders tweets into list rows. getView inflates a new row or reuses one, keeps its widgets in a
 * ViewHolder stored as the view's tag, then fills avatar, text, optional photo, screen name and
 * relative time from the tweet at that position. Photo and avatar load asynchronously through
 * Picasso. The first photo-type media entity, if there is one, is shown, and the tweet text is cut
 * at that entity's start index. The created-at string is parsed with a fixed English pattern, and
 * TimeUtils then turns it into a time-since label.
 */
package com.sellenia.wamp.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.util.TimeUtils;
import com.sellenia.wamp.widgets.CircleImageView;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.core.models.MediaEntity;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TweetAdapter extends BaseArrayAdapter<Tweet> {
    private static final String SCREEN_NAME_FORMAT = "@%s";

    private static final String MEDIA_ENTITY_TYPE_PHOTO = "photo";

    /**
     * Pattern for the tweet's created-at field; it is parsed with Locale.ENGLISH so the day and
     * month names match on devices set to other locales.
     */
    private static final String TWITTER_DATE_PATTERN = "EEE MMM d HH:mm:ss Z yyyy";

    public TweetAdapter(Context context) {
        super(context, R.layout.tweet_list_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row builds its holder once and attaches it as the tag; a recycled row gets it back
        // through getTag, so inflation and view lookup happen only for new rows.
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Tweet tweet = getItem(position);
        User user = tweet.user;
        String tweetText = tweet.text;

        MediaEntity mediaEntity = getPhotoMediaEntity(tweet);
        // The image view is switched both ways because a recycled row may still show the photo of
        // an earlier tweet.
        if (mediaEntity != null) {
            viewHolder.image.setVisibility(View.VISIBLE);
            Picasso.with(getContext()).load(mediaEntity.mediaUrl).into(viewHolder.image);

            // indices.get(0) is the start offset of the photo link in the text, and everything
            // from there on is dropped, e.g. a start of 20 keeps characters 0 to 19.
            int photoUrlStartIndex = mediaEntity.indices.get(0);
            tweetText = tweetText.substring(0, photoUrlStartIndex);
        } else {
            viewHolder.image.setVisibility(View.GONE);
        }

        Picasso.with(getContext()).load(getProfileImageUrl(user)).into(viewHolder.profileImage);

        // Html.fromHtml decodes entities such as &amp; in the text, and toString drops any
        // resulting spans.
        viewHolder.text.setText(Html.fromHtml(tweetText).toString());
        viewHolder.screenName.setText(String.format(SCREEN_NAME_FORMAT, user.screenName));
        // getCreatedTime returns null when parsing fails, which leaves the time label empty.
        viewHolder.time.setText(getCreatedTime(tweet));

        return convertView;
    }

    /**
     * Returns the first media entity whose type is "photo", or null when the media list is null,
     * empty or has no match.
     */
    private MediaEntity getPhotoMediaEntity(Tweet tweet) {
        List<MediaEntity> mediaEntities = tweet.entities.media;
        if (mediaEntities == null || mediaEntities.isEmpty()) {
            return null;
        }

        for (MediaEntity mediaEntity : mediaEntities) {
            if (mediaEntity.type.equals(MEDIA_ENTITY_TYPE_PHOTO)) {
                return mediaEntity;
            }
        }

        return null;
    }

    private String getProfileImageUrl(User user) {
        // Removes the "_normal" size suffix before the extension, e.g. ".../abc_normal.png"
        // becomes ".../abc.png".
        return user.profileImageUrl.replace("_normal.", ".");
    }

    /**
     * Builds a new SimpleDateFormat on each call; on a parse error it prints the stack trace and
     * returns null.
     */
    private String getCreatedTime(Tweet tweet) {
        String createdTime = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TWITTER_DATE_PATTERN, Locale.ENGLISH);
        try {
            Date created = simpleDateFormat.parse(tweet.createdAt);
            createdTime = TimeUtils.getTimeSince(created);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return createdTime;
    }

    /**
     * The constructor has ButterKnife fill the annotated fields by id, so every id must exist in
     * the row layout.
     */
    static class ViewHolder {
        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }

        @InjectView(R.id.profileImage)
        CircleImageView profileImage;

        @InjectView(R.id.text)
        TextView text;

        @InjectView(R.id.image)
        ImageView image;

        @InjectView(R.id.screenName)
        TextView screenName;

        @InjectView(R.id.time)
        TextView time;
    }
}
