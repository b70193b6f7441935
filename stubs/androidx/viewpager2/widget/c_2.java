// Stand-in for ViewPager2's R8-renamed scroll-event adapter (package-private in the library); the code holds it only as a type.
package androidx.viewpager2.widget;

import androidx.recyclerview.widget.RecyclerView;

public class c_2 extends RecyclerView.OnScrollListener {
}
