// Stand-in for ViewPager2's R8-renamed scroll-event adapter (package-private in the library); the code holds it only as a type.
package app.view;

import androidx.recyclerview.widget.RecyclerView;

public class ScrollEventAdapter extends RecyclerView.OnScrollListener {
}
