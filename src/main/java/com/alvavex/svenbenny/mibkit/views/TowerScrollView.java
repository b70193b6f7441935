package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * The scrolling tower of a vertical, laid over its deck. Its content is one ViewGroup of blocks;
 * a touch between blocks is on empty space and belongs to the deck below.
 */
public class TowerScrollView extends ScrollView {
    private static final int SETTLE_DELAY = 100;

    private boolean mScrolling;
    private final Runnable mSettled = new Runnable() {
        @Override
        public void run() {
            mScrolling = false;
        }
    };

    public TowerScrollView(Context context) {
        super(context);
    }

    public TowerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * ev is in the coordinates of this view's parent.
     */
    public boolean isTouchOnEmpty(MotionEvent ev) {
        if (getChildCount() == 0) return true;
        View content = getChildAt(0);
        int x = (int) ev.getX() - getLeft() + getScrollX() - content.getLeft();
        int y = (int) ev.getY() - getTop() + getScrollY() - content.getTop();
        if (!(content instanceof ViewGroup)) {
            return x < 0 || y < 0 || x >= content.getWidth() || y >= content.getHeight();
        }
        ViewGroup blocks = (ViewGroup) content;
        Rect hit = new Rect();
        for (int i = 0; i < blocks.getChildCount(); i++) {
            View block = blocks.getChildAt(i);
            if (block.getVisibility() != VISIBLE) continue;
            block.getHitRect(hit);
            if (hit.contains(x, y)) return false;
        }
        return true;
    }

    public boolean isScrolling() {
        return mScrolling;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        mScrolling = true;
        removeCallbacks(mSettled);
        postDelayed(mSettled, SETTLE_DELAY);
    }
}
