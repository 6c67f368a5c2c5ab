/*
 * Drives a collapsing profile header above a pager. Vertical drags move the header's bottom edge,
 * and the pager is translated by the same amount. onGlobalLayout reads the header's full and
 * collapsed heights and sizes the pager. Both touch callbacks feed a lazily created
 * GestureDetector, whose onScroll classifies each gesture once as vertical or horizontal. Vertical
 * drags resize the header between those two heights. Horizontal drags, and vertical drags that
 * push the header below its collapsed height, are handed back to the children through
 * dispatchTouchEvent. mDispatchedTouchEvent marks that hand-off so the detector skips events until
 * UP or CANCEL.
 */
package com.nornelix.main.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nornelix.main.R;

public class UserView extends RelativeLayout
        implements
        GestureDetector.OnGestureListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    private final String TAG = getClass().getSimpleName();

    private int mViewPagerTop;
    /**
     * Bounds for mCurrentHeaderHeight, in pixels from this view's top. Both are read in
     * onGlobalLayout, and onScroll clamps to them.
     */
    private int mMinHeaderHeight;
    private int mMaxHeaderHeight;

    /**
     * Set when onScroll passes an event on to the children. While it is set, both touch callbacks
     * bypass the detector. It clears on UP, on CANCEL or when a child requests no interception.
     */
    private boolean mDispatchedTouchEvent;
    private float mInitialTouchY;
    private boolean mScrollingVertically;
    private boolean mScrollingHorizontally;

    private GestureDetector mGestureDetector;
    private View mHeader;
    private ViewGroup mViewPager;
    /**
     * Header bottom edge and pager offset, starting at the full height. onLayout reapplies it
     * after each layout pass.
     */
    private int mCurrentHeaderHeight;

    public UserView(Context context) {
        this(context, null);
    }

    public UserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        mHeader = findViewById(R.id.profileHeader);
        mViewPager = (ViewGroup) findViewById(R.id.viewpager);
        // Read once layout has run, so the measured height is the header's full, expanded height.
        mCurrentHeaderHeight = mMaxHeaderHeight = mHeader.getMeasuredHeight();
        // Collapsed, the header keeps its top row: the name and the follow button.
        mMinHeaderHeight = findViewById(R.id.imgFollowUser).getBottom() + mHeader.getPaddingTop();
        mViewPager.setTranslationY(mMaxHeaderHeight);

        // While the pager's first child is still a ProgressBar, the listener stays registered.
        // Each later layout pass then re-reads the heights and resets the header to full height,
        // until content replaces the ProgressBar.
        if (!(mViewPager.getChildAt(0) instanceof ProgressBar)) {
            ViewGroup.LayoutParams lp = mViewPager.getLayoutParams();
            // The pages fill the view below the collapsed header.
            lp.height = getHeight() - mMinHeaderHeight;
            mViewPager.setLayoutParams(lp);

            // removeGlobalOnLayoutListener is the name available before API 16; later levels use
            // removeOnGlobalLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A later layout pass (a list row's image arriving, say) keeps the height a drag left.
        if (mHeader != null)
            mHeader.setBottom(mCurrentHeaderHeight);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean handled = false;
        // Touches starting at the top, bottom or left edge are not handled here.
        if ((ev.getEdgeFlags() & (MotionEvent.EDGE_TOP | MotionEvent.EDGE_BOTTOM | MotionEvent.EDGE_LEFT)) == 0) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mScrollingVertically = false;
                    mScrollingHorizontally = false;
                    mDispatchedTouchEvent = false;
                    break;
            }

            if (!mDispatchedTouchEvent) {  // to not call dispatchTouchEvent() back recursively.
                if (mGestureDetector == null)
                    mGestureDetector = new GestureDetector(getContext(), this);
                mGestureDetector.onTouchEvent(ev);
                // Only a vertical drag that moves the header is intercepted, so later events arrive
                // at onTouchEvent; taps and horizontal drags reach the children.
                handled = mScrollingVertically && !mDispatchedTouchEvent;
            }
        }
        return handled;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        // A child that takes the gesture (a page or list drag) keeps its end from here, so the
        // next gesture is classified afresh.
        if (disallowIntercept) {
            mScrollingVertically = false;
            mScrollingHorizontally = false;
            mDispatchedTouchEvent = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        // Touches starting at the top, bottom or left edge are not handled here.
        if ((ev.getEdgeFlags() & (MotionEvent.EDGE_TOP | MotionEvent.EDGE_BOTTOM | MotionEvent.EDGE_LEFT)) == 0) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mScrollingVertically = false;
                    mScrollingHorizontally = false;
                    mDispatchedTouchEvent = false;
                    break;
            }

            if (!mDispatchedTouchEvent) {  // to not call dispatchTouchEvent() back recursively.
                if (mGestureDetector == null)
                    mGestureDetector = new GestureDetector(getContext(), this);
                mGestureDetector.onTouchEvent(ev);
                // Returning true keeps the rest of the gesture arriving here, so the detector sees
                // every move.
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The detector still reports later moves through onScroll whatever this returns.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Log.d(TAG,"scrolled: "+distanceY);
        // Direction is fixed once per gesture, from the first scroll step; a tie counts as
        // vertical.
        if ((!mScrollingHorizontally)&&(!mScrollingVertically)) {
            if (Math.abs(distanceY)>=Math.abs(distanceX))
                mScrollingVertically = true;
            else if (Math.abs(distanceX)>Math.abs(distanceY))
                mScrollingHorizontally = true;
        }

        if (mScrollingVertically) {
            // The detector reports distance as previous minus current position, so a negative
            // distanceY is a downward drag that grows the header. That growth is allowed only
            // while the pager reports it cannot scroll up. An upward drag always shrinks the
            // header.
            if (distanceY<0.0F) {
                if (!mViewPager.canScrollVertically(-1))
                    mCurrentHeaderHeight -= distanceY;
            } else if (distanceY>0.0F) {
                mCurrentHeaderHeight -= distanceY;
            }
            // Example: with a minimum of 150, a header at 200 and a distanceY of 80, the height
            // becomes 120 and is clamped to 150. e2 is then changed in place to ACTION_DOWN and
            // dispatched, so the children start their own scroll from this point.
            if (mCurrentHeaderHeight < mMinHeaderHeight) {
                mCurrentHeaderHeight = mMinHeaderHeight;

                mDispatchedTouchEvent = true;
                e2.setAction(MotionEvent.ACTION_DOWN);
                dispatchTouchEvent(e2);
            }
            if (mCurrentHeaderHeight>mMaxHeaderHeight)
                mCurrentHeaderHeight = mMaxHeaderHeight;

            // The pager's translation always equals the header's bottom edge, so the two move
            // together.
            mHeader.setBottom(mCurrentHeaderHeight);
            mViewPager.setTranslationY(mCurrentHeaderHeight);
        } else {
            // A horizontal drag goes to the children, with the flag set so the nested dispatch
            // does not re-enter the detector.
            mDispatchedTouchEvent = true;
            dispatchTouchEvent(e2);
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
}
