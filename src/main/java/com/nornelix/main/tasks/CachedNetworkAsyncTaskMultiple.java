/*
 * Fetches results for a list of keys level by level, asking each cache level and then the network
 * only for the keys still missing, and returns them in the order of the keys. Each key maps to a
 * position in a result array. A found element is placed at its key's position and the key is
 * removed, so the map holds exactly the unanswered keys. The first level runs in the constructor,
 * which delivers at once and cancels when that level covers every key. The rest runs in
 * doInBackground, and onPostExecute writes the assembled list to both levels on the serial
 * executor before notifying the consumer.
 */
package com.nornelix.main.tasks;

import android.os.AsyncTask;

import com.nornelix.main.cache.cacheobjects.Cachable;
import com.nornelix.main.callbacks.DataRequestListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class CachedNetworkAsyncTaskMultiple<In, Out extends Cachable>
        extends NetworkAsyncTask<Collection<In>, List<Out>> {

    /**
     * For duplicate keys only the last index is kept, so the earlier slot stays empty and that
     * result appears once.
     */
    private final Map<In, Integer> mBijection;
    private final Cachable[] mResult;
    private Function<Collection<In>, List<Out>> mFirstLevelRequest = null;
    private CachingFunction<List<Out>, Void> mFirstLevelWrite = null;
    private Function<Collection<In>, List<Out>> mSecondLevelRequest = null;
    private CachingFunction<List<Out>, Void> mSecondLevelWrite = null;

    private boolean mFoundInCache = false;

    private Executor mCachingThread = AsyncTask.SERIAL_EXECUTOR;

    public CachedNetworkAsyncTaskMultiple(int requestID, List<In> cachingKey,
                                          Function<Collection<In>, List<Out>> firstLevelRequest,
                                          CachingFunction<List<Out>, Void> firstLevelWrite,
                                          Function<Collection<In>, List<Out>> secondLevelRequest,
                                          CachingFunction<List<Out>, Void> secondLevelWrite,
                                          NetworkFunction<? super Collection<In>, ? extends List<Out>> action,
                                          DataRequestListener<? super List<Out>> callback, Consumer<Integer> consumer) {
        super(requestID, action,callback, consumer);
        // Twice the size plus one keeps the map below the default 0.75 load factor, so filling it
        // never rehashes.
        mBijection = new HashMap<In, Integer>(cachingKey.size() * 2 + 1);
        // results are stored at the position of their key, so the order of the keys is kept
        mResult = new Cachable[cachingKey.size()];
        for (int i = 0; i < cachingKey.size(); i++) {
            mBijection.put(cachingKey.get(i), i);
        }
        setFirstLevelRequest(firstLevelRequest);
        setFirstLevelWrite(firstLevelWrite);
        setSecondLevelRequest(secondLevelRequest);
        setSecondLevelWrite(secondLevelWrite);
        // keySet is a live view of the map, so each request receives only the keys not yet found.
        // For keys [a, b, c] with b cached, the array becomes [null, b, null] and the map keeps a
        // and c.
        List<Out> cached = mFirstLevelRequest.apply(mBijection.keySet());
        sortInsideOfArray(cached);

        // An empty key list also lands here and is answered with an empty list.
        if(mBijection.size() == 0) {
            mFoundInCache = true;
            onPostExecute(createList(mResult));
            cancel(true);
        }
    }

    @Override
    protected List<Out> doInBackground(Collection<In>... params) {
        List<Out> res = null;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        if (!Thread.interrupted() && !isCancelled()) {
            if (mSecondLevelRequest != null) {
                sortInsideOfArray(mSecondLevelRequest.apply(mBijection.keySet()));
            }

            if(mBijection.size() != 0){
                // The network action is called with the remaining key set rather than the argument
                // passed to execute.
                sortInsideOfArray(super.doInBackground(mBijection.keySet()));
            }
            // Keys found at no level leave null slots, which createList drops: [a, null, c]
            // becomes the list [a, c].
            res = createList(mResult);
        }

        return res;
    }

    private List<Out> createList(Cachable[] array) {
        List<Out> list = new ArrayList<Out>(array.length);
        for(Cachable entry : array) {
            if(entry != null) {
                list.add((Out)entry);
            }
        }
        return list;
    }

    private void sortInsideOfArray(Collection<Out> array) {
        if(array != null) {
            for (Out element : array) {
                if (element != null) {
                    // An element whose key was not requested, or was already filled by this or an
                    // earlier level, finds no index and is ignored, so the first answer for a key
                    // wins.
                    Integer pos = mBijection.get(element.getKey());
                    if (pos != null && element != null) {
                        mBijection.remove(element.getKey());
                        mResult[pos] = element;
                    }
                }
            }
        }
    }

    @Override
    protected void onPostExecute(List<Out> result) {
        super.onPostExecute(result);
        if (!mFoundInCache) {

            new AsyncTask<List<Out>, Void, Void>() {

                @Override
                protected Void doInBackground(List<Out>... lists) {
                    // The whole list is written to both levels, including elements that were
                    // already found in either cache.
                    mFirstLevelWrite.apply(lists[0]);
                    if (mSecondLevelWrite != null) {
                        mSecondLevelWrite.apply(lists[0]);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Notifies the consumer on the main thread only after the writes, since
                    // sendFinished does nothing here.
                    if (getConsumer() != null)
                        getConsumer().consume(getRequestID());
                }
            }.executeOnExecutor(mCachingThread, result);
        }
    }

    @Override
    protected void sendFinished() {
        // serial caching thread manages callback
    }

    public void setFirstLevelRequest(Function<Collection<In>, List<Out>> firstLevelRequest) {
        this.mFirstLevelRequest = firstLevelRequest;
    }

    public void setFirstLevelWrite(CachingFunction<List<Out>, Void> firstLevelWrite) {
        this.mFirstLevelWrite = firstLevelWrite;
    }

    public void setSecondLevelRequest(Function<Collection<In>, List<Out>> secondLevelRequest) {
        this.mSecondLevelRequest = secondLevelRequest;
    }

    public void setSecondLevelWrite(CachingFunction<List<Out>, Void> secondLevelWrite) {
        this.mSecondLevelWrite = secondLevelWrite;
    }

}
