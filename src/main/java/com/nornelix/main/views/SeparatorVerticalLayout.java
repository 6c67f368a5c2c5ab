/*
 * A LinearLayout that draws a one-pixel separator line down its right edge after its own content.
 * Each constructor sets the line colour and turns drawing on so onDraw is called.
 */
package com.nornelix.main.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SeparatorVerticalLayout extends LinearLayout {
    private Paint separator = new Paint();

    public SeparatorVerticalLayout(Context context) {
        super(context);

        this.separator.setColor(0x1f000000);
        // Without this, a LinearLayout with no background skips onDraw, and the line would never
        // appear.
        this.setWillNotDraw(false);
    }

    public SeparatorVerticalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.separator.setColor(0x1f000000);
        this.setWillNotDraw(false);
    }

    public SeparatorVerticalLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.separator.setColor(0x1f000000);
        this.setWillNotDraw(false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SeparatorVerticalLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.separator.setColor(0x1f000000);
        this.setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Placed at width minus 1 so the line falls on the last pixel column the canvas covers;
        // the canvas size is used here rather than the view size.
        canvas.drawLine(canvas.getWidth() - 1, 0, canvas.getWidth() - 1, canvas.getHeight(), separator);
    }
}
