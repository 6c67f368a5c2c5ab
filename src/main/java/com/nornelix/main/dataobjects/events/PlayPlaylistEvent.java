/*
 * Event for a user playing a playlist: the playlist id goes under the playlistId field name, with
 * type playlistPlay.
 */
package com.nornelix.main.dataobjects.events;

public class PlayPlaylistEvent extends Event {

    private static final String TYPE_PLAY_PLAYLIST = "playlistPlay";

    public PlayPlaylistEvent(String userID, String playlistID) {
        super(userID);

        super.secondaryID = playlistID;
        super.secondaryFieldName = FIELD_NAME_PLAYLIST;
        super.type = TYPE_PLAY_PLAYLIST;
    }
}
