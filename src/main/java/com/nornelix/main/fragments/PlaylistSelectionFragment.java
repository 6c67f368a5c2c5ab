package com.nornelix.main.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.activities.MainUIActivity;
import com.nornelix.main.adapter.ListAdapterPlaylistSelection;
import com.nornelix.main.cache.Cache;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.dataobjects.User;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.trackmanagement.Playlist;
import com.nornelix.main.trackmanagement.Track;

import java.util.List;

/**
 * Lets an activity pick a playlist for one track; the chosen playlist and that track are passed to
 * the hosting activity through OnFragmentInteractionListener.
 */
public class PlaylistSelectionFragment extends Fragment {
    private static String TAG = PlaylistSelectionFragment.class.getSimpleName();
    private static final String BUNDLE_TRACK = "track";
    private OnFragmentInteractionListener mListener;

    private Cache mDataManager;
    private ListAdapterPlaylistSelection mAdapter;

    /**
     * newInstance writes the track here before constructing, so the field initializer below copies
     * it into the new instance.
     */
    private static Track trackToAdd;
    /**
     * Runs during construction, so each fragment keeps the track that was set when it was created,
     * even if a later newInstance changes the static. onCreate takes it from the arguments, which
     * the system hands back to a fragment it re-creates.
     */
    private Track mTrackToAdd = trackToAdd;

    private MainUIActivity mainUIActivity;

    public PlaylistSelectionFragment() {
        // Required empty public constructor
    }

    public static PlaylistSelectionFragment newInstance(Track track) {
        // This must come before the constructor call, or mTrackToAdd would capture the previous
        // track.
        trackToAdd = track;
        PlaylistSelectionFragment fragment = new PlaylistSelectionFragment();
        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_TRACK, track);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) mTrackToAdd = getArguments().getParcelable(BUNDLE_TRACK);

        if (mAdapter == null) {
            mAdapter = new ListAdapterPlaylistSelection(getActivity());
        }

        // onAttach runs before onCreate, so a MainUIActivity host has already set the manager; the
        // global one is only a fallback for other hosts.
        if (mDataManager == null) {
            mDataManager = InformationPasser.Manager;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(
                R.layout.fragment_playlist_selection_list,
                container,
                false);

        RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.playlistSelectionList);

        listView.setHasFixedSize(true);
        listView.setAdapter(mAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        listView.setLayoutManager(layoutManager);

        // fill the list with the playlists created by the current user
        mDataManager.requestCurrentUser(new DataRequestListener<User>() {
            @Override
            public void onDataAvailable(User data) {
                // With no current user, no request is made and the list stays empty. A retained
                // adapter already holds the playlists, so a re-created view requests none.
                if (data != null && mAdapter.getItemCount() == 1) {
                    mDataManager.requestPlaylistList(
                            mDataManager.createUsersCreatedPlaylistIdentifier(data.getUserID()),
                            new DataRequestListener<List<Playlist>>() {

                                @Override
                                public void onDataAvailable(List<Playlist> data) {
                                    mAdapter.addItems(data);
                                    // The click listener is only set once playlists have arrived,
                                    // so clicks before that do nothing.
                                    mAdapter.setOnItemClickListener(new ListAdapterPlaylistSelection.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(View view, Playlist clickedPlaylist) {
                                            mListener.onClickPlaylistSelectionItem(view, clickedPlaylist, mTrackToAdd);
                                        }
                                    });
                                }

                                // Failures are only logged; the list keeps whatever it already
                                // shows.
                                @Override
                                public void onError(HDServerRequestException exception) {
                                    exception.printStackTrace();
                                    Crashlytics.logException(exception);
                                }
                            }
                    );
                }
            }

            @Override
            public void onError(HDServerRequestException exception) {
                exception.printStackTrace();
                Crashlytics.logException(exception);
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here at attach time rather than on
            // the first click.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        if (activity instanceof MainUIActivity) {
            mainUIActivity = (MainUIActivity) activity;
            // The activity's manager replaces the global one for this fragment.
            mDataManager = mainUIActivity.Manager;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onClickPlaylistSelectionItem(View view, Playlist clickedPlaylist, Track track);
    }
}
