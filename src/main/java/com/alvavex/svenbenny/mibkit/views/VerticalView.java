/*
 * A FrameLayout that decides for each gesture where touches go, choosing among descendants found
 * by id (a TowerScrollView, a DeckViewPager and a bookmark icon) and a parent IssueViewPager.
 * onInterceptTouchEvent resets the routing flags on each down. When the touch lands on an empty
 * part of a visible, non-empty, idle tower away from the bookmark, it picks a target. A down on an
 * interactive deck block is intercepted for the deck, and a move over empty deck area is handed to
 * the parent pager. onTouchEvent then forwards events according to those flags, and a confirmed
 * single tap reaches the deck only when the gesture was stolen.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;

public class VerticalView extends FrameLayout {
  private static final String LOG_TAG = "VerticalView";

  private GestureDetector mVerticalGestureDetector;
  /**
   * Set when the touch landed on empty tower area, and read by the tap listener to decide whether
   * to forward taps to the deck.
   */
  private boolean mStealEvent;
  private boolean mSendTouchToDeck = false;
  private boolean mSendTouchToTower = false;
  private boolean mSendTouchToViewPager = false;

  public VerticalView(Context context) {
    this(context, null);
  }

  public VerticalView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public VerticalView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mVerticalGestureDetector = new GestureDetector(context, new VerticalGestureListener());

  }

  private boolean isTouchOnBookmark(MotionEvent e) {
      ImageView bookmarkImageView = findViewById(R.id.bookmarkIcon);
    if(bookmarkImageView != null){
        int[] screenPos = new int[2];
        bookmarkImageView.getLocationOnScreen(screenPos);
        // The rectangle and getRawX/getRawY are both in screen coordinates, so the depth of
        // nesting does not matter.
        Rect area = new Rect(screenPos[0], screenPos[1], screenPos[0]+ bookmarkImageView.getWidth(), screenPos[1] + bookmarkImageView.getHeight());
        if(area.contains((int)e.getRawX(), (int)e.getRawY())){
          return true;
        }
    }
    return false;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if(ev.getAction() == MotionEvent.ACTION_DOWN) {
      mStealEvent = false;
      mSendTouchToDeck = false;
      mSendTouchToTower = false;
      mSendTouchToViewPager = false;
    }
    // Fed before any routing, so taps are detected in every gesture.
    mVerticalGestureDetector.onTouchEvent(ev);

      TowerScrollView towerView = findViewById(R.id.TowerView);
      if(towerView != null && towerView.getVisibility() == View.VISIBLE && towerView.getChildCount() != 0 &&
            towerView.isTouchOnEmpty(ev) && !isTouchOnBookmark(ev) && !towerView.isScrolling()) {
          // Intercepted by this VerticalView
          DeckViewPager deckViewPager = findViewById(R.id.deckViewPager);
        if(ev.getAction() == MotionEvent.ACTION_DOWN && deckViewPager != null && deckViewPager.isTouchOnInteractiveBlock(ev)) {
            // Need send this event to DeckView
            mSendTouchToDeck = true;
            // Returning true sends the rest of this gesture to onTouchEvent, where
            // mSendTouchToDeck forwards it to the deck.
            return true;
        }
        if (ev.getAction() == MotionEvent.ACTION_MOVE && deckViewPager != null && deckViewPager.isTouchOnEmpty(ev)) {
          mSendTouchToViewPager = true;
          // Called directly because the method still returns super's result, so it does not claim
          // the move itself.
          onTouchEvent(ev);
        }
        mStealEvent = true; // touch landed on an empty tower area
      }
    return super.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    int actionCode = ev.getAction() & MotionEvent.ACTION_MASK;
    if (mSendTouchToDeck) {
        DeckViewPager deckViewPager = findViewById(R.id.deckViewPager);
        // A copy, so the margin offset leaves ev unchanged for the fallback below.
        MotionEvent deckEvent = MotionEvent.obtain(ev);

        ViewGroup.LayoutParams params = deckViewPager.getLayoutParams();
        if (params != null && MarginLayoutParams.class.isInstance(params)) {
          MarginLayoutParams deckParams = (MarginLayoutParams) deckViewPager.getLayoutParams();
          // Moves the coordinates into the deck's space: with a leftMargin of 16, an x of 100
          // becomes 84.
          deckEvent.offsetLocation(-deckParams.leftMargin, -deckParams.topMargin);
        }
        // If the deck declines in mid-gesture, it gets a cancel, and the same event is replayed to
        // the tower as a down. The tower then owns the gesture for as long as it keeps accepting
        // events.
        if (!deckViewPager.dispatchTouchEventFromVertical(deckEvent) && actionCode != MotionEvent.ACTION_CANCEL && actionCode!= MotionEvent.ACTION_UP ) {
          ev.setAction(MotionEvent.ACTION_CANCEL);
          deckViewPager.dispatchTouchEvent(ev);
          TowerScrollView towerView = findViewById(R.id.TowerView);
          ev.setAction(MotionEvent.ACTION_DOWN);
          mSendTouchToTower = towerView.dispatchTouchEvent(ev);
          mSendTouchToDeck = false;
          deckEvent.recycle();
          return true;
        } else {
          deckEvent.recycle();
        }
    } else if (mSendTouchToTower) {
      TowerScrollView towerView = findViewById(R.id.TowerView);
      mSendTouchToTower = towerView.dispatchTouchEvent(ev);
    } else if (mSendTouchToViewPager){
        if(getParent() instanceof IssueViewPager) {
            IssueViewPager parent = (IssueViewPager) getParent();
            if (parent != null) {
                // Pass touch event to the parent IssueViewPager for swiping
                mSendTouchToViewPager = parent.onTouchEvent(ev);
            }
        }
    }
    // Always true, so this view keeps receiving the gesture even when no target accepted it.
    return true;
  }

  public class VerticalGestureListener extends GestureDetector.SimpleOnGestureListener {

    private VerticalGestureListener() {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      LogUtils.d(LOG_TAG, "SingleTap detected!");
      // If we have deckView, we send it to him - it has everything to handle more
      DeckViewPager deck = findViewById(R.id.deckViewPager);
      if (deck != null && deck.getVisibility() == View.VISIBLE && mStealEvent) {
        deck.handleSingleTap(e);
      }
      return true;
    }
  }
}
