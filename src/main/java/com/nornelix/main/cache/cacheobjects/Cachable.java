/*
 * Abstract Parcelable base for cache entries, each identified by a string key that the caches and
 * subclasses use as its id. Subclasses must implement shrinkForCache and restoreFromParcel.
 */
package com.nornelix.main.cache.cacheobjects;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class Cachable implements Parcelable {

    private String mKey;

    protected Cachable(String key) {
        mKey = key;
    }

    /**
     * Leaves the key null until setKey is called.
     */
    protected Cachable() {
    }

    public final String getKey() {
        return mKey;
    }

    public final void setKey(String key) {
        mKey = key;
    }

    public abstract void shrinkForCache();

    public abstract Object restoreFromParcel(Parcel parcel);

}
