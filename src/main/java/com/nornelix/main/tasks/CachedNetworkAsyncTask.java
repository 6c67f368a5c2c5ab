/*
 * Answers a request for a single key from a first-level cache, a second-level cache or the
 * network, in that order, and writes a fetched result back to the caches. The first level is
 * queried synchronously in the constructor; a hit is delivered at once and the task is cancelled.
 * Otherwise doInBackground tries the second level and then the network. onPostExecute delivers the
 * result and then queues the cache writes on a serial executor, and when the writes finish the
 * consumer is given the request ID.
 */
package com.nornelix.main.tasks;

import android.os.AsyncTask;

import com.nornelix.main.callbacks.DataRequestListener;

import java.util.concurrent.Executor;

public class CachedNetworkAsyncTask<In, Out> extends NetworkAsyncTask<In,Out> {

    private final In mCachingKey;
    private Function<In, Out> mFirstLevelRequest = null;
    private CachingFunction<Out, Void> mFirstLevelWrite = null;
    private Function<In, Out> mSecondLevelRequest = null;
    private CachingFunction<Out, Void> mSecondLevelWrite = null;

    private boolean mFoundInCacheFirstLevel = false;
    private boolean mFoundInCacheSecondLevel = false;
    /**
     * AsyncTask.SERIAL_EXECUTOR is shared by the whole process, so cache writes from all of these
     * tasks run one at a time in submission order.
     */
    private Executor mCachingThread = AsyncTask.SERIAL_EXECUTOR;

    public CachedNetworkAsyncTask(int requestID,
                                  In cachingKey,
                                  Function<In, Out> firstLevelRequest,
                                  CachingFunction<Out, Void> firstLevelWrite,
                                  Function<In, Out> secondLevelRequest,
                                  CachingFunction<Out, Void> secondLevelWrite,
                                  NetworkFunction<? super In, ? extends Out> action,
                                  DataRequestListener<? super Out> callback,
                                  Consumer<Integer> consumer) {
        super(requestID,action, callback, consumer);
        mCachingKey = cachingKey;
        setFirstLevelRequest(firstLevelRequest);
        setFirstLevelWrite(firstLevelWrite);
        setSecondLevelRequest(secondLevelRequest);
        setSecondLevelWrite(secondLevelWrite);
        // The first-level request is required and runs on the constructing thread, which blocks
        // for the lookup.
        Out result = mFirstLevelRequest.apply(mCachingKey);
        if (result != null) {
            mFoundInCacheFirstLevel = true;
            // The callback runs on the constructing thread. Because the flag is already set, no
            // cache write follows, and the task is never registered as pending.
            onPostExecute(result);
            // If the task is executed later anyway, doInBackground sees isCancelled and returns
            // null, and AsyncTask calls onCancelled instead of onPostExecute, so the hit is not
            // delivered a second time.
            cancel(true);
        }
    }

    @Override
    protected Out doInBackground(In... params) {
        Out result = null;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // Thread.interrupted also clears the thread's interrupt flag.
        if (!Thread.interrupted() && !isCancelled()) {
            if (mSecondLevelRequest != null) {
                // The second level is keyed by the argument passed to execute, not by the
                // constructor's caching key.
                result = mSecondLevelRequest.apply(params[0]);
            }
            if (result == null) {
                // A network error is recorded by the base class and yields null here.
                result = super.doInBackground(params);
            } else {
                // found in the second level cache, so it needn't be written back there
                mFoundInCacheSecondLevel = true;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Out result) {
        super.onPostExecute(result);
        if  (!mFoundInCacheFirstLevel) {
            new AsyncTask<Out, Void, Void>() {

                @Override
                protected Void doInBackground(Out... outs) {
                    for(Out o : outs) {
                        // A null result is not cached, but the consumer is still notified
                        // afterwards.
                        if(o != null) {
                            mFirstLevelWrite.apply(o);
                            if(mSecondLevelWrite != null && !mFoundInCacheSecondLevel) {
                                mSecondLevelWrite.apply(o);
                            }
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Runs on the main thread after both writes, so the consumer learns that the
                    // request finished only once the data is cached, even when the callback was
                    // removed.
                    if (getConsumer() != null)
                        getConsumer().consume(getRequestID());
                }
            }.executeOnExecutor(mCachingThread, result);
        }
    }

    @Override
    protected void sendFinished() {
        // completion is reported once the cache write has finished
    }

    public void setFirstLevelRequest(Function<In, Out> firstLevelRequest) {
        this.mFirstLevelRequest = firstLevelRequest;
    }

    public void setFirstLevelWrite(CachingFunction<Out, Void> firstLevelWrite) {
        this.mFirstLevelWrite = firstLevelWrite;
    }

    public void setSecondLevelRequest(Function<In, Out> secondLevelRequest) {
        this.mSecondLevelRequest = secondLevelRequest;
    }

    public void setSecondLevelWrite(CachingFunction<Out, Void> secondLevelWrite) {
        this.mSecondLevelWrite = secondLevelWrite;
    }

}
