/*
 * A page fragment that receives a drawable id, a title and a description through its arguments
 * bundle and fills them into an inflated page layout.
 */
package com.nornelix.main.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornelix.main.R;

/**
 * One walkthrough page: a screenshot above a title and a short description. HDPageTransformer
 * moves the image and the text block at different speeds.
 */
public class WalkthroughPageFragment extends Fragment {

    /**
     * Keys of the arguments bundle; instantiate writes them and onCreateView reads them.
     */
    private static final String ARG_IMAGE = "image";
    private static final String ARG_TITLE = "title";
    private static final String ARG_DESCRIPTION = "description";

    /**
     * Creates a page showing the given drawable, title and description.
     */
    public static Fragment instantiate(Context context, @DrawableRes int image, String title, String description) {
        // The values travel in the arguments rather than in fields, so they survive when the
        // system recreates the fragment.
        Bundle args = new Bundle();
        args.putInt(ARG_IMAGE, image);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_DESCRIPTION, description);
        WalkthroughPageFragment fragment = new WalkthroughPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_walkthrough_page, container, false);
        Bundle args = getArguments();
        // Without arguments, the layout is returned as inflated, with its views' default content.
        if (args != null) {
            ((ImageView) view.findViewById(R.id.wt_image)).setImageResource(args.getInt(ARG_IMAGE));
            ((TextView) view.findViewById(R.id.wt_title)).setText(args.getString(ARG_TITLE));
            ((TextView) view.findViewById(R.id.wt_description)).setText(args.getString(ARG_DESCRIPTION));
        }
        return view;
    }
}
