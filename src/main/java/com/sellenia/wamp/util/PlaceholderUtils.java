/*
 * Swaps a content view for a placeholder view that can show an icon character and a message, and
 * hide swaps them back. Builder collects both views plus the optional icon and text. show() builds
 * the object, whose constructor makes every view change at once, so the returned object holds no
 * state. Either view may be null and is then left alone.
 */
package com.sellenia.wamp.util;

import android.view.View;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.widgets.FontTextView;

public class PlaceholderUtils {
    public static class Builder {
        private View contentContainer;
        private View placeholderContainer;
        /**
         * A space means no icon, and it is the default, so the icon stays hidden unless setIcon
         * sets another character.
         */
        private char iconChar = ' ';
        private String text;

        public Builder(View content, View placeholder) {
            contentContainer = content;
            placeholderContainer = placeholder;
        }

        public Builder setIcon(char iconChar) {
            this.iconChar = iconChar;
            return this;
        }

        /**
         * Resolves the string resource at call time through StringUtils.getString.
         */
        public Builder setText(int textid) {
            return setText(StringUtils.getString(textid));
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public PlaceholderUtils show() {
            return new PlaceholderUtils(this);
        }
    }

    private PlaceholderUtils(Builder builder) {
        if (builder.placeholderContainer != null) {
            // The placeholder layout must contain both ids, and the icon view must be a
            // FontTextView.
            FontTextView icon = (FontTextView) builder.placeholderContainer.findViewById(R.id.placeholderIcon);
            TextView text = (TextView) builder.placeholderContainer.findViewById(R.id.placeholderText);

            if (builder.iconChar != ' ') {
                icon.setText(builder.iconChar);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }

            if (builder.text == null || builder.text.isEmpty()) {
                text.setVisibility(View.GONE);
            } else {
                text.setText(builder.text);
                text.setVisibility(View.VISIBLE);
            }

            builder.placeholderContainer.setVisibility(View.VISIBLE);
        }

        if (builder.contentContainer != null) {
            builder.contentContainer.setVisibility(View.GONE);
        }
    }

    public static void hide(View content, View placeholder) {
        if (content != null) {
            content.setVisibility(View.VISIBLE);
        }
        if (placeholder != null) {
            placeholder.setVisibility(View.GONE);
        }
    }
}
