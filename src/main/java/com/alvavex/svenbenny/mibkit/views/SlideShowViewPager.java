/*
 * A ViewPager that can page forward on a timer and can refuse user swipes. Autoplay runs as a
 * loop: startAutoPlay posts mAutoPlayRunner on mHandler, and the runner installs the autoplay
 * scroller into ViewPager's private scroller field by reflection and moves one page on. When the
 * page settles or is selected, the runner is posted again. A touch-down during autoplay cancels
 * the pending step and restores the default scroller. A single tap advances at once and posts a
 * SingleTapEvent on the EventBus. setAutoPlay(true) must come before startAutoPlay, or nothing is
 * posted.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import com.alvavex.svenbenny.mibkit.adapters.SlideShowAdapter;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.SlideShowScroller;
import com.viewpagerindicator.PageIndicator;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

public class SlideShowViewPager extends ScrollableViewPager
{
    /**
     * Lower bound in milliseconds for the autoplay delay, so setAutoPlayInterval(10) yields 50.
     */
    private static int MIN_AUTOPLAY_INTERVAL = 50;
    private static String LOG_TAG = "SlideShowViewPager";

    private SlideShowScroller mAutoPlayScroller;
    private Scroller mCurrentScroller;
    private Scroller mDefaultScroller;
    private GestureDetector mGestureDetector;
    private Handler mHandler = new Handler();
    /**
     * Reflective handle on ViewPager's private mScroller, used to swap the scroller in place.
     */
    private Field mParentScrollerField;
    private Runnable mAutoPlayRunner = new Runnable() {
        @Override
        public void run() {

            // With a real count of 5, position Integer.MAX_VALUE becomes 2 and the runner moves to
            // 3. Any other position is used as it is.
            int currentItem = getCurrentItem();

            // wrap the endless position back into the real item count
            if(currentItem==Integer.MAX_VALUE) //integer max value
                currentItem %= ((SlideShowAdapter)getAdapter()).getRealCount();

            // Installs the autoplay scroller only when onDown or startup left another one in
            // place.
            if (mCurrentScroller != mAutoPlayScroller) {
                setScroller(mAutoPlayScroller);
            }
            // With smooth scrolling off, the page changes without animation.
            SlideShowViewPager.this.setCurrentItem(currentItem + 1, mUseSmoothScroll);
        }
    };
    private boolean mUserCanScroll = false;
    private PageIndicator mPageIndicator = null;
    private ViewPager.OnPageChangeListener mOnPageChangeListener = null;

    private boolean mUseSmoothScroll = true;
    private int mAutoPlayInterval = MIN_AUTOPLAY_INTERVAL;
    private boolean mAutoPlay = false;

    public SlideShowViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        mGestureDetector = new GestureDetector(context, new SlideShowGestureDetector());

        try {
            mParentScrollerField = ViewPager.class.getDeclaredField("mScroller");
            mParentScrollerField.setAccessible(true);

            // sInterpolator is static, so it is read with a null receiver. The autoplay scroller
            // reuses the pager's curve, while its duration is set separately.
            Field parentSInterpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            parentSInterpolatorField.setAccessible(true);
            mAutoPlayScroller = new SlideShowScroller(getContext(), (Interpolator) parentSInterpolatorField.get(null));

            // save default scroller for returning to when touch
            mDefaultScroller = (Scroller) mParentScrollerField.get(this);

            // first use the default scroller
            mCurrentScroller = mDefaultScroller;
        } //don't handle this exception
        catch (IllegalArgumentException e) {
            // Reflection failures are only printed, and fields assigned after the failing step
            // stay null.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException ex) {
            ex.printStackTrace();
        }
    }

    public SlideShowViewPager(Context context) {
        this(context, null);
    }

    private void setScroller(Scroller scroller){
        try {
            mParentScrollerField.set(this, scroller);
            // mCurrentScroller changes only after the write succeeds, so it matches what the field
            // actually holds.
            mCurrentScroller = scroller;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * This override and the next two report no scrolling and no interception while mUserCanScroll
     * is false, so user drags never move the pages.
     */
    @Override
    public boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (!mUserCanScroll) {
            return false;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if(!mUserCanScroll){
            return false;
        }
        return super.canScrollHorizontally(direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(!mUserCanScroll){
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        // An offset of 0 means the page has settled. Removing the callback first keeps at most one
        // step pending, even when settling is reported more than once.
        if (mAutoPlay && positionOffset == 0) {
            mHandler.removeCallbacks(mAutoPlayRunner);
            mHandler.postDelayed(mAutoPlayRunner, mAutoPlayInterval);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, even while scrolling is disabled, so taps still register.
        mGestureDetector.onTouchEvent(event);
        if(!mUserCanScroll){
            return false;
        }
        return super.onTouchEvent(event);
    }

    public void setPageIndicator(PageIndicator pageIndicator) {
        mPageIndicator = pageIndicator;
        if(mPageIndicator!=null){
            // Passes on the listener built by setUserCanScroll, or null if that method has not run
            // yet.
            mPageIndicator.setOnPageChangeListener(mOnPageChangeListener);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }
    public void setAutoPlayInterval(int autoplayInterval){
        mAutoPlayInterval = Math.max(autoplayInterval, MIN_AUTOPLAY_INTERVAL);
    }
    public void setAutoScrollDuration(int duration){
        mAutoPlayScroller.setScrollDuration(duration);
    }
    public void setSmoothScroll(boolean useSmoothScroll){
        mUseSmoothScroll = useSmoothScroll;
    }

    public void setUserCanScroll(boolean canScroll){
        mUserCanScroll = canScroll;
        // Each call replaces the listener. On every page selection it reschedules the next
        // autoplay step, whatever the value of canScroll.
        mOnPageChangeListener = new OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (mAutoPlay) {
                    mHandler.removeCallbacks(mAutoPlayRunner);
                    mHandler.postDelayed(mAutoPlayRunner, mAutoPlayInterval);
                }
            }
        };
        // The listener goes to the indicator when one is set, and otherwise straight to this
        // pager.
        if (mPageIndicator != null){
            mPageIndicator.setOnPageChangeListener(mOnPageChangeListener);
        }
        else{
            setOnPageChangeListener(mOnPageChangeListener);
        }
    }

    public void startAutoPlay() {
        if (mAutoPlay) {
            mHandler.postDelayed(mAutoPlayRunner, mAutoPlayInterval);
        }
    }
    public void stopAutoPlay() {
        // mAutoPlay is left unchanged, so a later page settle or selection can post the runner
        // again.
        mHandler.removeCallbacks(mAutoPlayRunner);
    }

    public class SlideShowGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
        private SlideShowGestureDetector() {
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            LogUtils.d(LOG_TAG, "SingleTap detected!");
            if (mAutoPlay) {
                // Remove callback to stop the pending page slide
                mHandler.removeCallbacks(mAutoPlayRunner);
                // Directly asking to slide page without waiting for mAutoPlayInterval time
                mAutoPlayRunner.run();
            }
            // Posted on every confirmed tap, whether or not autoplay is on.
            EventBus.getDefault().post(new SingleTapEvent());
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Without mUserCanScroll, a touch-down leaves autoplay and its scroller untouched,
            // because no drag can start.
            if(mAutoPlay && mUserCanScroll){
                // cancel auto slide and return to defaultScroller
                if (mCurrentScroller == mAutoPlayScroller) {
                    setScroller(mDefaultScroller);
                }
                // Remove callback to stop the pending page slide
                mHandler.removeCallbacks(mAutoPlayRunner);
            }
            // onTouchEvent ignores the detector's return value, so this result has no effect
            // there.
            return false;
        }
    }
}
