package com.nornelix.main.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nornelix.main.callbacks.CurrentSongChangedListener;
import com.nornelix.main.callbacks.NextSongRequiredListener;
import com.nornelix.main.callbacks.OnBufferingCompletedListener;
import com.nornelix.main.callbacks.PlaylistSizeChangedListener;
import com.nornelix.main.exception.NoSongSelectedException;
import com.nornelix.main.trackmanagement.Playlist;
import com.nornelix.main.trackmanagement.Track;

import java.util.ArrayList;

/**
 * Plays a Playlist through one SimpleMusicPlayer. The playlist's play cursor is the current track;
 * a track's end moves it on, and running out of tracks asks the next-song-required listener for
 * more. Listeners of this class are called on the main thread.
 */
public class HDMusicPlayer {

    private final String TAG = "HDMusicPlayer";
    /**
     * Past this position (ms) a non-forced previousSong restarts the current track instead.
     */
    private final int RESTART_THRESHOLD = 3000;

    private SimpleMusicPlayer mPlayer;
    private Playlist mPlaylist;
    private int mIndex;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private ArrayList<CurrentSongChangedListener> mCurrentSongChangedListeners =
            new ArrayList<CurrentSongChangedListener>();
    private PlaylistSizeChangedListener mPlaylistSizeChangedListener;
    private NextSongRequiredListener mNextSongRequiredListener;

    public HDMusicPlayer(Context context) {
        mPlayer = new SimpleMusicPlayer(context);
        // Registered first, so the queue has moved on when later completion listeners run.
        mPlayer.addOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                nextSong();
            }
        });
    }

    /**
     * Sets the playlist's cursor to index and plays that track.
     */
    public void play(Playlist playlist, int index) {
        mPlaylist = playlist;
        // setPlayPointer may load the next page first, so the range is checked afterwards.
        playlist.setPlayPointer(index);
        if (index < 0 || index >= playlist.getSize()) {
            Log.e(TAG, "play: index " + index + " out of range");
            return;
        }
        mIndex = index;
        notifyPlaylistSizeChanged();
        playCurrentTrack();
    }

    public void nextSong() {
        if (getCurrentTrack() == null) return;
        int size = mPlaylist.getSize();
        // nextTrack lets the playlist's loader append a page; null means the list ran out.
        Track next = mPlaylist.nextTrack();
        if (mPlaylist.getSize() != size) notifyPlaylistSizeChanged();
        if (next == null) {
            notifyNextSongRequired();
        } else {
            mIndex++;
            playCurrentTrack();
        }
    }

    /**
     * Plays the previous track; unless forced, a track past RESTART_THRESHOLD (or the first one)
     * starts again instead.
     */
    public void previousSong(boolean force) {
        if (getCurrentTrack() == null) return;
        if ((force || getPosition() < RESTART_THRESHOLD) && mPlaylist.hasPreviousTrack()) {
            mPlaylist.previousTrack();
            mIndex--;
        }
        playCurrentTrack();
    }

    public void jumpToTrack(int index) {
        if (mPlaylist != null) play(mPlaylist, index);
    }

    public void resume() throws NoSongSelectedException {
        if (getCurrentTrack() == null) throw new NoSongSelectedException("no song selected");
        mPlayer.resume();
    }

    public void pause() {
        mPlayer.pause();
    }

    public void stop() {
        mPlayer.stop();
    }

    /**
     * Seeks to a fraction (0..1) of the current track.
     */
    public void seekTo(float progress) {
        mPlayer.seekTo(progress);
    }

    public void duck() {
        mPlayer.duck();
    }

    public void goose() {
        mPlayer.goose();
    }

    public void release() {
        mPlayer.release();
    }

    public Playlist getPlaylist() {
        return mPlaylist;
    }

    /**
     * The track at the playlist's cursor, or null before the first play.
     */
    public Track getCurrentTrack() {
        return mPlaylist == null ? null : mPlaylist.currentTrack();
    }

    /**
     * The index of the current track in the playlist.
     */
    public int getTotalPlaylistPosition() {
        return mIndex;
    }

    /**
     * The position in the current track in ms, -1 when no song is selected.
     */
    public int getPosition() {
        return mPlayer.getCurrentPosition();
    }

    public int getTrackLength() {
        return mPlayer.getTrackLength();
    }

    public void setOnBufferingCompletedListener(OnBufferingCompletedListener l) {
        mPlayer.setOnBufferingCompletedListener(l);
    }

    public void addOnCompletionListener(OnCompletionListener l) {
        mPlayer.addOnCompletionListener(l);
    }

    public void setNextSongRequiredListener(NextSongRequiredListener l) {
        mNextSongRequiredListener = l;
    }

    public void addCurrentSongChangedListener(CurrentSongChangedListener l) {
        mCurrentSongChangedListeners.add(l);
    }

    public void removeCurrentSongChangedListener(CurrentSongChangedListener l) {
        mCurrentSongChangedListeners.remove(l);
    }

    public void setPlaylistSizeChangedListener(PlaylistSizeChangedListener l) {
        mPlaylistSizeChangedListener = l;
    }

    private void playCurrentTrack() {
        final Track track = mPlaylist.currentTrack();
        mPlayer.play(track);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A copy, so a listener may remove itself while being called.
                for (CurrentSongChangedListener l
                        : new ArrayList<CurrentSongChangedListener>(mCurrentSongChangedListeners)) {
                    l.currentSongChanged(track);
                }
            }
        });
    }

    private void notifyPlaylistSizeChanged() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlaylistSizeChangedListener != null)
                    mPlaylistSizeChangedListener.playlistSizeChanged();
            }
        });
    }

    private void notifyNextSongRequired() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mNextSongRequiredListener != null) mNextSongRequiredListener.nextSongRequired();
            }
        });
    }
}
