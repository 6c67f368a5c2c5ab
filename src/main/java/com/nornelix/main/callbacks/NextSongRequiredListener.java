/*
 * Single-method callback signalling that the next song is needed; it carries no data.
 */
package com.nornelix.main.callbacks;

public interface NextSongRequiredListener {

    void nextSongRequired();

}
