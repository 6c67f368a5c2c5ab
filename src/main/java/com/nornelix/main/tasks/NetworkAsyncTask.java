/*
 * Runs a network action on the first execute argument in the background and delivers the outcome
 * on the main thread to a listener, either as data or as the recorded server exception. After
 * delivery, sendFinished passes the request ID to the consumer; subclasses override it to defer
 * that notification.
 */
package com.nornelix.main.tasks;

import android.os.AsyncTask;

import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.exception.HDServerRequestException;

public class NetworkAsyncTask<In, Out> extends AsyncTask<In, Void, Out> {


    private NetworkFunction<? super In,? extends Out> mAction;
    private DataRequestListener<? super Out> mCallback;
    private int mRequestID;
    /**
     * Written on the worker thread and read in onPostExecute on the main thread.
     */
    private volatile HDServerRequestException mException = null;
    private volatile boolean mErrorHappened = false;
    private Consumer<Integer> mConsumer;

    public NetworkAsyncTask(int requestID, NetworkFunction<? super In,? extends Out> action,
                               DataRequestListener<? super Out> callback,
                               Consumer<Integer> consumer) {
        if(action == null) {
            // The action is the only required argument; the callback and consumer may be null.
            throw new IllegalArgumentException("You must define an action to perform");
        }
        this.mRequestID = requestID;
        this.mCallback = callback;
        this.mAction = action;
        this.mConsumer = consumer;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public void deleteCallback() {
        // Clearing the callback makes onPostExecute skip both delivery and, in this class, the
        // consumer notification.
        mCallback = null;
    }

    @Override
    protected Out doInBackground(In... params) {
        Out retVal = null;
        try {
            // Only the first argument is used. An HDServerRequestException is recorded for
            // onPostExecute and null is returned.
            retVal = mAction.apply(params[0]);
        } catch (HDServerRequestException ex) {
           sendFinished(ex);
        }
        return retVal;
    }

    @Override
    protected void onPostExecute(Out result) {
        super.onPostExecute(result);
        if (mCallback != null) {
            if (mErrorHappened) {
                mCallback.onError(mException);
            } else {
                mCallback.onDataAvailable(result);
            }
            if(mConsumer != null) {
                sendFinished();
            }
        }
    }

    public void sendFinished(HDServerRequestException exception) {
        mException = exception;
        mErrorHappened = true;
    }

    protected void sendFinished() {
        mConsumer.consume(getRequestID());
    }

    protected Consumer<Integer> getConsumer() {
        return mConsumer;
    }

    protected int getRequestID() {
        return mRequestID;
    }

}
