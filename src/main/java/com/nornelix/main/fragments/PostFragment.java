/*
 * Shows one post: its title, artist, editorial text and artwork, plus one child row per track in
 * it, under a header that shrinks as the page scrolls. The post ID comes either from a track's
 * posted-in value or from a string passed in, and it is resolved in onCreate. onCreateView needs
 * the MainUIActivity stored by onAttach. It requests the post from the Cache; when the post
 * arrives, it fills the text, then requests the tracks, the artwork and the share text in turn. A
 * layout listener measures the header. A scroll listener then feeds scroll deltas into
 * changeHeaderHeight, which keeps the header height between the action bar plus status bar height
 * and its full measured height.
 */
package com.nornelix.main.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.NornelixApp;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.activities.MainUIActivity;
import com.nornelix.main.cache.Cache;
import com.nornelix.main.cache.cacheobjects.CacheableBitmap;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.dataobjects.Post;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.trackmanagement.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment shows a posts image, title, text and links to all tracks in it.
 */
public class PostFragment extends Fragment {
    /* Logging stuff */
    private final static String LOG_TAG = PostFragment.class.getSimpleName();

    /* parameter for onCreate */
    private static String BUNDLE_TRACK = "track";
    /**
     * Argument key for a post ID or slug string. onCreate reads it only when the arguments hold no
     * track.
     */
    private static String BUNDLE_POST = "post";

    /* member variables */
    private Cache mDataManager;
    /**
     * Set only when the fragment was built from a track; otherwise it stays null.
     */
    private Track mTrack;
    private String postID;
    private Post mPost;
    private CacheableBitmap artwork;
    private TextView txtTitle;
    private TextView txtArtist;
    private TextView txtPost;
    private ImageView imgArtwork;
    private LinearLayout tracksLayout;

    private MainUIActivity mainUIActivity;
    private ScrollView mScrollView;
    /**
     * The scroll offset seen by the previous scroll event, so each event can work out its own
     * delta.
     */
    private int mLastScrollPosition;
    /**
     * Header bounds and the current height. Zero in mCurrentHeaderHeight means no height has been
     * taken yet, and both the layout listener and changeHeaderHeight check for that case.
     */
    private int mMinHeaderHeight;
    private int mMaxHeaderHeight;
    private int mCurrentHeaderHeight;
    private float mTouchStartY;
    private View mHeader;

    private OnFragmentInteractionListener mListener;


    /**
     * The system re-creates fragments through this empty constructor. Every input must therefore
     * come through the arguments, and the manager is read again from InformationPasser.
     */
    public PostFragment() {
        mDataManager = InformationPasser.Manager;
    }

    /**
     * onCreate takes the post ID from this track's getPostedIn value.
     */
    public static PostFragment newInstance(Track track) {
        PostFragment postFragment = new PostFragment();
        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_TRACK, track);
        postFragment.setArguments(args);

        return postFragment;
    }

    /**
     * The ID or slug reaches requestPost unchanged.
     */
    public static PostFragment newInstance(String postIDOrSlug) {
        PostFragment postFragment = new PostFragment();
        Bundle args = new Bundle();

        args.putString(BUNDLE_POST, postIDOrSlug);
        postFragment.setArguments(args);

        return postFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects arguments set by one of the newInstance factories. A track argument wins, and
        // the string key is read only without one.
        mTrack = getArguments().getParcelable(BUNDLE_TRACK);
        if (mTrack != null) {
            postID = mTrack.getPostedIn();
        } else {
            postID = getArguments().getString(BUNDLE_POST);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = null;

        // mainUIActivity is null when the host is not a MainUIActivity. In that case no view is
        // inflated and the fragment has no UI.
        if (mainUIActivity == null) {
            Log.e(LOG_TAG, "activity is null");
        } else {
            NornelixApp.analyticsLogView("post", getPostID());

            // Content is drawn behind the status bar only while this view exists; onDestroyView
            // turns it off again.
            mainUIActivity.setContentBehindStatusBar(true);

            rootView = inflater.inflate(
                    R.layout.fragment_post,
                    container,
                    false);

            // Final copy, so the anonymous layout listener can reach the inflated view.
            final View view = rootView;

            // Heights are only known after layout. This runs on every layout pass; a new view
            // starts at the full measured height, and a later pass keeps the height a scroll left.
            mCurrentHeaderHeight = 0;
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mMaxHeaderHeight = view.findViewById(R.id.postHeader).getMeasuredHeight();
                    if (mCurrentHeaderHeight == 0)
                        mCurrentHeaderHeight = mMaxHeaderHeight;
                    // On versions before Lollipop, getEffectiveStatusBarHeight adds 0, so the
                    // minimum is just the action bar height.
                    mMinHeaderHeight = mainUIActivity.getActionBarHeight() + getEffectiveStatusBarHeight();
                    // The bottom sits halfway between full and current height. For example, with a
                    // maximum of 600 and a current height of 400, the bottom is set to 500.
                    mHeader.setBottom((mMaxHeaderHeight + mCurrentHeaderHeight) / 2);
                }
            });

            // Assigned before any layout pass can run, so the layout listener finds it set.
            mHeader = rootView.findViewById(R.id.postHeader);
            mScrollView = (ScrollView) rootView.findViewById(R.id.postScrollView);
            // Baseline for the first scroll delta.
            mLastScrollPosition = mScrollView.getScrollY();

            mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    int newScrollPosition = mScrollView.getScrollY();

                    // Scrolling down gives a negative delta that shrinks the header. For example,
                    // going from 100 to 130 passes -30.
                    if (newScrollPosition > mLastScrollPosition) {
                        // we scrolled down
                        changeHeaderHeight(mLastScrollPosition - newScrollPosition);
                    } else if (newScrollPosition < mLastScrollPosition) {
                        // we scrolled up
                        if (newScrollPosition < mMaxHeaderHeight - mCurrentHeaderHeight) {
                            // header is expanded
                            changeHeaderHeight(mLastScrollPosition - newScrollPosition);
                        }
                    }

                    // Updated on every event, including ones that changed no height.
                    mLastScrollPosition = newScrollPosition;
                }
            });

            txtTitle = (TextView) rootView.findViewById(R.id.postTitle);
            txtArtist = (TextView) rootView.findViewById(R.id.postArtist);
            txtPost = (TextView) rootView.findViewById(R.id.postText);
            // Makes links inside the HTML editorial clickable.
            txtPost.setMovementMethod(LinkMovementMethod.getInstance());
            imgArtwork = (ImageView) rootView.findViewById(R.id.postArtwork);
            tracksLayout = (LinearLayout) rootView.findViewById(R.id.postsTracksLayout);

            /* load the actual post */
            mDataManager.requestPost(
                    postID,
                    new DataRequestListener<Post>() {
                        @Override
                        public void onDataAvailable(Post data) {
                            // Kept so the share text below can use the post title and slug.
                            mPost = data;

                            txtTitle.setText(Html.fromHtml(mPost.getTitle()));
                            txtArtist.setText(Html.fromHtml(mPost.getArtist()));
                            // Raw newlines count as plain whitespace in HTML, so they become line
                            // breaks before parsing.
                            txtPost.setText(Html.fromHtml(mPost.getEditorial().replace("\n", "<br />")));


                            // All of the post's tracks are requested in one call, and each
                            // returned track becomes a child row.
                            mDataManager.requestTracks(mPost.getTrackIDs(), new DataRequestListener<List<Track>>() {
                                @Override
                                public void onDataAvailable(List<Track> data) {
                                    // Nothing is added once the post has left its manager.
                                    if (data != null && isAdded()) {
                                        for (final Track t : data) {
                                            // A re-created view gets back the items added before.
                                            if (t != null && getChildFragmentManager().findFragmentByTag(t.getTrackID()) == null) {
                                                // Each row is tagged with its track ID and gets a
                                                // copy of the full track list, so a tap can play the
                                                // post's tracks from that row.
                                                // commitAllowingStateLoss lets the commit go through
                                                // even when this asynchronous callback lands after
                                                // the state has been saved, where a plain commit
                                                // would throw.
                                                getChildFragmentManager().beginTransaction().add(tracksLayout.getId(), new PostsTrackItemFragment().newInstance(t, new ArrayList<Track>(data)), t.getTrackID()).commitAllowingStateLoss();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onError(HDServerRequestException exception) {
                                    Crashlytics.logException(exception);
                                    exception.printStackTrace();
                                }
                            });


                            mDataManager.requestBitmapWithURL(
                                    mPost.getArtworkURL(),
                                    new DataRequestListener<CacheableBitmap>() {
                                        @Override
                                        public void onDataAvailable(CacheableBitmap data) {
                                            // Releases the previous bitmap before replacing it so
                                            // reference counts stay balanced; the last one is
                                            // released in onDestroyView, so none is held once the
                                            // view is gone.
                                            if (imgArtwork == null) {
                                                // onDestroyView has nulled the image view, so
                                                // artwork that arrives late is neither shown nor
                                                // retained.
                                                return;
                                            }
                                            if (artwork != null) {
                                                artwork.removeReferenceUse();
                                            }

                                            artwork = data;

                                            if (artwork != null) {
                                                artwork.registerReferenceUse();
                                                imgArtwork.setImageBitmap(artwork.getData());
                                            }
                                        }

                                        @Override
                                        public void onError(HDServerRequestException exception) {
                                            Crashlytics.logException(exception);
                                            exception.printStackTrace();
                                        }
                                    });

                            // The share text uses the post title, and the link is the slug
                            // appended to a fixed site address.
                            if (mListener != null) {
                                mListener.createShareIntent(
                                        "Check out \"" + mPost.getPostTitle() + "\" on SongBlog!",
                                        "http://www.songblog.example" + mPost.getSlug());
                            }
                        }

                        @Override
                        public void onError(HDServerRequestException exception) {
                            Crashlytics.logException(exception);
                            exception.printStackTrace();
                        }
                    });
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The listener is required. A host that does not implement it fails here with a
            // message naming the host.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        if (activity instanceof MainUIActivity) {
            mainUIActivity = (MainUIActivity) activity;
        } else {
            // mainUIActivity stays null here, and onCreateView then returns no view.
            Log.e(LOG_TAG, "attached to wrong activity type");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the reference still held on the shown artwork.
        if (artwork != null) {
            artwork.removeReferenceUse();
            artwork = null;
        }
        // Makes any artwork callback that arrives after this return early.
        imgArtwork = null;

        if (mainUIActivity != null) {
            // Undoes the behind-status-bar layout set in onCreateView.
            mainUIActivity.setContentBehindStatusBar(false);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public Intent createShareIntent(String shareTitle, String shareLink);
    }

    /**
     * A positive delta grows the header and a negative one shrinks it, clamped to min and max,
     * with title and artist fading alongside. For example, with min 200, max 600 and current 600,
     * a delta of -100 gives 500, alpha 300/400 = 0.75, bottom 550 and translationY -50.
     */
    private void changeHeaderHeight(int deltaHeight) {
        // Before the layout listener has set a height, the header's current height serves as both
        // the maximum and the start value.
        if (mCurrentHeaderHeight == 0) {
            mMaxHeaderHeight = mCurrentHeaderHeight = mHeader.getHeight();
        }

        mCurrentHeaderHeight += deltaHeight;

        if (mCurrentHeaderHeight < mMinHeaderHeight) {
            mCurrentHeaderHeight = mMinHeaderHeight;
        }
        if (mCurrentHeaderHeight > mMaxHeaderHeight) {
            mCurrentHeaderHeight = mMaxHeaderHeight;
        }

        float alpha = (float) (mCurrentHeaderHeight - mMinHeaderHeight) / (float) (mMaxHeaderHeight - mMinHeaderHeight);
        txtArtist.setAlpha(alpha);
        txtTitle.setAlpha(alpha);

        mHeader.setBottom((mMaxHeaderHeight + mCurrentHeaderHeight) / 2);
        mHeader.setTranslationY((mCurrentHeaderHeight - mMaxHeaderHeight) / 2);
    }

    /**
     * The status bar counts toward the minimum header height only from Lollipop on.
     */
    private int getEffectiveStatusBarHeight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return mainUIActivity.getStatusBarHeight();
        } else {
            return 0;
        }
    }

    /**
     * Returns the ID resolved in onCreate, which is also what the view analytics log.
     */
    public String getPostID(){
        return postID;
    }
}
