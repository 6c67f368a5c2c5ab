/*
 * A bound Android service that drives HDMusicPlayer and keeps its own PlayerState, moving it
 * between STOPPED, BUFFERING_PLAY, BUFFERING_PAUSE, PLAYING and PAUSED in response to UI calls,
 * notification and media-button intents, audio-focus changes, the phone call state and player
 * callbacks. After the constructor, every change to currentState is followed by
 * notifyPlayerStateChangedListener, which updates the media session, the registered listeners, the
 * foreground notification and the Wi-Fi lock. mAudioFocus tracks focus, and mPlayPending remembers
 * playback that should resume once focus returns or a call ends. Listening events go to
 * InformationPasser.Manager once the user id is known. onCreate creates the player, lock and
 * session that the control methods depend on.
 */
package com.nornelix.main.player;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.activities.MainUIActivity;
import com.nornelix.main.cache.cacheobjects.CacheableBitmap;
import com.nornelix.main.callbacks.CurrentSongChangedListener;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.callbacks.IControllable;
import com.nornelix.main.callbacks.NextSongRequiredListener;
import com.nornelix.main.callbacks.OnBufferingCompletedListener;
import com.nornelix.main.callbacks.PlayerStateChangedListener;
import com.nornelix.main.callbacks.PlaylistSizeChangedListener;
import com.nornelix.main.dataobjects.User;
import com.nornelix.main.dataobjects.events.PlayPlaylistEvent;
import com.nornelix.main.dataobjects.events.PlayTrackEvent;
import com.nornelix.main.dataobjects.events.SkipTrackEvent;
import com.nornelix.main.enums.PlayerState;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.exception.NoSongSelectedException;
import com.nornelix.main.trackmanagement.Playlist;
import com.nornelix.main.trackmanagement.Track;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The class acts both as the control surface for clients and as the listener HDMusicPlayer calls
 * back into for buffering, completion and next-song needs.
 */
public class MusicPlayerControl extends Service implements IControllable, NextSongRequiredListener, OnBufferingCompletedListener, MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener{

	
	private final String TAG = "MusicPlayerControl";
	/**
	 * Returned from onBind so that clients in the same process can reach this instance through
	 * LocalBinder.getService.
	 */
	private final IBinder mBinder = new LocalBinder();
	
	/**
	 * getCurrentTrack returns null while this is STOPPED, which is what keeps skip and play events
	 * from being logged when nothing is loaded.
	 */
	private PlayerState currentState;
	private HDMusicPlayer player;
	private ArrayList<PlayerStateChangedListener> playerStateChangedListeners;
    private AudioManager mAudioManager;
    private String mUserId;
    /**
     * Holds one of this class's own AUDIOFOCUS_* codes, not AudioManager's values. Starting at
     * LOST makes the first requestAudioFocus ask the system.
     */
    private int mAudioFocus = AUDIOFOCUS_LOST;
    /**
     * Artwork currently shown in the notification. Its reference use is registered when it is set
     * and removed when it is replaced.
     */
    private CacheableBitmap mNotificationBitmap;
    /**
     * Set when playback was halted by a focus loss or a refused focus request. It is consumed on
     * AUDIOFOCUS_GAIN or when a phone call goes idle.
     */
    private boolean mPlayPending;
    /**
     * Acquired in BUFFERING_PLAY and PLAYING and released in STOPPED and onDestroy; the paused
     * states leave it as it is.
     */
    WifiManager.WifiLock wifiLock;
    
    /**
     * Set by onBind; until then onStartCommand ignores the action carried by its intent.
     */
    private boolean mBound;
    /**
     * Tells buildNotification whether startForeground has already run, so later calls only re-post
     * the notification under the same id 1.
     */
    private boolean mForegroundStarted;
    
    private MediaSession mMediaSession;
    private PhoneStateListener mPhoneStateListener;
    
    public static final int AUDIOFOCUS_LOST = 0;
    public static final int AUDIOFOCUS_GAINED = 1;
    public static final int AUDIOFOCUS_DUCKING = 2;
	
	public class LocalBinder extends Binder{
		public MusicPlayerControl getService(){
			return MusicPlayerControl.this;
		}
	}
	
	public MusicPlayerControl() {
		currentState = PlayerState.STOPPED;
	}

	/**
	 * Delegates to the player and is silently ignored when player is null, that is, before
	 * onCreate or after onDestroy.
	 */
	public void addCurrentSongChangedListener(CurrentSongChangedListener l) {
		if (player != null) player.addCurrentSongChangedListener(l);
	}

	public void removeCurrentSongChangedListener(CurrentSongChangedListener l) {
		if (player != null) player.removeCurrentSongChangedListener(l);
	}
	
	/**
	 * The list is created on first add; adding the same listener twice makes it be notified twice.
	 */
	public void addPlayerStateChangedListener(PlayerStateChangedListener l){
		if (playerStateChangedListeners == null) playerStateChangedListeners = new ArrayList<PlayerStateChangedListener>();
		playerStateChangedListeners.add(l);
	}
	
	/**
	 * Only valid after at least one add, because the list is created lazily.
	 */
	public void removePlayerStateChangedListener(PlayerStateChangedListener l){
		playerStateChangedListeners.remove(l);
	}

	public void setPlaylistSizeChangedListener(PlaylistSizeChangedListener l) {
		if (player != null) player.setPlaylistSizeChangedListener(l);
	}
	
	/**
	 * Returns true at once if focus is already held. Otherwise it asks the system for music-stream
	 * focus. On a grant it clears mPlayPending, records GAINED and registers for media buttons. On
	 * a refusal it marks playback as pending and moves a playing state to its paused counterpart,
	 * so the later gain callback can resume through playClicked, and it returns false.
	 */
	private boolean requestAudioFocus(){
		if (mAudioFocus != AUDIOFOCUS_GAINED){
			int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				mPlayPending = false;
				mAudioFocus = AUDIOFOCUS_GAINED;
				setAsMediaButtonReceiver();
				return true;
			} else{
				mPlayPending = true;
				Log.d(TAG, "could not get audio focus, waiting for callback");
				// For example, a refusal during play() turns BUFFERING_PLAY into BUFFERING_PAUSE,
				// so onBufferingCompleted pauses the player instead of letting it start.
				if (currentState.equals(PlayerState.BUFFERING_PLAY)){
					currentState = PlayerState.BUFFERING_PAUSE;
					notifyPlayerStateChangedListener();
				} else if (currentState.equals(PlayerState.PLAYING)){
					currentState = PlayerState.PAUSED;
					notifyPlayerStateChangedListener();
				} else {
					return false;
				}
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Only used below Lollipop: API 18 to 20 register MusicIntentReceiver through a PendingIntent,
	 * while Lollipop and later rely on the MediaSession from onCreate.
	 */
	private void setAsMediaButtonReceiver(){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && mAudioManager != null){
				Intent intent = new Intent(getApplicationContext(), MusicIntentReceiver.class);
				PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, 
						intent, 0);
				mAudioManager.registerMediaButtonEventReceiver(pendingIntent);
			} else{
				Log.i(TAG, "SDK Version "+Build.VERSION.SDK_INT+" does not support media buttons");
			}
		}
	}
	
	private void removeAsMediaButtonReceiver(){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && mAudioManager != null){
				Intent intent = new Intent(getApplicationContext(), MusicIntentReceiver.class);
				// The PendingIntent must match the one registered (same class, request code 1) for
				// the unregister to take effect.
				PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, 
						intent, 0);
				mAudioManager.unregisterMediaButtonEventReceiver(pendingIntent);
			} else{
				Log.i(TAG, "SDK Version "+Build.VERSION.SDK_INT+" does not support media buttons");
			}
		}
	}
	
	/**
	 * Logs a playlist event when the playlist has an id. If a track was playing at position 200 or
	 * later, it logs a skip of that track before the new playlist replaces it. The player then
	 * gets a new Playlist built from p, with the loader set on it.
	 */
	public void play(Playlist p, int startSongIndex, Playlist.Loader loader){
		if (mUserId != null && p != null && p.getPlaylistID() != null){
			InformationPasser.Manager.addEvent(new PlayPlaylistEvent(mUserId, p.getPlaylistID()));
		}
		
		if (currentState == PlayerState.PLAYING && mUserId != null){
			if (getPosition() >= 200){
				InformationPasser.Manager.addEvent(new SkipTrackEvent(mUserId, getCurrentTrack().getTrackID()));
			}
		}
		
		Playlist playlist = new Playlist(p);
		playlist.setLoader(loader);
		
		// The state is set before asking for focus because requestAudioFocus only downgrades
		// BUFFERING_PLAY or PLAYING. The player starts loading even without focus, and
		// onBufferingCompleted then pauses it.
		currentState = PlayerState.BUFFERING_PLAY;
		
		requestAudioFocus();
		
		player.play(playlist, startSongIndex);
		
		notifyPlayerStateChangedListener();
	}

	/**
	 * Acts only in PAUSED or BUFFERING_PAUSE and needs focus first. From BUFFERING_PAUSE it only
	 * flips the state, and onBufferingCompleted then lets playback start because the state is no
	 * longer BUFFERING_PAUSE. From PAUSED it resumes the player, and if no song is selected the
	 * state drops to STOPPED.
	 */
	@Override
	public void playClicked() {
		if (currentState.equals(PlayerState.PAUSED) || currentState.equals(PlayerState.BUFFERING_PAUSE)){
			if (!requestAudioFocus()){
				Log.d(TAG, "dont resume, no audio focus!");
				return;
			}
			if (currentState.equals(PlayerState.BUFFERING_PAUSE)){
				currentState = PlayerState.BUFFERING_PLAY;
				notifyPlayerStateChangedListener();
			} else if (currentState.equals(PlayerState.PAUSED)){
				try {
					player.resume();
					currentState = PlayerState.PLAYING;
					notifyPlayerStateChangedListener();
				} catch (NoSongSelectedException e) {
					Log.e(TAG, "Play called when no song was selected");
					currentState = PlayerState.STOPPED;
					notifyPlayerStateChangedListener();
				}
			}
		} else{
			Log.d(TAG, "play interrupted due to wrong state: "+currentState);
		}
	}

	/**
	 * Focus is abandoned even when the state does not allow a pause. Because mPlayPending is not
	 * set here, a later focus gain does not resume playback; the next play asks the system again
	 * since mAudioFocus is LOST.
	 */
	@Override
	public void pauseClicked() {
		if (mAudioManager != null) mAudioManager.abandonAudioFocus(this);
		mAudioFocus = AUDIOFOCUS_LOST;
		if (currentState == PlayerState.PLAYING){
			if (player != null) player.pause();
			currentState = PlayerState.PAUSED;
			notifyPlayerStateChangedListener();
		} else if (currentState == PlayerState.BUFFERING_PLAY){
			currentState = PlayerState.BUFFERING_PAUSE;
			notifyPlayerStateChangedListener();
		} else{
			Log.d(TAG, "pause interrupted due to wrong state: "+currentState);
		}
	}

	/**
	 * A skip is logged only while a track is current, so a second stop logs nothing. Setting
	 * STOPPED releases the Wi-Fi lock through the notifier without building a notification.
	 * Clearing mForegroundStarted makes the next notification call startForeground again.
	 */
	@Override
	public void stopClicked() {
		if (mUserId != null && getCurrentTrack() != null){
			if (getPosition() >= 200){
				InformationPasser.Manager.addEvent(new SkipTrackEvent(mUserId, getCurrentTrack().getTrackID()));
			}
		}
		
		removeAsMediaButtonReceiver();
		if (mAudioManager != null) mAudioManager.abandonAudioFocus(this);
		mAudioFocus = AUDIOFOCUS_LOST;
		if (player != null) player.stop();
		
		currentState = PlayerState.STOPPED;
		notifyPlayerStateChangedListener();
		if (mForegroundStarted) stopForeground(true);
		mForegroundStarted = false;
	}

	/**
	 * Like play(), the state is set to BUFFERING_PLAY before the focus request, so a refusal
	 * leaves the new track buffering in BUFFERING_PAUSE.
	 */
	@Override
	public void nextTrack() {
		if (mUserId != null && getCurrentTrack() != null){
			if (getPosition() >= 200){
				InformationPasser.Manager.addEvent(new SkipTrackEvent(mUserId, getCurrentTrack().getTrackID()));
			}
		}
		currentState = PlayerState.BUFFERING_PLAY;
		requestAudioFocus();
		player.nextSong();
		notifyPlayerStateChangedListener();
	}

	@Override
	public void previousTrack() {
		if (mUserId != null && getCurrentTrack() != null){
			if (getPosition() >= 200){
				InformationPasser.Manager.addEvent(new SkipTrackEvent(mUserId, getCurrentTrack().getTrackID()));
			}
		}
		currentState = PlayerState.BUFFERING_PLAY;
		requestAudioFocus();
		// previousTrack passes false and forcePreviousTrack passes true; otherwise the two differ
		// only in call order.
		player.previousSong(false);
		notifyPlayerStateChangedListener();
	}
	
	public void forcePreviousTrack(){
		if (mUserId != null && getCurrentTrack() != null){
			if (getPosition() >= 200){
				InformationPasser.Manager.addEvent(new SkipTrackEvent(mUserId, getCurrentTrack().getTrackID()));
			}
		}
		currentState = PlayerState.BUFFERING_PLAY;
		player.previousSong(true);
		notifyPlayerStateChangedListener();
		// Focus is requested after the notification here, so on a refusal listeners first see
		// BUFFERING_PLAY and then a second change to BUFFERING_PAUSE.
		requestAudioFocus();
	}
	
	/**
	 * Reads from the player's playlist without changing the state or the position.
	 */
	public Track peekNextTrack(){
		return player.getPlaylist().peekNextTrack();
	}
	
	public Track peekPreviousTrack(){
		return player.getPlaylist().peekPreviousTrack();
	}

	@Override
	public void seekTo(float progress) {
		// The progress value is passed through unchanged and the state stays as it is.
		player.seekTo(progress);
	}
	
	public Playlist getCurrentPlaylist(){
		return player.getPlaylist();
	}
	
	public PlayerState getCurrentState(){
		return this.currentState;
	}
	
	public int getPosition(){
		return player.getPosition();
	}
	
	public int getTotalPlaylistPosition(){
		return player.getTotalPlaylistPosition();
	}
	
	/**
	 * Follows the same order as nextTrack: buffering state, focus request, player call,
	 * notification.
	 */
	public void jumpToTrack(int position){
		currentState = PlayerState.BUFFERING_PLAY;
		requestAudioFocus();
		player.jumpToTrack(position);
		notifyPlayerStateChangedListener();
	}
	
	public Track getCurrentTrack(){
		if (currentState == PlayerState.STOPPED || player == null) return null;
		return player.getCurrentTrack();
	}
	
	public int getTrackLength(){
		return player.getTrackLength();
	}

	/**
	 * Called by the player when it needs another song. It asks for a track through
	 * requestGenieTrack, passing null as the first argument. On success it plays a one-track
	 * playlist named "playerInternal" from index 0 with no loader, going through play() so that
	 * state, focus and events are handled. On an error it only logs, and the state stays as it
	 * was.
	 */
	@Override
	public void nextSongRequired() {
		Log.d(TAG, "next song would be required here! playlist loader: "+player.getPlaylist().getLoader());
		
		InformationPasser.Manager.requestGenieTrack(null, new DataRequestListener<Track>() {
			
			@Override
			public void onError(HDServerRequestException exception) {
				Log.e(TAG, "genieTrack received error: "+exception.toString());
				if (exception.getSendToCrashlytics()) Crashlytics.logException(exception);
			}
			
			@Override
			public void onDataAvailable(Track data) {
				Playlist p = new Playlist("playerInternal");
				p.add(data);
				play(p, 0, null);
			}
		});
	}
	
	/**
	 * The end of a track counts as buffering, which keeps the pause button in the notification and
	 * the Wi-Fi lock held.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		currentState = PlayerState.BUFFERING_PLAY;
		notifyPlayerStateChangedListener();
	}

	/**
	 * A positive buffering time schedules a play event 200 ms later, and the event is sent only if
	 * the same track is still current then. The state then becomes PAUSED if a pause arrived while
	 * buffering, otherwise PLAYING.
	 */
	@Override
	public void onBufferingCompleted(int ms) {
		if (ms > 0){
			Log.i(TAG, "buffering took "+ms+" ms");
			
			// getCurrentTrack must be non-null here, which holds only while the state is not
			// STOPPED.
			final String songId = getCurrentTrack().getTrackID();
			
			Timer timer = new Timer();
			
			// only count the track as played if it is still the current one after the delay
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					if (mUserId != null && getCurrentTrack() != null){
						if (getCurrentTrack().getTrackID().equals(songId)){
							InformationPasser.Manager.addEvent(new PlayTrackEvent(mUserId, songId));
						}
					}
				}
			}, 200);
		}
		if (currentState.equals(PlayerState.BUFFERING_PAUSE)){
			// The player started once buffering finished, so it has to be paused explicitly to
			// honour the BUFFERING_PAUSE request.
			player.pause();
			currentState = PlayerState.PAUSED;
		} else{
			currentState = PlayerState.PLAYING;
		}
		notifyPlayerStateChangedListener();
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		Log.d(TAG, "audioFocus: "+focusChange);
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_LOSS:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			removeAsMediaButtonReceiver();
			// The volume is restored here because once mAudioFocus is LOST, the gain branch no
			// longer sees DUCKING and would not raise it.
			if (mAudioFocus == AUDIOFOCUS_DUCKING) player.goose();
			mAudioFocus = AUDIOFOCUS_LOST;
			if (currentState == PlayerState.PLAYING){
				// The pause keeps the focus request (pauseClicked would abandon it), so the system
				// still sends the gain that ends a transient loss. mPlayPending makes that gain or a
				// call's end resume playback.
				player.pause();
				currentState = PlayerState.PAUSED;
				notifyPlayerStateChangedListener();
				mPlayPending = true;
			} else if (currentState == PlayerState.BUFFERING_PLAY){
				currentState = PlayerState.BUFFERING_PAUSE;
				mPlayPending = true;
				notifyPlayerStateChangedListener();
			}
		    break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			// Neither the state nor mPlayPending changes, so playback continues at the lowered
			// volume.
			mAudioFocus = AUDIOFOCUS_DUCKING;
			player.duck();
		     break;
		case AudioManager.AUDIOFOCUS_GAIN:
		     // Return to full volume
			if (mAudioFocus == AUDIOFOCUS_DUCKING) player.goose();
			mAudioFocus = AUDIOFOCUS_GAINED;
			if (mPlayPending) {
				// Inside playClicked, requestAudioFocus returns true at once because mAudioFocus
				// is already GAINED.
				playClicked();
				mPlayPending = false;
			}
			setAsMediaButtonReceiver();
		     break;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void buildNotification(boolean showPlayButton){
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			final String trackId = getCurrentTrack().getTrackID();
			Notification.Builder builder = new Notification.Builder(this)
			.setSmallIcon(R.drawable.notificationplayer_small_play);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				builder.setVisibility(Notification.VISIBILITY_PUBLIC);
			}
			final Notification notification = builder.build();
			
			Intent prevAction = new Intent(getApplicationContext(), MusicPlayerControl.class);
			prevAction.setAction(ACTION_PREV);
			// All of these service PendingIntents share request code 1 but differ by action, so
			// Android keeps them distinct.
			PendingIntent prevIntent = PendingIntent.getService(getApplicationContext(), 1, 
					prevAction, 0);
			
			Intent playAction = new Intent(getApplicationContext(), MusicPlayerControl.class);
			playAction.setAction(ACTION_PLAY);
			PendingIntent playIntent = PendingIntent.getService(getApplicationContext(), 1, 
					playAction, 0);
			
			Intent pauseAction = new Intent(getApplicationContext(), MusicPlayerControl.class);
			pauseAction.setAction(ACTION_PAUSE);
			PendingIntent pauseIntent = PendingIntent.getService(getApplicationContext(), 1, 
					pauseAction, 0);
			
			Intent nextAction = new Intent(getApplicationContext(), MusicPlayerControl.class);
			nextAction.setAction(ACTION_NEXT);
			PendingIntent nextIntent = PendingIntent.getService(getApplicationContext(), 1, 
					nextAction, 0);
			
			Intent stopAction = new Intent(getApplicationContext(), MusicPlayerControl.class);
			stopAction.setAction(ACTION_STOP);
			PendingIntent stopIntent = PendingIntent.getService(getApplicationContext(), 1, 
					stopAction, 0);
			
			final RemoteViews simpleContentView = new RemoteViews(getPackageName(), R.layout.notification_small);
			simpleContentView.setImageViewResource(R.id.imgCover, R.drawable.track_placeholder);
			simpleContentView.setTextViewText(R.id.txt_artist, player.getCurrentTrack().getArtist());
			simpleContentView.setTextViewText(R.id.txt_title, player.getCurrentTrack().getTitle());
			simpleContentView.setOnClickPendingIntent(R.id.imgbtnSkip, nextIntent);
			simpleContentView.setImageViewResource(R.id.imgbtnSkip, R.drawable.notificationplayer_small_next);
			simpleContentView.setOnClickPendingIntent(R.id.imgbtnStop, stopIntent);
			simpleContentView.setImageViewResource(R.id.imgbtnStop, R.drawable.notificationplayer_small_close);
			notification.contentView = simpleContentView;
			
			final RemoteViews bigContentView = new RemoteViews(getPackageName(), R.layout.notification_big);
			bigContentView.setImageViewResource(R.id.imgCover, R.drawable.track_placeholder);
			bigContentView.setTextViewText(R.id.txt_artist, player.getCurrentTrack().getArtist());
			bigContentView.setTextViewText(R.id.txt_title, player.getCurrentTrack().getTitle());
			bigContentView.setOnClickPendingIntent(R.id.imgbtnSkip, nextIntent);
			bigContentView.setImageViewResource(R.id.imgbtnSkip, R.drawable.notificationplayer_small_next);
			bigContentView.setOnClickPendingIntent(R.id.imgbtnPrevious, prevIntent);
			bigContentView.setImageViewResource(R.id.imgbtnPrevious, R.drawable.notificationplayer_small_previous);
			bigContentView.setOnClickPendingIntent(R.id.imgbtnStop, stopIntent);
			bigContentView.setImageViewResource(R.id.imgbtnStop, R.drawable.notificationplayer_small_close);
			notification.bigContentView = bigContentView;
			
			Intent intent = new Intent(getApplicationContext(), MainUIActivity.class);
			intent.setAction(MainUIActivity.INTENT_ACTION_NOTIFICATION);
			// Tapping the notification opens MainUIActivity with the notification action.
			PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
			notification.contentIntent = pIntent;
			// The notification cannot be cleared by the user while playback is active.
			notification.flags |= Notification.FLAG_NO_CLEAR;
			
			final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			if (showPlayButton){
				simpleContentView.setOnClickPendingIntent(R.id.imgbtnPlay, playIntent);
				simpleContentView.setImageViewResource(R.id.imgbtnPlay, R.drawable.notificationplayer_small_play);
				bigContentView.setOnClickPendingIntent(R.id.imgbtnPlay, playIntent);
				bigContentView.setImageViewResource(R.id.imgbtnPlay, R.drawable.notificationplayer_small_play);
			} else{
				simpleContentView.setOnClickPendingIntent(R.id.imgbtnPlay, pauseIntent);
				simpleContentView.setImageViewResource(R.id.imgbtnPlay, R.drawable.notificationplayer_small_pause);
				bigContentView.setOnClickPendingIntent(R.id.imgbtnPlay, pauseIntent);
				bigContentView.setImageViewResource(R.id.imgbtnPlay, R.drawable.notificationplayer_small_pause);
			}
			
			// The cache check only decides below whether the placeholder version is posted; the
			// artwork itself always comes through the callback.
			boolean inCache = InformationPasser.Manager.isTrackArtworkInCache(player.getCurrentTrack().getTrackID(), 120);
			
			InformationPasser.Manager.requestTrackArtwork(player.getCurrentTrack().getTrackID(), 320, new DataRequestListener<CacheableBitmap>() {
				
				@Override
				public void onError(HDServerRequestException exception) {
					Log.d(TAG, "Error while loading the track artwork");
				}
				
				@Override
				public void onDataAvailable(CacheableBitmap data) {
					if (getCurrentTrack() == null) return;
					// The artwork is applied only if the track and the play or pause button still
					// match the moment the notification was built, so a late callback cannot
					// overwrite a newer notification.
					if (getCurrentTrack().getTrackID().equals(trackId) && showPlayButton == currentState.getShowPlayButton()){
						if (mNotificationBitmap != null) mNotificationBitmap.removeReferenceUse();
						mNotificationBitmap = data;
						mNotificationBitmap.registerReferenceUse();
						simpleContentView.setImageViewBitmap(R.id.imgCover, mNotificationBitmap.getData());
						bigContentView.setImageViewBitmap(R.id.imgCover, mNotificationBitmap.getData());
						notificationManager.notify(1, notification);
					}
				}
			});
			
			Log.d(TAG, "imgincache: "+inCache);
			// The first call promotes the service to the foreground with id 1. Later calls re-post
			// under the same id only when the artwork is not cached, leaving the cached case to
			// the artwork callback.
			if (!mForegroundStarted) {
				startForeground(1, notification);
				mForegroundStarted = true;
			} else{
				if (!inCache) notificationManager.notify(1, notification);
			}
		}
	}
	
	/**
	 * mMediaSession is created in onCreate under the same SDK check, so it exists whenever this
	 * branch runs. Iterating from last to first lets a listener remove itself during its callback
	 * without another listener being skipped.
	 */
	private void notifyPlayerStateChangedListener(){
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
			mMediaSession.setPlaybackState(currentState.getPlaybackState());
		}
		if (playerStateChangedListeners != null) {
			for (int i = playerStateChangedListeners.size()-1; i >= 0; i--){
				playerStateChangedListeners.get(i).playerStateChanged(currentState);
			}
			Log.d(TAG, "notifying "+playerStateChangedListeners.size()+" PlayerStateChangedListeners");
		}
		// Playing states show a pause button and hold the Wi-Fi lock, paused states show a play
		// button, and STOPPED only releases the lock.
		switch (currentState) {
		case PLAYING:
			buildNotification(false);
			if (!wifiLock.isHeld())
				wifiLock.acquire();
			break;
		case PAUSED:
			buildNotification(true);
			break;
		case STOPPED:
			if (wifiLock.isHeld())
				wifiLock.release();
			break;
		case BUFFERING_PAUSE:
			buildNotification(true);
			break;
		case BUFFERING_PLAY:
			buildNotification(false);
			if (!wifiLock.isHeld())
				wifiLock.acquire();
			break;
		}
	}
	
	@Override
	public void onCreate() {
		player = new HDMusicPlayer(getApplicationContext());
		player.setOnBufferingCompletedListener(this);
		player.setNextSongRequiredListener(this);
		player.addOnCompletionListener(this);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (InformationPasser.Manager != null){
			InformationPasser.Manager.requestCurrentUser(new DataRequestListener<User>() {
				
				@Override
				public void onError(HDServerRequestException exception) {
					Crashlytics.logException(exception);
					exception.printStackTrace();
				}
				
				@Override
				public void onDataAvailable(User data) {
					mUserId = data.getUserID();
				}
			});
		} else{
			Log.d(TAG, "Cache is null");
		}
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
			mMediaSession = new MediaSession(getApplicationContext(), "NornelixMediaSession");
			// Transport controls and media buttons map onto the same methods that the notification
			// intents reach.
			mMediaSession.setCallback(new MediaSession.Callback() {
				@Override
	            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
					Log.d(TAG, "MediaButtonEvent received: "+((KeyEvent)mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getDisplayLabel());
					return super.onMediaButtonEvent(mediaButtonIntent);
				}
				@Override 
				public void onPlay(){
					playClicked();
				}
				@Override
				public void onPause(){
					pauseClicked();
				}
				@Override
				public void onSkipToNext(){
					nextTrack();
				}
				@Override
				public void onSkipToPrevious(){
					previousTrack();
				}
				@Override
				public void onStop(){
					stopClicked();
				}
			});
			mMediaSession.setActive(true);
			mMediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
			Log.d(TAG, "mediaSession started");
		}
		
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "NornelixWifiLock");
		
		try{
			TelephonyManager telephonyManager = ( TelephonyManager )getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(mPhoneStateListener = new PhoneStateListener(){
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					// resume playback that was interrupted by a call
					if (state==TelephonyManager.CALL_STATE_IDLE && mPlayPending){
						try {
							// The one-second sleep runs on the listener's thread before focus is
							// asked for again. If focus is refused, mPlayPending stays set for the
							// next gain.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						if (requestAudioFocus()) {
							playClicked();
							mPlayPending = false;
						} else{
							Log.d(TAG, "no audioFocus after call");
						}
					}
				}
			},PhoneStateListener.LISTEN_CALL_STATE);
		} catch (SecurityException e){
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		
		MusicIntentReceiver.started = true;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mBound){
			if (intent != null && intent.getAction()!=null){
				String action = intent.getAction();
				switch (action){
				case ACTION_NEXT: nextTrack(); break;
				case ACTION_PREV: previousTrack(); break;
				case ACTION_PLAY: playClicked(); break;
				case ACTION_PAUSE: pauseClicked(); break;
				case ACTION_STOP: stopClicked(); break;
				case ACTION_TOGGLE:
					if (currentState == PlayerState.PAUSED){
						playClicked();
					} else{
						pauseClicked();
					}
					break;
				}
			}
			return START_STICKY;
		}
		return START_STICKY_COMPATIBILITY;
	}
	
	/**
	 * These strings are the actions of the notification button intents and are matched in
	 * onStartCommand.
	 */
	public static final String ACTION_TOGGLE = "toggle";
	public static final String ACTION_NEXT = "next";
	public static final String ACTION_PREV = "prev";
	public static final String ACTION_PLAY = "play";
	public static final String ACTION_PAUSE = "pause";
	public static final String ACTION_STOP = "stop";
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (player != null) player.release();
		player = null;
		
		if (wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
		wifiLock = null;
		
		if (mAudioManager != null) mAudioManager.abandonAudioFocus(this);
		mAudioManager = null;
		
		if (mForegroundStarted) stopForeground(true);
		mBound = false;
		MusicIntentReceiver.started = false;
		
		// Media buttons and calls no longer reach the ended service.
		if (mMediaSession != null) mMediaSession.release();
		if (mPhoneStateListener != null)
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		mBound = true;
		return mBinder;
	}

}
