/*
 * Feeds a three-page introduction pager, where each page is a WalkthroughPageFragment built from
 * the stored context, a screenshot drawable, a title and a short text. getItem creates a new
 * fragment on every call and keeps none of them.
 */
package com.nornelix.main.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.nornelix.main.R;
import com.nornelix.main.fragments.WalkthroughPageFragment;

public class WalkthroughPageAdapter extends FragmentPagerAdapter {
    //Dependencies
    private Context mContext;
    //Data
    private static int NUM_ITEMS = 3;
    private Fragment mLoginFragment;

    /**
     * The context is kept only for building the pages in getItem.
     */
    public WalkthroughPageAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        mContext = context;
    }

    @Override
    public int getCount() {
        // getItem handles only positions 0 to 2, so this count has to match that switch.
        return NUM_ITEMS;
    }

    @Override
    public Fragment getItem(int position) {
        // Stays null for any position outside 0 to 2.
        Fragment returnFragment = null;
        switch(position){
            case 0:
                returnFragment = WalkthroughPageFragment.instantiate(mContext,
                        R.drawable.walkthrough_screenshot_discover,
                        "Discover",
                        "Discover good music with the touch of a single button or catch up with the best and newest music out.");
                break;
            case 1:
                returnFragment = WalkthroughPageFragment.instantiate(mContext,
                        R.drawable.walkthrough_screenshot_stafflists,
                        "Curation",
                        "Enjoy playlists handmade by the Nornelix team.");
                break;
            case 2:
                returnFragment = WalkthroughPageFragment.instantiate(mContext,
                        R.drawable.walkthrough_screenshot_user,
                        "#hdteam",
                        "Sign up and create your own profile with your favorite tracks, playlists, and friends.");
                break;
        }
        return returnFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are just the zero-based index, e.g. position 2 gives "Page 2".
        return "Page " + position;
    }
}
