package com.sellenia.wamp.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner entries from a string array whose last entry is a hint, such as "Gender". getCount leaves
 * the hint out of the drop-down, so position getCount() is the hint: a spinner set to it shows the
 * hint text in the hint colour until a real entry is chosen.
 */
public class SpinnerHintArrayAdapter extends ArrayAdapter<CharSequence> {
    private ColorStateList textColors;

    public SpinnerHintArrayAdapter(Context context, int textArrayResId) {
        super(context, android.R.layout.simple_spinner_item, context.getResources().getTextArray(textArrayResId));
    }

    @Override
    public int getCount() {
        return Math.max(0, super.getCount() - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);

        // Read before any view is recoloured, since a recycled view may have shown the hint.
        if (textColors == null) {
            textColors = textView.getTextColors();
        }
        textView.setTextColor(position == getCount() ? textView.getHintTextColors() : textColors);

        return textView;
    }
}
