/*
 * Shows one track of a post as a row, with its artist, title, cover and a heart for the like
 * state. The heart comes from the current user's liked-track IDs, and each refresh cancels the
 * request before it by task ID. A tap on the heart sends a like or dislike and flips the icon at
 * once without waiting for the server. A tap elsewhere on the row asks MainUIActivity to play a
 * temporary playlist of all the post's tracks, starting at this one. The cover bitmap holds one
 * reference use while shown, and onDestroyView releases it.
 */
package com.nornelix.main.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.activities.MainUIActivity;
import com.nornelix.main.cache.Cache;
import com.nornelix.main.cache.cacheobjects.CacheableBitmap;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.trackmanagement.Playlist;
import com.nornelix.main.trackmanagement.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The row and the heart share this listener, and onClick tells them apart by view ID.
 */
public class PostsTrackItemFragment extends Fragment implements View.OnClickListener{
    private static final String LOG_TAG = PostsTrackItemFragment.class.getSimpleName();
    private static final String BUNDLE_TRACK = "track";
    private static final String BUNDLE_POSTS_TRACKS = "posts_tracks";
    private MainUIActivity mainUIActivity;
    /**
     * Every track of the post, in order, used to build the playlist and find this track's index.
     */
    private ArrayList<Track> mPostsTracks;
    /* Data */
    private Cache mDataManager;
    /**
     * Task ID of the pending liked-list request, starting at 0. It is cancelled before each new
     * request.
     */
    private int likeTaskId;

    private Track mTrack;

    private TextView txtTitle;
    private TextView txtArtist;
    private ImageView imgCover;
    private ImageView imgLike;
    /**
     * Holds one registered reference use while shown.
     */
    CacheableBitmap mCover;

    /**
     * The state last drawn on the heart; likeTrack uses it to choose between like and dislike.
     */
    private boolean liked;

    public PostsTrackItemFragment() {
        mDataManager = InformationPasser.Manager;
        likeTaskId = 0;
    }

    /**
     * Called on an instance, but it builds and returns a separate fragment and leaves the
     * receiver's fields untouched.
     */
    public PostsTrackItemFragment newInstance(Track track, ArrayList<Track> postsTracks) {
        PostsTrackItemFragment fragment = new PostsTrackItemFragment();
        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_TRACK, track);
        args.putParcelableArrayList(BUNDLE_POSTS_TRACKS, postsTracks);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Read each time a view is created, from arguments that survive re-creation.
        mTrack = getArguments().getParcelable(BUNDLE_TRACK);
        mPostsTracks = getArguments().getParcelableArrayList(BUNDLE_POSTS_TRACKS);

        View view = inflater.inflate(R.layout.list_item_title,
                container,
                false);

        view.setOnClickListener(this);

        imgCover = (ImageView) view.findViewById(R.id.imgCover);
        imgLike = (ImageView) view.findViewById(R.id.imgLike);
        imgLike.setOnClickListener(this);
        txtArtist = (TextView) view.findViewById(R.id.txtArtist);
        txtTitle = (TextView) view.findViewById(R.id.txtTitle);

        txtArtist.setText(mTrack.getArtist());
        txtTitle.setText(mTrack.getTitle());
        updateLikes();

        mDataManager.requestTrackArtwork(mTrack.getTrackID(), 50, new DataRequestListener<CacheableBitmap>() {
            @Override
            public void onDataAvailable(CacheableBitmap data) {
                // onDestroyView has released the cover, so none is held once the view is gone.
                if (imgCover == null) {
                    return;
                }
                if (mCover != null) {
                    mCover.removeReferenceUse();
                }

                mCover = data;

                if (mCover != null) {
                    mCover.registerReferenceUse();
                    imgCover.setImageBitmap(mCover.getData());
                }
            }

            @Override
            public void onError(HDServerRequestException exception) {
                // On error the cover keeps whatever the layout shows.
                exception.printStackTrace();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mCover != null) {
            mCover.removeReferenceUse();
            mCover = null;
        }
        // Makes a cover callback that arrives after this return early.
        imgCover = null;
    }

    private void updateLikes() {
        // Without a manager no request is made, so the heart keeps its layout image and liked
        // stays false.
        if (InformationPasser.Manager != null) {
            if (mDataManager == null) {
                mDataManager = InformationPasser.Manager;
            }
            // Cancelling the previous request means only the latest result redraws the heart.
            mDataManager.cancelTask(likeTaskId, true);
            likeTaskId = mDataManager.requestReducedPlaylist(
                    "RPLP_LIKED_TRACKS",
                    null,
                    mDataManager.getCurrentUserID(),
                    true,
                    new DataRequestListener<List<String>>() {
                        @Override
                        public void onDataAvailable(List<String> data) {
                            // A null list is ignored by setLikeImage, so the heart stays as it
                            // was.
                            setLikeImage(data);
                        }

                        @Override
                        public void onError(HDServerRequestException exception) {
                            exception.printStackTrace();
                        }
                    });
        }
    }

    private void setLikeImage(List<String> likedTrackIds) {
        if (imgLike != null && likedTrackIds != null) {
            // Liked is true only when this track's ID is in the list.
            if (likedTrackIds.contains(mTrack.getTrackID())) {
                imgLike.setImageResource(R.drawable.heart_red);
                liked = true;
            } else {
                imgLike.setImageResource(R.drawable.heart);
                liked = false;
            }
        }
    }

    private void likeTrack() {
        Log.d(LOG_TAG, "liked: " + mTrack.getArtist() + " - " + mTrack.getTitle());

        // The server results do not touch the icon. The toggled state is drawn right after: when
        // liked is true, an empty list shows the plain heart and sets liked to false.
        if (liked) {
            mDataManager.dislikeTrack(mTrack.getTrackID(), new DataRequestListener<Void>() {
                @Override
                public void onDataAvailable(Void data) {
                    // successfully disliked song
                }

                @Override
                public void onError(HDServerRequestException exception) {
                    exception.printStackTrace();
                }
            });
        } else if (!liked) {
            mDataManager.likeTrack(mTrack.getTrackID(), new DataRequestListener<Void>() {
                @Override
                public void onDataAvailable(Void data) {
                    // successfully liked song
                }

                @Override
                public void onError(HDServerRequestException exception) {
                    exception.printStackTrace();
                }
            });
        }

        // show the toggled state right away
        setLikeImage(liked ? Collections.<String>emptyList() : Collections.singletonList(mTrack.getTrackID()));
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.imgLike:
                likeTrack();
                break;
            default:
                Log.d(LOG_TAG, "play song");
                // The playlist holds all of the post's tracks, and indexOf gives the start
                // position of this row's track.
                mainUIActivity.onClickTrackItem(view, new Playlist("tempPostPL", mPostsTracks), mPostsTracks.indexOf(mTrack));
                break;

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a MainUIActivity is kept, because row taps go to its onClickTrackItem.
        if (activity instanceof MainUIActivity) {
            mainUIActivity = (MainUIActivity) activity;
        }
    }
}
