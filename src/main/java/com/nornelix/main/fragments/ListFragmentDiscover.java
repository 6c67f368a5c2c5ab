/*
 * Shows one playlist as a horizontal list of tracks that loads further pages while scrolling. The
 * playlist id travels in the argument bundle from newInstance, is read in onCreate and chooses the
 * header in onCreateView. The attaching activity supplies the click listener and, when it is a
 * MainUIActivity, the Cache that serves each page request; onDetach drops both again. The adapter
 * is created in onCreate and destroyed in onDestroy, so it outlives view recreation and keeps the
 * rows already loaded.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.R;
import com.nornelix.main.activities.MainUIActivity;
import com.nornelix.main.adapter.ListAdapterDiscover;
import com.nornelix.main.cache.Cache;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.listobjects.EndlessRecyclerOnScrollListener;
import com.nornelix.main.trackmanagement.Playlist;
import com.nornelix.main.trackmanagement.Track;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ListFragmentDiscover.OnFragmentInteractionListener} interface.
 * to handle interaction events.
 * Use the {@link ListFragmentDiscover#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ListFragmentDiscover extends Fragment  {
    // the fragment initialization parameter: the playlist id
    private static final String BUNDLE_PLAYLIST_ID = "playlistId";
    /**
     * Read from the arguments in onCreate and used as the request key for every page.
     */
    private String mPlaylistId;
    private static String TAG = ListFragmentDiscover.class.getSimpleName();

    private OnFragmentInteractionListener mListener;
    private ListAdapterDiscover mAdapter;
    private MainUIActivity mainUIActivity;

    private Cache mDataManager;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param playlistID ID of the required playlist
     * @return A new instance of fragment ListFragmentDiscover.
     */


    public static ListFragmentDiscover newInstance(String playlistID) {
        ListFragmentDiscover fragment = new ListFragmentDiscover();

        Bundle args = new Bundle();
        args.putString(BUNDLE_PLAYLIST_ID, playlistID);

        fragment.setArguments(args);
        return fragment;
    }

    public ListFragmentDiscover() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach runs before onCreate, so mainUIActivity is already set here when the host is a
        // MainUIActivity; otherwise the adapter receives null.
        if (mAdapter == null) mAdapter = new ListAdapterDiscover(mainUIActivity);

        // getArguments() is null for a fragment built with the bare constructor, so instances are
        // expected to come from newInstance.
        mPlaylistId = getArguments().getString(BUNDLE_PLAYLIST_ID);
    }

    public void highlightCurrentTrack(String id) {
        if (mAdapter != null) mAdapter.highlightTrack(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_discover_list, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.discoverList);
        TextView txtListHeader = (TextView) view.findViewById(R.id.txtDiscoverListHeader);
        // set header based on the playlist id
        switch(mPlaylistId) {
            case "RPLCHARTS_TRACKS":
                txtListHeader.setText("HD Charts");
                break;
            case "RPLNEWEST_TRACKS":
                txtListHeader.setText("New Music");
                break;

            // hide header for all other playlists
            default:
                txtListHeader.setVisibility(View.GONE);
                break;
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mAdapter);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);

        recyclerView.setLayoutManager(layoutManager);

        // Page 1 is requested only for an empty adapter; after view recreation the retained rows
        // are shown again without a new request.
        if(mAdapter.getItemCount() == 0) {
            mDataManager.requestPlaylist(mPlaylistId, 1, null, new DataRequestListener<Playlist>() {
                @Override
                public void onDataAvailable(Playlist data){
                    mAdapter.addItems(data);
                    // The click listener is attached only once the first page arrives. A tap on a
                    // track that is not playing starts it at that position; a tap on the playing
                    // track toggles play/pause instead.
                    mAdapter.setOnItemClickListener(new ListAdapterDiscover.OnItemClickListener() {

                        @Override
                        public void onItemClick(View view, Playlist item, int position, boolean alreadyPlaying) {
                            if(!alreadyPlaying) {
                                mListener.onClickTrackItem(view, item, position);
                            } else {
                                mListener.onClickPlayPause(view);
                            }
                        }
                    });
                }

                @Override
                public void onError(HDServerRequestException exception) {
                    // Failures are only logged; the list stays empty and nothing retries.
                    Crashlytics.logException(exception);
                    exception.printStackTrace();
                }
            });
        }

        // The listener reports the next page number as the end of the horizontal list comes near.
        recyclerView.setOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager, false) {

            @Override
            public void onLoadMore(int currentPage) {
                // The charts playlist never loads past its first page. Other playlists show a
                // footer while the page is pending and hide it again on both success and error, so
                // it cannot stay visible after a failed request.
                if (!mPlaylistId.equals("RPLCHARTS_TRACKS")) {
                    Log.d(TAG, "loading Page " + currentPage + " of Playlist " + mPlaylistId);
                    mAdapter.setHasFooter(true);
                    mDataManager.requestPlaylist(mPlaylistId, currentPage, null, new DataRequestListener<Playlist>() {
                        @Override
                        public void onDataAvailable(Playlist data) {
                            mAdapter.setHasFooter(false);
                            mAdapter.addItems(data);
                        }

                        @Override
                        public void onError(HDServerRequestException exception) {
                            mAdapter.setHasFooter(false);
                            Crashlytics.logException(exception);
                            exception.printStackTrace();
                        }
                    });
                }
            }
        });

        // check if we are currently playing a Track
        if (mainUIActivity != null) {
            // Highlights the track already playing when the view is built; later changes arrive
            // through highlightCurrentTrack.
            Track current = mainUIActivity.mCurrentTrack;
            if (current != null) highlightCurrentTrack(current.getTrackID());
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrowing with the activity name turns a host that lacks the interface into an
            // immediate, readable failure at attach time.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
        // Only a MainUIActivity provides the data manager and the current track; any other host
        // leaves both null.
        if (activity instanceof MainUIActivity) {
            this.mainUIActivity = ((MainUIActivity) activity);
            this.mDataManager = mainUIActivity.Manager;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the adapter's creation in onCreate, so destroying the view alone keeps the
        // loaded items.
        mAdapter.destroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mainUIActivity = null;
        mDataManager = null;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The adapter holds the track whose context menu was opened; with none, false lets other
        // handlers process the selection.
        if(mAdapter != null && mAdapter.getContextMenuTrack() != null){
            mListener.onContextMenuItemSelected(item, mAdapter.getContextMenuTrack());
            return true;
        }
        return false;
    }

    /**
     * Implemented by the hosting activity, which performs playback and context-menu actions for
     * tracks chosen in this list.
     */
    public interface OnFragmentInteractionListener {
        void onClickTrackItem(View view, Playlist pl, int position);
        void onClickPlayPause(View view);
        void onContextMenuItemSelected(MenuItem item, Track track);
    }
}
