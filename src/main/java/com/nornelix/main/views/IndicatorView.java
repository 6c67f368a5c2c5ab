/*
 * Draws one dot per ViewPager page in a centred row and colours the dot of the selected page with
 * the other paint. bind installs the pager listener, reads the current page and the page count,
 * and forwards every pager event to an optional callback. onSizeChanged turns the page count and
 * the view size into the dot positions that onDraw walks, so bind must run before the first
 * layout.
 */
package com.nornelix.main.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.nornelix.main.R;

public class IndicatorView extends View {
    /**
     * Horizontal pixel spacing between the centres of neighbouring dots.
     */
    private final int DISTANCE_BETWEEN = 60;

    private ViewPager.OnPageChangeListener mCallback;
    private int mPagesCount = 0;

    private Paint mBlackPaint;
    private Paint mRedPaint;
    private int mStart;
    private int mEnd;
    private int mHeight;
    private float mOffset;

    private int mCurrentPage = 0;

    private boolean mInitialized = false;


    public IndicatorView(Context context) {
        super(context);
        init(context);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        Resources res = context.getResources();

        mBlackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBlackPaint.setStyle(Paint.Style.FILL);
        mBlackPaint.setColor(res.getColor(R.color.hd_colorPrimary_walkthrough));

        mRedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRedPaint.setStyle(Paint.Style.FILL);
        mRedPaint.setColor(res.getColor(R.color.hd_colorPrimary));
    }

    /**
     * The pager needs an adapter before this runs, because its page count is read once here; pages
     * added later do not add dots until the next size change.
     */
    public final void bind(ViewPager viewPager) {
        if (viewPager == null) {
            throw new IllegalArgumentException("viewPager must be a non null value");
        }

        // Set the listener
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                onPageScrolledCall(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                onPageSelectedCall(position);

                invalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                onPageScrollStateChangedCall(state);
            }
        });

        // Without this, the dot would only match a non-zero starting page after the first
        // selection event.
        mCurrentPage = viewPager.getCurrentItem();
        mPagesCount = viewPager.getAdapter().getCount();

        mInitialized = true;
    }

    protected void onPageScrolledCall(int position, float positionOffset, int positionOffsetPixels) {
        if (mCallback != null) {
            mCallback.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    /**
     * Updates the selected page after the callback returns; the caller, onPageSelected, then
     * invalidates the view so the highlight moves.
     */
    protected void onPageSelectedCall(int position) {
        if (mCallback != null) {
            mCallback.onPageSelected(position);
        }

        mCurrentPage = position;
    }

    protected void onPageScrollStateChangedCall(int state) {
        if (mCallback != null) {
            mCallback.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int dot = 0;
        for (int i = mStart; i <= mEnd; i += DISTANCE_BETWEEN) {
            if (dot == mCurrentPage) {
                canvas.drawCircle(i, mHeight / 2, mHeight / 2, mRedPaint);
            } else {
                canvas.drawCircle(i, mHeight / 2, mHeight / 2, mBlackPaint);
            }

            dot++;
        }
    }

    /**
     * Lets outside code keep receiving pager events, because bind takes the pager's listener for
     * itself.
     */
    public void setCallback(ViewPager.OnPageChangeListener callback) {
        mCallback = callback;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        mHeight = h;
        // With 3 pages and a width of 400, delta is 120, mStart is 140 and mEnd is 260, so the
        // dots sit at 140, 200 and 260. If bind has not run yet, the count is 0, delta is -60,
        // mStart is greater than mEnd and no dots are drawn.
        int delta = (mPagesCount - 1) * DISTANCE_BETWEEN; // We need mPagesCount - 1 intervals
        mStart = (w - delta) / 2;
        mEnd = (w + delta) / 2;
    }


}
