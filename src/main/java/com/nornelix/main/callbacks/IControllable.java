/*
 * Serializable set of playback commands: play, stop, pause, seek by milliseconds given as a float,
 * and next or previous track.
 */
package com.nornelix.main.callbacks;

import java.io.Serializable;

public interface IControllable extends Serializable {
    
    void playClicked();

    void stopClicked();

    void pauseClicked();

    void seekTo(float timeInMilliseconds);

    void nextTrack();

    void previousTrack();

}
