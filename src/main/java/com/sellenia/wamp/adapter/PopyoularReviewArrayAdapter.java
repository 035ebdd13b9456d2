/*
 * Binds Review items to rows of popyoular_review_list_item. Each row shows the source's logo, the
 * source name, the time elapsed since the review was added, the display score and, when there is
 * one, the first quote. The logo comes either from a bundled icon or from a URL, depending on
 * whether the source URI maps to a CriticsFavoritesItemType.
 */
package com.sellenia.wamp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.enums.CriticsFavoritesItemType;
import com.sellenia.wamp.factory.FontFactory;
import com.sellenia.wamp.model.popyoular.Review;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.util.StringUtils;
import com.squareup.picasso.Picasso;

public class PopyoularReviewArrayAdapter extends BaseArrayAdapter<Review> {

    /**
     * Stored on the row with setTag, so recycled rows skip the five findViewById lookups.
     */
    private static class ViewHolder {
        private ImageView logo;
        private TextView source;
        private TextView date;
        private TextView score;
        private TextView quote;
    }

    public PopyoularReviewArrayAdapter(Context context) {
        super(context, R.layout.popyoular_review_list_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Only a freshly inflated row looks up its views and sets the light typeface on the
            // source name.
            convertView = inflater.inflate(resource, null);

            holder = new ViewHolder();
            holder.logo = (ImageView) convertView.findViewById(R.id.logo);
            holder.source = (TextView) convertView.findViewById(R.id.source);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.score = (TextView) convertView.findViewById(R.id.score);
            holder.quote = (TextView) convertView.findViewById(R.id.quote);
            holder.source.setTypeface(FontFactory.getInstance().getRobotoLight());

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Review review = getItem(position);
        // Sources known to CriticsFavoritesItemType get a bundled icon and a border. Any other
        // source loads its large logo from the review's URL. A recycled row drops the other
        // kind's load or border.
        CriticsFavoritesItemType type = CriticsFavoritesItemType.get(review.getReviewSource().getUri());

        if (type != null) {
            Picasso.with(getContext()).cancelRequest(holder.logo);
            holder.logo.setImageResource(type.getIconId());
            holder.logo.setBackgroundResource(R.drawable.artwork_border);
        } else {
            holder.logo.setBackgroundResource(0);

            ImageUtils.loadImageUrl(review.getLargeLogoUrl()).fit().into(holder.logo);

        }

        holder.source.setText(review.getReviewSource().getName());
        holder.date.setText(review.getElapsedSinceAdded());
        holder.score.setText(review.getDisplayScore());

        // Only the first quote is shown. An empty quote list, or a null first entry, hides the
        // quote view so a recycled row does not show an old quote.
        if(review.getQuotes().size() > 0 && review.getQuotes().get(0) != null) {
            holder.quote.setVisibility(View.VISIBLE);
            // Every % in the quote text is doubled before the text is passed as an argument to
            // StringUtils.format with the popyoular_quote resource.
            holder.quote.setText(StringUtils.format(R.string.popyoular_quote, review.getQuotes().get(0).getText().replace("%", "%%")));
        } else {
            holder.quote.setVisibility(View.GONE);
        }

        return convertView;
    }
}
