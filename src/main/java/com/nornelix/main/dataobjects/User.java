/*
 * Mutable profile of one account, stored as a cache entry keyed by the user id. The full
 * constructor sets every profile field and count at once. The one-argument constructor creates an
 * entry that holds only the key: its strings and joined date start as null and its counts as zero,
 * to be filled through the setters. Email and password are set by neither constructor and are
 * reachable only through their setters.
 */
package com.nornelix.main.dataobjects;

import android.os.Parcel;

import com.nornelix.main.cache.cacheobjects.Cachable;

import java.util.Date;

public class User extends Cachable {

    private static final String COL_JOINEDAT = "joinedAt";
    private static final String COL_INFORMATION = "information";
    private static final String COL_LOCATION = "location";
    private static final String COL_USER_SLUG = "slug";
    private static final String COL_USER_ROLE = "role";
    private static final String COL_PLAYLIST_LIMIT = "playlistLimit";
    private static final String COL_FACEBOOK = "facebook";
    private static final String COL_TWITTER = "twitter";
    private static final String COL_SOUNDCLOUD = "soundcloud";
    private static final String COL_WEBSITE = "website";
    private static final String COL_LIKE_COUNT = "likeCount";
    private static final String COL_PLAYLIST_COUNT = "playlistCount";
    private static final String COL_FOLLOWING_COUNT = "followingCount";
    private static final String COL_NICENAME = "nicename";

    /**
     * This field is assigned only by the full constructor. The id itself also lives in the
     * superclass key.
     */
    private String mUserID;
    private String mNiceName;
    private Date mJoinedAt;
    private String mInformation;
    private String mLocation;
    private String mUserSlug;
    private String mUserRole;
    private int mPlaylistLimit;
    private int mLikeCount;
    private int mPlaylistCount;
    private int mFollowingCount;
    private String mFacebook;
    private String mTwitter;
    private String mSoundCloud;
    private String mWebsite;
    private String mEmail;
    private String mPassword;

    /**
     * The userID is stored twice, once as the cache key and once in mUserID. getUserID reads the
     * key copy.
     */
    public User(String userID, String niceName, Date joinedAt, String information, String location, String userSlug,
                String userRole, int playlistLimit, String facebook, String twitter, String soundCloud, String website,
                int likeCount, int playlistCount, int followingCount) {

        super(userID);

        mUserID = userID;
        mNiceName = niceName;
        mJoinedAt = joinedAt;
        mInformation = information;
        mLocation = location;
        mUserSlug = userSlug;
        mUserRole = userRole;
        mPlaylistLimit = playlistLimit;
        mFacebook = facebook;
        mTwitter = twitter;
        mSoundCloud = soundCloud;
        mWebsite = website;
        mLikeCount = likeCount;
        mPlaylistCount = playlistCount;
        mFollowingCount = followingCount;
    }

    /**
     * Only the key is set here, and mUserID stays null. getUserID still returns the id, but
     * toString prints mUserID='null'.
     */
    public User(String userID) {
        super(userID);
    }

    public Date getJoinedAt() {
        return mJoinedAt;
    }

    public void setJoinedAt(Date joinedAt) {
        this.mJoinedAt = joinedAt;
    }

    public String getInformation() {
        return mInformation;
    }

    public void setInformation(String information) {
        this.mInformation = information;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        this.mLocation = location;
    }

    public String getUserSlug() {
        return mUserSlug;
    }

    public void setUserSlug(String userSlug) {
        this.mUserSlug = userSlug;
    }

    public String getUserRole() {
        return mUserRole;
    }

    public void setUserRole(String userRole) {
        this.mUserRole = userRole;
    }

    public int getPlaylistLimit() {
        return mPlaylistLimit;
    }

    public void setPlaylistLimit(int playlistLimit) {
        this.mPlaylistLimit = playlistLimit;
    }

    public String getFacebook() {
        return mFacebook;
    }

    public void setFacebook(String facebook) {
        this.mFacebook = facebook;
    }

    public String getTwitter() {
        return mTwitter;
    }

    public void setTwitter(String twitter) {
        this.mTwitter = twitter;
    }

    public String getSoundCloud() {
        return mSoundCloud;
    }

    public void setSoundCloud(String soundCloud) {
        this.mSoundCloud = soundCloud;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public void setWebsite(String website) {
        this.mWebsite = website;
    }

    /**
     * Reads the superclass key rather than mUserID, so the result is the same for both
     * constructors.
     */
    public String getUserID() {
        return getKey();
    }

    public String getNiceName() {
        return mNiceName;
    }

    public void setNiceName(String niceName) {
        this.mNiceName = niceName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    /**
     * Returns the plain value. Only toString masks it.
     */
    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public void setLikeCount(int likeCount) {
        this.mLikeCount = likeCount;
    }

    public int getPlaylistCount() {
        return mPlaylistCount;
    }

    public void setPlaylistCount(int playlistCount) {
        this.mPlaylistCount = playlistCount;
    }

    public int getFollowingCount() {
        return mFollowingCount;
    }

    public void setFollowingCount(int followingCount) {
        this.mFollowingCount = followingCount;
    }

    @Override
    public String toString() {
        // mJoinedAt is printed through Date.toString, which uses the device's default time zone.
        return "User{" +
                "mUserID='" + mUserID + '\'' +
                ", mNiceName='" + mNiceName + '\'' +
                ", mJoinedAt=" + mJoinedAt +
                ", mInformation='" + mInformation + '\'' +
                ", mLocation='" + mLocation + '\'' +
                ", mUserSlug='" + mUserSlug + '\'' +
                ", mUserRole='" + mUserRole + '\'' +
                ", mPlaylistLimit=" + mPlaylistLimit +
                ", mLikeCount=" + mLikeCount +
                ", mPlaylistCount=" + mPlaylistCount +
                ", mFollowingCount=" + mFollowingCount +
                ", mFacebook='" + mFacebook + '\'' +
                ", mTwitter='" + mTwitter + '\'' +
                ", mSoundCloud='" + mSoundCloud + '\'' +
                ", mWebsite='" + mWebsite + '\'' +
                ", mEmail='" + mEmail + '\'' +
                ", mPassword='" + (mPassword == null ? null : "****") + '\'' +
                '}';
    }

    @Override
    public void shrinkForCache() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    @Override
    public Object restoreFromParcel(Parcel source) {
        return null;
    }
}
