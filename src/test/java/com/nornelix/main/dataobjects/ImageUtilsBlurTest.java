/*
 * Checks that ImageUtils.blurImage, given a bitmap that is black on its left half and white on its
 * right, returns a bitmap of the same size in which only pixels next to the edge turn grey.
 */
package com.nornelix.main.dataobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsBlurTest {

    @Test
    public void blurMixesPixelsAcrossASharpEdgeOnly() {
        int w = 20, h = 10;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                bitmap.setPixel(x, y, x < w / 2 ? Color.BLACK : Color.WHITE);

        Bitmap out = ImageUtils.blurImage(RuntimeEnvironment.getApplication(), bitmap, 3f, w);

        assertEquals(w, out.getWidth());
        assertEquals(h, out.getHeight());
        // With w = 20 the edge lies between columns 9 and 10. Column 9 was black and column 10
        // white, so after the blur their red channel must sit strictly between 0 and 255, each on
        // its own side of 128.
        int left = Color.red(out.getPixel(w / 2 - 1, 5));
        int right = Color.red(out.getPixel(w / 2, 5));
        assertTrue("left of edge now grey: " + left, left > 0 && left < 128);
        assertTrue("right of edge now grey: " + right, right > 128 && right < 255);
        // far from the edge nothing changes
        assertEquals(Color.BLACK, out.getPixel(0, 5));
        assertEquals(Color.WHITE, out.getPixel(w - 1, 5));
    }
}
