/*
 * Lays out a row of promotion elements side by side and hosts a PromotionElementFragment for each
 * one through the child fragment manager. newInstance packs the list, a width and a start index
 * into the arguments, and onCreate unpacks them. onActivityCreated builds the row once the view
 * exists, giving each element an equally weighted column whose view id is that child's container.
 * Each child receives the shared width and its overall position mStart plus its index in the list.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sellenia.wamp.R;
import com.sellenia.wamp.cache.ArtworkCache;
import com.sellenia.wamp.model.PromotionElement;

import java.io.Serializable;
import java.util.List;

public class MultiplePromotionElementFragment extends BaseFragment {
    private static final String ARG_PROMOTION_ELEMENTS = "promotionElements";
    private static final String ARG_WIDTH = "width";
    private static final String ARG_START = "start";

    private List<PromotionElement> mPromotionElements;
    private int mWidth;
    private int mStart;

    public static MultiplePromotionElementFragment newInstance(List<PromotionElement> promotionElements, int width, int start) {
        MultiplePromotionElementFragment fragment = new MultiplePromotionElementFragment();
        Bundle args = new Bundle();
        // The cast requires the caller's list to be Serializable; any other list type throws
        // ClassCastException here.
        args.putSerializable(ARG_PROMOTION_ELEMENTS, (Serializable) promotionElements);
        args.putInt(ARG_WIDTH, width);
        args.putInt(ARG_START, start);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The fields stay at null and zero when no arguments were set, and setContent would
            // then iterate a null list.
            mPromotionElements = (List<PromotionElement>) getArguments().get(ARG_PROMOTION_ELEMENTS);
            mWidth = getArguments().getInt(ARG_WIDTH);
            mStart = getArguments().getInt(ARG_START);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_multiple_promotion_element, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContent();
    }

    private void setContent() {
        LinearLayout container = (LinearLayout) getView().findViewById(R.id.container);
        int margin = ArtworkCache.getInstance().getSize(R.dimen.promotion_elements_margin);

        int index = 0;
        for (PromotionElement promotionElement : mPromotionElements) {
            LinearLayout layout = new LinearLayout(getActivity());
            // Ids count from 1, so the n elements get the ids 1 to n, and showInstance places each
            // child fragment into the container carrying its id.
            int layoutId = index + 1;
            layout.setId(layoutId);
            // A width of 0 with weight 1 gives every column an equal share of the row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            // The first column gets only a right margin, the last only a left margin and the
            // middle ones both. With three elements this gives (0,m), (m,m) and (m,0): gaps of 2m
            // between neighbours and none at the outer edges. A single element takes this branch
            // and gets a right margin only.
            if (index == 0) {
                params.rightMargin = margin;
            } else if (index == mPromotionElements.size() - 1) {
                params.leftMargin = margin;
            } else {
                params.leftMargin = margin;
                params.rightMargin = margin;
            }
            layout.setLayoutParams(params);
            container.addView(layout);

            // With start 4, the third element (index 2) is shown as position 6.
            PromotionElementFragment.showInstance(getChildFragmentManager(), promotionElement, mWidth, mStart + index, layoutId);

            index++;
        }

    }
}
