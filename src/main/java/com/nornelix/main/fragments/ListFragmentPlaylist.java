/*
 * Shows one kind of playlist list, chosen by the type and user id given to newInstance: a user's
 * own playlists, a user's liked playlists, or the staff playlists. onAttach stores the host as the
 * click listener and, when the host is a MainUIActivity, puts its Manager into
 * InformationPasser.Manager. onCreate then reads the arguments, decides whether the list belongs
 * to the logged-in user and builds the adapter. onCreateView requests page 1 only while the
 * adapter has nothing loaded. For staff lists it also adds an endless-scroll listener that appends
 * later pages to the same adapter.
 */
package com.nornelix.main.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.NornelixApp;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.activities.MainUIActivity;
import com.nornelix.main.adapter.ListAdapterPlaylist;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.listobjects.EndlessRecyclerOnScrollListener;
import com.nornelix.main.trackmanagement.Playlist;

import java.util.List;

public class ListFragmentPlaylist extends Fragment {
    private static String TAG = ListFragmentPlaylist.class.getSimpleName();
    // the fragment initialization parameters
    private static final String BUNDLE_PLAYLIST_TYPE = "playlistType";
    private static final String BUNDLE_USER_ID = "userID";
    /**
     * These are the type values expected in the arguments; createIdentifier maps each one to a
     * request identifier.
     */
    public static final String PL_OWN = "user";
    public static final String PL_STAFF = "staff";
    public static final String PL_LIKED = "like";

    private OnFragmentInteractionListener mListener;
    private String mPlaylistsType;
    private String mUserId;
    /**
     * This is true only when a user is logged in and the given user id equals the host activity's
     * user id. The adapter and the first-load check both depend on it.
     */
    private boolean isCurrentUser;
    private ListAdapterPlaylist mAdapter;
    private MainUIActivity mainUIActivity;
    /**
     * This is the number of later staff pages the scroll listener has accepted so far; it is 0
     * before any scroll load.
     */
    private int mCurrentPage = 0;

    /**
     * Both values go into the arguments bundle, so onCreate reads them back even when the system
     * recreates the fragment.
     */
    public static ListFragmentPlaylist newInstance(String playlistsType, String user_id){
        ListFragmentPlaylist fragment = new ListFragmentPlaylist();
        Bundle args = new Bundle();
        args.putString(BUNDLE_PLAYLIST_TYPE, playlistsType);
        args.putString(BUNDLE_USER_ID, user_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPlaylistsType = getArguments().getString(BUNDLE_PLAYLIST_TYPE);
        mUserId = getArguments().getString(BUNDLE_USER_ID);

        // Because the login and null-id checks come first, mainUIActivity is read only when both
        // of them pass.
        isCurrentUser = InformationPasser.Manager.isLoggedIn() && mUserId != null && mUserId.equals(mainUIActivity.mUserId);

        // The adapter is kept for the life of this instance, so a list that is already loaded
        // survives view recreation and is not requested again.
        if (mAdapter == null) {
            mAdapter = new ListAdapterPlaylist(getActivity(), mPlaylistsType, isCurrentUser);
        }
    }

    public String getListType() {
        return mPlaylistsType;
    }

    /**
     * Only the staff identifier uses the page number; the user identifiers ignore it. Example:
     * PL_LIKED with an empty user id fails its test, falls into PL_OWN, fails again, and ends at
     * the staff identifier for that page.
     */
    private String createIdentifier(int page) {
        // A type that matches no case returns this initial value unchanged.
        String identifier = "";
        // without a user id the user cases fall through to the staff playlists
        switch (mPlaylistsType) {
            case PL_LIKED:
                if (mUserId != null && !mUserId.isEmpty()) {
                    identifier = InformationPasser.Manager.createUsersLikedPlaylistIdentifier(mUserId);
                    break;
                }
            case PL_OWN:
                if (mUserId != null && !mUserId.isEmpty()) {
                    identifier = InformationPasser.Manager.createUsersCreatedPlaylistIdentifier(mUserId);
                    break;
                }
            case PL_STAFF:
                // The staff view is logged on every staff request, including each later page and
                // each user case that fell through.
                NornelixApp.analyticsLogView("staff playlists", null);
                identifier = InformationPasser.Manager.createStaffPlaylistsIdentifier(page);
                break;
        }
        return identifier;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_playlist_list, container, false);

        RecyclerView listView = (RecyclerView) view.findViewById(R.id.playlistList);
        listView.setHasFixedSize(true);

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progPlaylistList);

        listView.setHasFixedSize(true);
        listView.setAdapter(mAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        listView.setLayoutManager(layoutManager);

        int currentItemCount = mAdapter.getItemCount();
        // For the current user's own list, a count of 1 counts as not yet loaded; in every other
        // case the count must be 0. Example: another user's own list with count 0 loads, but the
        // current user's own list with count 3 does not.
        if ((mPlaylistsType.equals(PL_OWN) && ((isCurrentUser && currentItemCount == 1) || (!isCurrentUser && currentItemCount == 0))) ||
                (!mPlaylistsType.equals(PL_OWN) && currentItemCount == 0)) {
            progressBar.setVisibility(View.VISIBLE);
            // Page 1 is always requested here; any later staff pages come from the scroll
            // listener.
            InformationPasser.Manager.requestPlaylistList(createIdentifier(1), new DataRequestListener<List<Playlist>>() {
                @Override
                public void onDataAvailable(List<Playlist> dataList) {
                    mAdapter.addItems(dataList);
                    // The click listener is attached only after a successful first load. A reused
                    // adapter keeps the listener from that earlier load.
                    mAdapter.setOnItemClickListener(new ListAdapterPlaylist.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, Playlist playlist) {
                            mListener.onClickPlaylistItem(view, playlist, mPlaylistsType);
                        }
                    });
                    progressBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onError(HDServerRequestException exception) {
                    exception.printStackTrace();
                    Crashlytics.logException(exception);
                }
            });
        }

        // Only staff lists are paged; a user list comes from the single request above.
        if (mPlaylistsType.equals(PL_STAFF)) {
            listView.setOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page) {
                    // The field grows by one per accepted call, so a page number at or below it
                    // is ignored. Example: field 0, onLoadMore(2) requests page 2 and sets the
                    // field to 1.
                    if (page > ListFragmentPlaylist.this.mCurrentPage) {
                        ListFragmentPlaylist.this.mCurrentPage++;
                        Log.d(TAG, "loading Page " + page + " of Playlist " + mPlaylistsType);
                        // The footer is shown while a page loads and is removed on both success
                        // and error.
                        mAdapter.setHasFooter(true);
                        InformationPasser.Manager.requestPlaylistList(createIdentifier(page), new DataRequestListener<List<Playlist>>() {
                            @Override
                            public void onDataAvailable(List<Playlist> dataList) {
                                mAdapter.setHasFooter(false);
                                mAdapter.addItems(dataList);
                            }

                            @Override
                            public void onError(HDServerRequestException exception) {
                                mAdapter.setHasFooter(false);
                                exception.printStackTrace();
                                Crashlytics.logException(exception);
                            }
                        });
                    }
                }
            });
        }
        return view;
    }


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
            mainUIActivity = (MainUIActivity) activity;
            // This replaces the shared static Manager, so from here on the requests made by the
            // genre, search and playlist fragments all go through the activity's Manager.
            InformationPasser.Manager = mainUIActivity.Manager;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * The list type is passed along so the activity can tell which list the tap came from.
         */
        void onClickPlaylistItem(View view, Playlist playlist, String playlistType);
    }

}
