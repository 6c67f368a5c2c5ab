/*
 * Supplies a three-page music pager: a newest-tracks list, a popular-tracks list and a genre list.
 * The two track lists are built once per adapter and handed out again on every getItem call, which
 * lets highlightCurrentTrack reach them later. The genre page is built fresh each time it is asked
 * for.
 */
package com.nornelix.main.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.nornelix.main.fragments.ListFragmentGenre;
import com.nornelix.main.fragments.ListFragmentTitle;

public class PagerAdapterMusic extends FragmentPagerAdapter {
    private static String TAG = PagerAdapterMusic.class.getSimpleName();
    /**
     * Built by the field initializer, so it already exists by the time the constructor body runs
     * and logs its creation.
     */
    private ListFragmentTitle newestTracks = ListFragmentTitle.newInstance("RPLNEWEST_TRACKS", null, "newest");
    private ListFragmentTitle popularTracks;

    public PagerAdapterMusic(FragmentManager fragmentManager) {
        super(fragmentManager);
        Log.d(TAG, "newest Tracks new Instance");
        popularTracks = ListFragmentTitle.newInstance("RPLPOPULAR_TRACKS", null, "popular");
        Log.d(TAG, "popular Tracks new Instance");
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 2 fall through the switch and return null.
        Fragment returnFragment = null;
        switch(position){
            case 0:
                returnFragment = newestTracks;
                break;
            case 1:
                returnFragment = popularTracks;
                break;
            case 2:
                returnFragment = new ListFragmentGenre();
        }
        return returnFragment;
    }

    /**
     * Passes the id to both held track lists; the genre page is not reached.
     */
    public void highlightCurrentTrack(String trackId) {

        if (newestTracks != null){
            newestTracks.highlightCurrentTrack(trackId);
        }
        if (popularTracks != null){
            popularTracks.highlightCurrentTrack(trackId);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String pageTitle;
        switch (position){
            case 0:
                pageTitle = "NEW";
                break;
            case 1:
                pageTitle = "POPULAR";
                break;
            case 2:
                pageTitle = "GENRE";
                break;
            default:
                pageTitle = "Default";
                break;
        }
        return pageTitle;
    }
}
