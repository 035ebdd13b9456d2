/*
 * Grid adapter that shows artists as artwork with a name below. The width comes from the parent
 * GridView's column width and the height is two thirds of it. Each newly inflated cell gets that
 * size, and the width is also the requested image size.
 */
package com.sellenia.wamp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.util.ImageUtils;

public class ArtistArrayAdapter<T extends Artist> extends BaseArrayAdapter<T> {

	private int artworkWidth = 0, artworkHeight = 0;

	public ArtistArrayAdapter(Context context) {
		super(context, R.layout.artist_grid_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Try to get size from parent GridView
		if (artworkWidth == 0 && parent instanceof GridView) {
			artworkWidth = ((GridView) parent).getColumnWidth();
			// Keeps a 3:2 frame: a 300 px column gives 300 / 1.5 = 200 px high, and the cast drops
			// any fraction.
			artworkHeight = (int) (artworkWidth / 1.5f);
		}

		ViewHolder viewHolder;
		if (convertView == null) {

			convertView = inflater.inflate(resource, parent, false);

			viewHolder = new ViewHolder(convertView);
			// Only newly inflated cells are sized here; recycled cells keep the size set when they
			// were created.
			viewHolder.artwork.setLayoutParams(new FrameLayout.LayoutParams(artworkWidth, artworkHeight));

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Artist artist = getItem(position);

		ImageUtils.loadArtistImage(artist, artworkWidth).fit().placeholder(R.drawable.artist_placeholder_medium).into(viewHolder.artwork);

		viewHolder.artistName.setText(artist.getArtistName());

		return convertView;
	}

	static class ViewHolder {

		@InjectView(R.id.artwork)
		ImageView artwork;

		@InjectView(R.id.artistName)
		TextView artistName;

		public ViewHolder(View view) {
			ButterKnife.inject(this, view);
		}
	}
}
