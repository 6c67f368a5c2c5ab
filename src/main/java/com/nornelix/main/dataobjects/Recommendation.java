package com.nornelix.main.dataobjects;

/**
 * What the discover screen recommends: a "playlist" (the id is the playlist's) or a "smartlist".
 */
public class Recommendation {

    private String mId;
    private String mType;
    private String mTitle;

    public Recommendation(String id, String type, String title) {
        this.mId = id;
        this.mType = type;
        this.mTitle = title;
    }

    public String getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }
}
