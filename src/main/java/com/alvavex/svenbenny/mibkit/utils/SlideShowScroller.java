/*
 * Scroller that ignores the duration each caller passes to startScroll and uses its own instead,
 * 250 ms until setScrollDuration changes it, so every scroll it drives runs at one speed.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller whose scrolls all take the set duration.
 */
public class SlideShowScroller extends Scroller {
    private int mScrollDuration = 250;

    public SlideShowScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScrollDuration(int duration) {
        mScrollDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, mScrollDuration);
    }
}
