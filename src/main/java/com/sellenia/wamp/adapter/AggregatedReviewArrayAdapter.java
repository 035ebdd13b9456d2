/*
 * Fills list rows for aggregated album reviews, each showing the album artwork, title, artist and
 * score text. The views and fonts of a row are set up once when it is inflated and cached in a
 * ViewHolder tag, so recycled rows only have their data rebound. The critics favorites type given
 * at construction decides which score text every row gets.
 */
package com.sellenia.wamp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.cache.ArtworkCache;
import com.sellenia.wamp.enums.CriticsFavoritesItemType;
import com.sellenia.wamp.factory.FontFactory;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.popyoular.AggregatedReview;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.util.StringUtils;

public class AggregatedReviewArrayAdapter extends BaseArrayAdapter<AggregatedReview> {
    private final int artworkSize;
    /**
     * Fixed for the adapter's lifetime and must be non-null, since getView switches on it.
     */
    private CriticsFavoritesItemType criticsFavoritesItemType;

    public AggregatedReviewArrayAdapter(Context context, CriticsFavoritesItemType criticsFavoritesItemType) {
        super(context, R.layout.aggregated_review_list_item);

        this.criticsFavoritesItemType = criticsFavoritesItemType;
        // Looked up once from the medium album list dimension and reused as the requested image
        // size for every row.
        artworkSize = ArtworkCache.getInstance().getSize(R.dimen.size_album_list_medium);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // A null convertView means there is no row to recycle, so one is inflated and its views
        // found, fonted and stored in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);

            viewHolder = new ViewHolder();
            viewHolder.artwork = (ImageView) convertView.findViewById(R.id.artwork);
            viewHolder.albumTitle = (TextView) convertView.findViewById(R.id.albumTitle);
            viewHolder.albumArtist = (TextView) convertView.findViewById(R.id.albumArtist);
            viewHolder.reviewScore = (TextView) convertView.findViewById(R.id.reviewScore);
            viewHolder.popScore = (TextView) convertView.findViewById(R.id.popScore);

            viewHolder.albumTitle.setTypeface(FontFactory.getInstance().getRobotoLight());
            viewHolder.albumArtist.setTypeface(FontFactory.getInstance().getRobotoMedium());
            viewHolder.reviewScore.setTypeface(FontFactory.getInstance().getRobotoLight());
            viewHolder.popScore.setTypeface(FontFactory.getInstance().getRobotoLight());

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        AggregatedReview aggregatedReview = getItem(position);
        
        // The artwork comes from getAlbum, while the title and artist text come from getSubject.
        Album album = aggregatedReview.getAlbum();
        ImageUtils.loadAlbumImage(album, artworkSize).fit().placeholder(R.drawable.album_placeholder_medium).into(viewHolder.artwork);
        
        viewHolder.albumTitle.setText(aggregatedReview.getSubject().getTitle());
        viewHolder.albumArtist.setText(aggregatedReview.getSubject().getArtist());

        switch (criticsFavoritesItemType) {

        // For the three time-window types, reviewScore shows the pop score together with the
        // number of reviews it is based on, and popScore is not written.
        case LAST_WEEKS:
        case LAST_MONTHS:
        case LAST_YEARS:
            viewHolder.reviewScore.setText(StringUtils.format(R.string.popscore_based_on_nr_of_reviews, aggregatedReview.getCollectionInfo().getPopScore(), aggregatedReview.getCollectionInfo().getCount()));
            break;
        default:
            // Other types read the first review, so each item needs at least one review. The row
            // shows that review's source name and display score, and the pop score goes in
            // popScore.
            viewHolder.reviewScore.setText(StringUtils.format(R.string.popyoular_review_score, aggregatedReview.getReviews().get(0).getReviewSource().getName(), aggregatedReview.getReviews().get(0).getDisplayScore()));
            viewHolder.popScore.setText(StringUtils.format(R.string.popyoular_pop_score, aggregatedReview.getCollectionInfo().getPopScore()));
            break;
        }

        return convertView;
    }

    /**
     * View holder for the views we need access to
     */
    private static class ViewHolder {

        private ImageView artwork;
        private TextView albumTitle;
        private TextView albumArtist;
        private TextView reviewScore;
        private TextView popScore;
    }
}
