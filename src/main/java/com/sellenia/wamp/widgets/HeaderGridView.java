package com.sellenia.wamp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView base of CustomGridView. Headers above the grid are added by ParallaxLayout, not by the
 * grid itself.
 */
public class HeaderGridView extends GridView {

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
