/*
 * Event for a user skipping a track: the track id goes under trackId, with type skip.
 */
package com.nornelix.main.dataobjects.events;

public class SkipTrackEvent extends Event {

    private static final String TYPE_SKIP = "skip";

    public SkipTrackEvent(String userID, String trackID) {
        super(userID);

        super.secondaryID = trackID;
        super.secondaryFieldName = FIELD_NAME_TRACK;
        super.type = TYPE_SKIP;
    }
}
