/*
 * Data for a single post, stored as a cache entry whose key is the post id. All fields are set
 * once in the constructor and read through getters.
 */
package com.nornelix.main.dataobjects;

import android.os.Parcel;

import com.nornelix.main.cache.cacheobjects.Cachable;

import java.util.Date;
import java.util.List;

public class Post extends Cachable {

    private static final String COL_POSTTITLE = "postTitle";
    private static final String COL_ARTIST = "artist";
    private static final String COL_TITLE = "title";
    private static final String COL_EDITORIAL = "editorial";
    private static final String COL_ARTWORKURL = "artworkURL";
    private static final String COL_POSTEDAT = "postedAt";
    private static final String COL_TRACKIDS = "trackIDs";

    private String  postTitle;
    private String  artist;
    private String  title;
    private String  editorial;
    private String  artworkURL;
    private Date    postedAt;
    private List<String> trackIDs;
    private String slug;

    /**
     * The id becomes the cache key, and the permalink argument is stored as the slug.
     */
    public Post(String id, String postTitle, String artist, String title, String editorial, String artworkURL, Date postedAt, List<String> trackIDs, String permalink) {
        super(id);
        this.postTitle = postTitle;
        this.artist = artist;
        this.title = title;
        this.editorial = editorial;
        this.artworkURL = artworkURL;
        this.postedAt = postedAt;
        this.trackIDs = trackIDs;
        this.slug = permalink;
    }

    /**
     * Reads the key, so a later setKey also changes the id reported here.
     */
    public String getId() {
        return getKey();
    }

    public String getPostTitle() {
        return postTitle;
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public String getEditorial() {
        return editorial;
    }

    public String getArtworkURL() {
        return artworkURL;
    }

    public Date getPostedAt() {
        return postedAt;
    }

    /**
     * Returns the list passed to the constructor itself, so changes made through it show up in
     * this post.
     */
    public List<String> getTrackIDs() {
        return trackIDs;
    }

    public String getSlug() {
        return slug;
    }

    /**
     * Leaves out the slug.
     */
    @Override
    public String toString() {
        return "Post{" +
                "id='" + getKey() + '\'' +
                ", postTitle='" + postTitle + '\'' +
                ", artist='" + artist + '\'' +
                ", title='" + title + '\'' +
                ", editorial='" + editorial + '\'' +
                ", artworkURL='" + artworkURL + '\'' +
                ", postedAt=" + postedAt +
                ", trackIDs=" + trackIDs +
                '}';
    }

    @Override
    public void shrinkForCache() {

    }

    @Override
    public Object restoreFromParcel(Parcel parcel) {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }


}
