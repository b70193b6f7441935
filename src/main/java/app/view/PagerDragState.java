package app.view;

import android.view.VelocityTracker;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Keeps the pager, its scroll-event adapter and its inner RecyclerView together with the touch
 * state of the current drag.
 */
public final class PagerDragState {

    // dependencies
    public final ViewPager2 viewPager;

    public final ScrollEventAdapter scrollEventAdapter;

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

    public PagerDragState(ViewPager2 viewPager, ScrollEventAdapter scrollEventAdapter, RecyclerView recyclerView) {
        this.viewPager = viewPager;
        this.scrollEventAdapter = scrollEventAdapter;
        this.recyclerView = recyclerView;
    }

}
