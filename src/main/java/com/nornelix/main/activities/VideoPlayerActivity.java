/*
 * Plays a video bundled as a raw resource, then hands over to WalkThroughActivity once playback
 * completes. onCreate points the VideoView at the resource and starts it, and this class receives
 * the completion callback. onPause pauses the video and onResume rewinds and restarts it, so
 * returning to the screen replays from the beginning.
 */
package com.nornelix.main.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import com.nornelix.main.R;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    // UI components
    private VideoView mVideo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the content view
        setContentView(R.layout.activity_video_intro);

        // link the vid
        mVideo = (VideoView) findViewById(R.id.intro_video_view);

        // set the completion listener
        mVideo.setOnCompletionListener(this);

        // set the URI
        mVideo.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro_hill));

        // move to the top of the window
        mVideo.setZOrderOnTop(true);

        // setup cache
        mVideo.setDrawingCacheEnabled(true);

        // broadcast
        mVideo.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Hides the view before switching; setZOrderOnTop in onCreate draws it above the rest of
        // the window.
        mVideo.setVisibility(View.GONE);
        switchActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mVideo != null) {
            // Rewinding first means any resume, including the first one right after onCreate,
            // plays from zero rather than continuing mid-clip.
            mVideo.seekTo(0);
            mVideo.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideo != null) {
            mVideo.pause();
        }
    }

    private void switchActivity() {
        Intent intent = new Intent(this, WalkThroughActivity.class);
        // Clearing the task means Back from the walkthrough cannot return to this video.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // hide the viewpager
        findViewById(R.id.viewpager).setVisibility(View.GONE);
    }
}
