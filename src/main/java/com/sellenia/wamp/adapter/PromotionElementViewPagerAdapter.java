/*
 * Splits a flat list of promotion elements into pages of a fixed size. Each page is a
 * MultiplePromotionElementFragment that gets its own slice of the list, the shared width, and the
 * index of its first element in the full list. getItemId mixes the list size and page size into
 * each id, so the fragment ids change when either of those changes.
 */
package com.sellenia.wamp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.sellenia.wamp.fragment.MultiplePromotionElementFragment;
import com.sellenia.wamp.model.PromotionElement;

import java.util.ArrayList;
import java.util.List;

public class PromotionElementViewPagerAdapter extends FragmentPagerAdapter {

    private List<PromotionElement> mPromotionElements;
    private int mWidth;
    private int mPromotionElementsPerPage;

    public PromotionElementViewPagerAdapter(FragmentManager fm, List<PromotionElement> promotionElements, int promotionElementsPerPage, int width) {
        super(fm);
        mPromotionElements = promotionElements;
        mWidth = width;
        mPromotionElementsPerPage = promotionElementsPerPage;
    }

    @Override
    public int getCount() {
        // Integer division drops a partial last page: 10 elements at 3 per page give 3 pages, and
        // element 9 is never shown. A page size of 0 with a non-null list throws
        // ArithmeticException.
        return mPromotionElements != null ? mPromotionElements.size()/mPromotionElementsPerPage : 0;
    }

    @Override
    public Fragment getItem(int position) {
        // Page 2 at 3 per page gives start 6 and an exclusive end of 9, so the page holds elements
        // 6, 7 and 8.
        int start = position * mPromotionElementsPerPage;

        int end = start + mPromotionElementsPerPage;

        // The slice is copied into a new ArrayList, because subList is only a view backed by the
        // original list.
        ArrayList<PromotionElement> promotionElements = new ArrayList<>(mPromotionElements.subList(start, end));
        return MultiplePromotionElementFragment.newInstance(promotionElements, mWidth, start);
    }

    @Override
    public long getItemId(int position) {
        // With 10 elements at 3 per page, position 1 gets id 10 * 2 + 1 = 21. FragmentPagerAdapter
        // uses this id to tag the fragment it keeps for the page.
        return mPromotionElements.size() * (mPromotionElementsPerPage - 1) + position;
    }

    /**
     * Gets all promotions
     *
     * @return all promotions
     */
    public List<PromotionElement> getAllItems() {
        return mPromotionElements;
    }
}
