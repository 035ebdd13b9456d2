package com.sellenia.wamp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellenia.wamp.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the rows of several adapters one after the other, each under a heading row with its title.
 * A heading's item is its title String; the other positions give the sub-adapter's item. Sections
 * are kept by title, so adding a title again replaces that section in its place.
 *
 * View type 0 is the heading. The types of each sub-adapter follow, shifted past the types of the
 * sections before it, so rows of different sections are never recycled into each other.
 */
public class SectionAdapter extends BaseAdapter {
    private static final int TYPE_SECTION_HEADER = 0;

    private final LayoutInflater inflater;
    private final Map<String, Adapter> sections = new LinkedHashMap<>();

    private boolean showHeaders = true;

    public SectionAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void addSection(String title, Adapter adapter) {
        sections.put(title, adapter);
        notifyDataSetChanged();
    }

    public List<Adapter> getAllAdapters() {
        return new ArrayList<>(sections.values());
    }

    /**
     * Without headings the rows of all sections follow each other directly.
     */
    public void setShowHeaders(boolean showHeaders) {
        this.showHeaders = showHeaders;
        notifyDataSetChanged();
    }

    private int getHeaderCount() {
        return showHeaders ? 1 : 0;
    }

    @Override
    public int getCount() {
        int count = 0;

        for (Adapter adapter : sections.values()) {
            count += getHeaderCount() + adapter.getCount();
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        for (Map.Entry<String, Adapter> section : sections.entrySet()) {
            Adapter adapter = section.getValue();
            int size = getHeaderCount() + adapter.getCount();

            if (position < size) {
                // With headings, position 0 of a section is its heading.
                return showHeaders && position == 0 ? section.getKey() : adapter.getItem(position - getHeaderCount());
            }

            position -= size;
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        int viewTypeCount = 1;

        for (Adapter adapter : sections.values()) {
            viewTypeCount += adapter.getViewTypeCount();
        }

        return viewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Types of the sections before this one are skipped; type 0 stays the heading's.
        int typeOffset = 1;

        for (Adapter adapter : sections.values()) {
            int size = getHeaderCount() + adapter.getCount();

            if (position < size) {
                if (showHeaders && position == 0) {
                    return TYPE_SECTION_HEADER;
                }

                int itemViewType = adapter.getItemViewType(position - getHeaderCount());

                return itemViewType == IGNORE_ITEM_VIEW_TYPE ? IGNORE_ITEM_VIEW_TYPE : typeOffset + itemViewType;
            }

            position -= size;
            typeOffset += adapter.getViewTypeCount();
        }

        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (Map.Entry<String, Adapter> section : sections.entrySet()) {
            Adapter adapter = section.getValue();
            int size = getHeaderCount() + adapter.getCount();

            if (position < size) {
                if (showHeaders && position == 0) {
                    TextView header = (TextView) (convertView != null ? convertView :
                            inflater.inflate(R.layout.list_item_section_header, parent, false));
                    header.setText(section.getKey());

                    return header;
                }

                return adapter.getView(position - getHeaderCount(), convertView, parent);
            }

            position -= size;
        }

        return null;
    }
}
