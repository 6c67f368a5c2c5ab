/*
 * Event for a user playing a track: the track id goes under trackId, with type play.
 */
package com.nornelix.main.dataobjects.events;

public class PlayTrackEvent extends Event {

    private static final String TYPE_PLAY = "play";

    public PlayTrackEvent(String userID, String trackID) {
        super(userID);

        super.secondaryID = trackID;
        super.secondaryFieldName = FIELD_NAME_TRACK;
        super.type = TYPE_PLAY;
    }
}
