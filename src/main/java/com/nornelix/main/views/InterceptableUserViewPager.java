package com.nornelix.main.views;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * ViewPager that passes vertical drags to a separate touch listener instead of paging.
 */
public class InterceptableUserViewPager extends ViewPager {
    private final String TAG = InterceptableUserViewPager.class.getSimpleName();

    private View.OnTouchListener mTouchListener;

    /**
     * Position of the last motion event.
     */
    private float mLastMotionX;
    private float mLastMotionY;

    /**
     * ID of the active pointer. This is used to retain consistency during
     * drags/flings if multiple pointers are used.
     */
    private int mActivePointerId;

    /**
     * Whether a vertical or a horizontal drag has been detected.
     */
    private boolean mIsBeingDraggedVertically;
    private boolean mIsBeingDraggedHorizontally;

    /**
     * Distance a touch may move before it counts as a scroll
     */
    private int mTouchSlop;

    public InterceptableUserViewPager(Context context) {
        this(context, null);
    }

    public InterceptableUserViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
    }

    public void setTouchListener(View.OnTouchListener listener) {
        mTouchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        boolean toReturn = true;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // remember the last point
                mLastMotionY = ev.getY();
                mLastMotionX = ev.getX();

                // save the current pointer id
                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);

                // The listener always receives a null view and must rely only on the event.
                if (mTouchListener != null)
                    mTouchListener.onTouch(null, ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // only detect a scroll direction if none has been detected yet
                if (!mIsBeingDraggedVertically && !mIsBeingDraggedHorizontally) {
                    // get the index of active pointer
                    final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);

                    // get the x,y pos
                    final float x = MotionEventCompat.getX(ev, pointerIndex);
                    final float xDiff = Math.abs(x - mLastMotionX);

                    final float y = MotionEventCompat.getY(ev, pointerIndex);
                    final float yDiff = Math.abs(y - mLastMotionY);

                    // do not start dragging until we have exceeded the touch slop and
                    // we detect vertical scroll
                    if (!mIsBeingDraggedHorizontally && yDiff > mTouchSlop && xDiff <= yDiff) {
                        mIsBeingDraggedVertically = true;
                        mLastMotionY = y;
                        Log.v(TAG, "vertical scroll detected");
                    }

                    // do not start dragging until we have exceeded the touch slop and
                    // we detect horizontal scroll
                    if (!mIsBeingDraggedVertically && xDiff > mTouchSlop && xDiff > yDiff) {
                        mIsBeingDraggedHorizontally = true;
                        mLastMotionX = x;
                        Log.v(TAG, "horizontal scroll detected");
                    }
                }

                // if we are in vertical scrolling state consume this motion event
                if (mIsBeingDraggedVertically) {
                    if (mTouchListener != null)
                        mTouchListener.onTouch(null, ev);
                    return toReturn;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // end any possible scrolling, clicking or whatsoever
                if (!mIsBeingDraggedHorizontally && mTouchListener != null)
                    mTouchListener.onTouch(null, ev);
                mIsBeingDraggedVertically = false;
                mIsBeingDraggedHorizontally = false;
                break;
            default:
                break;
        }
        // call the super event implementation if we are not in
        // vertical scrolling state
        toReturn = super.onTouchEvent(ev);
        return toReturn;
    }
}
