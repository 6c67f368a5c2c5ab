/*
 * Shows one user's profile: name, location, join time and avatar, a follow/unfollow button, and a
 * child pager with the user's content. The user id comes from the arguments that newInstance sets,
 * and an empty id produces no view at all. After the user arrives, the fragment asks the host to
 * build a share intent and requests the avatar, holding one reference use on it until the view is
 * destroyed. When the viewer is logged in and looking at someone else's profile, the
 * followed-users list decides which icon and click handler the button gets. Each follow or
 * unfollow call swaps the icon and handler on success or restores them on error.
 */
package com.nornelix.main.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.NornelixApp;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.cache.cacheobjects.CacheableBitmap;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.dataobjects.ReducedUser;
import com.nornelix.main.dataobjects.User;
import com.nornelix.main.exception.HDServerRequestException;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class UserFragment extends Fragment {

	private final String TAG = UserFragment.class.getSimpleName();

	private ImageView imgFollowUser;
	private static final String BUNDLE_USER_ID = "userID";
	/**
	 * True only when logged in and the shown id equals the current user's id; otherwise it stays
	 * false.
	 */
	private boolean isOwnProfile;
	/**
	 * Never null after onCreate; empty text marks a missing id.
	 */
	private String mUserId = "";

	private OnFragmentInteractionListener mListener;
	/**
	 * The child pager; highlightCurrentTrack forwards to it once it has been created.
	 */
	public UserPagerFragment mPagerFragment;
	private CacheableBitmap mBitmap = null;

	/**
	 * The id is stored in the arguments Bundle, which the framework keeps when it recreates the
	 * fragment.
	 */
	public static UserFragment newInstance(String userId) {
		UserFragment fragment = new UserFragment();
		Bundle args = new Bundle();
		args.putString(BUNDLE_USER_ID, userId);
		fragment.setArguments(args);

		return fragment;
	}

	public UserFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requires arguments set through newInstance; a missing id is turned into empty text, so
		// later equals and isEmpty calls have a non-null value to work on.
		mUserId = getArguments().getString(BUNDLE_USER_ID);
		if (mUserId == null) {
			mUserId = "";
		}
		
		if(InformationPasser.Manager.isLoggedIn()) {
			isOwnProfile = mUserId.equals(InformationPasser.Manager.getCurrentUserID());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		NornelixApp.analyticsLogView("user profile", getUserId());

		// With an empty id this stays null, so no layout is shown, no request is started and only
		// a toast appears.
		View view = null;

		// Inflate the layout for this fragment
		if (mUserId.isEmpty()) {
			Log.e(TAG, "userId is null");
			Toast.makeText(getActivity(), "Please make sure you are connected to the internet.", Toast.LENGTH_LONG).show();
		} else {
			view = inflater.inflate(R.layout.fragment_user, container, false);
			
			final TextView txtUserName = (TextView) view.findViewById(R.id.txtUserName);
			final TextView txtUserLocation = (TextView) view.findViewById(R.id.txtUserLocation);
			final TextView txtUserJoinedAt = (TextView) view.findViewById(R.id.txtUserJoinedAt);
			final RoundedImageView imgUserImage = (RoundedImageView) view.findViewById(R.id.imgUserImage);
			imgFollowUser = (ImageView) view.findViewById(R.id.imgFollowUser);

			// A final copy of the view so the nested callback can reach the location and join-date
			// icons.
			final View rootView = view;
			
			InformationPasser.Manager.requestUser(mUserId, new DataRequestListener<User>() {

				@Override
				public void onDataAvailable(User data) {
					if (data == null) {
						Log.e(TAG, "User is null");
					} else {
						if(mListener != null) {
							// The share URL is built by appending the slug and a trailing slash to
							// the profile path; the listener is null after detach, so a late
							// answer skips this.
							mListener.createShareIntent("Check out my profile on Nornelix!", "http://www.nornelix.com/user/" + data.getUserSlug() + "/");
						}
						if (txtUserName != null) {
							txtUserName.setText(data.getNiceName());
						}

						// The location text and its icon appear only for a value that is non-empty
						// and not the literal text "null".
						if ((txtUserLocation != null) && (data.getLocation() != null) && (!data.getLocation().isEmpty()) && (!data.getLocation().equals("null"))) {
							txtUserLocation.setText(data.getLocation());
							rootView.findViewById(R.id.imgUserLocation).setVisibility(View.VISIBLE);
						}
						if (txtUserJoinedAt != null) {
							// The join time is rendered relative to now with abbreviated units and
							// a minimum resolution of 0 ms.
							String userJoinedAt = "" + DateUtils.getRelativeTimeSpanString(data.getJoinedAt().getTime(), System.currentTimeMillis(), 0L, DateUtils.FORMAT_ABBREV_ALL);
							txtUserJoinedAt.setText(userJoinedAt);
							rootView.findViewById(R.id.imgUserJoinedAt).setVisibility(View.VISIBLE);
						}
						InformationPasser.Manager.requestUserAvatar(mUserId, 150, new DataRequestListener<CacheableBitmap>() {
							@Override
							public void onDataAvailable(CacheableBitmap data) {
								if (data != null) {
									// A profile replaced or left has released its avatar in
									// onDestroyView, so nothing is held for it.
									if (imgUserImage != null && isAdded() && !isRemoving()) {

										// The previous bitmap's use is released before the new one
										// is registered, so this fragment holds at most one use.
										if(mBitmap != null) {
											mBitmap.removeReferenceUse();
										}
										mBitmap = data;
										mBitmap.registerReferenceUse();
										
										imgUserImage.setImageBitmap(data.getData());
									}
								}
							}

							@Override
							public void onError(HDServerRequestException exception) {
								Crashlytics.logException(exception);
								exception.printStackTrace();
							}
						});
					}
				}

				@Override
				public void onError(HDServerRequestException exception) {
					Crashlytics.logException(exception);
					exception.printStackTrace();

				}
			});
			
			
			// On one's own profile the button is hidden but still takes up its layout space; for a
			// logged-out viewer it is shown with no click handler attached here.
			if(isOwnProfile) {
				imgFollowUser.setVisibility(View.INVISIBLE);
			} else {
				imgFollowUser.setVisibility(View.VISIBLE);
				//request followed users to check if the current user follows the requested user
				if(InformationPasser.Manager.isLoggedIn()) {
					InformationPasser.Manager.requestFollowedUsers(InformationPasser.Manager.getCurrentUserID(), new DataRequestListener<List<ReducedUser>>() {
						
						@Override
						public void onDataAvailable(List<ReducedUser> data) {
							// A linear scan over the followed users that stops at the first entry
							// whose id matches the shown profile.
							boolean isFollowed = false;
							if(data != null) {
								for(ReducedUser followedUser : data) {
									if(followedUser != null && followedUser.getUserID().equals(mUserId)) {
										isFollowed = true;
										break;
									}
								}
							}
							
							if(isFollowed) {
								imgFollowUser.setImageResource(R.drawable.unfollow);
								imgFollowUser.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										onClickUnfollow();
									}
								});
							} else {
								imgFollowUser.setImageResource(R.drawable.follow);
								imgFollowUser.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										onClickFollow();
									}
								});
							}
						}
						
						@Override
						public void onError(HDServerRequestException exception) {
							Crashlytics.logException(exception);
							exception.printStackTrace();
						}
					});
				}
			}

			// A new pager is created on every view creation and replaces whatever the child
			// manager holds in the pager container.
			mPagerFragment = UserPagerFragment.newInstance(mUserId);
			getChildFragmentManager().beginTransaction().replace(R.id.viewpager, mPagerFragment).commit();



		}

		return view;
	}

	/**
	 * On success the button switches to unfollow; on error the follow icon and handler are put
	 * back so the user can retry. When logged out, only a toast is shown.
	 */
	private void onClickFollow() {
		if(InformationPasser.Manager.isLoggedIn()) {
			InformationPasser.Manager.followUser(mUserId, new DataRequestListener<Void>() {

				@Override
				public void onDataAvailable(Void data) {
					if(imgFollowUser != null) {
						imgFollowUser.setImageResource(R.drawable.unfollow);
						imgFollowUser.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onClickUnfollow();
							}
						});
					}
					
				}

				@Override
				public void onError(HDServerRequestException exception) {
					Crashlytics.logException(exception);
					exception.printStackTrace();
					if(getActivity() != null)
						Toast.makeText(UserFragment.this.getActivity(), "An error occurred, please try again later.", Toast.LENGTH_SHORT).show();
					if(imgFollowUser != null) {
						imgFollowUser.setImageResource(R.drawable.follow);
						imgFollowUser.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onClickFollow();
							}
						});
					}
				}
			});
		} else {
			Toast.makeText(getActivity(), "Please log in to follow other users.", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * This is the mirror of onClickFollow: on success the button switches to follow, and on error
	 * the unfollow icon and handler are restored.
	 */
	private void onClickUnfollow() {
		if(InformationPasser.Manager.isLoggedIn()) {
			InformationPasser.Manager.unfollowUser(mUserId, new DataRequestListener<Void>() {

				@Override
				public void onDataAvailable(Void data) {
					if(imgFollowUser != null) {
						imgFollowUser.setImageResource(R.drawable.follow);
						imgFollowUser.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onClickFollow();
							}
						});
					}
				}

				@Override
				public void onError(HDServerRequestException exception) {
					Crashlytics.logException(exception);
					exception.printStackTrace();
					if(getActivity() != null)
						Toast.makeText(UserFragment.this.getActivity(), "An error occurred, please try again later.", Toast.LENGTH_SHORT).show();
					if(imgFollowUser != null) {
						imgFollowUser.setImageResource(R.drawable.unfollow);
						imgFollowUser.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onClickUnfollow();
							}
						});
					}
				}
			});
		} else {
			Toast.makeText(getActivity(), "Please log in to unfollow other users.", Toast.LENGTH_SHORT).show();
		}
	}
	
	public boolean isOwnProfile() {
		return isOwnProfile;
	}

	/**
	 * Does nothing until the pager fragment exists.
	 */
	public void highlightCurrentTrack(String currentTrackId) {
		if (mPagerFragment != null) {
			mPagerFragment.highlightCurrentTrack(currentTrackId);
		}
	}

	public String getUserId() {
		return mUserId;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement the listener; otherwise attaching fails with a
		// ClassCastException that names the host.
		try {
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Gives back this fragment's use of the avatar, and the field is cleared so the same use
		// is not removed twice.
		if(mBitmap != null) {
			mBitmap.removeReferenceUse();
		}
		mBitmap = null;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that callbacks arriving after detach skip the share-intent call.
		mListener = null;
	}

	/**
	 * Hosts build the share intent from a text and a URL.
	 */
	public interface OnFragmentInteractionListener {
		/**
		 * Returns an Intent, which the profile ignores.
		 */
		public Intent createShareIntent(String text, String url);
	}

}
