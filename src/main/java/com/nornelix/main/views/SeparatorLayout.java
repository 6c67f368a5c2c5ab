/*
 * A LinearLayout that draws a thin separator line along its bottom edge over its normal content.
 * When highlighted, it also draws a narrow bar on its left edge. Every constructor sets up the
 * same two paints and turns drawing on, so onDraw runs whichever way the view is inflated.
 */
package com.nornelix.main.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SeparatorLayout extends LinearLayout {
    private Paint separator = new Paint();
    private Paint highlight;
    private boolean isHighlighted;

    public SeparatorLayout(Context context) {
        super(context);

        this.separator.setColor(0x1f000000);

        this.highlight = new Paint();
        highlight.setColor(0xffa21919);
        // A LinearLayout skips onDraw unless told otherwise or given a background.
        setWillNotDraw(false);
    }

    public SeparatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.separator.setColor(0x1f000000);

        this.highlight = new Paint();
        highlight.setColor(0xffa21919);
        setWillNotDraw(false);
    }

    public SeparatorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.separator.setColor(0x1f000000);

        this.highlight = new Paint();
        highlight.setColor(0xffa21919);
        setWillNotDraw(false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SeparatorLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.separator.setColor(0x1f000000);

        this.highlight = new Paint();
        highlight.setColor(0xffa21919);
        setWillNotDraw(false);
    }

    /**
     * Does not invalidate the view, so a change shows only on the next redraw.
     */
    public void setHighlighted(boolean isHighlighted) {
        this.isHighlighted = isHighlighted;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The superclass draws first, so the separator and the bar are painted on top of it.
        super.onDraw(canvas);

        // The line is drawn 2 px above the bottom edge so it lies within the view.
        canvas.drawLine(0, getHeight() - 2, getWidth(),
            getHeight() - 2, separator);

        if (this.isHighlighted) {
            // The bar is one hundredth of the width, so a 500 px wide row gets a 5 px stripe
            // across its full height.
            canvas.drawRect(0, 0, getWidth() / 100f, getHeight(), highlight);
        }
    }
}
