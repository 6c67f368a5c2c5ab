package com.nornelix.main.fragments;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nornelix.main.NornelixApp;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.activities.MainUIActivity;
import com.nornelix.main.adapter.FullscreenPlayerCoverPagerAdapter;
import com.nornelix.main.cache.cacheobjects.CacheableBitmap;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.callbacks.PlayerStateChangedListener;
import com.nornelix.main.enums.PlayerState;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.player.MusicPlayerControl;
import com.nornelix.main.views.InterceptableCoverViewPager;

import java.util.concurrent.TimeUnit;

/**
 * Full-screen player for the current track. It shows a swipeable cover pager, a seek bar, and a
 * blurred copy of the current cover as background. It listens for player state changes, cover
 * downloads and pager scroll events.
 */
public class FullscreenPlayerFragment extends Fragment implements DataRequestListener<CacheableBitmap>, PlayerStateChangedListener, ViewPager.OnPageChangeListener {

	public static final String TAG = "FullscreenPlayer";

	private MainUIActivity mActivity;

	private MusicPlayerControl mMusicPlayer = null;

	/**
	 * Progress update AsyncTask.
	 */
	private AsyncTask<Void, String, Void> mUpdateTask;

	/**
	 * True while the user drags the seekbar; suppresses progress updates.
	 */
	private boolean mSeekBarDisabled;

	/**
	 * The track duration text view.
	 */
	private TextView mCurrentDurationTextView;

	/**
	 * The total track duration text view.
	 */
	private TextView mTotalDurationTextView;

	/**
	 * The animated seekbar for selecting the song position.
	 */
	private SeekBar mFpSeekBar;

	/**
	 * The overlay image: the blurred artwork.
	 */
	private ImageView mBackCoverView;

	/**
	 * The artwork ViewPager.
	 * Used to switch between tracks and make them swipeable.
	 */
	private InterceptableCoverViewPager mPager;

	/**
	 * PagerAdapter, used for {@link #mPager}.
	 */
	private FullscreenPlayerCoverPagerAdapter mPagerAdapter;

	/**
	 * The Play/Pause Button.
	 */
	private ImageButton mPlay;

	/**
	 * This flag tracks whether the seek bar is in buffering mode. Callers only switch modes on a
	 * real transition, and updateSeekBar leaves the bar alone while it is set.
	 */
	private boolean mShowingBuffering;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param service The MusicPlayer to be used.
	 * @return A new instance of fragment FullscreenPlayerFragment.
	 */
	public static FullscreenPlayerFragment newInstance(final MusicPlayerControl service) {

		// Create new fragment
		FullscreenPlayerFragment fragment = new FullscreenPlayerFragment();

		// Set the correct music player
		fragment.setMusicPlayerControl(service);

		// Done. Return the fragment.
		return fragment;
	}

	/**
	 * Sets the {@link #mMusicPlayer} the Fragment should use.
	 *
	 * @param musicPlayer The MusicPlayerControl to be used.
	 */
	public void setMusicPlayerControl(final MusicPlayerControl musicPlayer) {
		mMusicPlayer = musicPlayer;
	}

	/**
	 * Constructor.
	 */
	public FullscreenPlayerFragment() {
		/** Required empty public constructor */
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		mActivity = (MainUIActivity) activity;

		// When the fragment is recreated through the empty constructor, no player has been set, so
		// it falls back to the player service of the host activity.
		if (mMusicPlayer == null) {
			mMusicPlayer = mActivity.mPlayerService;
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_fullscreenplayer, container, false);


		// Duration Widgets
		mTotalDurationTextView = (TextView) view.findViewById(R.id.fp_total_duration);
		mCurrentDurationTextView = (TextView) view.findViewById(R.id.fp_current_duration);

		// This fallback runs again because onDestroyView nulls mMusicPlayer and onAttach is not
		// called again when only the view is rebuilt.
		if (mMusicPlayer == null) {
			mMusicPlayer = mActivity.mPlayerService;
		}
		if (mMusicPlayer != null) {

			// Get the view
			mPager = (InterceptableCoverViewPager) view.findViewById(R.id.fullscreen_cover_pager);

			// Instantiate the adapter
			mPagerAdapter = new FullscreenPlayerCoverPagerAdapter(getActivity().getSupportFragmentManager(),
					mMusicPlayer, this);

			// Enable touch scrolling if we got access to the MusicPlayer
			mPager.setMusicPlayer(mMusicPlayer);

			// Set the adapter
			mPager.setAdapter(mPagerAdapter);

			// Request jump to current Item
			mPager.setCurrentItem(mMusicPlayer.getTotalPlaylistPosition(), false);

			// Set the OnTouchListener
			if (mActivity != null) {
				mPager.setTouchListener(mActivity);
			}

			// Handle pager events
			mPager.addOnPageChangeListener(this);

			// Send the track to Analytics
			if (mMusicPlayer.getCurrentTrack() != null) {
                NornelixApp.analyticsLogView("fullscreen player", mMusicPlayer.getCurrentTrack().getTrackID());
            } else {
				Log.e(TAG, "opened FullscreenPlayer without currentTrack");
			}

		} else {
			Log.e(TAG, "No Music Player!");
		}

		// Seek Bar
		mFpSeekBar = (SeekBar) view.findViewById(R.id.fp_seek_bar);
		// Progress is a fraction of the track in thousandths, not milliseconds. For example,
		// progress 250 on a 240000 ms track means 60000 ms.
		mFpSeekBar.setMax(1000);
		// Seekbar Scrolling updates duration view
		mFpSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				if (fromUser) {
					// Update the duration view according to the current seekbar position
					mCurrentDurationTextView.setText(msToString((int) ((long) mMusicPlayer.getTrackLength() * progress / mFpSeekBar.getMax())));
				}
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
				// While the user drags, the update task must not overwrite the position text or
				// move the thumb.
				mSeekBarDisabled = true;
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
				mSeekBarDisabled = false;
				Log.i(TAG, "seek to " + seekBar.getProgress() + "ms");

				// seekTo takes a fraction from 0 to 1. For example, 500 / 1000 gives 0.5, the
				// middle of the track.
				mMusicPlayer.seekTo((float) seekBar.getProgress() / seekBar.getMax());
			}
		});

		// Cover Background View
		mBackCoverView = (ImageView) view.findViewById(R.id.fp_cover_background);

		// Play/Pause Button
		mPlay = (ImageButton) view.findViewById(R.id.imgbtnPlay);

		// Set the correct values for the current/total duration views
		// Also: set the icon picture according to the MusicPlayer State
		if (mMusicPlayer != null && mMusicPlayer.getCurrentTrack() != null) {
			// The widgets are set from the current state here because the listener registered
			// below only reports later changes.
			switch (mMusicPlayer.getCurrentState()) {
                case PLAYING:
                    mTotalDurationTextView.setText(msToString(mMusicPlayer.getTrackLength()));
                    mCurrentDurationTextView.setText(msToString(mMusicPlayer.getPosition()));

                    mPlay.setBackgroundResource(R.drawable.fullscreenplayer_pause);
					if(mShowingBuffering) {
						showBuffering(false);
					}

                    break;
                case BUFFERING_PLAY:
                    mPlay.setBackgroundResource(R.drawable.fullscreenplayer_pause);
					if(!mShowingBuffering) {
						showBuffering(true);
					}

                    break;
                case STOPPED:
                    Log.e(TAG, "onCreateView called in STOPPED Player State");
                    // In STOPPED no view is shown, no state listener is registered and the status
                    // bar margin is not applied.
                    return null;
                case PAUSED:
                    mTotalDurationTextView.setText(msToString(mMusicPlayer.getTrackLength()));
                    mCurrentDurationTextView.setText(msToString(mMusicPlayer.getPosition()));

                    mPlay.setBackgroundResource(R.drawable.fullscreenplayer_play);
					if(mShowingBuffering) {
						showBuffering(false);
					}

                    break;
                case BUFFERING_PAUSE:
                    mPlay.setBackgroundResource(R.drawable.fullscreenplayer_play);
					if(!mShowingBuffering) {
						showBuffering(true);
					}
                    break;
			}
			// Add Listener to the MusicPlayer
			mMusicPlayer.addPlayerStateChangedListener(this);
		}

		/**
		 * Moves the cover pager below the status bar by adding the status bar height to its top margin.
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.findViewById(R.id.fullscreen_cover_pager).getLayoutParams();
					// The margin is added on every call, so the listener must be removed after the
					// first layout or the pager would move down on each pass.
					lp.topMargin += mActivity.getStatusBarHeight();
					view.findViewById(R.id.fullscreen_cover_pager).setLayoutParams(lp);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});
		}
		return view;
	}

	@Override
	public void playerStateChanged(final PlayerState newState) {
		switch (newState) {
			case PLAYING:
				// Change Play/Pause Button
				mPlay.setBackgroundResource(R.drawable.fullscreenplayer_pause);

				// Update Song Duration TextView
				mTotalDurationTextView.setText(msToString(mMusicPlayer.getTrackLength()));

				mCurrentDurationTextView.setText(msToString(mMusicPlayer.getPosition()));
				if(mShowingBuffering) {
					showBuffering(false);
				}
				break;
			case BUFFERING_PLAY:
				// Change Play/Pause Button
				mPlay.setBackgroundResource(R.drawable.fullscreenplayer_pause);

				// While buffering, the total is shown as "00:00". The update task shows the same
				// value for the current position.
				mTotalDurationTextView.setText("00:00");

				if(!mShowingBuffering) {
					showBuffering(true);
				}
				break;
			// The widgets stay unchanged in this state.
			case STOPPED:
				// This state is not expected while the FullscreenPlayer is opened
				if (isResumed()) {
					Log.e(TAG, "should not be resumed");
				}
				break;
			case PAUSED:
				// Change Play/Pause Button
				mPlay.setBackgroundResource(R.drawable.fullscreenplayer_play);

				// Update Song Duration TextView
				mTotalDurationTextView.setText(msToString(mMusicPlayer.getTrackLength()));

				mCurrentDurationTextView.setText(msToString(mMusicPlayer.getPosition()));
				if(mShowingBuffering) {
					showBuffering(false);
				}
				break;
			case BUFFERING_PAUSE:
				// Change Play/Pause Button
				mPlay.setBackgroundResource(R.drawable.fullscreenplayer_play);

				mTotalDurationTextView.setText("00:00");

				if(!mShowingBuffering) {
					showBuffering(true);
				}
				break;
		}
	}

	/**
	 * Converts a length of milliseconds to a string with format:
	 * "MM:SS"
	 *
	 * @param ms The duration in milliseconds.
	 * @return The duration in the aforementioned format.
	 */
	private String msToString(final int ms) {

		// Example: 125000 ms gives min 2 and sec 125 - 120 = 5, so "02:05". Minutes are not
		// wrapped into hours, so 3600000 ms gives "60:00".
		final long min = TimeUnit.MILLISECONDS.toMinutes(ms);
		final long sec = TimeUnit.MILLISECONDS.toSeconds(ms) - (60 * min);
		return (min < 10 ? "0" : "") + min + ":" + (sec < 10 ? "0" : "") + sec;
	}

	public void onClickLike() {
		if (InformationPasser.Manager.isLoggedIn()) {
			// The like goes to the page currently shown in the pager, which is the track the user
			// is looking at.
			mPagerAdapter.onClickLike(mPager.getCurrentItem());
		} else {
			Toast.makeText(getActivity(), "Please log in to like a track.", Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Listener Method.
	 * Will be called once the Cover for the currently opened fragment has been downloaded.
	 *
	 * @param data The data that was requested.
	 */
	@Override
	public void onDataAvailable(final CacheableBitmap data) {
		if (mActivity == null) {
			Log.e(TAG, "mActivity is null");
		} else {
			// This uses the blurred image of whichever page is shown now, not the page whose
			// download finished. If that page has no blurred bitmap yet, the background stays
			// unchanged.
			BitmapDrawable drawable = ((FullscreenPlayerArtworkFragment) mPagerAdapter
					.getItem(mPager.getCurrentItem()))
					.getBlurred();
			if (drawable == null || drawable.getBitmap() == null) {
				return;
			}
			setBackground(drawable);
		}
	}

	@Override
	public void onError(final HDServerRequestException exception) {
		Log.e(TAG, exception.getMessage());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if(mMusicPlayer != null) {
			mMusicPlayer.removePlayerStateChangedListener(this);
		}
		// Nulling the player here makes onCreateView fetch it again from the activity.
		mMusicPlayer = null;

		if (mPager != null) {
			mPager.removeOnPageChangeListener(this);
			mPager.setTouchListener(null);
			mPager.destroy();
		}
		mPager = null;

		if (mPagerAdapter != null) {
			mPagerAdapter.destroy();
		}
		mPagerAdapter = null;

		if (mFpSeekBar != null) {
			mFpSeekBar.setOnSeekBarChangeListener(null);
		}
		mFpSeekBar = null;

		mCurrentDurationTextView = null;
		mTotalDurationTextView = null;
		mBackCoverView = null;
		mPlay = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Initialise AsyncTask
		mUpdateTask = new AsyncTask<Void, String, Void>() {

			// The background loop polls the player every 100 ms. publishProgress hands each value
			// to the UI thread. Without a player there is nothing to poll.
			@Override
			protected Void doInBackground(final Void... params) {
				final MusicPlayerControl player = mMusicPlayer;
				// Keep updating as long as fragment is in Foreground
				while (player != null && isResumed()) {
					if(player.getCurrentState().equals(PlayerState.BUFFERING_PLAY) || player.getCurrentState().equals(PlayerState.BUFFERING_PAUSE)) {
						publishProgress("00:00");
					} else {
						publishProgress(msToString(player.getPosition()));
					}
					try {
						// cancel(true) from onPause only interrupts this sleep. The loop ends once
						// isResumed() turns false.
						Thread.sleep(100);
					} catch (InterruptedException e1) {
					}
				}

				return null;
			}

			@Override
			protected void onProgressUpdate(final String... update) {
				// Only update while the fragment is in foreground
				if (isResumed()) {
					// Update duration view and update Seekbar
					if (!mSeekBarDisabled && mCurrentDurationTextView != null) {
						mCurrentDurationTextView.setText(update[0]);
					}
					updateSeekBar();
				}
			}

		};
		// Start Thread
		mUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Handle publish thread
		if (mUpdateTask != null) {
			mUpdateTask.cancel(true);
		}
		mUpdateTask = null;
	}

	/**
	 * Sets the Background image (the cover picture, blurred)
	 * Automatically checks by SDK Version what method to use.
	 *
	 * @param drawable Bitmap for the background picture, in form of a {@link BitmapDrawable}
	 */
	@SuppressWarnings("deprecation")
	// Suppress Lint Warning for setBackgroundDrawable
	private void setBackground(final BitmapDrawable drawable) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			mBackCoverView.setBackgroundDrawable(drawable);
		} else {
			mBackCoverView.setBackground(drawable);
		}
	}

	/**
	 * Updates the SeekBar according to the current MusicPlayer position.
	 * Will NOT update if {@link #mSeekBarDisabled} is set to true.
	 */
	private void updateSeekBar() {
		if (mMusicPlayer != null){
			switch (mMusicPlayer.getCurrentState()) {
				case PLAYING:
				case PAUSED:
					// While dragging or buffering, the bar keeps its current state.
					if (!mSeekBarDisabled && !mShowingBuffering) {
						// prevent division by zero
						if(mMusicPlayer.getTrackLength() == 0) {
							return;
						}
						// Example: position 60000 ms on a 240000 ms track gives 60000 * 1000 /
						// 240000 = 250.
						mFpSeekBar.setProgress((int) ((long) mMusicPlayer.getPosition() * mFpSeekBar.getMax() / mMusicPlayer.getTrackLength()));
					}
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { /** NOOP */ }

	@Override
	public void onPageSelected(int position) { /** NOOP */ }

	@Override
	public void onPageScrollStateChanged(final int state) {
		// Skip track if the scroll action is finished (SCROLL_STATE_IDLE) and the currently opened page is not the player artwork
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			// Change the blurred picture in the background
			setBackground(((FullscreenPlayerArtworkFragment) mPagerAdapter.getItem(mPager.getCurrentItem())).getBlurred());

			// Only when scrolling has settled does the pager page get compared with the playing
			// position. Any page to the left triggers one previous-track call, and any page to the
			// right triggers one next-track call.
			if (mPager.getCurrentItem() != mMusicPlayer.getTotalPlaylistPosition()) {
				if (mPager.getCurrentItem() <= mMusicPlayer.getTotalPlaylistPosition() - 1) {
					// Track to the left swiped
					mMusicPlayer.forcePreviousTrack();
				} else if (mPager.getCurrentItem() >= mMusicPlayer.getTotalPlaylistPosition() + 1) {
					// Track to the right swiped
					mMusicPlayer.nextTrack();
				} else {
					Log.d(TAG, "Someone is scrolling the shit out of this: " + mPager.getCurrentItem());
					mMusicPlayer.jumpToTrack(mPager.getCurrentItem());
				}
			}
		}
	}

	private synchronized void showBuffering(boolean buffering) {
		mShowingBuffering = buffering;
		if(buffering) {
			// The bar is filled to max and disabled, so the user cannot seek while the player
			// buffers.
			mFpSeekBar.setProgress(mFpSeekBar.getMax());
			mFpSeekBar.setIndeterminate(true);
			mFpSeekBar.setEnabled(false);
		} else {
			mFpSeekBar.setIndeterminate(false);
			mFpSeekBar.setEnabled(true);
		}
	}
}
