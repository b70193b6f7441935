// Stand-in for ViewPagerIndicator's PageIndicator (not served by a registry), on the androidx ViewPager.
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

/**
 * An indicator that follows a pager's page changes and passes them on to a listener.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
