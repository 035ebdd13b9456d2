package com.sellenia.wamp.util;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;

import com.sellenia.wamp.App;

/**
 * Small helpers for view visibility, size, margins and list scrolling. The size and margin
 * setters change the view's existing layout params; margins need MarginLayoutParams.
 */
public class ViewUtils {
    /**
     * Reads the platform's config_showNavigationBar flag. False when the platform lacks it.
     */
    public static boolean hasNavigationBar() {
        Resources resources = App.getInstance().getResources();
        int resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return resourceId > 0 && resources.getBoolean(resourceId);
    }

    /**
     * Puts the row at position top pixels below the list's top edge.
     */
    public static void scrollListToPosition(ListView listView, int position, int top) {
        listView.setSelectionFromTop(position, top);
    }

    public static void scrollToPosition(AbsListView listView, int position) {
        listView.setSelection(position);
    }

    public static void scrollToTop(AbsListView listView) {
        listView.setSelection(0);
    }

    public static void setBottomMargin(View view, int margin) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.bottomMargin = margin;
        view.setLayoutParams(lp);
    }

    public static void setRightMargin(View view, int margin) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.rightMargin = margin;
        view.setLayoutParams(lp);
    }

    public static void setTopMargin(View view, int margin) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.topMargin = margin;
        view.setLayoutParams(lp);
    }

    /**
     * Square size in pixels.
     */
    public static void setSize(View view, int size) {
        setSize(view, size, size);
    }

    public static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = width;
        lp.height = height;
        view.setLayoutParams(lp);
    }

    public static void setViewGone(View view) {
        view.setVisibility(View.GONE);
    }

    public static void setViewInvisible(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    public static void setViewVisible(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the view visible, fading it in when animate is set. A view that is already visible is
     * left as it is.
     */
    public static void showView(View view, boolean animate) {
        if (view.getVisibility() != View.VISIBLE) {
            if (animate) {
                view.startAnimation(AnimationUtils.loadAnimation(App.getInstance(), android.R.anim.fade_in));
            }
            view.setVisibility(View.VISIBLE);
        }
    }
}
