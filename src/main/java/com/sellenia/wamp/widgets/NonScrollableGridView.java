package com.sellenia.wamp.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * CustomGridView fixed in its non-scrolling mode: measured at full content height, for grids
 * placed inside a scrolling parent.
 */
public class NonScrollableGridView extends CustomGridView {

    public NonScrollableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setScrollable(false);
    }
}
