/*
 * Holds one search result, its kind, two title lines and a URL, as a cache entry whose key is the
 * result's id. The id goes to the Cachable superclass and is read back through getId, so this
 * class keeps no id field of its own. The type is either given as the enum or parsed from a string
 * in any letter case.
 */
package com.nornelix.main.dataobjects;

import android.os.Parcel;

import com.nornelix.main.cache.cacheobjects.Cachable;
import com.nornelix.main.enums.SearchItemType;

import java.util.Locale;

public class SearchItem extends Cachable {

    private SearchItemType type;
    private String primaryTitle;
    private String secondaryTitle;
    private String url;

    public SearchItem(String id, String type, String primaryTitle, String secondaryTitle, String url) {
        super(id);

        // Upper-casing lets a type such as "track" or "Playlist" match the constants. Locale.ROOT
        // keeps the result the same on every device locale, for example with the Turkish dotted i.
        // A name other than track, playlist or user throws IllegalArgumentException, and a null
        // type throws NullPointerException.
        this.type = SearchItemType.valueOf(type.toUpperCase(Locale.ROOT));
        this.primaryTitle = primaryTitle;
        this.secondaryTitle = secondaryTitle;
        this.url = url;
    }

    public SearchItem(String id, SearchItemType type, String primaryTitle, String secondaryTitle, String url) {
        super(id);

        this.type = type;
        this.primaryTitle = primaryTitle;
        this.secondaryTitle = secondaryTitle;
        this.url = url;
    }

    /**
     * Returns the key that the constructor passed to super(id).
     */
    public String getId() {
        return getKey();
    }

    public SearchItemType getType() {
        return type;
    }

    public String getPrimaryTitle() {
        return primaryTitle;
    }

    public String getSecondaryTitle() {
        return secondaryTitle;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "SearchElement{" +
                "id='" + getKey() + '\'' +
                ", type=" + type +
                ", primaryTitle='" + primaryTitle + '\'' +
                ", secondaryTitle='" + secondaryTitle + '\'' +
                ", url='" + url + '\'' +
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
