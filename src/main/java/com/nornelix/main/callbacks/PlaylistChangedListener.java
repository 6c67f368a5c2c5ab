/*
 * Callback that receives a playlist id, the kind of playlist event, and an int track value.
 */
package com.nornelix.main.callbacks;

import com.nornelix.main.trackmanagement.Playlist;

public interface PlaylistChangedListener {
    void playlistChanged(String playlistID, Playlist.PlaylistEvent event, int track);
}
