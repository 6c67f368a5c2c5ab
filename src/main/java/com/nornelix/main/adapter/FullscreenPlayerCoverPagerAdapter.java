package com.nornelix.main.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.cache.cacheobjects.CacheableBitmap;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.callbacks.PlaylistSizeChangedListener;
import com.nornelix.main.dataobjects.User;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.fragments.FullscreenPlayerArtworkFragment;
import com.nornelix.main.player.MusicPlayerControl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Pager adapter over the player's current playlist. It keeps at most three artwork fragments in
 * fixed slots (mSavedFragments/mSavedPositions) so nearby pages reuse the same fragment. It also
 * loads the user's liked track IDs and passes them to fragments and listeners.
 */
public class FullscreenPlayerCoverPagerAdapter extends FragmentStatePagerAdapter implements PlaylistSizeChangedListener {
    private final String TAG = "CoverPagerAdapter";

    /**
     * Stays null until the server reply arrives. addLikesAvailableListener treats null as "not
     * loaded yet".
     */
    private HashSet<String> mLikedTracks;
    /**
     * Created lazily by addLikesAvailableListener and reset to null when its last entry is
     * removed.
     */
    private ArrayList<LikesAvailableListener> mLikesAvailableListeners;

    private MusicPlayerControl mMusicPlayer;
    private DataRequestListener<CacheableBitmap> mListener;

    /**
     * Parallel to mSavedPositions: slot x holds the fragment built for page mSavedPositions[x],
     * and -1 marks a free slot.
     */
    private FullscreenPlayerArtworkFragment[] mSavedFragments;
    private int[] mSavedPositions;

    public FullscreenPlayerCoverPagerAdapter(FragmentManager fm, MusicPlayerControl musicPlayer, DataRequestListener<CacheableBitmap> listener) {
        super(fm);

        mMusicPlayer = musicPlayer;
        mListener = listener;

        mSavedFragments = new FullscreenPlayerArtworkFragment[3];
        mSavedPositions = new int[]{-1, -1, -1};

        // Registering here routes playlist size changes to playlistSizeChanged. destroy undoes the
        // registration.
        musicPlayer.setPlaylistSizeChangedListener(this);

        updateLikes();
    }

    /**
     * Unregisters from the player before dropping the reference. It calls onDestroyView directly
     * on every cached fragment and then nulls all state.
     */
    public void destroy() {
        if (mMusicPlayer != null) {
            mMusicPlayer.setPlaylistSizeChangedListener(null);
        }
        mMusicPlayer = null;
        mLikedTracks = null;
        mLikesAvailableListeners = null;
        mListener = null;

        if (mSavedFragments != null) {
            for (int x = 0; x < mSavedFragments.length; x++) {
                if (mSavedFragments[x] != null) {
                    mSavedFragments[x].onDestroyView();
                }
                mSavedFragments[x] = null;
            }
        }
        mSavedFragments = null;
        mSavedPositions = null;
    }

    /**
     * If the likes are already loaded, the listener is called at once and not stored. Otherwise it
     * is queued, and it stays queued, so each later updateLikes result reaches it again.
     */
    public void addLikesAvailableListener(LikesAvailableListener l) {
        if (mLikedTracks != null) {
            l.onLikesAvailable(mLikedTracks);
        } else {
            if (mLikesAvailableListeners == null) {
                mLikesAvailableListeners = new ArrayList<>();
            }
            mLikesAvailableListeners.add(l);
        }
    }

    public void removeLikesAvailableListener(LikesAvailableListener l) {
        if (mLikesAvailableListeners != null && mLikesAvailableListeners.contains(l)) {
            mLikesAvailableListeners.remove(l);
        }
        if (mLikesAvailableListeners != null && mLikesAvailableListeners.size() == 0) {
            mLikesAvailableListeners = null;
        }
    }


    @Override
    public Fragment getItem(int position) {
        Log.d(TAG, "getItem: " + position + " savedIDs: " + mSavedPositions[0] + " " + mSavedPositions[1] + " " + mSavedPositions[2]);
        // A cached slot counts only if its fragment's track is the same object, compared by
        // reference, as the playlist entry at that position.
        for (int x = 0; x < mSavedPositions.length; x++) {
            if (mSavedPositions[x] == position) {
                Log.d(TAG, "saved found");
                // A page the pager destroyed meanwhile has lost its track, and one made before the
                // playlist changed holds another track: either way its slot is freed.
                if (mSavedFragments[x].getTrack() != null && mSavedFragments[x].getTrack() == mMusicPlayer.getCurrentPlaylist().get(position)) return mSavedFragments[x];
                mSavedPositions[x] = -1;
            }
        }
        // An out-of-range position gets a bare fragment with no track, which is not cached.
        if (position < getCount()) {
            FullscreenPlayerArtworkFragment f = new FullscreenPlayerArtworkFragment();
            f.setTrack(mMusicPlayer.getCurrentPlaylist().get(position));
            f.setBlurredListener(mListener);
            f.setLikeRequester(this);
            if (mLikedTracks != null) {
                f.onLikesAvailable(mLikedTracks);
            }

            // Reuse a free slot or one holding a fragment at least 3 pages away
            for (int x = 0; x < mSavedPositions.length; x++) {
                // With slots at 2, 3 and 4 and a request for position 1, the checks 4 - 3 >= 1
                // pick slot 2, whose old fragment view is destroyed before reuse. A request for 5
                // would instead evict slot 0, since 2 + 3 <= 5.
                if (mSavedPositions[x] == -1 || mSavedPositions[x] + 3 <= position || mSavedPositions[x] - 3 >= position) {
                    if (mSavedPositions[x] != -1) {
                        mSavedFragments[x].onDestroyView();
                    }
                    mSavedFragments[x] = f;
                    mSavedPositions[x] = position;
                    Log.d(TAG, "save not found. new savedIDs: " + mSavedPositions[0] + " " + mSavedPositions[1] + " " + mSavedPositions[2]);
                    return f;
                }
            }
            // Reached when every slot is within two pages of the position, for example slots 3, 4
            // and 6 for position 5. The fragment is then returned without being cached.
            Log.e(TAG, "should not happen");
            return f;
        } else {
            Log.e(TAG, "wrong position: " + position + " can be: " + getCount());
            return new FullscreenPlayerArtworkFragment();
        }
    }

    @Override
    public int getCount() {
        if (mMusicPlayer != null) {
            // Follows the live playlist size, so notifyDataSetChanged makes the pager see
            // additions and removals.
            return mMusicPlayer.getCurrentPlaylist().getSize();
        } else {
            Log.e(TAG, "mMusicPlayer is null");
            return 0;
        }
    }

    @Override
    public void playlistSizeChanged() {
        notifyDataSetChanged();
    }

    /**
     * Makes two chained requests: first the current user, then the liked-tracks reduced playlist
     * for that user's ID. It does nothing if InformationPasser.Manager is null or the user comes
     * back null.
     */
    public void updateLikes() {
        if (InformationPasser.Manager != null) {
            InformationPasser.Manager.requestCurrentUser(new DataRequestListener<User>() {
                @Override
                public void onDataAvailable(User data) {
                    if (data != null) {
                        InformationPasser.Manager.requestReducedPlaylist("RPLP_LIKED_TRACKS", null, data.getUserID(), true, new DataRequestListener<List<String>>() {
                            @Override
                            public void onDataAvailable(List<String> data) {
                                // Each result replaces the whole set rather than merging into it.
                                mLikedTracks = new HashSet<String>(data.size());
                                for (int x = 0; x < data.size(); x++) {
                                    mLikedTracks.add(data.get(x));
                                }

                                if (mLikesAvailableListeners != null) {
                                    // Iterating from the end lets a listener remove itself inside
                                    // its callback without the loop skipping the others.
                                    for (int x = mLikesAvailableListeners.size() - 1; x >= 0; x--) {
                                        mLikesAvailableListeners.get(x).onLikesAvailable(mLikedTracks);
                                    }
                                }
                            }

                            @Override
                            public void onError(HDServerRequestException exception) {
                                // On failure the previous like set (null if never loaded) stays,
                                // and queued listeners keep waiting.
                                Crashlytics.logException(exception);
                                exception.printStackTrace();
                            }
                        });
                    }
                }

                @Override
                public void onError(HDServerRequestException exception) {
                    Crashlytics.logException(exception);
                    exception.printStackTrace();
                }
            });
        }
    }

    public void onClickLike(int position) {
        // Goes through getItem, so it reaches the cached fragment when its track still matches.
        // Otherwise it builds a new one, which may evict a slot.
        FullscreenPlayerArtworkFragment f = (FullscreenPlayerArtworkFragment) getItem(position);
        // Triggers the fragment's double-tap handling with no event object.
        f.onDoubleTap(null);
    }


    /**
     * Receives the set of liked track IDs, shared by reference with the adapter.
     */
    public interface LikesAvailableListener {
        public void onLikesAvailable(HashSet<String> likedTracks);
    }
}
