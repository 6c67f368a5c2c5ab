package com.nornelix.main.external_code;

import android.view.View;

/**
 * Small view geometry helpers.
 */
public class ViewUtils {

    /**
     * @param x x position in the coordinates of the view's parent
     * @param y y position in the coordinates of the view's parent
     * @return true if the point lies inside the view, as moved by its translation
     */
    public static boolean hitTest(View v, int x, int y) {
        int tx = (int) (v.getTranslationX() + 0.5f);
        int ty = (int) (v.getTranslationY() + 0.5f);
        return x >= v.getLeft() + tx && x <= v.getRight() + tx
                && y >= v.getTop() + ty && y <= v.getBottom() + ty;
    }
}
