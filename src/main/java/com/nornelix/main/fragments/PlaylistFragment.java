/*
 * Shows one playlist's tracks with its title, creator name and a like toggle, and forwards track,
 * user and context-menu clicks to the host through OnFragmentInteractionListener. onCreate builds
 * the adapter once and, when logged in, loads the ids of the user's liked playlists into
 * likedPlaylistIds. onCreateView inflates the view, requests tracks while the adapter holds only
 * its header row, and requests the title and creator each time. Because the liked ids may arrive
 * before or after the view exists, mFirstLikeSet tells onCreateView whether it must set the heart
 * icon itself. Liking or unliking changes the local id set only after the server call succeeds.
 */
package com.nornelix.main.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.NornelixApp;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.activities.MainUIActivity;
import com.nornelix.main.adapter.ListAdapterTitle;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.dataobjects.User;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.trackmanagement.Playlist;
import com.nornelix.main.trackmanagement.Track;

import java.util.HashSet;
import java.util.List;

public class PlaylistFragment extends Fragment {
    private static String TAG = ListFragmentPlaylist.class.getSimpleName();

    private static final String BUNDLE_PLAYLIST_TYPE = "playlistType";
    private static final String BUNDLE_PLAYLIST_ID = "playlistId";
    /**
     * Values for the type argument of newInstance, read back through getListType.
     */
    public static final String PL_OWN = "user";
    public static final String PL_LIKED = "like";
    public static final String PL_STAFF = "staff";

    private OnFragmentInteractionListener mListener;
    private String mPlaylistType;
    private String mPlaylistId;
    private ListAdapterTitle mAdapter;
    private MainUIActivity mainUIActivity;
    private Playlist mTracks;
    /**
     * Ids of playlists the logged-in user has liked; read by updateLikeStatus and
     * onClickLikePlaylist and changed only after a successful like or dislike.
     */
    private HashSet<String> likedPlaylistIds;
    /**
     * Stays true until the liked ids arrive while no view exists; false then tells onCreateView to
     * apply the icon itself.
     */
    private boolean mFirstLikeSet = true;

    private ProgressBar progressBar;
    private TextView txtTitle;
    private TextView txtCreator;
    private ImageView imgLikePlaylist;

    public static PlaylistFragment newInstance(String type, String id) {
        PlaylistFragment playlistFragment = new PlaylistFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_PLAYLIST_TYPE, type);
        args.putString(BUNDLE_PLAYLIST_ID, id);
        playlistFragment.setArguments(args);
        return playlistFragment;
    }

    public PlaylistFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance and reused across view recreation, so a returning
        // view still holds its tracks and skips the request.
        if (mAdapter == null) {
            mAdapter = new ListAdapterTitle(getActivity(), true, "");
        }

        mPlaylistType = getArguments().getString(BUNDLE_PLAYLIST_TYPE);
        mPlaylistId = getArguments().getString(BUNDLE_PLAYLIST_ID);

        likedPlaylistIds = new HashSet<>();

        // When logged out no request is made and likedPlaylistIds stays empty.
        if (InformationPasser.Manager.isLoggedIn()) {
            InformationPasser.Manager.requestPlaylistList(InformationPasser.Manager.createUsersLikedPlaylistIdentifier(
                    InformationPasser.Manager.getCurrentUserID()),
                    new DataRequestListener<List<Playlist>>() {
                        @Override
                        public void onDataAvailable(List<Playlist> data) {
                            // Clearing first makes a repeated response replace the set instead of
                            // merging into it; null entries are skipped.
                            likedPlaylistIds.clear();
                            for (Playlist p : data)
                                if (p != null) likedPlaylistIds.add(p.getPlaylistID());

                            // Response before onCreateView: imgLikePlaylist is null, so the flag
                            // turns false and onCreateView applies the icon. Response after: the
                            // icon is set here directly.
                            if (imgLikePlaylist != null)
                                updateLikeStatus();
                            else
                                mFirstLikeSet = false;
                        }
                        @Override
                        public void onError(HDServerRequestException exception) {
                            exception.printStackTrace();
                            Crashlytics.logException(exception);
                        }
            });
        }
    }

    /**
     * Red heart when the current playlist id is in the liked set, plain heart otherwise; does
     * nothing before the view exists.
     */
    private void updateLikeStatus() {
        if (imgLikePlaylist != null) {
            if (likedPlaylistIds != null && likedPlaylistIds.contains(mPlaylistId))
                imgLikePlaylist.setImageResource(R.drawable.heart_red);
            else
                imgLikePlaylist.setImageResource(R.drawable.heart);
        }
    }

    public String getListType() {
        return mPlaylistType;
    }

    public String getPlaylistId() {
        return mPlaylistId;
    }

    /**
     * Two chained requests: the playlist info gives the title and creator id, then the creator id
     * is resolved to a display name shown as "by <name>".
     */
    private void updateListInfo() {
        if (mPlaylistId != null && !mPlaylistId.isEmpty()) {
            InformationPasser.Manager.requestPlaylistInformation(mPlaylistId, new DataRequestListener<Playlist>() {
                @Override
                public void onDataAvailable(Playlist data) {
                    if (txtTitle != null)
                        txtTitle.setText(Html.fromHtml(data.getTitle()));

                    if (txtCreator != null) {
                        // The user request is made only when the creator field exists, so the
                        // callback can use txtCreator without a check.
                        InformationPasser.Manager.requestUser(data.getCreator(), new DataRequestListener<User>() {
                            @Override
                            public void onDataAvailable(User user) {
                                txtCreator.setText("by " + Html.fromHtml(user.getNiceName()));
                            }

                            @Override
                            public void onError(HDServerRequestException exception) {
                                exception.printStackTrace();
                                Crashlytics.logException(exception);
                            }

                        });
                    }
                }

                @Override
                public void onError(HDServerRequestException exception) {
                    exception.printStackTrace();
                    Crashlytics.logException(exception);
                }
            });
        }
    }

    /**
     * Loads the tracks into the adapter and routes item and user clicks to the host listener, then
     * hides the progress bar; needs the view from onCreateView.
     */
    private void tracksAvailable() {
        mAdapter.addItems(mTracks, mPlaylistId);
        mAdapter.setOnItemClickListener(new ListAdapterTitle.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Playlist playlist, int position) {
                mListener.onClickTrackItem(view, playlist, position);
            }
        });

        mAdapter.setOnUserClickListener(new ListAdapterTitle.OnUserClickListener() {
            @Override
            public void onUserClick(View view, String id) {
                mListener.onClickUserItem(view, id);
            }
        });

        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        NornelixApp.analyticsLogView("specific playlist", getPlaylistId());
        View result;

        // mainUIActivity is set only when onAttach saw a MainUIActivity; otherwise no view is
        // returned.
        if (mainUIActivity == null) {
            Log.e(TAG, "activity is null");
            result = null;
        } else {
            result = inflater.inflate(R.layout.fragment_playlist, container, false);

            RecyclerView listView = (RecyclerView) result.findViewById(R.id.listPlaylist);

            progressBar = (ProgressBar) result.findViewById(R.id.progPlaylist);
            txtTitle = (TextView) result.findViewById(R.id.txtPlaylistTitle);
            txtCreator = (TextView) result.findViewById(R.id.txtPlaylistCreator);
            RelativeLayout lytLikePlaylist = (RelativeLayout) result.findViewById(R.id.likeLayoutPlaylist);

            imgLikePlaylist = (ImageView) result.findViewById(R.id.imgLikePlaylist);
            // Covers the case where the liked ids arrived before this view existed and
            // updateLikeStatus could not run then.
            if (!mFirstLikeSet)
                updateLikeStatus();

            lytLikePlaylist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickLikePlaylist(v);
                }
            });

            // Declares that adapter changes do not change the list's own size, so the RecyclerView
            // can skip relayout of its bounds.
            listView.setHasFixedSize(true);
            listView.setAdapter(mAdapter);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
            listView.setLayoutManager(layoutManager);

            // A count of 1 is treated as header-only, so tracks are requested only for a fresh
            // adapter; a recreated view keeps its loaded tracks.
            if (mAdapter.getItemCount() == 1) {
                progressBar.setVisibility(View.VISIBLE);
                InformationPasser.Manager.requestPlaylist(mPlaylistId, 1, null,
                        new DataRequestListener<Playlist>() {
                            @Override
                            public void onDataAvailable(Playlist tracks) {
                                mTracks = tracks;
                                tracksAvailable();
                            }

                            @Override
                            public void onError(HDServerRequestException exception) {
                                exception.printStackTrace();
                                Crashlytics.logException(exception);
                            }
                        });
            }

            // Unlike the tracks, title and creator are fetched again on every view creation.
            updateListInfo();
        }
        return result;
    }

    /**
     * No-op before onCreate has built the adapter.
     */
    public void highlightCurrentTrack(String id) {
        if (mAdapter != null)
            mAdapter.highlightTrack(id);
    }

    /**
     * Chooses dislike when the id is already in the liked set and like otherwise; a logged-out
     * user gets only a toast and no request.
     */
    private void onClickLikePlaylist(View v) {
        Log.d(TAG, "onClickLikePlaylist");
        if (InformationPasser.Manager.isLoggedIn()) {
            if (likedPlaylistIds.contains(mPlaylistId)) {
                Log.d(TAG, "dislike: id = " + mPlaylistId);

                InformationPasser.Manager.dislikePlaylist(mPlaylistId, new DataRequestListener<Void>() {
                    @Override
                    public void onDataAvailable(Void data) {
                        Log.d(TAG, "onDataDislike");

                        // The set and icon change only after the server confirms, so a failed call
                        // leaves both showing the previous state.
                        likedPlaylistIds.remove(mPlaylistId);
                        updateLikeStatus();

                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "Removed Playlist from your favorites.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(HDServerRequestException exception) {
                        exception.printStackTrace();
                        Crashlytics.logException(exception);

                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "An error occurred, please try again later.", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                Log.d(TAG, "like: id = " + mPlaylistId);

                InformationPasser.Manager.likePlaylist(mPlaylistId, new DataRequestListener<Void>() {
                    @Override
                    public void onDataAvailable(Void data) {
                        Log.d(TAG, "onDataLike");
                        likedPlaylistIds.add(mPlaylistId);
                        updateLikeStatus();

                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "Added Playlist to your favorites.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(HDServerRequestException exception) {
                        exception.printStackTrace();
                        Crashlytics.logException(exception);

                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "An error occurred, please try again later.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            Log.d(TAG, "user not logged in");
            Toast.makeText(getActivity(), "Please log in to like playlists.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The host must implement OnFragmentInteractionListener or attaching fails with a
     * ClassCastException naming the activity. A MainUIActivity host also replaces the shared
     * InformationPasser.Manager that every request in this class uses.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        if (activity instanceof MainUIActivity) {
            InformationPasser.Manager = ((MainUIActivity) activity).Manager;
            mainUIActivity = (MainUIActivity) activity;
        } else {
            Log.e(TAG, "attached to wrong activity");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Builds a share intent with this playlist's URL each time the fragment resumes; the
        // returned Intent is not used here.
        if (mListener != null)
            mListener.createShareIntent("Check out this playlist on Songbird!",
                    "http://www.songbird.example/playlists/" + mPlaylistId + "/");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Forwards the item with the adapter's track only when one is present; returning false
        // lets other handlers process the menu item.
        if (mAdapter != null && mAdapter.getTrack() != null) {
            mListener.onContextMenuItemSelected(item, mAdapter.getTrack());
            return true;
        }
        return false;
    }

    /**
     * Contract the host activity must fulfil: handling track and user clicks, building the share
     * intent and acting on context menu choices for a track.
     */
    public interface OnFragmentInteractionListener {
        void onClickTrackItem(View v, Playlist list, int position);
        void onClickUserItem(View v, String id);
        Intent createShareIntent(String msg, String url);
        void onContextMenuItemSelected(MenuItem item, Track data);
    }
}
