package app.view;

import androidx.recyclerview.widget.RecyclerView;

/**
 * ViewPager2's scroll-event adapter, which the library keeps package-private; PagerDragState holds it
 * only as a type.
 */
public class ScrollEventAdapter extends RecyclerView.OnScrollListener {
}
