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

import com.nornelix.main.callbacks.CurrentSongChangedListener;
import com.nornelix.main.player.MusicPlayerControl;
import com.nornelix.main.trackmanagement.Track;

/**
 * ViewPager that follows the player's current song and passes vertical drags to a separate touch
 * listener instead of paging.
 */
public class InterceptableCoverViewPager extends ViewPager
    implements CurrentSongChangedListener {
    private final String TAG = getClass().getSimpleName();

    private MusicPlayerControl mMusicPlayer;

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

    public InterceptableCoverViewPager(Context context) {
        this(context, null);
    }

    public InterceptableCoverViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
    }

    /**
     * The player must be non-null; this registers as its listener, so destroy must be called to
     * unregister.
     */
    public void setMusicPlayer(MusicPlayerControl player) {
        mMusicPlayer = player;
        mMusicPlayer.addCurrentSongChangedListener(this);
    }

    public void destroy() {
        // remove the music player listener
        if (mMusicPlayer != null)
            mMusicPlayer.removeCurrentSongChangedListener(this);
        // Calling destroy more than once is harmless because the null check skips the second
        // removal.
        mMusicPlayer = null;
    }

    public void setTouchListener(View.OnTouchListener listener) {
        mTouchListener = listener;
    }

    @Override
    public void currentSongChanged(Track t) {
        // Needs setMusicPlayer to have been called. The pager only scrolls when its position
        // differs, so a change it already shows does not restart the animation.
        if (this.getCurrentItem() != mMusicPlayer.getTotalPlaylistPosition()) {
            setCurrentItem(mMusicPlayer.getTotalPlaylistPosition(), true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        // True is returned for vertical moves, which are consumed without reaching the ViewPager.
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
