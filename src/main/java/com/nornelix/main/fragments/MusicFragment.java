/*
 * Hosts the music section as a ViewPager of PagerAdapterMusic pages with a SlidingTabLayout,
 * opening at a chosen page. The start page travels in the arguments. The view is built only when
 * the fragment is attached to a MainUIActivity; otherwise onCreateView logs and returns null.
 * highlightCurrentTrack passes a track id on to the pager adapter, which exists only once the view
 * has been created.
 */
package com.nornelix.main.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornelix.main.NornelixApp;
import com.nornelix.main.R;
import com.nornelix.main.activities.MainUIActivity;
import com.nornelix.main.adapter.PagerAdapterMusic;
import com.nornelix.main.external_code.SlidingTabLayout;

public class MusicFragment extends Fragment {

    private static final String TAG = MusicFragment.class.getSimpleName();
    private static final String BUNDLE_PAGE_ON_START = "pageOnStart";
    // Adapter for the Viewpager
    private PagerAdapterMusic mPagerAdapter;
    private MainUIActivity mainUIActivity;
    //Page to open on start
    private int mPageOnStart = 0;

    public MusicFragment() {
        // Required empty public constructor
    }

    /**
     * Opens on the first page.
     */
    public static MusicFragment newInstance() {
        return newInstance(0);
    }

    public static MusicFragment newInstance(int pageOnStart) {
        MusicFragment musicFragment = new MusicFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_PAGE_ON_START, pageOnStart);
        musicFragment.setArguments(bundle);
        return musicFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments exist only for instances built by newInstance. Otherwise the start page stays 0.
        if (getArguments() != null) mPageOnStart = getArguments().getInt(BUNDLE_PAGE_ON_START);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Logs an analytics view every time the view is created, including recreations.
        NornelixApp.analyticsLogView("music", null);

        View view = null;

        // onAttach runs before this and sets mainUIActivity only for a MainUIActivity host, so any
        // other host gets no view.
        if (mainUIActivity == null) {

            Log.e(TAG, "activity is null");

        } else {

            view = inflater.inflate(R.layout.fragment_viewpager, container, false);

            ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
            Log.d(TAG, "View has been inflated.");

            // The child fragment manager makes the pages nested fragments of this one.
            mPagerAdapter = new PagerAdapterMusic(getChildFragmentManager());
            pager.setAdapter(mPagerAdapter);

            final SlidingTabLayout tabs = (SlidingTabLayout) view.findViewById(R.id.tabs);
            tabs.setDistributeEvenly(true);
            tabs.setBackgroundColor(getResources().getColor(R.color.nornelix_red));
            tabs.setTitleColorSelector(R.color.selector_tab_title_music);
            // Returns the same indicator color for every tab position.
            tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

                @Override
                public int getIndicatorColor(int position) {
                    return getResources().getColor(R.color.background_white);
                }
            });
            tabs.setViewPager(pager);
            // The start page is chosen after the adapter and tabs are attached; for example,
            // newInstance(2) opens the third tab.
            pager.setCurrentItem(mPageOnStart);
        }

        return view;
    }

    /**
     * Does nothing before onCreateView has created the pager adapter, or when the host was not a
     * MainUIActivity.
     */
    public void highlightCurrentTrack(String id) {
        if (mPagerAdapter != null) {
            mPagerAdapter.highlightCurrentTrack(id);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof MainUIActivity) {
            mainUIActivity = (MainUIActivity) activity;
        }
    }

}
