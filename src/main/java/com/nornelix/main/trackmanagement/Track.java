/*
 * Holds the metadata of one posted song as a cache entry keyed by its track ID: title, artist,
 * stream and post links, posting date and channel, counts and an optional play-count history. The
 * three filling constructors differ only in how many fields they set, and anything they leave out
 * stays null or 0 until a setter runs. As an IPlayable it acts as a one-item playlist: it reports
 * no neighbours, returns itself as the current track and throws when asked to step forward or
 * back.
 */
package com.nornelix.main.trackmanagement;

import android.media.Image;
import android.os.Parcel;

import com.nornelix.main.cache.cacheobjects.Cachable;
import com.nornelix.main.exception.NoSongAvailableException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public class Track extends Cachable implements IPlayable {

    private final static String LOG_TAG = Track.class.getSimpleName();

    /**
     * Stored exactly as passed to a constructor or setStreamType, and printed by its constant name
     * in toString.
     */
    public enum StreamType {
        HD, SC, EX
    }

    private static final SimpleDateFormat DATE_FORMAT =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.ENGLISH);

    private static final String COL_TITLE = "title";
    private static final String COL_ARTIST = "artist";
    private static final String COL_POSTEDAT = "postedAt";
    private static final String COL_POSTEDIN = "postedIn";
    private static final String COL_STREAMURL = "streamURL";
    private static final String COL_BACKLINK = "backLink";
    private static final String COL_STREAMTYPE = "streamType";

    /**
     * Set only by the longest constructor; toString adds it only when it is not null.
     */
    private String mTrend;

    /**
     * Album of the current song, if available
     */
    private String mAlbum;

    /**
     * The information about the song, if there is available
     */
    private String mInformation;

    /**
     * The date when the song was posted
     */
    private Date mPostedAt;

    /**
     * The cover of the current song, if available
     */
    private Image mCover;

    /**
     * The url to the stream
     */
    private String mStreamURL;

    /**
     * The name of the artist
     */
    private String mArtist;

    /**
     * The name of the channel where the song is posted in
     */
    private String mPostedIn;

    /**
     * The url to the backlink
     */
    private String mBacklink;

    /**
     * The url of the post
     */
    private String mPostUrl;

    /**
     * Stays 0 when the nine-argument constructor or the key-only constructor builds the track.
     */
    private int mLikeCount;

    private StreamType mStreamType;

    /**
     * There is no setter, so only the eleven- and thirteen-argument constructors can make this
     * non-zero.
     */
    private int mPlayCount;

    private String mTitle;
    /**
     * No constructor sets this, so it starts at 0 until setClicks runs.
     */
    private int mClicks;
    /**
     * Null unless the thirteen-argument constructor ran; the list passed there is kept by
     * reference, so later changes the caller makes to it show up in toString.
     */
    private LinkedList<Integer> mPlayCountHistory;

    /**
     * Sets only the cache key; every other field stays null, or 0 for the counts.
     */
    public Track(String trackID) {
        super(trackID);
    }

    /**
     * Leaves the like and play counts at 0 and the history and trend at null.
     */
    public Track(String trackID, String title, String artist, Date postedAt, String postedIn,
                 String streamURL, String backLink, StreamType streamType, String postUrl) {
        super(trackID);
        mTitle = title;
        mArtist = artist;
        mPostedAt = postedAt;
        mPostedIn = postedIn;
        mStreamURL = streamURL;
        mBacklink = backLink;
        mStreamType = streamType;
        mPostUrl = postUrl;
    }

    public Track(String trackID, String title, String artist, Date postedAt, String postedIn, String streamURL,
                 String backLink, StreamType type, int like, int plays, String postUrl) {
        super(trackID);
        mTitle = title;
        mArtist = artist;
        mPostedAt = postedAt;
        mPostedIn = postedIn;
        mStreamURL = streamURL;
        mBacklink = backLink;
        mStreamType = type;
        mLikeCount = like;
        mPlayCount = plays;
        mPostUrl = postUrl;
    }

    /**
     * The only constructor that sets the play-count history and the trend.
     */
    public Track(String trackID, String title, String artist, Date postedAt, String postedIn, String streamURL,
                 String backLink, StreamType type, int like, int plays, LinkedList<Integer> playCountHistory, String trend,
                 String postUrl) {
        super(trackID);
        mTitle = title;
        mArtist = artist;
        mPostedAt = postedAt;
        mPostedIn = postedIn;
        mStreamURL = streamURL;
        mBacklink = backLink;
        mStreamType = type;
        mLikeCount = like;
        mPlayCount = plays;
        mPlayCountHistory = playCountHistory;
        mTrend = trend;
        mPostUrl = postUrl;
    }

    /**
     * Returning 0 declares that the flattened form holds no file descriptors, which is the usual
     * Parcelable answer.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * The track ID is the key handed to the Cachable constructor, so ID and cache key are always
     * the same string.
     */
    public String getTrackID() {
        return this.getKey();
    }

    public String getTitle() {
        return mTitle;
    }

    public String getTrend() {
        return mTrend;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getArtist() {
        return mArtist;
    }

    public void setArtist(String artist) {
        mArtist = artist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public void setAlbum(String album) {
        mAlbum = album;
    }

    public String getInformation() {
        return mInformation;
    }

    public void setInformation(String information) {
        mInformation = information;
    }

    public Date getPostedAt() {
        return mPostedAt;
    }

    public void setPostedAt(Date postedAt) {
        mPostedAt = postedAt;
    }

    public String getPostUrl() {
        return mPostUrl;
    }

    public void setPostUrl(String postUrl) {
        mPostUrl = postUrl;
    }

    public Image getCover() {
        return mCover;
    }

    public void setCover(Image cover) {
        mCover = cover;
    }

    public int getClicks() {
        return mClicks;
    }

    public void setClicks(int clicks) {
        mClicks = clicks;
    }

    public String getPostedIn() {
        return mPostedIn;
    }

    public void setPostedIn(String postedIn) {
        mPostedIn = postedIn;
    }

    public String getStreamURL() {
        return mStreamURL;
    }

    public void setStreamURL(String streamURL) {
        mStreamURL = streamURL;
    }

    public String getBacklink() {
        return mBacklink;
    }

    public void setBacklink(String backlink) {
        mBacklink = backlink;
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public void setLikeCount(int likeCount) {
        mLikeCount = likeCount;
    }

    public StreamType getStreamType() {
        return mStreamType;
    }

    public void setStreamType(StreamType streamType) {
        mStreamType = streamType;
    }

    /**
     * A lone track has no neighbours, so any code stepping through an IPlayable stops here.
     */
    @Override
    public boolean hasPreviousTrack() {
        return false;
    }

    @Override
    public boolean hasNextTrack() {
        return false;
    }

    /**
     * Always throws; callers must check hasNextTrack first, and here it is always false.
     */
    @Override
    public Track nextTrack() {
        throw new NoSongAvailableException("Use 'hasNextTrack() -> boolean' before calling this method.");
    }

    /**
     * The track is its own and only current item.
     */
    @Override
    public Track currentTrack() {
        return this;
    }

    @Override
    public Track previousTrack() {
        throw new NoSongAvailableException("Use 'hasPreviousTrack() -> boolean' before calling this method.");
    }

    @Override
    public void shrinkForCache() {
        // No shrinking basically needed
    }

    @Override
    public Object restoreFromParcel(Parcel parcel) {
        return null;
    }

    /**
     * Lists every field; the play-count history and the trend are added only when present.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Track{");
        sb.append("mTrackID=").append(getTrackID());
        sb.append("mTrackID=").append(getTrackID());
        sb.append(", mTitle=").append(mTitle);
        sb.append(", mArtist=").append(mArtist);
        sb.append(", mAlbum=").append(mAlbum);
        sb.append(", mInformation=").append(mInformation);
        sb.append(", mPostedAt=").append(mPostedAt);
        sb.append(", mCover=").append(mCover);
        sb.append(", mClicks=").append(mClicks);
        sb.append(", mPostedIn=").append(mPostedIn);
        sb.append(", mStreamURL=").append(mStreamURL);
        sb.append(", mBacklink=").append(mBacklink);
        sb.append(", mStreamType=").append(mStreamType);
        sb.append(", mLikeCount=").append(mLikeCount);
        sb.append(", mPlayCount=").append(mPlayCount);

        // A null or empty history adds nothing, not even an empty pair of braces.
        if (mPlayCountHistory != null && mPlayCountHistory.size() > 0) {
            sb.append(", mPlayCountHistory={");
            for (Integer i : mPlayCountHistory) {
                sb.append(i);
                // A separator follows an element when indexOf places it before the last slot; for
                // the list [3, 7], 3 sits at index 0 and 2 > 1 adds ", ", while 7 sits at index 1
                // and 2 > 2 fails, giving "3, 7".
                if (mPlayCountHistory.size() > mPlayCountHistory.indexOf(i) + 1) {
                    sb.append(", ");
                }
            }
            sb.append("}");
        }

        // An absent trend is left out rather than printed as null.
        if (mTrend != null) {
            sb.append(", mTrend=").append(mTrend);
        }
        sb.append('}');
        return sb.toString();
    }
}
