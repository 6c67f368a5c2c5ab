/*
 * Backs a three-page user profile pager, built for one user given at construction. The
 * liked-tracks and own-playlists fragments are created once in the constructor and returned on
 * every getItem call, while the following list is created anew each time. The same user also feeds
 * getPageCounter, which gives the count shown for each page index.
 */
package com.nornelix.main.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.nornelix.main.dataobjects.User;
import com.nornelix.main.fragments.ListFragmentPlaylist;
import com.nornelix.main.fragments.ListFragmentTitle;
import com.nornelix.main.fragments.ListFragmentUser;

/**
 * Responsible for the paging logic of a user's pages. There are three subpages, filled with
 * a list of liked tracks, own playlists or users the user is following.
 */
public class PagerAdapterUser extends FragmentPagerAdapter {
    private User mUser;
    private ListFragmentTitle mLikedTracks;
    private ListFragmentPlaylist mOwnPlaylists;

    /**
     * Reads the user id right away, so user must be non-null here.
     */
    public PagerAdapterUser(FragmentManager fragmentManager, User user) {
        super(fragmentManager);
        mUser = user;
        mLikedTracks = ListFragmentTitle.newInstance("RPLP_LIKED_TRACKS", user.getUserID(), "favorites");
        mOwnPlaylists = ListFragmentPlaylist.newInstance("user", user.getUserID());
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        // Stays null for any position outside 0 to 2.
        Fragment returnFragment = null;
        switch (position){
            case 0:
                returnFragment = mLikedTracks;
                break;
            case 1:
                returnFragment = mOwnPlaylists;
                break;
            case 2:
                // A new fragment per call, so the adapter keeps no reference to this page that it
                // could reach later.
                returnFragment = ListFragmentUser.newInstance(mUser.getUserID());
                break;
        }
        return returnFragment;
    }

    /**
     * Only the liked-tracks page is passed the id.
     */
    public void highlightCurrentTrack(String trackId) {
        if (mLikedTracks != null){
            mLikedTracks.highlightCurrentTrack(trackId);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String pageTitle;
        switch (position){
            case 0:
                pageTitle = "Likes";
                break;
            case 1:
                pageTitle = "Playlists";
                break;
            case 2:
                pageTitle = "Following";
                break;
            default:
                pageTitle = "Default";
                break;
        }
        return pageTitle;
    }


    /**
     * Maps a page index to the matching count of the user, e.g. index 1 gives getPlaylistCount();
     * any other index, or a null user, yields 0.
     */
    public int getPageCounter(int currentPage){
        int count = 0;
        if (mUser != null){
            switch (currentPage){
                case 0:
                    count = mUser.getLikeCount();
                    break;
                case 1:
                    count = mUser.getPlaylistCount();
                    break;
                case 2:
                    count = mUser.getFollowingCount();
                    break;
            }
        }
        return count;
    }
}
