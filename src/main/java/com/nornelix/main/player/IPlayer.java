package com.nornelix.main.player;

import android.media.MediaPlayer.OnCompletionListener;

import com.nornelix.main.callbacks.OnBufferingCompletedListener;
import com.nornelix.main.trackmanagement.Track;

/**
 * Plays one track at a time. Completion listeners hear when a track ends, the buffering listener
 * when playback can start.
 */
public interface IPlayer {

    void play(Track track);

    /**
     * The position in the current track in ms, or -1 when no song is selected.
     */
    int getCurrentPosition();

    void resume();

    void stop();

    void pause();

    /**
     * Seeks to a fraction (0..1) of the current track.
     */
    void seekTo(float progress);

    void setOnBufferingCompletedListener(OnBufferingCompletedListener listener);

    void addOnCompletionListener(OnCompletionListener listener);
}
