package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;

import de.greenrobot.event.EventBus;

/**
 * The pager of a vertical's slides, under its tower. Touches reach it through VerticalView, in
 * VerticalView's coordinates.
 */
public class DeckViewPager extends ScrollableViewPager {

    public DeckViewPager(Context context) {
        super(context);
    }

    public DeckViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The view of the shown slide under the touch, or null. */
    private View blockAt(MotionEvent ev) {
        int x = (int) ev.getX() - getLeft() + getScrollX();
        int y = (int) ev.getY() - getTop() + getScrollY();
        Rect hit = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View page = getChildAt(i);
            page.getHitRect(hit);
            if (page.getVisibility() != VISIBLE || !hit.contains(x, y)) continue;
            if (!(page instanceof ViewGroup)) return page;
            ViewGroup blocks = (ViewGroup) page;
            for (int j = blocks.getChildCount() - 1; j >= 0; j--) {
                View block = blocks.getChildAt(j);
                Rect blockHit = new Rect();
                block.getHitRect(blockHit);
                if (block.getVisibility() == VISIBLE && blockHit.contains(x - page.getLeft(), y - page.getTop())) return block;
            }
        }
        return null;
    }

    /** True when the touch is on a block that takes touches itself. */
    public boolean isTouchOnInteractiveBlock(MotionEvent ev) {
        View block = blockAt(ev);
        return block != null && (block.isClickable() || block.isLongClickable());
    }

    /** True when nothing of the shown slide lies under the touch, so a swipe may leave it. */
    public boolean isTouchOnEmpty(MotionEvent ev) {
        return blockAt(ev) == null;
    }

    public boolean dispatchTouchEventFromVertical(MotionEvent ev) {
        return dispatchTouchEvent(ev);
    }

    /** Clicks the block under the tap; a tap elsewhere is posted as a SingleTapEvent. */
    public void handleSingleTap(MotionEvent e) {
        View block = blockAt(e);
        if (block != null && block.isClickable()) {
            block.performClick();
        } else {
            EventBus.getDefault().post(new SingleTapEvent());
        }
    }
}
