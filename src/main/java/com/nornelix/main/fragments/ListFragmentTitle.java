/*
 * Shows a list of tracks in a RecyclerView for a playlist, a genre, favorites or the popular list,
 * loading the data through the host activity's Cache. newInstance stores the playlist id, meta id
 * and list type as arguments. onCreate reads them, normalizes the type and title, creates the
 * adapter once and sets up sharing. onCreateView requests page 1 only while the adapter is empty;
 * an endless scroll listener fetches further pages for every type except staff, liked, own and
 * popular. Track clicks, context menu picks and share texts go to the host through
 * OnFragmentInteractionListener, which onAttach requires the host to implement.
 */
package com.nornelix.main.fragments;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.R;
import com.nornelix.main.activities.MainUIActivity;
import com.nornelix.main.adapter.ListAdapterTitle;
import com.nornelix.main.cache.Cache;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.dataobjects.User;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.listobjects.EndlessRecyclerOnScrollListener;
import com.nornelix.main.trackmanagement.Playlist;
import com.nornelix.main.trackmanagement.Track;

public class ListFragmentTitle extends Fragment {

    /**
     * Values of the list type argument that the switches below recognize; "like", "user" and
     * "staff" are also accepted and rewritten to the playlist constants.
     */
    public static final String LT_POPULAR = "popular";
    public static final String LT_NEW = "newest";
    public static final String LT_FAVORITES = "favorites";
    public static final String LT_GENRE = "genre";
    public static final String LT_PL_OWN = "playlistOwn";
    public static final String LT_PL_STAFF = "playlistStaff";
    public static final String LT_PL_LIKED = "playlistLiked";

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String BUNDLE_PLAYLIST_ID = "playlistID";
    private static final String BUNDLE_META_ID = "metaID";
    private static final String BUNDLE_PLAYLIST_TYPE = "playlistType";
    private static String TAG = ListFragmentTitle.class.getSimpleName();
    private OnFragmentInteractionListener mListener;
    private Cache mDataManager;
    private ListAdapterTitle mAdapter;
    private String mPlaylistId;
    private String mListType;
    private String mMetaId;
    private Playlist mPlaylist;
    private String mListTitle;
    /**
     * Ends the genre share URL in setShareIntent, so a slug must be set before onCreate or
     * onResume to be used there.
     */
    private String genreSlug = "";
    private MainUIActivity mainUIActivity;

    public ListFragmentTitle() {

    }

    /**
     * Returns without change when the type is null. Favorites and popular get fixed titles. Genre
     * and playlist types take the loaded playlist's title, which is still unset on the first call
     * from onCreate, so the title stays as it was. Any other type clears the title.
     */
    private void updateListTitle() {
        // updating the list type and title for favorites, playlists and titles
        if (mListType != null) {
            switch (mListType) {
                case LT_FAVORITES:
                    mListTitle = "Favorites";
                    break;
                case LT_POPULAR:
                    mListTitle = "Popular";
                    break;
                case LT_GENRE:
                    if (mPlaylist != null) {
                        mListTitle = mPlaylist.getTitle();
                    }
                    break;
                // "like" is rewritten to LT_PL_LIKED and, having no break, falls through into that
                // case's title logic; "user" and "staff" below work the same way. For example,
                // newInstance(id, meta, "staff") ends with mListType = "playlistStaff", which
                // later turns off paging in onLoadMore.
                case "like":
                    mListType = LT_PL_LIKED;
                case LT_PL_LIKED:
                    if (mPlaylist != null) {
                        mListTitle = mPlaylist.getTitle();
                    }
                    break;
                case "user":
                    mListType = LT_PL_OWN;
                case LT_PL_OWN:
                    if (mPlaylist != null) {
                        mListTitle = mPlaylist.getTitle();
                    }
                    break;
                case "staff":
                    mListType = LT_PL_STAFF;
                case LT_PL_STAFF:
                    if (mPlaylist != null) {
                        mListTitle = mPlaylist.getTitle();
                    }
                    break;
                default:
                    mListTitle = "";
                    break;
            }
            Log.d(TAG, "ListType: " + mListType + ". ListTitle: " + mListTitle);
        }
    }

    /**
     * The values travel in the arguments bundle rather than in fields, so onCreate can read them
     * back from getArguments.
     */
    public static ListFragmentTitle newInstance(String playlistId, String metaId, String playlistType) {
        ListFragmentTitle fragmentTitle = new ListFragmentTitle();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_PLAYLIST_ID, playlistId);
        bundle.putString(BUNDLE_META_ID, metaId);
        bundle.putString(BUNDLE_PLAYLIST_TYPE, playlistType);
        fragmentTitle.setArguments(bundle);
        return fragmentTitle;
    }

    public String getListType() {
        return mListType;
    }

    public String getListTitle() {
        return mListTitle;
    }

    public void setListTitle(String title) {
        mListTitle = title;
    }

    public void setGenreSlug(String slug) {
        this.genreSlug = slug;
    }

    /**
     * onAttach has already run at this point, so mListener and mDataManager are available to
     * setShareIntent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPlaylistId = getArguments().getString(BUNDLE_PLAYLIST_ID);
        mMetaId = getArguments().getString(BUNDLE_META_ID);
        mListType = getArguments().getString(BUNDLE_PLAYLIST_TYPE);
        updateListTitle();
        // The adapter is created once per fragment instance, so its items outlive view recreation;
        // onCreateView relies on this to skip reloading.
        if (mAdapter == null) {
            Log.d(TAG, "onCreate -> new Adapter");
            mAdapter = new ListAdapterTitle(getActivity().getApplicationContext(), false, mListType);
        }

        // Called here and again in onResume, so the host's share intent matches this list each
        // time the fragment comes back to the front.
        setShareIntent();
    }

    /**
     * Does nothing but log unless both the type and the listener are set. Only favorites and genre
     * lists produce a share text; every other type just logs.
     */
    private void setShareIntent() {
        Log.d(TAG, "setShareIntent");
        if (mListType != null && mListener != null) {
            switch (mListType) {
                case LT_FAVORITES:
                    // The favorites link needs the user's slug, so the user is fetched by mMetaId
                    // and the share intent is created in the callback; a failed fetch is only
                    // reported and no intent is created.
                    mDataManager.requestUser(mMetaId, new DataRequestListener<User>() {
                        @Override
                        public void onDataAvailable(User data) {
                            mListener.createShareIntent("Check out my favorites on Songsprout!", "http://www.songsprout.example/user/" + data.getUserSlug());
                        }

                        @Override
                        public void onError(HDServerRequestException exception) {
                            Crashlytics.logException(exception);
                            exception.printStackTrace();
                        }
                    });
                    break;
                case LT_GENRE:
                    // Uses the title that was current when this runs, which for a genre is the
                    // loaded playlist's title once it has arrived.
                    mListener.createShareIntent("Check out " + mListTitle + " on Songsprout!", "http://www.songsprout.example/music/" + genreSlug);
                    break;
                default:
                    Log.d(TAG, "mListType = " + mListType);
                    break;
            }
        } else {
            Log.e(TAG, "mListType = " + mListType + ", mListener = " + mListener);
        }
    }

    /**
     * Does nothing but log if called before onCreate has created the adapter.
     */
    public void highlightCurrentTrack(String id) {
        if (mAdapter != null) {
            mAdapter.highlightTrack(id);
        } else {
            Log.e(TAG, "Adapter is null!");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_title_list, container, false);

        final RecyclerView listView = (RecyclerView) view.findViewById(R.id.titleList);
        final TextView txtEmptyList = (TextView) view.findViewById(R.id.txtEmptyTitleList);
        txtEmptyList.setVisibility(View.INVISIBLE);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        listView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(mAdapter);

        // Page 1 is requested only for an empty adapter; a rebuilt view over an adapter that
        // already holds items shows them without a new request.
        if (mAdapter.getItemCount() == 0) {
            progressBar.setVisibility(View.VISIBLE);

            Log.d(TAG, "RequestPlaylist: " + mPlaylistId + ", 1, " + mMetaId + ".");

            mDataManager.requestPlaylist(mPlaylistId, 1, mMetaId, new DataRequestListener<Playlist>() {
                @Override
                public void onDataAvailable(Playlist data) {
                    mPlaylist = data;
                    // The first page is added with the playlist id; later pages pass null instead.
                    mAdapter.addItems(data, mPlaylistId);

                    if (mPlaylistId.equals("RPLPOPULAR_TRACKS")) {
                        Log.d(TAG, String.valueOf(data.get(2)));
                    }

                    // The click listener is installed only after the first page arrives, and it
                    // forwards the adapter's playlist and the clicked position to the host.
                    mAdapter.setOnItemClickListener(new ListAdapterTitle.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, Playlist playlist, int position) {
                            mListener.onClickTrackItem(view, playlist, position);
                        }
                    });
                    progressBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onError(HDServerRequestException exception) {
                    Crashlytics.logException(exception);
                    exception.printStackTrace();
                    progressBar.setVisibility(View.INVISIBLE);

                    // A failed first load shows a hint that is built from the current list title.
                    txtEmptyList.setText("Add some items to " + mListTitle + ".");
                    txtEmptyList.setVisibility(View.VISIBLE);
                }
            });
        }

        listView.setOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentPage) {
                // currentPage comes from the endless scroll listener. For the types that do page,
                // such as favorites, genre or newest, a loading footer is shown and removed again
                // on both success and error.
                if (!mListType.equals(LT_PL_STAFF) && !mListType.equals(LT_PL_LIKED) && !mListType.equals(LT_PL_OWN) && !mListType.equals(LT_POPULAR)) { // not for staff, liked, own and popular lists
                    Log.d(TAG, "loading Page " + currentPage + " of Playlist " + mPlaylistId + ". PlaylistType= " + mListType);
                    mAdapter.setHasFooter(true);

                    mDataManager.requestPlaylist(mPlaylistId, currentPage, mMetaId, new DataRequestListener<Playlist>() {
                        @Override
                        public void onDataAvailable(Playlist data) {
                            mAdapter.setHasFooter(false);
                            // Appending to mPlaylist keeps it holding every loaded track, while
                            // addItems adds only the new page's rows.
                            mPlaylist.add(data);
                            mAdapter.addItems(data, null);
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

        // A newly built view marks the track that MainUIActivity reports as playing, so the
        // highlight survives view recreation.
        if (mainUIActivity != null) {
            Track currentTrack = mainUIActivity.mCurrentTrack;
            if (currentTrack != null) {
                highlightCurrentTrack(currentTrack.getTrackID());
            }
        }

        return view;
    }

    /**
     * Throws when the host does not implement OnFragmentInteractionListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }

        // The Cache and the activity reference are taken only from a MainUIActivity host; with any
        // other host both stay unset.
        if (activity instanceof MainUIActivity) {
            mainUIActivity = (MainUIActivity) activity;
            mDataManager = mainUIActivity.Manager;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setShareIntent();
    }

    /**
     * Forwards the menu item with the adapter's current track. Returning false when there is no
     * track leaves the item for other handlers.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (mAdapter != null && mAdapter.getTrack() != null) {
            mListener.onContextMenuItemSelected(item, mAdapter.getTrack());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Callbacks the host must provide: building the share intent, opening a clicked track and
     * handling a context menu pick for a track.
     */
    public interface OnFragmentInteractionListener {
        Intent createShareIntent(String text, String url);

        void onClickTrackItem(View view, Playlist playlist, int position);

        void onContextMenuItemSelected(MenuItem menuItem, Track track);
    }
}
