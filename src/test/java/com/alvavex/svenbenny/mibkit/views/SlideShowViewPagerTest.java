/*
 * Exercises two view classes on a Robolectric activity, counting SingleTapEvent posts from the
 * default EventBus in taps. The first test checks that SlideShowViewPager steps one slide per
 * auto-play interval, passes its page-change listener on to an indicator, and advances on a single
 * tap after auto-play stops. The second test builds a VerticalView that stacks a DeckViewPager and
 * a TowerScrollView. It then checks whether each touch ends at a deck button, as a tap event, or
 * in the tower. Fake time only moves through idle, so every timing assertion follows an explicit
 * main-looper advance.
 */
package com.alvavex.svenbenny.mibkit.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.SlideShowAdapter;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.model.HtmlTextBlock;

import com.viewpagerindicator.PageIndicator;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SlideShowViewPagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Incremented by onEvent, which EventBus finds by its name and parameter type.
     */
    private int taps;

    public void onEvent(SingleTapEvent e) { taps++; }

    @Before public void register() { EventBus.getDefault().register(this); }
    @After public void unregister() { EventBus.getDefault().unregister(this); }

    /**
     * Advances the paused main looper's clock by ms and runs everything that has come due. That is
     * the only way the pager's timer and any tap timeout can fire in this test.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Goes through dispatchTouchEvent, so the view's interception and child routing apply. All
     * events carry time 0, and elapsed time comes only from idle.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void slideshowAdvancesOnTimerAndTap() {
        SlideShowViewPager pager = new SlideShowViewPager(activity);
        List<HtmlTextBlock> slides = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            slides.add(new HtmlTextBlock());
            slides.get(i).setUri(Uri.parse("file:///issue/slide" + i + ".html"));
        }
        // ViewPager clamps positions to the adapter's count. Reaching item 3 below therefore
        // requires SlideShowAdapter to report more than these three slides.
        pager.setAdapter(new SlideShowAdapter(slides));
        activity.setContentView(pager);
        pager.setAutoPlay(true);
        pager.setAutoPlayInterval(10); // raised to 50 ms
        // Without smooth scrolling, each step sets the item at once, so getCurrentItem changes as
        // soon as the timer fires.
        pager.setSmoothScroll(false);
        // A one-slot array lets the anonymous indicator record the listener it is handed, because
        // an inner class cannot assign a local variable.
        final ViewPager.OnPageChangeListener[] handed = new ViewPager.OnPageChangeListener[1];
        pager.setPageIndicator(new PageIndicator() {
            public void setOnPageChangeListener(ViewPager.OnPageChangeListener l) { handed[0] = l; }
            public void onPageScrolled(int p, float o, int px) {}
            public void onPageSelected(int p) {}
            public void onPageScrollStateChanged(int s) {}
        });
        assertNull(handed[0]); // the listener exists only once setUserCanScroll ran
        pager.setUserCanScroll(false);
        assertNotNull(handed[0]);
        pager.startAutoPlay();
        // The interval is 50 ms, so the page stays at 0 after 40 ms. It reaches 1 after 60 ms in
        // total and 2 after 110 ms, one step per interval.
        idle(40);
        assertEquals(0, pager.getCurrentItem());
        idle(20);
        assertEquals(1, pager.getCurrentItem());
        idle(50);
        assertEquals(2, pager.getCurrentItem());

        // Auto-play is stopped first, so the next page change can only come from the tap.
        pager.stopAutoPlay();
        // onTouchEvent is called directly, skipping interception. A down and an up 10 ms apart at
        // the same spot form a tap. The page move and the SingleTapEvent are only expected after
        // idling past the double-tap timeout, once no second tap can follow.
        pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pager.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(ViewConfiguration.getDoubleTapTimeout() + 10);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(1, taps);
    }

    @Test
    public void verticalViewRoutesTouchesToDeckOrReader() {
        VerticalView vertical = new VerticalView(activity);
        DeckViewPager deck = new DeckViewPager(activity);
        deck.setId(R.id.deckViewPager);
        final FrameLayout page = new FrameLayout(activity);
        View button = new View(activity);
        final int[] clicks = {0};
        button.setOnClickListener(v -> clicks[0]++);
        // The button covers y 200 to 300 of the slide.
        FrameLayout.LayoutParams at = new FrameLayout.LayoutParams(100, 100);
        at.topMargin = 200;
        page.addView(button, at);
        // A one-page adapter that uses the prepared frame as its own key, so the deck's only page
        // is exactly that frame with its button.
        deck.setAdapter(new PagerAdapter() {
            public int getCount() { return 1; }
            public boolean isViewFromObject(View v, Object o) { return v == o; }
            public Object instantiateItem(android.view.ViewGroup c, int p) { c.addView(page); return page; }
        });
        vertical.addView(deck);
        TowerScrollView tower = new TowerScrollView(activity);
        tower.setId(R.id.TowerView);
        // The tower's single block fills y 0 to 100, and the rest of its 400-pixel minimum height
        // is empty.
        LinearLayout blocks = new LinearLayout(activity);
        blocks.setOrientation(LinearLayout.VERTICAL);
        blocks.addView(new View(activity), new LinearLayout.LayoutParams(100, 100));
        blocks.setMinimumHeight(400);
        tower.addView(blocks);
        vertical.addView(tower);
        activity.setContentView(vertical);
        // Runs pending main-looper work so layout and the deck's page are in place before any
        // touch.
        idle(10);

        touch(vertical, MotionEvent.ACTION_DOWN, 50, 250); // empty tower over the deck's button
        touch(vertical, MotionEvent.ACTION_UP, 50, 250);
        // Waiting past the double-tap timeout lets any pending single-tap decision finish before
        // the counts are checked.
        idle(ViewConfiguration.getDoubleTapTimeout() + 10);
        // The click reaches the button under the empty tower, and no SingleTapEvent is posted for
        // it.
        assertEquals(1, clicks[0]);
        assertEquals(0, taps);

        touch(vertical, MotionEvent.ACTION_DOWN, 50, 350); // empty tower over an empty slide
        touch(vertical, MotionEvent.ACTION_UP, 50, 350);
        idle(ViewConfiguration.getDoubleTapTimeout() + 10);
        // Over an empty part of the slide, the same tap becomes one SingleTapEvent instead.
        assertEquals(1, taps);

        touch(vertical, MotionEvent.ACTION_DOWN, 50, 50); // on a tower block
        touch(vertical, MotionEvent.ACTION_UP, 50, 50);
        idle(ViewConfiguration.getDoubleTapTimeout() + 10);
        // A tap on a tower block stays in the tower, so neither the click count nor the tap count
        // moves.
        assertEquals(1, taps);
        assertEquals(1, clicks[0]);

        vertical.removeView(deck); // a tower without a deck
        touch(vertical, MotionEvent.ACTION_DOWN, 50, 350);
        // A 10-pixel move between down and up, with no deck underneath, must leave the tap count
        // at 1.
        touch(vertical, MotionEvent.ACTION_MOVE, 60, 350);
        touch(vertical, MotionEvent.ACTION_UP, 60, 350);
        idle(ViewConfiguration.getDoubleTapTimeout() + 10);
        assertEquals(1, taps);
    }
}
