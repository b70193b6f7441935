package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pager of an issue's verticals; VerticalView hands it the swipes it does not keep.
 */
public class IssueViewPager extends ScrollableViewPager {
    public IssueViewPager(Context context) {
        super(context);
    }

    public IssueViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
