/*
 * Holds a three-slot window of blurred bitmaps around the current position. insertNext shifts
 * every slot one step back and drops the old left image, while insertPrevious shifts the other way
 * and drops the old right image. switchCurrent restarts the window with only a current image and
 * empties both neighbours.
 */
package com.nornelix.main.cache;

import android.graphics.Bitmap;

public class BlurredImages {

    private Bitmap mCurrent;
    private Bitmap mRight;
    private Bitmap mLeft;

    // Right: Ahead by one
    // Left: Behind by one

    public BlurredImages() {

    }

    public Bitmap getLeft() {
        return mLeft;
    }

    public Bitmap getCurrent() {
        return mCurrent;
    }

    public Bitmap getRight() {
        return mRight;
    }

    public void insertNext(Bitmap bmp) {
        mLeft = mCurrent;
        mCurrent = mRight;
        mRight = bmp;
    }

    public void insertPrevious(Bitmap bmp) {
        mRight = mCurrent;
        mCurrent = mLeft;
        mLeft = bmp;
    }

    public void switchCurrent(Bitmap bitmap) {
        mCurrent = bitmap;
        mLeft = null;
        mRight = null;
    }
}
