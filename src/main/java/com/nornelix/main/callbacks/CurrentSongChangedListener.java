/*
 * Callback that receives the track that has just become current.
 */
package com.nornelix.main.callbacks;

import com.nornelix.main.trackmanagement.Track;

public interface CurrentSongChangedListener {
    void currentSongChanged(Track newTrack);
}
