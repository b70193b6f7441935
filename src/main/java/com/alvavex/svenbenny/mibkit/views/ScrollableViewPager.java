/*
 * Adds nothing to ViewPager: both constructors pass straight through, for creation in code and for
 * inflation from layout attributes.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Base ViewPager of mibkit's pagers.
 */
public class ScrollableViewPager extends ViewPager {
    public ScrollableViewPager(Context context) {
        super(context);
    }

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
