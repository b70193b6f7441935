package app.view;

import android.view.VelocityTracker;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Keeps the pager, its callback and its inner RecyclerView together with the touch state of the
 * current drag.
 */
public final class PagerDragState {

    // dependencies
    public final ViewPager2 viewPager;

    public final ScrollEventAdapter callback;

    public final RecyclerView recyclerView;

    // variables
    public VelocityTracker velocityTracker;
    /**
     * Identifies which pointer the velocity and start position belong to.
     */
    public int activePointerId;
    public float initialPosition;
    public int scrollState;
    public long downTime;

    public PagerDragState(ViewPager2 viewPager, ScrollEventAdapter callback, RecyclerView recyclerView) {
        this.viewPager = viewPager;
        this.callback = callback;
        this.recyclerView = recyclerView;
    }

}
