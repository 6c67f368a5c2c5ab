package com.nornelix.main.listobjects;

import android.graphics.Bitmap;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.makeramen.roundedimageview.RoundedImageView;

/**
 * Puts a bitmap into an image view and fades it in. The bitmap is set at once; only the view's
 * drawing fades, so nothing is left half transparent if the animation is cut short.
 */
public class ImageReplacer {

    private static final long FADE_DURATION_MS = 250;

    public static void setImageBitmapWithFade(ImageView view, Bitmap bitmap) {
        view.setImageBitmap(bitmap);
        fadeIn(view);
    }

    public static void setRoundedImageBitmapWithFade(RoundedImageView view, Bitmap bitmap) {
        setImageBitmapWithFade(view, bitmap);
    }

    private static void fadeIn(ImageView view) {
        Animation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(FADE_DURATION_MS);
        view.startAnimation(fade);
    }
}
