/*
 * Checks with Robolectric that NonScrollableListView measures to the full height of its rows even
 * when it is offered at most 100 px, and that its layout params then hold that same height. An
 * activity supplies the context, and an anonymous adapter gives ten plain views of 40 px each. The
 * list is measured directly, without being attached or laid out.
 */
package com.sellenia.wamp.widgets;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * A list inside a scrolling page (such as the artist page) shows all its rows instead of
 * scrolling in the space its parent offers.
 */
@RunWith(RobolectricTestRunner.class)
public class NonScrollableTest {

    private static final int ROWS = 10;
    private static final int ROW_HEIGHT = 40;

    @Test
    public void aNonScrollableListIsAsHighAsAllItsRows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NonScrollableListView list = new NonScrollableListView(activity, null);
        // With no dividers there are no gaps between rows, so the expected height is exactly the
        // sum of the row heights.
        list.setDividerHeight(0);
        // The height starts at 100 px, which differs from the expected 400, so the last assertion
        // shows that the height was rewritten.
        list.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return ROWS;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
                return row;
            }
        });

        // The AT_MOST limit of 100 px is well below the 400 px the rows need, so the list passes
        // only if it measures past this limit.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));

        // 10 rows × 40 px = 400 px.
        assertEquals(ROWS * ROW_HEIGHT, list.getMeasuredHeight());
        assertEquals(ROWS * ROW_HEIGHT, list.getLayoutParams().height);
    }
}
