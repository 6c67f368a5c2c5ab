/*
 * Wraps a bitmap as a cache entry with a reference count and a one-way recycled flag, which
 * ImageLruCache checks before pooling the bitmap. Java serialization writes the key followed by
 * JPEG bytes. Reading decodes those bytes back, into a pooled bitmap from the shared image cache
 * when one fits.
 */
package com.nornelix.main.cache.cacheobjects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.cache.ImageLruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CacheableBitmap extends Cachable implements Serializable {

    private static final String TAG = "CachableBitmap";
    static final long serialVersionUID = 4209365922L;

    private Bitmap mData;
    /**
     * Counts current users. isRecyclable is true only while this is 0 and isRecycled has never
     * been called.
     */
    private int mReferenceCount = 0;
    private boolean isRecycled = false;

    public CacheableBitmap() {
        super("");
    }

    public CacheableBitmap(String key, Bitmap data) {
        super(key);
        if (data == null) {
            Log.d("T", "G");
        }
        mData = data;
    }

    public Bitmap getData() {
        return mData;
    }

    @Override
    public void shrinkForCache() {
        /// Not needed!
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

    // Returns the previous state and marks the bitmap as recycled
    public boolean isRecycled() {
        if (isRecycled) {
            return true;
        } else {
            isRecycled = true;
            return false;
        }
    }

    public boolean isRecyclable() {
        return !isRecycled && mReferenceCount == 0;
    }

    public void registerReferenceUse() {
        ++mReferenceCount;
    }

    /**
     * Each call must pair with an earlier registerReferenceUse; going below zero throws.
     */
    public void removeReferenceUse() {
        if (mReferenceCount == 0) {
            throw new RuntimeException("The reference count is at 0 already");
        }

        --mReferenceCount;
    }

    /**
     * Stream format: an int character count, each key character as two bytes, then the JPEG bytes.
     * JPEG at quality 80 is lossy and has no alpha channel, so restored pixels can differ from the
     * originals.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(getKey().length());
        out.writeChars(getKey());


        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        getData().compress(Bitmap.CompressFormat.JPEG, 80, blob);
        // The image bytes carry no length prefix, so they must come last; readObject takes
        // everything up to the end of the stream.
        blob.writeTo(out);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        StringBuilder sb = new StringBuilder();
        int len = in.readInt();
        // Mirrors writeChars by reading exactly the recorded number of two-byte chars.
        for (int i = 0; i < len; ++i) {
            sb.append(in.readChar());
        }
        setKey(sb.toString());

        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            blob.write(b);
        }

        byte[] imageBytes = blob.toByteArray();

        System.gc();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 1;
        options.inMutable = true;
        options.inJustDecodeBounds = false;
        // Bounds are never decoded first, so outWidth and outHeight stay 0. On KitKat and later,
        // that makes any mutable pooled bitmap pass the fit check.
        ImageLruCache.addInBitmapOptions(options, (ImageLruCache) InformationPasser.Manager.getImageCache());

        try {
            mData = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        } catch (IllegalArgumentException e) {
            Crashlytics.logException(e);
            options.inBitmap = null;
            mData = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        }
    }


}
