/*
 * Animates ViewPager pages as they scroll. On walkthrough pages it shifts the text and the image
 * sideways at different speeds, and any other page instead moves the separate view given to the
 * constructor vertically.
 */
package com.nornelix.main.views;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.nornelix.main.R;

public class HDPageTransformer implements ViewPager.PageTransformer {

    public class FragmentPageViewHolder {
        public View Information;
        public View Image;
    }

    private View mView;

    public HDPageTransformer(View animate) {
        mView = animate;
    }

    @Override
    public void transformPage(View view, float position) {
        if (view.getId() == R.id.walkthrough_fragment_root) {
            FragmentPageViewHolder holder;
            // The child lookups run once per page, and the holder is then kept in the view tag for
            // later frames.
            if (view.getTag() == null) {
                holder = new FragmentPageViewHolder();
                holder.Image = view.findViewById(R.id.wt_image);
                holder.Information = view.findViewById(R.id.wt_information);
                view.setTag(holder);
            } else {
                holder = (FragmentPageViewHolder) view.getTag();
            }

            // The text moves at 1.5 of its width per page and the image at 0.5, so at position 1
            // the text is offset by 1.5 widths while the image is offset by only half a width.
            holder.Information.setTranslationX((int) (position * 1.5 * holder.Information.getWidth()));
            holder.Image.setTranslationX((int) (position * .5 * holder.Image.getWidth()));
        } else {
            if (position >= -1 && position <= 0) {
                // At position -1 the offset is 0, and at 0 it reaches -300, so the view slides up
                // as the page settles into place.
                mView.setTranslationY(-300f * (1 + position));
            } else {
                mView.setTranslationY(0f);
            }
        }
    }
}
