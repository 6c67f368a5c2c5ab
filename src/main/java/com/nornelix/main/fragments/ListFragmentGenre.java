/*
 * Shows a list of genres in a RecyclerView and reports taps on them to the host activity. onCreate
 * makes an empty adapter, and onCreateView inflates the layout, shows the progress bar and asks
 * InformationPasser.Manager for the genres. When the genres arrive, a new adapter holding them is
 * attached to the list and the progress bar is hidden. Taps go to the activity that onAttach
 * stored as the listener, so onAttach must run before any tap can be passed on.
 */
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
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.RequestTimer;
import com.nornelix.main.adapter.ListAdapterGenre;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.dataobjects.Genre;
import com.nornelix.main.exception.HDServerRequestException;

import java.util.List;

public class ListFragmentGenre extends Fragment {
    private static String TAG = ListFragmentGenre.class.getSimpleName();

    private OnFragmentInteractionListener mListener;

    private RecyclerView mListView;
    private ListAdapterGenre mAdapter;
    private LinearLayoutManager mLayoutManager;

    public ListFragmentGenre() {
        // The timer is started here, printed just before the request and stopped once the data is
        // on screen.
        RequestTimer.startTimer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This empty adapter is never attached to the list. The list gets an adapter only when
        // genre data arrives in onCreateView.
        if (mAdapter == null) {
            mAdapter = new ListAdapterGenre();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_genre_list, container, false);
        mListView = (RecyclerView) view.findViewById(R.id.genreList);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        mListView.setHasFixedSize(true);

        InformationPasser.Manager.initialize();
        RequestTimer.printTimer("Starting Request");
        // The request is sent on every view creation, so coming back to this fragment loads the
        // genres again instead of reusing an earlier adapter.
        InformationPasser.Manager.requestGenres(new DataRequestListener<List<Genre>>() {
            @Override
            public void onDataAvailable(List<Genre> data) {
                RequestTimer.printTimer("Data available");
                // A fresh adapter is built from the result and swapped in, rather than filling the
                // one made in onCreate.
                mAdapter = new ListAdapterGenre(data);
                mListView.setAdapter(mAdapter);
                mAdapter.setOnItemClickListener(new ListAdapterGenre.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, List<Genre> dataList, int position) {
                        // The adapter's whole list and the index are passed on, so the activity
                        // can pick out the tapped genre.
                        mListener.onClickGenreItem(view, dataList, position);
                    }
                });
                progressBar.setVisibility(View.INVISIBLE);
                RequestTimer.stopTimer("Data showing");
            }

            @Override
            public void onError(HDServerRequestException exception) {
                Crashlytics.logException(exception);
                exception.printStackTrace();
            }
        });

        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mListView.setLayoutManager(mLayoutManager);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that does not implement the interface is rejected with a
            // ClassCastException naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    public interface OnFragmentInteractionListener {
        void onClickGenreItem(View view, List<Genre> genreList, int index);
    }

}
