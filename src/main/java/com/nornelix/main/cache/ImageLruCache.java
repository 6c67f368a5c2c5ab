/*
 * Bitmap cache whose size is counted in bytes, paired with a pool of soft-referenced bitmaps that
 * can be reused for decoding. When an entry leaves the cache, entryRemoved adds its bitmap to the
 * pool if nothing still uses it. Before a decode, addInBitmapOptions searches that pool for a
 * mutable bitmap large enough and sets it as options.inBitmap, so the decoder can write into
 * existing memory.
 */
package com.nornelix.main.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.LruCache;

import com.nornelix.main.cache.cacheobjects.Cachable;
import com.nornelix.main.cache.cacheobjects.CacheableBitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ImageLruCache extends LruCache<String, Cachable> {

    /**
     * Soft references let the garbage collector reclaim pooled bitmaps under memory pressure. The
     * set is synchronized, but iteration must still lock it, as getBitmapFromReusableSet does.
     */
    private Set<SoftReference<Bitmap>> mReusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());

    public ImageLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Cachable value) {
        CacheableBitmap bmp = (CacheableBitmap) value;
        if (bmp == null)
            return 0;
        if (bmp.getData() == null) {
            remove(bmp.getKey());
            return 0;
        }
        // An entry weighs its key length plus its pixel bytes. For example, a 100x100 ARGB_8888
        // bitmap under key "abc" weighs 3 + 40000 = 40003.
        return bmp.getKey().length() + bmp.getData().getByteCount();
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, Cachable oldValue, Cachable newValue) {
        if (mReusableBitmaps == null) {
            mReusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
        }

        // Keep evicted bitmaps around so their memory can be reused for decoding
        if (oldValue instanceof CacheableBitmap) {
            CacheableBitmap cb = (CacheableBitmap) oldValue;
            // Only bitmaps with no registered users that were never marked recycled go into the
            // pool.
            if (cb.isRecyclable() && cb.getData() != null) {
                mReusableBitmaps.add(new SoftReference<>(cb.getData()));
            }
        }
    }

    public static void addInBitmapOptions(BitmapFactory.Options options, ImageLruCache cache) {

        // inBitmap reuse needs a mutable target, so this is set even when the pool has no match.
        options.inMutable = true;
        if (cache != null) {
            Bitmap inBitmap = cache.getBitmapFromReusableSet(options);
            if (inBitmap != null) {
                options.inBitmap = inBitmap;
            }
        }
    }

    /**
     * Walks the pool, discarding cleared or immutable entries, and takes the first bitmap that
     * fits. Returns null when the pool is empty or nothing fits.
     */
    protected Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
        Bitmap bitmap = null;

        if (mReusableBitmaps != null && !mReusableBitmaps.isEmpty()) {
            synchronized (mReusableBitmaps) {
                final Iterator<SoftReference<Bitmap>> iterator = mReusableBitmaps.iterator();
                Bitmap item;

                while (iterator.hasNext()) {
                    item = iterator.next().get();

                    if (item != null && item.isMutable()) {
                        if (canUseForInBitmap(item, options)) {
                            bitmap = item;
                            // Taking the bitmap out of the pool keeps it from being handed to two
                            // decodes at once.
                            iterator.remove();
                            break;
                        }
                    } else {
                        iterator.remove();
                    }
                }
            }
        }
        return bitmap;
    }

    public static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options targetOptions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, a candidate fits if the bytes needed at the sampled size are within
            // its allocation. For example, 1000x800 at inSampleSize 2 in ARGB_8888 needs 500 * 400
            // * 4 = 800000 bytes. inSampleSize must be nonzero.
            int width = targetOptions.outWidth / targetOptions.inSampleSize;
            int height = targetOptions.outHeight / targetOptions.inSampleSize;
            int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
            return byteCount <= candidate.getAllocationByteCount();
        }
        else {
            // Before KitKat, reuse needs identical dimensions and no subsampling.
            return candidate.getWidth() == targetOptions.outWidth
                    && candidate.getHeight() == targetOptions.outHeight && targetOptions.inSampleSize == 1;
        }

    }

    private static int getBytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (config == Bitmap.Config.RGB_565) {
            return 2;
        } else if (config == Bitmap.Config.ARGB_4444) {
            return 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        // Configs not listed here count as one byte per pixel.
        return 1;
    }
}
