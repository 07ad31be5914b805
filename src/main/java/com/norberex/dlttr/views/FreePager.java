/*
 * Shows a circular horizontal carousel of titles from a string array resource, using three
 * reusable text views for the previous, current and next item. Drags move all three views
 * directly. Flings and the `switchToNext` and `switchToPrev` calls start a `Scroller`, and a
 * `ValueAnimator` advances it tick by tick. When the current view leaves one edge, the three views
 * swap roles, the index wraps and the listener hears the new index. After a release, or at the end
 * of a scroll animation, a centering scroll snaps whichever view is nearest the middle into place.
 */
package com.norberex.dlttr.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.norberex.dlttr.R;

public class FreePager extends FrameLayout {

    /**
     * Loaded in init before any view is built, so an empty array makes `items[current]` throw
     * there.
     */
    private String[] items = new String[]{};
    private Scroller mScroller;
    private ValueAnimator mScrollAnimator;
    private ValueAnimator mCenteringAnimator;
    private TextView mCurr;
    /**
     * Scroller x already applied to the views. Each scroll starts at x 0, so this is reset before
     * every new scroll and each tick moves the views only by the difference.
     */
    private float mLastScroll;
    private TextView mPrev;
    private TextView mNext;
    private GestureDetector mGestureDetector;
    /**
     * Always an index into items; stepping past either end wraps around.
     */
    private int current;
    /**
     * Half-width in pixels of the band around the horizontal center that `pageChanged` accepts;
     * for width 1000 the band is 490 to 510.
     */
    public static final int AREA = 10;
    private OnPageChangeListener mOnPageChangeListener;
    /**
     * Set by a fling so that `ACTION_UP` does not start centering at once. It is cleared when
     * centering starts or when the fling has travelled a third of the width.
     */
    private boolean isFlinged = false;

    public interface OnPageChangeListener {
        public void onPageChanged(int currentPageNumber);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            isFlinged = true;
            mLastScroll = 0;
            // Only x is read later: it starts at 0 and is bounded to plus or minus the view width,
            // and y is left unbounded.
            mScroller.fling(0, getHeight() / 2, (int) velocityX, (int) velocityY, -getWidth(), getWidth(), Integer.MIN_VALUE, Integer.MAX_VALUE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mScrollAnimator.setDuration(mScroller.getDuration());
                mScrollAnimator.start();
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            //check if mCurr view out of bounds
            moveAllItems(-distanceX);
            // `distanceX` is the previous x minus the current x, so it is negated to make the
            // views follow the finger.
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    public FreePager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mScroller = new Scroller(getContext());
        } else {
            mScroller = new Scroller(getContext(), null, true);
        }
    }


    public FreePager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FreePager(Context context) {
        super(context);
        init();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }


    /**
     * Builds the gesture detector, the two animators and the three views. `getWidth()` is still 0
     * here, so `onSizeChanged` must place `mNext` again once the real width is known.
     */
    private void init() {
        items = getContext().getResources().getStringArray(R.array.tasks_type_title);
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mScrollAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    tickScrollAnimation();
                }
            });
            mScrollAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The end callback also fires after `cancel()`, so each way out of a scroll
                    // animation leads into centering.
                    centerView();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            mCenteringAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            mCenteringAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    tickCentringAnimation();
                }
            });
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mScroller = new Scroller(getContext());
        } else {
            mScroller = new Scroller(getContext(), null, true);
        }
        //mCurr
        mCurr = new TextView(getContext());
        FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        mCurr.setLayoutParams(params);
        mCurr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27.0f);
        mCurr.setText(items[current]);
        addView(mCurr);
        //mPrev
        mPrev = new TextView(getContext());
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mPrev.setLayoutParams(params);
        mPrev.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27.0f);
        mPrev.setText(items[getPrevPageNumber()]);
        addView(mPrev);
        // Places the previous view just past the left edge, using its text's natural width.
        mPrev.setX(0 - getPrevWidth());
        //mNext
        mNext = new TextView(getContext());
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
        mNext.setLayoutParams(params);
        mNext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27.0f);
        mNext.setText(items[getNextPageNumber()]);
        addView(mNext);
        mNext.setX(getWidth());
    }

    private int getPrevWidth() {
        // `measure(0, 0)` passes UNSPECIFIED in both directions, so the result is the text's
        // natural width whatever the layout is; each width and center helper remeasures for this
        // reason.
        mPrev.measure(0, 0);
        return mPrev.getMeasuredWidth();
    }

    private int getNextWidth() {
        mNext.measure(0, 0);
        return mNext.getMeasuredWidth();
    }

    private int getCurrWidth() {
        mCurr.measure(0, 0);
        return mCurr.getMeasuredWidth();
    }

    private int getPrevCenter() {
        mPrev.measure(0, 0);
        return (int) (mPrev.getX() + mPrev.getMeasuredWidth() / 2);
    }

    private int getNextCenter() {
        mNext.measure(0, 0);
        return (int) (mNext.getX() + mNext.getMeasuredWidth() / 2);
    }

    private int getCurrCenter() {
        mCurr.measure(0, 0);
        return (int) (mCurr.getX() + mCurr.getMeasuredWidth() / 2);
    }

    /**
     * Centering runs the same scroller from 0 to the offset, but it is driven by the centering
     * animator, whose end starts nothing more.
     */
    private void centerView() {
        mLastScroll = 0;
        isFlinged = false;
        mScroller.startScroll(0, 0, getCentringOffset(), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mCenteringAnimator.setDuration(mScroller.getDuration());
            mCenteringAnimator.start();
        }
    }

    public OnPageChangeListener getOnPageChangeListener() {
        return mOnPageChangeListener;
    }

    public void setOnPageChangeListener(OnPageChangeListener mOnPageChangeListener) {
        this.mOnPageChangeListener = mOnPageChangeListener;
    }

    /**
     * Gives the x distance that brings the nearest view to the middle. Next is tested before prev.
     * With width 1000, a current center at 200 (distance 300) and a next center at 700 (distance
     * 200), the result is a full scroll to next.
     */
    private int getCentringOffset() {
        //get offset for mCurr
        int center = getWidth() / 2;
        int currentCenter = center - getCurrCenter();
        int prevCenter = center - getPrevCenter();
        int nextCenter = center - getNextCenter();
        int currentOffset;
        if (Math.abs(currentCenter) > Math.abs(nextCenter)) {//next
            currentOffset = getScrollToNextOffset();
        } else if (Math.abs(currentCenter) > Math.abs(prevCenter)) {//prev
            currentOffset = getScrollToPrevOffset();
        } else {//curr
            currentOffset = currentCenter;
        }
        return currentOffset;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before this runs the width was 0, so both side views are placed again against the real
        // width.
        mNext.setX(getWidth());
        mPrev.setX(-getPrevWidth());
    }

    /**
     * Blends the current view's side margin toward the previous view's by how far prev has moved.
     * For width 1000, current width 200 and prev width 300, the margins are 400 and 350, and at
     * path 0.5 the result is 375.
     */
    private int calculateForPrevMargin() {
        int currentMargin = (getWidth() - getCurrWidth()) / 2;
        // The right side is integer division, converted to float only afterward, so odd remainders
        // are dropped.
        float prevMargin = (getWidth() - getPrevWidth()) / 2;
        float prevPath = getPrevPath();//0-1
        return (int) (currentMargin + (prevMargin - currentMargin) * prevPath);
    }

    private int calculateCurrentMargin() {
        return (getWidth() - getCurrWidth()) / 2;
    }

    /**
     * Fraction from 0 to 1 of how far the previous view's center has travelled toward the view's
     * center; a prev center at 250 in width 1000 gives 0.5.
     */
    private float getPrevPath() {
        float prevCenter = getPrevWidth() / 2 + mPrev.getX();
        float prevPath = prevCenter / (getWidth() / 2);
        if (prevPath < 0f) {
            prevPath = 0f;
        } else if (prevPath > 1f) {
            prevPath = 1f;
        }
        return prevPath;
    }

    private float getNextPath() {
        float nextCenter = getNextWidth() / 2 + mNext.getX();
        // Reaches 1 once the next view's center is at or left of the middle, and shrinks as it
        // moves right: center 1000 in width 1000 gives 500 / 1000 = 0.5. A negative center clamps
        // to 0.
        float nextPath = (getWidth() / 2) / nextCenter;
        if (nextPath < 0f) {
            nextPath = 0f;
        } else if (nextPath > 1f) {
            nextPath = 1f;
        }
        return nextPath;
    }

    private int calculateForNextMargin() {
        int currentMargin = (getWidth() - getCurrWidth()) / 2;
        float nextMargin = (getWidth() - getNextWidth()) / 2;
        float nextPath = getNextPath();
        return (int) (currentMargin + (nextMargin - currentMargin) * nextPath);
    }

    /**
     * Always consumes the event so that later events in the gesture keep coming here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (!isFlinged) {
                    centerView();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Applies the scroller's delta since the last tick. The animator's end, also after a cancel,
     * starts centerView.
     */
    private void tickScrollAnimation() {
        if (!mScroller.isFinished()) {
            mScroller.computeScrollOffset();
            moveAllItems(mScroller.getCurrX() - mLastScroll);
            mLastScroll = mScroller.getCurrX();
            // Stops a fling after it has travelled a third of the width (300 px for width 900), so
            // a fling moves about one page. The cancel leads to centering through the end
            // listener.
            if (Math.abs(mLastScroll) >= getWidth() / 3 && isFlinged) {
                mScrollAnimator.cancel();
                isFlinged = false;
                mLastScroll = 0;
            }
        } else {
            // Cancelled once the scroller is done; the end listener re-centers the views.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mScrollAnimator.cancel();
            }
        }
    }

    /**
     * The same delta steps as the scroll ticks, with no distance limit.
     */
    private void tickCentringAnimation() {
        if (!mScroller.isFinished()) {
            mScroller.computeScrollOffset();
            moveAllItems(mScroller.getCurrX() - mLastScroll);
            mLastScroll = mScroller.getCurrX();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mCenteringAnimator.cancel();
            }
        }
    }

    /**
     * Moves the current view, then places next to its right and prev to its left, each separated
     * by the interpolated margin. It then checks whether the current view has fully left an edge.
     */
    private void moveAllItems(float offset) {
        int currXPos = Math.round(mCurr.getX() + offset);
        mCurr.setX(currXPos);
        //set x for mNext
        mNext.setX(currXPos + getCurrWidth() + calculateForNextMargin());
        //set x for mPrev
        mPrev.setX(currXPos - calculateForPrevMargin() - getPrevWidth());
        // The current view's right edge is at or past 0, so the roles rotate: next becomes
        // current, the offscreen prev is reused as next, and the old current becomes prev. With 4
        // items, index 3 wraps to 0.
        if ((currXPos + getCurrWidth()) <= 0) {//next
            current++;
            if (current > getCount() - 1) {
                current = 0;
            }
            TextView temp = mCurr;
            mCurr = mNext;
            mNext = mPrev;
            mPrev = temp;
            notifyListener(current);
            updatePages();
        } else if (currXPos >= getWidth()) {//prev
            current--;
            if (current < 0) {
                current = getCount() - 1;
            }
            TextView temp = mNext;
            mNext = mCurr;
            mCurr = mPrev;
            mPrev = temp;
            notifyListener(current);
            mPrev.setVisibility(View.INVISIBLE);
            mPrev.setText(items[getPrevPageNumber()]);
            mPrev.measure(0, 0);
            mPrev.setX(-getPrevWidth());
            mPrev.setVisibility(View.VISIBLE);
            updatePages();
        }
    }

    private void notifyListener(int currentPos) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageChanged(currentPos);
        }
    }

    /**
     * Wraps: with 5 items, index 0 gives 4.
     */
    private int getPrevPageNumber() {
        int result = current;
        result--;
        if (result < 0) {
            result = getCount() - 1;
        }
        return result;
    }

    private int getNextPageNumber() {
        int result = current;
        result++;
        if (result > getCount() - 1) {
            result = 0;
        }
        return result;
    }

    private int getCount() {
        return items.length;
    }

    /**
     * True when `xOffset` falls within `AREA` pixels of the horizontal center.
     */
    private boolean pageChanged(float xOffset) {
        int center = getWidth() / 2;
        return (xOffset >= center - AREA && xOffset <= center + AREA);
    }

    /**
     * Sets the text of all three views from the current index and remeasures them; their positions
     * are not changed.
     */
    private void updatePages() {
        if (mCurr != null) {
            mCurr.setText("" + items[current]);
            mCurr.measure(0, 0);
        }
        if (mPrev != null) {
            mPrev.setText("" + items[getPrevPageNumber()]);
            mPrev.measure(0, 0);
        }
        if (mNext != null) {
            mNext.setText("" + items[getNextPageNumber()]);
            mNext.measure(0, 0);
        }
    }

    public void switchToNext() {
        mLastScroll = 0;
        int offset = getScrollToNextOffset();
        mScroller.startScroll(0, 0, offset, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mScrollAnimator.setDuration(mScroller.getDuration());
            mScrollAnimator.start();
        }
    }

    private int getScrollToNextOffset() {
        // Puts the current view's right edge at −1, past the `<= 0` test in `moveAllItems`. With x
        // 400 and width 200 the offset is −601.
        return -(int) (mCurr.getX() + getCurrWidth() + 1);
    }

    public void switchToPrev() {
        mLastScroll = 0;
        int offset = getScrollToPrevOffset();
        mScroller.startScroll(0, 0, offset, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mScrollAnimator.setDuration(mScroller.getDuration());
            mScrollAnimator.start();
        }
    }

    private int getScrollToPrevOffset() {
        // Puts the current view's left edge at width + 1, so the `>= getWidth()` test fires and
        // the views step back.
        return (int) (getWidth() - mCurr.getX() + 1);
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        // An out-of-range index is ignored. A valid one changes only the texts: no listener is
        // called and the views do not move.
        if (current < items.length && current >= 0) {
            this.current = current;
            updatePages();
        }
    }
}
