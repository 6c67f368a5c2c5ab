/*
 * Loads a drawable resource by ID on a background thread and, back on the main thread, stores it
 * in a static field of the login activity, where other code can read it.
 */
package com.nornelix.main.tasks;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.nornelix.main.activities.LoginActivity;

public class ImageLoaderAsyncTask extends AsyncTask<Void, Void, Drawable> {

    private ImageView mView;
    private volatile Context mContext;
    private volatile int mImageID;

    public ImageLoaderAsyncTask(Context context, int imageID) {
        this.mContext = context;
        this.mImageID = imageID;
    }

    @Override
    protected Drawable doInBackground(Void... params) {
        return mContext.getResources().getDrawable(mImageID);
    }

    @Override
    protected void onPostExecute(Drawable result) {
        LoginActivity.Header = result;

    }
}
