/*
 * Shows the users that a given user follows, in a RecyclerView that reuses the title-list layout.
 * The user id travels in the arguments set by newInstance. onAttach takes the Cache from a
 * MainUIActivity host and requires the host to implement OnFragmentInteractionListener. When the
 * view is built over an empty adapter, the request recorded in mLastID is cancelled and a new
 * followed-users request is started. Its result fills the adapter and enables clicks that pass the
 * chosen user's id to the host.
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

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.R;
import com.nornelix.main.activities.MainUIActivity;
import com.nornelix.main.adapter.ListAdapterUser;
import com.nornelix.main.cache.Cache;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.dataobjects.ReducedUser;
import com.nornelix.main.exception.HDServerRequestException;

import java.util.List;

public class ListFragmentUser extends Fragment {

    private static final String BUNDLE_USER_ID = "userId";
    private static String TAG = ListFragmentUser.class.getSimpleName();
    private OnFragmentInteractionListener mListener;
    private Cache mDataManager;
    private ListAdapterUser mAdapter;
    private String mUserId;
    /**
     * Holds the task id returned by requestFollowedUsers, so that a later onCreateView can cancel
     * that request; it is 0 until the first request.
     */
    private int mLastID = 0;

    public ListFragmentUser() {
    }

    public static ListFragmentUser newInstance(String userId) {
        ListFragmentUser fragmentUser = new ListFragmentUser();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_USER_ID, userId);
        fragmentUser.setArguments(bundle);
        return fragmentUser;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUserId = getArguments().getString(BUNDLE_USER_ID);

        // The adapter is created once per instance, so a recreated view keeps its users and the
        // empty check below skips reloading.
        if (mAdapter == null) {
            mAdapter = new ListAdapterUser();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_title_list, container, false);
        final RecyclerView listView = (RecyclerView) view.findViewById(R.id.titleList);
        listView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());

        listView.setAdapter(mAdapter);
        listView.setLayoutManager(layoutManager);

        if (mAdapter.getItemCount() == 0) {
            // The earlier request is cancelled before a new one is started, and the new task id
            // replaces the stored one.
            mDataManager.cancelTask(mLastID, true);
            mLastID = mDataManager.requestFollowedUsers(mUserId, new DataRequestListener<List<ReducedUser>>() {
                @Override
                public void onDataAvailable(List<ReducedUser> data) {
                    mAdapter.addItems(data);

                    // The click listener is set only after data arrives, and it hands the host
                    // just the user's id.
                    mAdapter.setOnItemClickListener(new ListAdapterUser.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, ReducedUser user) {
                            mListener.onClickUserItem(view, user.getUserID());
                        }
                    });
                }

                @Override
                public void onError(HDServerRequestException exception) {
                    Crashlytics.logException(exception);
                    exception.printStackTrace();
                }
            });
        }

        return view;
    }

    /**
     * Throws when the host does not implement OnFragmentInteractionListener; the Cache is taken
     * only from a MainUIActivity host.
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
            mDataManager = ((MainUIActivity) activity).Manager;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Host callback for opening a user whose row was clicked.
     */
    public interface OnFragmentInteractionListener {
        void onClickUserItem(View view, String userID);
    }
}
