/*
 * List adapter for critics favorites entries, each row showing an icon and a title. A row's views
 * are looked up and its title font set once when it is inflated, then kept in a ViewHolder tag for
 * recycling.
 */
package com.sellenia.wamp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.factory.FontFactory;
import com.sellenia.wamp.model.popyoular.CriticsFavoritesItem;

public class CriticsFavoritesItemArrayAdapter extends BaseArrayAdapter<CriticsFavoritesItem> {

	public CriticsFavoritesItemArrayAdapter(Context context) {
		super(context, R.layout.critics_favorites_list_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {
			// The row is inflated without a parent, so the layout parameters on the root of its
			// XML are not applied.
			convertView = inflater.inflate(resource, null);

			viewHolder = new ViewHolder();
			viewHolder.logo = (ImageView) convertView.findViewById(R.id.logo);
			viewHolder.source = (TextView) convertView.findViewById(R.id.source);

			viewHolder.source.setTypeface(FontFactory.getInstance().getRobotoLight());

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		CriticsFavoritesItem criticsFavoritesItem = getItem(position);

		// getIconId must return a drawable resource id, since setImageResource loads it directly.
		viewHolder.logo.setImageResource(criticsFavoritesItem.getIconId());
		viewHolder.source.setText(criticsFavoritesItem.getTitle());

		return convertView;
	}

	/**
	 * View holder for the views we need access to
	 */
	private static class ViewHolder {

		private ImageView logo;
		private TextView source;
	}
}
