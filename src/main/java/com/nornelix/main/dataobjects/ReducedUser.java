/*
 * Cache entry for a user, identified by id, with a display name and a slug. Equality and hashing
 * follow the id field. removeUserFromList deletes the first list entry whose id matches.
 */
package com.nornelix.main.dataobjects;

import android.os.Parcel;

import com.nornelix.main.cache.cacheobjects.Cachable;

import java.util.List;

public class ReducedUser extends Cachable {

    String id;
    String nicename;
    String slug;

    private static final String COL_NICENAME = "nicename";
    private static final String COL_USER_SLUG = "slug";


    /**
     * The id is stored both as the cache key and in the id field.
     */
    public ReducedUser(String id, String nicename, String slug) {
        super(id);
        this.id = id;
        this.nicename = nicename;
        this.slug = slug;
    }
    public String getUserID() {
        return id;
    }

    public String getNiceName() {
        return nicename;
    }

    public String getUserSlug() {
        return slug;
    }

    /**
     * Changes only the id field, not the cache key, so equals and getKey can then disagree.
     */
    public void setUserID(String id) {
        this.id = id;
    }

    public void setNiceName(String nicename) {
        this.nicename = nicename;
    }

    public void setUserSlug(String slug) {
        this.slug = slug;
    }

    @Override
    public String toString() {
        return "ReducedUser{" +
                "id='" + id + '\'' +
                ", nicename='" + nicename + '\'' +
                ", slug='" + slug + '\'' +
                '}';
    }

    // Users are equal when their ids are
    @Override
    public boolean equals(Object object) {

        if (!(object instanceof ReducedUser))
            return false;
        String other = ((ReducedUser) object).id;

        // A user whose id is null equals nothing, not even itself.
        return other != null && other.equals(this.id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, in line with equals, which never matches a null id.
        return id == null ? 0 : id.hashCode();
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
    public void writeToParcel(Parcel dest, int flags) {

    }


    /**
     * Compares ids directly rather than using equals, and removes only the first match. id must
     * not be null. Returns whether anything was removed.
     */
    public static boolean removeUserFromList(String id, List<ReducedUser> list) {
        for (int i = 0; i < list.size(); ++i) {
            if (id.equals(list.get(i).getUserID())) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }
}
