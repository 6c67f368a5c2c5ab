/*
 * Playback states. Each pairs a string key with whether the UI should offer a play button, which
 * is true only for PAUSED and BUFFERING_PAUSE. getPlaybackState turns a state into a framework
 * PlaybackState with the transport actions allowed in it. On SDK levels below Lollipop it logs and
 * returns null.
 */
package com.nornelix.main.enums;

import android.media.session.PlaybackState;
import android.os.Build;
import android.util.Log;

public enum PlayerState {

    PLAYING("playing", false),
    PAUSED("paused", true),
    BUFFERING_PLAY("buffering_play", false),
    BUFFERING_PAUSE("buffering_pause", true),
    STOPPED("stopped", false);

    private String mState;
    private boolean mShowPlayButton;

    PlayerState(String state, boolean showPlayButton) {
        this.mState = state;
        this.mShowPlayButton = showPlayButton;
    }

    public boolean getShowPlayButton() {
        return mShowPlayButton;
    }



    /**
     * The position is always reported as unknown. The speed is 1 only while playing and 0
     * otherwise.
     */
    public PlaybackState getPlaybackState() {
        PlaybackState state = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PlaybackState.Builder builder = new PlaybackState.Builder();
            // Compares string keys. Each key is unique, so this matches exactly when this constant
            // is PLAYING.
            if (PLAYING.mState.equals(mState)) {
                // While playing, the actions offer pause but not play.
                builder.setActions((PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SKIP_TO_NEXT |
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS))
                        .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f);
            } else if (PAUSED.mState.equals(mState)) {
                // While paused, the actions offer play instead of pause.
                builder.setActions((PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SKIP_TO_NEXT |
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS))
                        .setState(PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0f);
            } else if (BUFFERING_PLAY.mState.equals(mState)) {
                // Both buffering states report STATE_BUFFERING. They differ only in their actions:
                // this one offers pause, because playback resumes once buffered, while
                // BUFFERING_PAUSE offers play.
                builder.setActions((PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SKIP_TO_NEXT |
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS))
                        .setState(PlaybackState.STATE_BUFFERING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0f);
            } else if (BUFFERING_PAUSE.mState.equals(mState)) {
                builder.setActions((PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SKIP_TO_NEXT |
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS))
                        .setState(PlaybackState.STATE_BUFFERING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0f);
            } else if (STOPPED.mState.equals(mState)) {
                // A stopped player allows only the stop action, with no play or skip.
                builder.setActions(PlaybackState.ACTION_STOP)
                        .setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0f);
            } else {
                // Returns null, since state has not been built yet. Every constant's key matches
                // one of the branches above.
                return state;
            }
            state = builder.build();
        } else {
            // PlaybackState requires API 21, so older devices get null and must not rely on a
            // result.
            Log.d(getClass().getSimpleName(), "PlaybackState not supported for SDK Version " + Build.VERSION.SDK_INT);
        }

        return state;
    }
}
