package com.nornelix.main.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

/**
 * Small helpers shared by the account screens and the image pickers.
 */
public class HandyUtils {

    private static final String TAG = HandyUtils.class.getSimpleName();

    /**
     * Longest side of a decoded picked image; larger pictures are sampled down while decoding.
     */
    private static final int MAX_IMAGE_SIDE = 1024;

    /**
     * Shows a short toast with the given text at the toast's usual place, with y offset yOffset
     * pixels.
     */
    public static void makeToast(Context context, String text, int yOffset) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(toast.getGravity(), toast.getXOffset(), yOffset);
        toast.show();
    }

    /**
     * Shows a short toast with the given string resource and y offset yOffset pixels.
     */
    public static void makeToast(Context context, int resId, int yOffset) {
        makeToast(context, context.getString(resId), yOffset);
    }

    /**
     * @return true if the text has the form of an email address
     */
    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Decodes a picked image, sampled down so its longest side is about MAX_IMAGE_SIDE pixels.
     * @return the bitmap, or null if the image can't be read
     */
    public static Bitmap decodeImage(Uri uri, Context context) {
        if (uri == null || context == null) {
            return null;
        }
        try {
            // first pass reads only the size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(uri, context, options);
            int sampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= MAX_IMAGE_SIDE) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            return decode(uri, context, options);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "could not decode image " + uri, e);
            return null;
        }
    }

    private static Bitmap decode(Uri uri, Context context, BitmapFactory.Options options) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("no stream for " + uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
