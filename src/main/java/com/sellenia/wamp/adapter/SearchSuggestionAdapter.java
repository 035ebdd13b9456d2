package com.sellenia.wamp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.SearchSuggestion;

import java.util.Collections;
import java.util.List;

/**
 * Suggestions for the search box. The SearchView filters through this adapter as the user types:
 * each query fetches autocomplete results on the filter thread and shows them as rows of a cursor.
 * The cursor keeps the suggestions it was built from, so a row position always finds its own
 * suggestion, even while a newer query is still running.
 */
public class SearchSuggestionAdapter extends CursorAdapter {
    private static final int MAX_ROWS = 10;

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_TEXT = "text";
    private static final String COLUMN_SECONDARY_TEXT = "secondaryText";

    private final LayoutInflater inflater;

    public SearchSuggestionAdapter(Context context) {
        super(context, null, 0);

        inflater = LayoutInflater.from(context);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        List<SearchSuggestion> searchSuggestions = constraint != null ? Utils.getSearchSuggestion(constraint.toString(), MAX_ROWS) : null;

        return new SearchSuggestionCursor(searchSuggestions != null ? searchSuggestions : Collections.<SearchSuggestion>emptyList());
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(COLUMN_TEXT));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.list_item_search_suggestion, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView text = (TextView) view.findViewById(R.id.searchSuggestionText);
        TextView secondaryText = (TextView) view.findViewById(R.id.searchSuggestionSecondaryText);

        String secondary = cursor.getString(cursor.getColumnIndex(COLUMN_SECONDARY_TEXT));

        text.setText(cursor.getString(cursor.getColumnIndex(COLUMN_TEXT)));
        secondaryText.setText(secondary);
        secondaryText.setVisibility(secondary != null && !secondary.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The suggestion shown at the given row of the current cursor.
     */
    public SearchSuggestion getSearchSuggestion(int position) {
        return ((SearchSuggestionCursor) getCursor()).searchSuggestions.get(position);
    }

    private static class SearchSuggestionCursor extends MatrixCursor {
        private final List<SearchSuggestion> searchSuggestions;

        SearchSuggestionCursor(List<SearchSuggestion> searchSuggestions) {
            super(new String[]{COLUMN_ID, COLUMN_TEXT, COLUMN_SECONDARY_TEXT}, searchSuggestions.size());

            this.searchSuggestions = searchSuggestions;

            for (int i = 0; i < searchSuggestions.size(); i++) {
                SearchSuggestion searchSuggestion = searchSuggestions.get(i);
                addRow(new Object[]{i, searchSuggestion.getText(), searchSuggestion.getSecondaryText()});
            }
        }
    }
}
