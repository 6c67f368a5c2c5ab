/*
 * Pixels sit in a Java int array here, while the library's allocations live in the given
 * RenderScript context.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

/**
 * Replacement for the support RenderScript allocation: a bitmap's pixels held as ARGB ints.
 */
public class Allocation {

    final Type mType;
    final int[] mPixels;
    private final Element mElement = new Element();

    private Allocation(Type type) {
        mType = type;
        mPixels = new int[type.mWidth * type.mHeight];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        Allocation allocation = new Allocation(new Type(bitmap.getWidth(), bitmap.getHeight()));
        bitmap.getPixels(allocation.mPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return allocation;
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return mType;
    }

    public Element getElement() {
        return mElement;
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(mPixels, 0, mType.mWidth, 0, 0, mType.mWidth, mType.mHeight);
    }
}
