/*
 * Hosts the tabbed pager of a user's content. onCreateView inflates the pager layout and requests
 * the user by the id from its arguments. Only when that user arrives does it build a
 * PagerAdapterUser over the child fragment manager and wire the sliding tabs to the pager. Until
 * then mPagerAdapter is null and highlightCurrentTrack does nothing.
 */
package com.nornelix.main.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.adapter.PagerAdapterUser;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.dataobjects.User;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.external_code.SlidingTabLayout;
import com.nornelix.main.views.InterceptableUserViewPager;

public class UserPagerFragment extends Fragment {

	private static final String BUNDLE_USER_ID = "userID";
	
	public ViewPager mPager;
	public SlidingTabLayout mTabs;
	public PagerAdapterUser mPagerAdapter;
	private String mUserId = "";

	public static UserPagerFragment newInstance(String userId) {
		UserPagerFragment fragment = new UserPagerFragment();
		Bundle args = new Bundle();
		args.putString(BUNDLE_USER_ID, userId);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unlike UserFragment, a null id is not replaced with empty text; it is passed to
		// requestUser as it is.
		mUserId = getArguments().getString(BUNDLE_USER_ID);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		final View view = inflater.inflate(R.layout.fragment_viewpager, container, false);


		mPager = (InterceptableUserViewPager) view.findViewById(R.id.pager);

		InformationPasser.Manager.requestUser(mUserId, new DataRequestListener<User>() {

			@Override
			public void onDataAvailable(User data) {
				// Nothing is set up once the fragment has left its activity.
				if(data != null && isAdded()) {
					mPagerAdapter = new PagerAdapterUser(getChildFragmentManager(), data);

					mPager.setAdapter(mPagerAdapter);

					// The tabs get even widths, a white background, the same red indicator at
					// every position, and a tab view with title and counter text; setViewPager
					// comes last, once the adapter and styling are in place.
					mTabs = (SlidingTabLayout) view.findViewById(R.id.tabs);
					mTabs.setDistributeEvenly(true);
					mTabs.setBackgroundColor(getResources().getColor(R.color.background_white));
					mTabs.setTitleColorSelector(R.color.selector_tab_title_user);
					mTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
						@Override
						public int getIndicatorColor(int position) {
							return getResources().getColor(R.color.nornelix_red);
						}
					});
					mTabs.setCustomTabView(R.layout.user_pager_tab, R.id.txtUserPagerTabTitle, R.id.txtUserPagerTabCounter);
					mTabs.setViewPager(mPager);
				}
			}

			@Override
			public void onError(HDServerRequestException exception) {
				Crashlytics.logException(exception);
				exception.printStackTrace();
			}
		});

		return view;
	}
	
	public void highlightCurrentTrack(String currentTrackId) {
		// Does nothing until the user has arrived and the adapter exists.
		if(mPagerAdapter != null) {
			mPagerAdapter.highlightCurrentTrack(currentTrackId);
		}
	}
}
