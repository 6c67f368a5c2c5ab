/*
 * Shows one track's cover art page in the fullscreen player. onCreateView fills in title and
 * artist, requests the artwork for the track, and waits for the first layout to make the cover
 * square. When the artwork arrives, onDataAvailable shows it, blurs it on a background thread for
 * the listener set by setBlurredListener, and picks the link icon colour. The pager adapter
 * delivers the liked track ids through onLikesAvailable, and a double tap on the cover calls
 * likeTrack or dislikeTrack. setTrack and setLikeRequester must be called before onCreateView,
 * which reads both, and onDestroyView clears every field.
 */
package com.nornelix.main.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.activities.MainUIActivity;
import com.nornelix.main.adapter.FullscreenPlayerCoverPagerAdapter;
import com.nornelix.main.cache.ImageTracker;
import com.nornelix.main.cache.cacheobjects.CacheableBitmap;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.dataobjects.ImageUtils;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.trackmanagement.Track;

import java.util.HashSet;

/**
 * Fragment for the FullscreenPlayerCoverPagerAdapter
 *
 */
public class FullscreenPlayerArtworkFragment extends Fragment implements DataRequestListener<CacheableBitmap>,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
        , ViewTreeObserver.OnGlobalLayoutListener, FullscreenPlayerCoverPagerAdapter.LikesAvailableListener {

    private static final String TAG = FullscreenPlayerArtworkFragment.class.getSimpleName();

    /**
     * Called with null once the blurred drawable is ready, so the listener has to read the
     * drawable through getBlurred().
     */
    private DataRequestListener<CacheableBitmap> mListener;

    private Track mTrack;
    /**
     * Artwork currently shown; one reference use is registered on it in onDataAvailable and
     * removed in onDestroyView.
     */
    private CacheableBitmap mBitmap;

    private ImageButton mLike;
    private ImageButton mSoundcloudLink;

    private ImageView mCover;
    /**
     * Local like state that drives the heart icon and the double tap toggle; set from the liked
     * set in onLikesAvailable and changed by likeTrack and dislikeTrack.
     */
    private boolean liked;

    private MainUIActivity mainUIActivity;

    private GestureDetector mGestureDetector;
    private View mView;

    /** remembers the ids of the requests */
    public static int[] CACHE_ID = new int[5];
    /**
     * Next slot of CACHE_ID, shared by all instances; onCreateView advances it and wraps it back
     * to 0 after the last slot.
     */
    public static Integer ID_INDEX = 0;

    private ImageTracker mImageTracker = new ImageTracker();
    private BitmapDrawable mBlurred;

    /**
     * Adapter that supplies the liked track ids; this fragment is registered with it only while
     * that set is still missing.
     */
    private FullscreenPlayerCoverPagerAdapter mLikeRequester;

    /**
     * Set received in onLikesAvailable; likeTrack and dislikeTrack add or remove this track's id
     * and send a server request only when membership changes.
     */
    private HashSet<String> mLikedTracks;

    public void setTrack(Track track) {
        this.mTrack = track;
    }

    public Track getTrack() {
        return mTrack;
    }

    /**
     * set the DataRequestListener that reacts to the blurred cover art when available
     */
    public void setBlurredListener(DataRequestListener<CacheableBitmap> listener) {
        this.mListener = listener;
    }

    @Override
    public void onLikesAvailable(HashSet<String> likedTracks) {
        this.mLikedTracks = likedTracks;

        // A null set counts as not liked; a non-null set needs mTrack to be set, because its id is
        // looked up.
        liked = likedTracks != null && likedTracks.contains(mTrack.getTrackID());
        // mLike is null before onCreateView, which then applies the colour from liked itself.
        if(mLike != null) {
            if (liked) {
                mLike.setImageResource(R.drawable.heart_red);
            } else {
                mLike.setImageResource(R.drawable.heart_white);
            }
        }

        if(mLikeRequester != null) {
            // One delivery is enough, so the fragment unregisters and later updates do not reach
            // this page.
            mLikeRequester.removeLikesAvailableListener(this);
        }
    }

    public void setLikeRequester(FullscreenPlayerCoverPagerAdapter likeRequester) {
        mLikeRequester = likeRequester;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        System.gc();

        // inflate root view
        mView = inflater.inflate(R.layout.fragment_fullscreen_cover_pager, container, false);

        // mainUIActivity is assigned in onAttach, which runs before onCreateView.
        mGestureDetector = new GestureDetector(mainUIActivity.getApplicationContext(), this);
        mGestureDetector.setOnDoubleTapListener(this);

        mCover = (ImageView) mView.findViewById(R.id.fp_page_img_cover);
        mCover.setImageResource(R.drawable.track_placeholder_500);
        // Squaring needs the measured cover size, which exists only after layout, so the work is
        // left to onGlobalLayout.
        mView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        mLike = (ImageButton) mView.findViewById(R.id.fp_like_track);
        mSoundcloudLink = (ImageButton) mView.findViewById(R.id.fp_sc_button);

        mCover.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mGestureDetector != null) {
                    mGestureDetector.onTouchEvent(event);
                    // pass on the up motion
                    int action = event.getAction();
                    // The detector sees each event and then the same event marked ACTION_UP; the
                    // original action is restored so later handlers get the event unchanged.
                    event.setAction(MotionEvent.ACTION_UP);
                    mGestureDetector.onTouchEvent(event);
                    event.setAction(action);
                }
                // Returning false leaves the touch unconsumed for the view's own handling.
                return false;
            }
        });

        // if the liked tracks are not available yet, add a callback for setting the correct color
        if (mLikedTracks == null && mLikeRequester != null) {
            // Removed again in onLikesAvailable or onDestroyView.
            mLikeRequester.addLikesAvailableListener(this);
        }

        // if the track is != null set information
        if (mTrack != null) {
            ((TextView) mView.findViewById(R.id.fp_page_txt_title)).setText(mTrack.getTitle());
            ((TextView) mView.findViewById(R.id.fp_page_txt_artist)).setText(mTrack.getArtist());

            // set the like button color
            if (liked) {
                mLike.setImageResource(R.drawable.heart_red);
            } else {
                mLike.setImageResource(R.drawable.heart_white);
            }

            // Each page creation takes the next of the five slots and cancels any earlier request
            // id still stored there. For example, the sixth page created wraps back to slot 0 and
            // cancels the first page's request.
            synchronized (ID_INDEX) {

                if (CACHE_ID[ID_INDEX] == 0) {
                    // The result comes back to this fragment through onDataAvailable or onError.
                    CACHE_ID[ID_INDEX] = InformationPasser.Manager.requestTrackArtwork(mTrack.getTrackID(), 500, this);
                } else {
                    InformationPasser.Manager.cancelTask(CACHE_ID[ID_INDEX], true);
                    CACHE_ID[ID_INDEX] = InformationPasser.Manager.requestTrackArtwork(mTrack.getTrackID(), 500, this);
                }

                ID_INDEX++;

                if (ID_INDEX >= CACHE_ID.length) {
                    ID_INDEX = 0;
                }
            }

        } else {
            Log.e(TAG, "Track is null");
        }
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(mLikeRequester != null) {
            mLikeRequester.removeLikesAvailableListener(this);
        }

        // Balances the registerReferenceUse made in onDataAvailable.
        if (mBitmap != null) mBitmap.removeReferenceUse();

        // Callbacks that arrive after this point see null fields and a fragment that is not
        // resumed; onDataAvailable and onGlobalLayout check for that before touching views.
        mTrack = null;
        mView = null;
        mLikeRequester = null;
        mCover = null;
        mLike = null;
        mSoundcloudLink = null;
        mBlurred = null;
        mBitmap = null;
        mListener = null;
        mGestureDetector = null;
        mLikedTracks = null;
        mainUIActivity = null;
    }

    @Override
    public void onGlobalLayout() {
        // Layout passes can run before resume or after the view is destroyed, and these are
        // skipped.
        if (isResumed() && mView != null && mCover != null) {
            if (mView.getViewTreeObserver() != null) {
                // make cover area square
                ViewGroup.LayoutParams lp = mCover.getLayoutParams();
                int width = mCover.getWidth();
                int height = mCover.getHeight();
                if (height != width) {
                    // A cover 1080 wide and 900 high becomes 900 by 900.
                    lp.height = lp.width = Math.min(height, width);

                    mCover.setLayoutParams(lp);
                }

                // remove layout listener
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // Removed after the first pass that runs while resumed. Passes made before
                    // that keep the listener, so it runs again. removeGlobalOnLayoutListener is
                    // the name used before Jelly Bean.
                    mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        }
    }

    @Override
    public void onDataAvailable(final CacheableBitmap data) {

        // Results that arrive when the fragment is not resumed, or after onDestroyView, are
        // dropped without taking a reference.
        if (isResumed() && data != null && data.getData() != null  && mCover != null) {
            data.registerReferenceUse();

            mBitmap = data;

            mCover.setImageBitmap(mBitmap.getData());

            if (mBlurred == null || mBitmap.getData() != null) {
                // The blur runs in the background; its result reaches mBlurred and mListener only
                // if the fragment is still resumed.
                blurImage(mBitmap.getData(), mainUIActivity);
            }

            if (mTrack != null && mTrack.getBacklink() != null) {
                mSoundcloudLink.setVisibility(View.VISIBLE);

                // calculate average darkness of the top right corner to decide which color to use
                int[] top = new int[(mBitmap.getData().getWidth() * mBitmap.getData().getHeight()) / 64];
                // Reads the top-right eighth by eighth of the bitmap. For a 500 by 500 bitmap the
                // read covers x from 437 to 498 and y from 0 to 61, which is 62 by 62 pixels.
                mBitmap.getData().getPixels(top, 0, mBitmap.getData().getWidth() / 8, (mBitmap.getData().getWidth() * 7) / 8, 0, mBitmap.getData().getWidth() / 8, mBitmap.getData().getHeight() / 8);
                float darkness = 0;
                for (int c : top) {
                    // Weighted luma with the 0.299, 0.587 and 0.114 weights, scaled to 0 to 1 and
                    // inverted, so white gives 0 and black gives 1.
                    float pixelDarkness = 1 - ((0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c)) / 255);
                    darkness += pixelDarkness;
                }
                darkness /= top.length;

                // A mean darkness above 0.5 means a dark corner, so the white icon is used;
                // otherwise the grey one.
                if (darkness > 0.5f) {
                    mSoundcloudLink.setImageResource(R.drawable.soundcloud_white);
                } else {
                    mSoundcloudLink.setImageResource(R.drawable.soundcloud_grey);
                }
            }
        }
    }

    @Override
    public void onError(HDServerRequestException hdExp) {
        if (mTrack != null) {
            Log.e(TAG, "API Exception: " + mTrack.getTrackID());
        }
        else {
            Log.e(TAG, "API Exception: " + hdExp.getMessage());
        }

    }

    /**
     * Uses the thread pool executor, so blurs for several pages can run in parallel.
     * ImageUtils.blurImage gets the values 25f and 300.
     */
    private void blurImage(final Bitmap image, final Activity activity) {
        AsyncTask<Bitmap, Void, Bitmap> task = new AsyncTask<Bitmap, Void, Bitmap> () {

            @Override
            protected Bitmap doInBackground(Bitmap... params) {
                Bitmap toReturn = null;

                if(isResumed()) {
                    try {
                        toReturn =  ImageUtils.blurImage(getActivity(), params[0], 25f, 300);
                    } catch(OutOfMemoryError e) {
                        // On OutOfMemoryError the result stays null, so onPostExecute delivers
                        // nothing.
                        System.gc();
                    }

                }
                return toReturn;
            }

            @Override
            protected void onPostExecute(Bitmap output) {
                // Rechecks resume on the UI thread because the fragment may have paused while the
                // blur ran; the unused output is recycled.
                if(isResumed() && output != null) {
                    mBlurred = new BitmapDrawable(activity.getResources(), output);
                    // Alpha is on the 0 to 255 scale, so 70 draws the blurred art mostly
                    // transparent.
                    mBlurred.setAlpha(70);
                    if (mListener != null) {
                        mListener.onDataAvailable(null);
                    } else {
                        Log.e(TAG, "no onBlurredListener");
                    }
                } else {
                    // recycle the bitmap if the fragment is no longer resumed
                    if(output != null) {
                        output.recycle();
                    }
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, image);
    }

    public BitmapDrawable getBlurred() {
        return mBlurred;
    }

    /**
     * Needs mView and mTrack, so it can only run after onCreateView. With no liked set yet, only
     * the icon and local state change. The server request goes out only when the id is in the set,
     * which also stops repeat requests. Errors are only logged and are not undone locally.
     */
    public void dislikeTrack() {

        if (liked) {
            ((ImageButton) mView.findViewById(R.id.fp_like_track)).setImageResource(R.drawable.heart_white);
        }

        if (mLikedTracks != null && mLikedTracks.contains(mTrack.getTrackID())) {
            InformationPasser.Manager.dislikeTrack(mTrack.getTrackID(), new DataRequestListener<Void>() {
                @Override
                public void onDataAvailable(Void data) {

                }

                @Override
                public void onError(HDServerRequestException hdExp) {
                    Crashlytics.logException(hdExp);
                    hdExp.printStackTrace();
                }
            });
            // Removed at once, without waiting for the server's answer.
            mLikedTracks.remove(mTrack.getTrackID());
        }

        liked = false;
    }

    /**
     * Mirror of dislikeTrack: the icon turns red unless already liked, and the request is sent
     * only when the id is not yet in the set.
     */
    public void likeTrack() {

        if (!liked) {
            ((ImageButton) mView.findViewById(R.id.fp_like_track)).setImageResource(R.drawable.heart_red);
        }

        if (mLikedTracks != null && !mLikedTracks.contains(mTrack.getTrackID())) {

            InformationPasser.Manager.likeTrack(mTrack.getTrackID(), new DataRequestListener<Void>() {
                @Override
                public void onDataAvailable(Void data) {

                }

                @Override
                public void onError(HDServerRequestException hdExp) {
                    Crashlytics.logException(hdExp);
                    hdExp.printStackTrace();
                }

            });
            mLikedTracks.add(mTrack.getTrackID());
        }

        liked = true;
    }

    /**
     * On any other activity, mainUIActivity stays null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(!(activity instanceof MainUIActivity)) {
            Log.e(TAG, "attached to wrong activity");
        }else {
            mainUIActivity = (MainUIActivity) activity;
        }
    }

    @Override
    public boolean onFling(MotionEvent ev1, MotionEvent ev2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent ev) {

    }

    @Override
    public boolean onScroll(MotionEvent ev1, MotionEvent ev2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent ev) {

    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent ev) {
        Log.d(TAG, "double tap event!");
        // Returning true tells the detector the double tap sequence is handled.
        return true;
    }

    /**
     * Logged-out users get a toast and the like state stays as it was.
     */
    @Override
    public boolean onDoubleTap(MotionEvent ev) {
        if (InformationPasser.Manager.isLoggedIn()) {
            if (liked)
                dislikeTrack();
            else
                likeTrack();
        }
        else {
            Toast.makeText(getActivity(), "Please log in to like a track.", Toast.LENGTH_SHORT).show();
        }

        Log.d(TAG, "double tap!");
        return true;
    }
}
