/*
 * Builds the discover screen: a recommendation banner with blurred artwork and a play/pause icon,
 * and two child list fragments for hot and newest tracks. onCreateView requests the recommendation
 * and the hot playlist. When the hot list is shown, the newest playlist is requested, so newest
 * always loads after hot. Any result that arrives while the fragment is not resumed is stored in a
 * saved field and replayed from onResume. The fragment listens to the player service, and
 * isDiscoverPlaying records whether the current track belongs to the recommendation playlist,
 * which decides the banner icon and what a click does.
 */
package com.nornelix.main.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.NornelixApp;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.activities.MainUIActivity;
import com.nornelix.main.cache.cacheobjects.CacheableBitmap;
import com.nornelix.main.callbacks.CurrentSongChangedListener;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.callbacks.PlayerStateChangedListener;
import com.nornelix.main.dataobjects.ImageUtils;
import com.nornelix.main.dataobjects.Recommendation;
import com.nornelix.main.enums.PlayerState;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.listobjects.ImageReplacer;
import com.nornelix.main.player.MusicPlayerControl;
import com.nornelix.main.trackmanagement.Playlist;
import com.nornelix.main.trackmanagement.Track;

public class DiscoverFragment extends Fragment
	implements CurrentSongChangedListener, PlayerStateChangedListener
{
    private static String TAG = DiscoverFragment.class.getSimpleName();

	/**
	 * Set in onAttach only when the host is a MainUIActivity; if it stays null, onCreateView
	 * returns a null view and sends no requests.
	 */
	private MainUIActivity mainUIActivity;
	/**
	 * Non-null only from a bindMusicPlayerControl call that found a service until the next
	 * onPause, which removes both listeners and clears it.
	 */
	private MusicPlayerControl mMusicPlayerControl = null;

	// Recommendation
	private TextView txtTitle;
	private ImageView imgDiscover;
	private ImageView imgDiscoverPlay;
	private CacheableBitmap mBitmap = null;

	/**
	 * Created when hot or newest data is shown; highlightCurrentTrack forwards to whichever of the
	 * two exists.
	 */
	private ListFragmentDiscover mNewestTracks;
	private ListFragmentDiscover mHotTracks;

	/**
	 * Data that arrived while the fragment was not resumed; onResume passes each one to its
	 * handler and then clears it.
	 */
	private Recommendation mSavedDataRecommendation;
	private Playlist mSavedDataNewest;
	private Playlist mSavedDataHot;

	/**
	 * The hot bar starts visible and the newest bar hidden; the newest bar appears only when the
	 * hot list is shown and the newest request goes out.
	 */
	private ProgressBar mProgressBarHot;
	private ProgressBar mProgressBarNewest;

	/**
	 * True when the current track is in the recommendation playlist, or after a click has started
	 * that playlist; it decides whether a click starts the playlist or toggles play/pause.
	 */
	private boolean isDiscoverPlaying;
	/**
	 * Stays null until the recommendation's playlist loads; until then banner clicks do nothing
	 * and song changes leave isDiscoverPlaying unchanged.
	 */
	private Playlist mRecommendationPlaylist;

	public static DiscoverFragment newInstance()
	{
		return new DiscoverFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		NornelixApp.analyticsLogView("discover", null);

		View rootView = null;

        if ( mainUIActivity == null ) {
            Log.e(TAG, "activity is null");
        }
        else {

			// Undone in onDestroyView.
			mainUIActivity.setContentBehindStatusBar(true);

			rootView = inflater.inflate(R.layout.fragment_discover, container, false);

			mProgressBarHot = (ProgressBar) rootView.findViewById(R.id.progDiscoverHot);
			mProgressBarHot.setVisibility(View.VISIBLE);
			mProgressBarNewest = (ProgressBar) rootView.findViewById(R.id.progDiscoverNewest);
			mProgressBarNewest.setVisibility(View.INVISIBLE);

			imgDiscover = (ImageView) rootView.findViewById(R.id.imgDiscover);
			imgDiscoverPlay = (ImageView) rootView.findViewById(R.id.imgDiscoverPlay);
			RelativeLayout lytRecommendation = (RelativeLayout) rootView.findViewById(R.id.lytDiscoverRecommendation);
			// The whole banner layout is the click target, not only the play icon.
			lytRecommendation.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					onClickRecommendation(v);
				}
			});
			txtTitle = (TextView) rootView.findViewById(R.id.txtDiscoverTitle);

			// Recommendation
			InformationPasser.Manager.requestRecommendation(new DataRequestListener<Recommendation>() {
				@Override
				public void onDataAvailable(final Recommendation data)
				{
					// A null recommendation is dropped, so the title stays empty and no playlist
					// is loaded.
					if ( data != null ) {
                        onRecommendationDataAvailable(data);
					}
				}

				@Override
				public void onError(HDServerRequestException exception)
				{
					Crashlytics.logException(exception);
					exception.printStackTrace();
				}
			});

			// Hot
            InformationPasser.Manager.requestPlaylist("RPLCHARTS_TRACKS", 1, null, new DataRequestListener<Playlist>()
            {
                @Override
                public void onDataAvailable(final Playlist data) {
                    // Only the hot request is sent from onCreateView; the newest request follows
                    // from onHotDataAvailable.
                    onHotDataAvailable(data);
                }

                @Override
                public void onError(HDServerRequestException exception) {
					Crashlytics.logException(exception);
                    exception.printStackTrace();
                }
            });
		}

		return rootView;
	}

    //---------------------------------------------------------------

    private void onRecommendationDataAvailable(final Recommendation data)
    {
        // Views and fragment transactions are used only while resumed; otherwise the data is
        // stored and this method runs again from onResume. A second arrival before resume
        // overwrites the stored one.
        if ( !isResumed() ) {
            mSavedDataRecommendation = data;
        } else {
            // The title is parsed as HTML markup.
            txtTitle.setText(Html.fromHtml(data.getTitle()));
            // Only the playlist type loads artwork and tracks; any other type only sets the title.
            switch (data.getType())
            {
                case "playlist":
                    // Two independent requests for the same id, one for the background artwork and
                    // one for the playable playlist, which may complete in either order.
                    InformationPasser.Manager.requestPlaylistArtwork(data.getId(), 500, 150, new DataRequestListener<CacheableBitmap>() {
                        @Override
                        public void onDataAvailable(final CacheableBitmap data) {

                            // The blur runs off the UI thread, and onPostExecute fades the result
                            // into the banner on the UI thread.
                            AsyncTask<Bitmap, Void, Bitmap> blurTask = new AsyncTask<Bitmap, Void, Bitmap>() {
                                @Override
                                protected Bitmap doInBackground(Bitmap... params) {
                                    // The blur uses the activity kept from onAttach, which stays
                                    // set once the user has left, radius 5.0 and the bitmap's own
                                    // width. The artwork is requested at 500 by 150.
                                    return ImageUtils.blurImage(mainUIActivity, params[0], 5.0f, params[0].getWidth());
                                }

                                @Override
                                protected void onPostExecute(Bitmap result) {
                                    ImageReplacer.setImageBitmapWithFade(imgDiscover, result);
                                }
                            };
                            // THREAD_POOL_EXECUTOR lets the blur run in parallel rather than wait
                            // behind other AsyncTasks on the default serial executor.
                            blurTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.getData());
                        }

                        @Override
                        public void onError(HDServerRequestException exception) {
                            exception.printStackTrace();
							Crashlytics.logException(exception);
                        }
                    });

                    InformationPasser.Manager.requestPlaylist(data.getId(), 1, null, new DataRequestListener<Playlist>() {
                        @Override
                        public void onDataAvailable(final Playlist data) {
                            // Storing the playlist is what enables the banner click.
                            mRecommendationPlaylist = data;

							// Binds only if not bound yet; binding also sets isDiscoverPlaying and
							// the icon when a current track is known.
							if ( mMusicPlayerControl == null && mainUIActivity != null ) {
								bindMusicPlayerControl();
							}
                        }

                        @Override
                        public void onError(HDServerRequestException exception) {
                            exception.printStackTrace();
							Crashlytics.logException(exception);
                        }
                    });
                    break;

                case "smartlist":
                    break;
            }
        }
    }

    //---------------------------------------------------------------

    private void onHotDataAvailable( final Playlist data )
    {
        if ( !isResumed() ) {
            mSavedDataHot = data;
        } else {
			// replace rather than add, so running this path again swaps the old hot list for a new
			// one.
			mHotTracks = ListFragmentDiscover.newInstance("RPLCHARTS_TRACKS");
			mProgressBarHot.setVisibility(View.INVISIBLE);
			mProgressBarNewest.setVisibility(View.VISIBLE);
			getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).replace(R.id.discover_list_hot, mHotTracks).commit();

			// Newest
			InformationPasser.Manager.requestPlaylist("RPLNEWEST_TRACKS", 1, null, new DataRequestListener<Playlist>() {
				@Override
				public void onDataAvailable(final Playlist data) {
					// This result can only arrive after the hot list was shown.
					onNewestDataAvailable(data);
				}

				@Override
				public void onError(HDServerRequestException exception) {
					Crashlytics.logException(exception);
					exception.printStackTrace();
				}
			});
        }
    }

    //---------------------------------------------------------------

    private void onNewestDataAvailable( final Playlist data )
    {
        // Same store-and-replay rule as the hot and recommendation handlers.
        if ( !isResumed() ) {
            mSavedDataNewest = data;
        } else {
			mNewestTracks = ListFragmentDiscover.newInstance( "RPLNEWEST_TRACKS" );
			getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).replace(R.id.discover_list_new, mNewestTracks).commit();
			mProgressBarNewest.setVisibility(View.INVISIBLE);
        }
    }

	//---------------------------------------------------------------

	@Override
	public void onPause()
	{
		super.onPause();

		Log.d(TAG, "Setting mMusicPlayerControl to null");
		// Removing the listeners stops the player from calling into a paused fragment. Nothing in
		// this class binds again on resume; binding happens here only when a recommendation
		// playlist arrives.
		if (mMusicPlayerControl != null) {
			mMusicPlayerControl.removeCurrentSongChangedListener(this);
			mMusicPlayerControl.removePlayerStateChangedListener(this);
			mMusicPlayerControl = null;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Replay order is recommendation, newest, hot. Replaying hot also sends a new newest
		// request, and its result replaces any newest list shown just before.
		if ( mSavedDataRecommendation != null ) {
			onRecommendationDataAvailable( mSavedDataRecommendation );
			mSavedDataRecommendation = null;
            Log.d(TAG, "restored Recommendation");
		}

        if ( mSavedDataNewest != null ) {
            onNewestDataAvailable( mSavedDataNewest );
            mSavedDataNewest = null;
            Log.d(TAG, "restored Newest");
        }

        if ( mSavedDataHot != null ) {
            onHotDataAvailable( mSavedDataHot );
            mSavedDataHot = null;
            Log.d(TAG, "restored Hot");
        }
	}

	//---------------------------------------------------------------

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Any other host leaves mainUIActivity null.
		if (activity instanceof MainUIActivity) {
			mainUIActivity = (MainUIActivity) activity;
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		if (mainUIActivity != null) {
			mainUIActivity.setContentBehindStatusBar(false);
		}

		if (mBitmap != null) {
			mBitmap.removeReferenceUse();
		}
		mBitmap = null;
	}

	public void bindMusicPlayerControl()
	{
		// Reads the service field straight from the activity; if it is null, nothing is registered
		// and only a debug line is logged.
		mMusicPlayerControl = mainUIActivity.mPlayerService;
		if (mMusicPlayerControl != null) {
			mMusicPlayerControl.addPlayerStateChangedListener(this);
			mMusicPlayerControl.addCurrentSongChangedListener(this);

			// The icon is set now only if both the playlist and a current track are known;
			// otherwise it waits for the next state change. For example, a current track in the
			// playlist with state PLAYING shows the pause icon.
			if ( mRecommendationPlaylist != null && mainUIActivity.mCurrentTrack != null ) {
				isDiscoverPlaying = mRecommendationPlaylist.contains(mainUIActivity.mCurrentTrack.getTrackID());
				adjustToPlayerState( mMusicPlayerControl.getCurrentState() );
			}
		} else {
			Log.d(TAG, "PlayerStateListener is null. mainUI: " + mainUIActivity);
		}
	}

    //---------------------------------------------------------------------------

	private void onClickRecommendation(View view)
	{
		if (mRecommendationPlaylist != null && mainUIActivity != null) {
			// The first click starts the playlist at index 0 and sets the flag without waiting for
			// the player; later clicks toggle play/pause while the current song stays in the
			// playlist.
			if (!isDiscoverPlaying) {
				mainUIActivity.onClickTrackItem(view, mRecommendationPlaylist, 0);
				isDiscoverPlaying = true;
			} else {
				mainUIActivity.onClickPlayPause(view);
			}
		}
	}

//---------------------------------------------------------------------------

	private void adjustToPlayerState(PlayerState state)
	{
		if (imgDiscoverPlay != null) {
			// The pause icon shows only for PLAYING or BUFFERING_PLAY while a recommended track is
			// current; for example, PAUSED with isDiscoverPlaying true shows the play icon.
			if (isDiscoverPlaying && ((state.equals(PlayerState.PLAYING) || (state.equals(PlayerState.BUFFERING_PLAY))))) {
				imgDiscoverPlay.setImageResource(R.drawable.recommendation_pause);
			} else {
				imgDiscoverPlay.setImageResource(R.drawable.recommendation_play);
			}
		}
	}

//---------------------------------------------------------------------------

    public void highlightCurrentTrack(String trackID)
    {
        // Either list may not exist yet, since each is created only when its data is shown.
        if ( mNewestTracks != null ) {
            mNewestTracks.highlightCurrentTrack(trackID);
        }
        if ( mHotTracks != null ) {
            mHotTracks.highlightCurrentTrack( trackID );
        }
    }

	//---------------------------------------------------------------------------
	// CurrentSongChangedListener
	//---------------------------------------------------------------------------

	@Override
	public void currentSongChanged(Track newSong) {
		// Updates only the flag, not the icon; the icon changes on the next playerStateChanged.
		if (mRecommendationPlaylist != null) {
			isDiscoverPlaying = mRecommendationPlaylist.contains(newSong.getTrackID());
		}
	}

	@Override
	public void playerStateChanged(PlayerState state) {
		adjustToPlayerState(state);
	}

} // end class
