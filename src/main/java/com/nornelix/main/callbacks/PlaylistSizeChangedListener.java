/*
 * Parameterless callback signalling that a playlist's size changed; the new size is not passed.
 */
package com.nornelix.main.callbacks;

public interface PlaylistSizeChangedListener {

    void playlistSizeChanged();

}
