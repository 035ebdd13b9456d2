/*
 * Grid adapter that shows albums as artwork with the title and artist below. The artwork size
 * comes from the parent GridView's column width; it is applied to each newly inflated cell and
 * also used as the requested image size. ViewHolder fields are bound through ButterKnife.
 */
package com.sellenia.wamp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.factory.FontFactory;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.util.ViewUtils;

public class AlbumArrayAdapter<T extends Album> extends BaseArrayAdapter<T> {

	private int artworkSize = 0;

	public AlbumArrayAdapter(Context context) {
		super(context, R.layout.album_grid_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Try to get size from parent GridView
		if (artworkSize == 0 && parent instanceof GridView) {
			artworkSize = ((GridView) parent).getColumnWidth();
		}

		ViewHolder viewHolder;
		if (convertView == null) {

			convertView = inflater.inflate(resource, parent, false);

			viewHolder = new ViewHolder(convertView);
			// Sizing happens only on inflation; recycled cells keep the size they were given then.
			ViewUtils.setSize(viewHolder.artwork, artworkSize);
			viewHolder.albumArtist.setTypeface(FontFactory.getInstance().getRobotoMedium());

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Album album = getItem(position);

		ImageUtils.loadAlbumImage(album, artworkSize).fit().placeholder(R.drawable.album_placeholder_medium).into(viewHolder.artwork);

		viewHolder.albumTitle.setText(album.getTitle());
		viewHolder.albumArtist.setText(album.getArtist());

		return convertView;
	}

	static class ViewHolder {

		@InjectView(R.id.artwork)
		ImageView artwork;

		@InjectView(R.id.albumTitle)
		TextView albumTitle;

		@InjectView(R.id.albumArtist)
		TextView albumArtist;

		public ViewHolder(View view) {
			ButterKnife.inject(this, view);
		}
	}
}
