package com.nornelix.main.dataobjects;

/**
 * A music genre. The id is the meta id its track list is requested with; the slug is what links name.
 */
public class Genre {

    private String mId;
    private String mName;
    private String mSlug;

    public Genre(String id, String name, String slug) {
        this.mId = id;
        this.mName = name;
        this.mSlug = slug;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getSlug() {
        return mSlug;
    }
}
