/*
 * Binds each SearchHistoryItem to a list_item_search_history row. getView inflates a row only when
 * the list offers none to reuse, keeps the two text views in a ViewHolder stored as the view's
 * tag, and fills them from the item at that position.
 */
package com.sellenia.wamp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.model.SearchHistoryItem;

/**
 * Earlier searches: the searched text or chosen suggestion, with the suggestion's secondary text
 * (such as the artist) below it when there is one.
 */
public class SearchHistoryArrayAdapter extends BaseArrayAdapter<SearchHistoryItem> {

    public SearchHistoryArrayAdapter(Context context) {
        super(context, R.layout.list_item_search_history);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.text = (TextView) convertView.findViewById(R.id.searchHistoryText);
            viewHolder.secondaryText = (TextView) convertView.findViewById(R.id.searchHistorySecondaryText);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SearchHistoryItem searchHistoryItem = getItem(position);
        String secondaryText = searchHistoryItem.getSecondaryText();

        viewHolder.text.setText(searchHistoryItem.getText());
        viewHolder.secondaryText.setText(secondaryText);
        // Visibility is set on every bind because a recycled row may still show an earlier item's
        // secondary text; both a null and an empty secondary text hide the line.
        viewHolder.secondaryText.setVisibility(secondaryText != null && !secondaryText.isEmpty() ? View.VISIBLE : View.GONE);

        return convertView;
    }

    private static class ViewHolder {
        private TextView text;
        private TextView secondaryText;
    }
}
