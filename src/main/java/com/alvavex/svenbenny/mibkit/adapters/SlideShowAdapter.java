/*
 * Feeds a ViewPager from a list of content blocks so that it can be paged without end. With two or
 * more blocks the page count is Integer.MAX_VALUE, and each position maps to a block by remainder.
 * Pages are the blocks' own views, added on instantiate and removed on destroy.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;

import java.util.List;

/**
 * Endless pager adapter over a slideshow's blocks: position p shows block p modulo their count.
 */
public class SlideShowAdapter extends PagerAdapter {
    private final List<? extends AbstractBlockItem> mItems;

    public SlideShowAdapter(List<? extends AbstractBlockItem> items) {
        mItems = items;
    }

    /**
     * The number of distinct blocks, for callers that need the real index rather than the pager
     * position.
     */
    public int getRealCount() {
        return mItems.size();
    }

    @Override
    public int getCount() {
        // One block or none gives a plain count, so a single block does not wrap.
        return mItems.size() > 1 ? Integer.MAX_VALUE : mItems.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // For example, with 3 blocks position 7 shows block 1; each call builds a fresh view from
        // the block.
        View view = mItems.get(position % mItems.size()).getView(container.getContext());
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
