package android.support.v8.renderscript;

/**
 * Replacement for the support RenderScript type: the size of a two-dimensional allocation.
 */
public class Type {

    final int mWidth;
    final int mHeight;

    Type(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
