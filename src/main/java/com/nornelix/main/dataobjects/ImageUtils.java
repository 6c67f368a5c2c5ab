/*
 * Static bitmap helpers. resizeBitmap scales a bitmap to an exact size with a matrix. blurImage
 * shrinks a bitmap to a target width and then blurs it with RenderScript's intrinsic blur.
 * canUseForInBitmap checks whether a bitmap is large enough to be reused as a decode target.
 */
package com.nornelix.main.dataobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ImageUtils {

    private static Set<SoftReference<Bitmap>> mOldBlurredImages = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());

    public static Bitmap resizeBitmap(Bitmap imageBitmap, int width, int height) {

        // When the size already matches, the same bitmap object is returned unchanged.
        if (width != imageBitmap.getWidth() || height != imageBitmap.getHeight()) {


            // Width and height scale independently, so the aspect ratio can change. For example,
            // 400x200 to 100x100 scales by 0.25 and 0.5.
            float scaleWidth = ((float) width) / imageBitmap.getWidth();
            float scaleHeight = ((float) height) / imageBitmap.getHeight();

            Matrix matrix = new Matrix();

            matrix.postScale(scaleWidth, scaleHeight);

            // RECREATE THE NEW BITMAP
            imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, false);
        }
        return imageBitmap;
    }

    public static Bitmap blurImage(Context context, Bitmap sentBitmap, float radius, int scaledWidth) {
        // Keeps the aspect ratio and truncates the height. For example, 1000x500 at scaledWidth
        // 200 gives 0.2 * 500 = 100.
        int scaledHeight = (int) (((float) scaledWidth / sentBitmap.getWidth()) * sentBitmap.getHeight());


        // If the computed size equals the original, resizeBitmap returns sentBitmap itself, and
        // the blur is then written into the caller's bitmap.
        Bitmap bitmap = resizeBitmap(sentBitmap, scaledWidth, scaledHeight);

        RenderScript rs = RenderScript.create(context);

        final Allocation input = Allocation.createFromBitmap(rs, bitmap);
        final Allocation output = Allocation.createTyped(rs, input.getType());

        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, output.getElement());

        script.setRadius(radius /*max 25f*/);
        script.setInput(input);
        script.forEach(output);

        // The blurred result is written back into the (possibly resized) bitmap
        output.copyTo(bitmap);
        // Releases the context with its allocations and script
        rs.destroy();

        return bitmap;
    }


    public static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options targetOptions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, a candidate fits if the bytes for the sampled size are within its
            // allocation. For example, 1000x800 at inSampleSize 2 in RGB_565 needs 500 * 400 * 2 =
            // 400000 bytes. inSampleSize must be nonzero.
            int width = targetOptions.outWidth / targetOptions.inSampleSize;
            int height = targetOptions.outHeight / targetOptions.inSampleSize;
            int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
            return byteCount <= candidate.getAllocationByteCount();
        }
        else {
            // Before KitKat, reuse needs identical dimensions and inSampleSize 1.
            return candidate.getWidth() == targetOptions.outWidth
                    && candidate.getHeight() == targetOptions.outHeight && targetOptions.inSampleSize == 1;
        }

    }

    private static int getBytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (config == Bitmap.Config.RGB_565) {
            return 2;
        } else if (config == Bitmap.Config.ARGB_4444) {
            return 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        // Configs not listed here count as one byte per pixel.
        return 1;
    }
}
