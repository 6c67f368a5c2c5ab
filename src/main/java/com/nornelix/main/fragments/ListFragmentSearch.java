/*
 * Shows search results for a query in a paged RecyclerView and passes taps, context-menu choices
 * and share data to the host activity. The query is read from the arguments in onCreate and can
 * later be replaced by updateQuery, which clears the adapter and searches again. search always
 * fetches page 1 and replaces the adapter's contents, while the endless-scroll listener added in
 * onCreateView appends later pages. The progress bar and the empty-result text are fields set in
 * onCreateView and used by the search callbacks. When the host is a MainUIActivity, onCreateView
 * uses it to highlight the track that is currently playing.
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
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.NornelixApp;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.activities.MainUIActivity;
import com.nornelix.main.adapter.ListAdapterSearch;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.dataobjects.SearchItem;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.listobjects.EndlessRecyclerOnScrollListener;
import com.nornelix.main.trackmanagement.Track;

import java.util.ArrayList;
import java.util.List;

public class ListFragmentSearch extends Fragment {
    private static String TAG = ListFragmentSearch.class.getSimpleName();

    private static final String BUNDLE_QUERY = "query";

    private String mQuery;
    private OnFragmentInteractionListener mListener;
    private ListAdapterSearch mAdapter;
    private TextView txtEmptySearchList;
    private ProgressBar progressBar;
    private MainUIActivity mainUIActivity;

    public static ListFragmentSearch newInstance(String query) {
        ListFragmentSearch fragment = new ListFragmentSearch();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_QUERY, query);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * mAdapter is used without a check, so this must run after onCreate. Clearing the adapter
     * first makes the old results disappear before the new ones arrive.
     */
    public void updateQuery(String query) {
        mQuery = query;
        mAdapter.reset();
        search();
    }

    private void search() {
        // progressBar is null until onCreateView has run, for example when updateQuery is called
        // earlier.
        if (progressBar != null)  {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Only page 1 is requested here; later pages are appended by the scroll listener set in
        // onCreateView.
        InformationPasser.Manager.searchQuery(mQuery, 1, new DataRequestListener<List<SearchItem>>() {
            @Override
            public void onDataAvailable(List<SearchItem> dataList) {
                progressBar.setVisibility(View.INVISIBLE);
                // The adapter is cleared again when results arrive, so any items added in the
                // meantime are dropped before the page-1 results go in.
                mAdapter.reset();
                mAdapter.addItems(dataList);

                // The empty-result text is shown only when the adapter counts no items after this
                // page has been added.
                if (mAdapter.getItemCount() == 0) {
                    txtEmptySearchList.setVisibility(View.VISIBLE);
                } else {
                    txtEmptySearchList.setVisibility(View.INVISIBLE);
                }
                // mListener stays null until onAttach has run. The share text and the URL both
                // embed the query as it is.
                if (mListener != null) {
                    mListener.createShareIntent("Check out my search for \"" + mQuery + "\"!", "http://www.tunesite.example/search/" + mQuery + "/");
                }
            }

            @Override
            public void onError(HDServerRequestException exception) {
                progressBar.setVisibility(View.INVISIBLE);
                // getActivity returns null once the fragment is detached, and in that case no
                // toast is shown.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "An error occurred, please try again later.", Toast.LENGTH_SHORT).show();
                Crashlytics.logException(exception);
                exception.printStackTrace();
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics is logged once per onCreate, using the query taken from the arguments.
        mQuery = getArguments().getString(BUNDLE_QUERY);
        NornelixApp.analyticsLogView("search", getSearchTerm());
        if (mAdapter == null) {
            mAdapter = new ListAdapterSearch(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_search_list, container, false);
        txtEmptySearchList = (TextView) view.findViewById(R.id.txtEmptySearchList);
        progressBar = (ProgressBar) view.findViewById(R.id.progressSearch);

        RecyclerView listView = (RecyclerView) view.findViewById(R.id.searchList);
        listView.setAdapter(mAdapter);
        listView.setHasFixedSize(true);
        // The activity receives the full list, the index and the row's view type, and the search
        // UI is hidden after each tap.
        mAdapter.setOnItemClickListener(new ListAdapterSearch.OnItemClickListener() {
            @Override
            public void onItemClick(View view, ArrayList<SearchItem> dataList, int position) {
                mListener.onClickSearchItem(view, dataList, position, mAdapter.getItemViewType(position));
                mainUIActivity.hideSearch();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());

        // search after setting the adapter for the list
        search();

        listView.setLayoutManager(layoutManager);
        // Scroll listener to add more search items when scrolling down
        listView.setOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentPage) {
                Log.d(TAG, "loading page " + currentPage + " of search items");
                mAdapter.setHasFooter(true);

                InformationPasser.Manager.searchQuery(mQuery, currentPage, new DataRequestListener<List<SearchItem>>() {
                    @Override
                    public void onDataAvailable(List<SearchItem> dataList) {
                        mAdapter.setHasFooter(false);
                        mAdapter.addItems(dataList);
                    }

                    @Override
                    public void onError(HDServerRequestException exception) {
                        mAdapter.setHasFooter(false);
                        Crashlytics.logException(exception);
                        exception.printStackTrace();
                    }
                });
            }
        });

        // Only a MainUIActivity host provides the current track, so other hosts get no highlight.
        if (mainUIActivity != null) {
            Track currentTrack = mainUIActivity.mCurrentTrack;
            if (currentTrack != null) {
                highlightCurrentTrack(currentTrack.getTrackID());
            }
        }

        return view;
    }

    /**
     * This does nothing until onCreate has built the adapter.
     */
    public void highlightCurrentTrack(String currentTrackId) {
        // Highlight the current Track
        if (mAdapter != null) {
            mAdapter.highlightItem(currentTrackId);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
            // Any other host leaves mainUIActivity null, and onCreateView checks for that before
            // highlighting.
            if (activity instanceof MainUIActivity) {
                mainUIActivity = (MainUIActivity) activity;
            }

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isContextItemClicked = false;
        // The adapter's stored context-menu item id shows that the choice belongs to this list.
        // When no id is stored, false is returned so other handlers can take the choice.
        if (mAdapter != null && mAdapter.getContextMenuItemId() != null) {
            mListener.onContextMenuItemSelected(item, mAdapter.getContextMenuItemId());
            isContextItemClicked = true;
        }
        return isContextItemClicked;
    }

    /**
     * Returns the current query, including one set later by updateQuery.
     */
    public String getSearchTerm() {
        return mQuery;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * This is called after each successful page-1 search with text and a URL built from the
         * query; the returned Intent is not used here.
         */
        Intent createShareIntent(String shareText, String shareURL);
        /**
         * type is the tapped row's view type in the adapter, which lets the activity tell kinds of
         * results apart.
         */
        void onClickSearchItem(View view, ArrayList<SearchItem> dataList, int index, int type);
        /**
         * itemId receives the adapter's context menu item id.
         */
        void onContextMenuItemSelected(MenuItem item, String itemId);

    }

}
