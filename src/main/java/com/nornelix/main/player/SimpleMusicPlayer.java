/*
 * Streams one track at a time from a URL built from the track's ID, using one MediaPlayer and
 * registering itself as every one of its listeners. play resets the player, sets the data source
 * and starts asynchronous preparation. onPrepared then calls resume to start playback and reports
 * the buffering time to the buffering listener. In parallel, a background HEAD request checks the
 * stream, and a miss is reported as a completion so listeners can advance. The songSelected and
 * playing flags are shared by every control method and decide whether a call reaches the
 * MediaPlayer or only logs.
 */
package com.nornelix.main.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.callbacks.OnBufferingCompletedListener;
import com.nornelix.main.trackmanagement.Track;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class SimpleMusicPlayer implements OnCompletionListener,
        OnPreparedListener, OnBufferingUpdateListener, OnErrorListener,
        OnSeekCompleteListener, OnInfoListener, IPlayer {

    /**
     * True from the end of a play call that set a data source until stop, a failed play or the
     * next play. Position and length queries return -1 while it is false.
     */
    private boolean songSelected;
    /**
     * Tracks whether start has been sent since the last pause, stop or reset, so that start and
     * pause each reach the MediaPlayer only once.
     */
    private boolean playing;
    private MediaPlayer mp;
    private Context context;
    /**
     * The stream last requested. The existence check compares its own copy with this to tell
     * whether its track is still the current one.
     */
    private Uri uri;
    private ArrayList<OnCompletionListener> onCompletionListeners;
    private final String TAG = "SimpleMusicPlayer";
    private final boolean DEBUG = true;
    private final float DUCK_VOLUME = 0.2f;
    private final int DUCK_DURATION = 80;
    private final int DUCK_STEPS = 16;
    /**
     * With the values above, each step changes the volume by (1 - 0.2) / 16 = 0.05 and waits 80 /
     * 16 = 5 ms.
     */
    private final float DUCK_VOLUME_PER_STEP = (1 - DUCK_VOLUME) / DUCK_STEPS;
    private final int DUCK_SLEEP_DURATION = DUCK_DURATION / DUCK_STEPS;

    private OnBufferingCompletedListener onBufferingCompletedListener;
    /**
     * Wall-clock time when preparation began, used by onPrepared to report how long buffering
     * took.
     */
    private long bufferStarted;

    public SimpleMusicPlayer(Context context) {
        this.context = context;
        mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnCompletionListener(this);
        mp.setOnPreparedListener(this);
        mp.setOnBufferingUpdateListener(this);
        mp.setOnErrorListener(this);
        mp.setOnSeekCompleteListener(this);
        mp.setOnInfoListener(this);
        // A partial wake lock keeps the CPU running while audio plays with the screen off; the
        // platform requires the WAKE_LOCK permission for it.
        mp.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        this.onCompletionListeners = new ArrayList<OnCompletionListener>();
        playing = false;
    }

    @Override
    public void play(Track track) {
        // A player that already has a data source must be reset to the idle state before
        // setDataSource may be called again.
        if (playing || songSelected)
            mp.reset();
        songSelected = false;
        playing = false;
        uri = Uri.parse("http://api.music-stream.example/tracks/" + track.getTrackID()
                + "/stream");
        try {
            mp.setDataSource(this.context, uri);
            bufferStarted = System.currentTimeMillis();
            // prepareAsync returns at once; playback starts only when onPrepared calls resume.
            mp.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "stream error: " + track.getStreamType() + " "
                    + track.getTrackID() + " " + e.getMessage());
            // On failure songSelected stays false, so resume, seekTo and the position queries
            // treat the player as empty.
            return;
        }

        // A HEAD request checks that the stream exists, in parallel with prepareAsync. On a 404 or
        // any exception the user gets a toast and listeners get a completion so they can move on,
        // unless another track plays by then.
        final Uri checked = uri;
        AsyncTask<Void, Void, Boolean> existsCheck = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean exists = true;
                HttpURLConnection con = null;
                try {
                    URL url = new URL(checked.toString());
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("HEAD");
                    // follow redirects and check the final target
                    while (con.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
                            || con.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                        URL redirectUrl = new URL(con.getHeaderField("Location"));
                        con = (HttpURLConnection) redirectUrl.openConnection();
                        con.setRequestMethod("HEAD");
                    }
                    if (con.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                        exists = false;
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    exists = false;
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
                return exists;
            }

            @Override
            protected void onPostExecute(final Boolean exists) {
                if (exists == false) {
                    Toast toast = Toast.makeText(context, "Song not available",
                            Toast.LENGTH_SHORT);
                    toast.show();
                    // Passing null selects the branch of onCompletion that resets the player,
                    // which differs from a normal end of playback.
                    if (checked.equals(uri)) onCompletion(null);
                }
            }
        };
        existsCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Set last, after preparation has been started; onPrepared calls resume, which starts
        // playback only while this flag is true.
        songSelected = true;
    }

    @Override
    public int getCurrentPosition() {
        return songSelected ? mp.getCurrentPosition() : -1;
    }

    @Override
    public void resume() {
        if (!songSelected) {
            playing = false;
            Log.e(TAG, "resume() was called when no song was selected");
        } else {

            // start is skipped when already playing, but playing is set true either way.
            if (!playing) {
                mp.start();
            } else {
                Log.d(TAG, "resume called twice in a row, performance issue?");
            }
            playing = true;
        }
    }

    @Override
    public void stop() {
        songSelected = false;
        if (playing) {
            mp.stop();
        }
        playing = false;
        // reset returns the player to the idle state so that a following play can set a new data
        // source.
        mp.reset();
    }

    public void release() {
        // Setting mp to null afterwards makes a second release call do nothing.
        if(mp != null) {
            mp.release();
        }
        mp = null;
    }

    @Override
    public void pause() {
        if (this.playing) {
            mp.pause();
        } else {
            if (DEBUG) {
                Log.d(TAG,
                        "pause called while already paused/stopped, performance issue?");
            }
        }
        this.playing = false;
    }

    /**
     * Seeks to a fraction of the track; for example, progress 0.5 on a 200000 ms track seeks to
     * 100000 ms. A duration of -1 means the MediaPlayer does not know it yet, so that case is
     * checked first.
     */
    @Override
    public void seekTo(float progress) throws IllegalArgumentException {
        if (!songSelected) {
            playing = false;
            Log.e(TAG, "seekTo() was called when no song was selected");
        } else if (mp.getDuration() == -1) {
            Log.e(TAG, "seekTo() duration not available");
        } else
            mp.seekTo((int) (mp.getDuration() * progress));
    }

    /**
     * Lowers the volume in 16 steps from 0.95 to 0.2 (i = 15 gives 0.2 + 15 × 0.05), sleeping 5 ms
     * after each step, so the calling thread blocks for about 80 ms.
     */
    public void duck() {
        // lower the volume step by step down to DUCK_VOLUME
        float vol = 0f;
        for (int i = DUCK_STEPS - 1; i >= 0; i--) {
            vol = (DUCK_VOLUME + (i * DUCK_VOLUME_PER_STEP));
            mp.setVolume(vol, vol);
            try {
                Thread.sleep(DUCK_SLEEP_DURATION);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Raises the volume in 16 steps from 0.25 to 1.0 (i = 16 gives 0.2 + 16 × 0.05), reversing
     * duck and also blocking the caller for about 80 ms.
     */
    public void goose() {
        float vol = 0f;
        for (int i = 1; i <= DUCK_STEPS; i++) {
            vol = (DUCK_VOLUME + (i * DUCK_VOLUME_PER_STEP));
            mp.setVolume(vol, vol);
            try {
                Thread.sleep(DUCK_SLEEP_DURATION);
            } catch (InterruptedException e) {
            }
        }
    }

    public int getTrackLength() {
        return !songSelected ? -1 : mp.getDuration();
    }

    @Override
    public void setOnBufferingCompletedListener(
            OnBufferingCompletedListener onBufferingCompletedListener) {
        this.onBufferingCompletedListener = onBufferingCompletedListener;
    }

    @Override
    public void onCompletion(MediaPlayer mediaplayer) {

        // A null player comes only from the existence check in this class. The player is reset to
        // idle, and the listeners receive this class's MediaPlayer instead of null.
        if (mediaplayer == null) {
            Log.i(TAG, "onCompletion called, mediaPlayer null");
            mp.reset();
            if (onCompletionListeners != null) {
                for (OnCompletionListener listener : onCompletionListeners)
                    listener.onCompletion(mp);
            } else {
                Log.d(TAG,
                        "no completion listener registered, intentionally???");
            }
        } else {
            Log.i(TAG,
                    "onCompletion called, dur: " + mediaplayer.getDuration()
                            + " pos: " + mediaplayer.getCurrentPosition());
            if (mediaplayer.isPlaying()) {
                Log.i(TAG, "mp still playing!");
            }
            // pause clears the playing flag so a later resume sends start again; mp.pause is sent
            // only if the flag was set.
            pause();
            if (onCompletionListeners != null) {
                for (OnCompletionListener listener : onCompletionListeners)
                    listener.onCompletion(mediaplayer);
            } else {
                Log.d(TAG,
                        "no completion listener registered, intentionally???");
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Starts playback as soon as preparation finishes.
        resume();
        if (onBufferingCompletedListener != null) {
            // Reports the milliseconds since prepareAsync was called, for example 1500 when
            // preparation took 1.5 s.
            onBufferingCompletedListener
                    .onBufferingCompleted((int) (System.currentTimeMillis() - bufferStarted));
        } else {
            if (DEBUG)
                Log.d(TAG, "no onBufferingCompletedListener set");

        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        Log.d(TAG, "bufferingUpdate: " + percent);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int more) {
        Log.e(TAG, "MediaPlayer error: " + what + "  " + more);
        Log.d(TAG, "Error details: " + uri);
        // Returning true marks the error as handled, so the MediaPlayer does not go on to call
        // onCompletion for it.
        return true;

    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int more) {
        Log.i(TAG, "MediaPlayer info: " + what + " more: " + more);
        if (mp.isPlaying()) {
            Log.i(TAG, "mp playing");
        }
        // Returning true tells the MediaPlayer the info event was handled.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // A seek while paused stays unreported: the listener would take it for playback.
        if (!playing) return;
        // -1 is passed instead of a duration, as no start time is recorded for seeks.
        if (onBufferingCompletedListener != null) {
            onBufferingCompletedListener.onBufferingCompleted(-1);
        } else {
            if (DEBUG)
                Log.d(TAG, "no onBufferingCompletedListener set");

        }
    }

    @Override
    public void addOnCompletionListener(OnCompletionListener listener) {
        // Listeners are called in order of registration on every completion; a listener added
        // twice is called twice.
        onCompletionListeners.add(listener);

    }
}
