/*
 * Shows the playback progress of a MusicPlayerControl in a progress bar. The player is handed over
 * through newInstance or setMusicPlayer, not through arguments. While the fragment is resumed, a
 * background task wakes every 100 ms and posts to the UI thread, which sets the bar from the
 * player's position and track length. showBuffering switches the bar to an indeterminate, disabled
 * state, and the polling leaves the bar alone until buffering ends. onAttach requires the host to
 * implement OnFragmentInteractionListener.
 */
package com.nornelix.main.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.nornelix.main.R;
import com.nornelix.main.player.MusicPlayerControl;

import java.util.Timer;

public class MiniPlayerFragment extends Fragment {

    private MusicPlayerControl mMusicPlayer;
    private ProgressBar mMpSeekBar;

    private Timer mTimer;
    private OnFragmentInteractionListener mListener;

    private final String TAG = "MiniPlayerFragment";
    /**
     * Set by showBuffering and read by updateSeekBar to keep polled progress from overwriting the
     * buffering display.
     */
    private boolean mShowingBuffering = false;

    public MiniPlayerFragment() {
    }

    /**
     * The player lives only in a field, so an instance that the system rebuilds has no player
     * until setMusicPlayer is called; until then updates are skipped.
     */
    public static MiniPlayerFragment newInstance(MusicPlayerControl musicPlayer) {
        MiniPlayerFragment fragment = new MiniPlayerFragment();
        fragment.setMusicPlayer(musicPlayer);
        return fragment;
    }

    public void setMusicPlayer(MusicPlayerControl musicPlayer) {
        this.mMusicPlayer = musicPlayer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_player, container, false);
        mMpSeekBar = (ProgressBar) v.findViewById(R.id.mp_seek_bar);
        mMpSeekBar.setMax(1000);  // progress in per mille of the track length
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // polls the player every 100 ms while the fragment is resumed
        AsyncTask<Void, Void, Void> updateTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                while (isResumed()) {
                    if (mMusicPlayer != null) {
                        // publishProgress touches no views itself; it hands the work to
                        // onProgressUpdate on the UI thread.
                        publishProgress();
                    }
                    try {
                        // An interrupted sleep is ignored, and the loop just checks isResumed()
                        // again.
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... update) {
                updateSeekBar();
            }
        };
        updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateSeekBar() {
        if (mMusicPlayer != null) {
            if (mMusicPlayer.getCurrentState() != null) {
                switch (mMusicPlayer.getCurrentState()) {
                    // PLAYING and PAUSED share the update through the fall-through; in any other
                    // state the bar stays as it is.
                    case PLAYING:
                    case PAUSED:
                        // A zero track length is skipped so the division cannot fail. For example,
                        // position 30000 with length 120000 gives 30000 * 1000 / 120000 = 250, a
                        // quarter of the bar.
                        if (!mShowingBuffering && mMusicPlayer.getTrackLength() != 0) {
                            mMpSeekBar.setProgress(mMusicPlayer.getPosition() * mMpSeekBar.getMax() / mMusicPlayer.getTrackLength());
                        }
                }
            }
        }
    }

    /**
     * Returns at once when the state is unchanged, so repeated calls do not reset the bar.
     */
    public synchronized void showBuffering(boolean buffering) {
        if (mShowingBuffering != buffering) {
            mShowingBuffering = buffering;
        } else {
            return;
        }

        if (buffering) {
            // While buffering, the bar is set full, indeterminate and disabled. Leaving buffering
            // re-enables it, and the next poll restores real progress.
            mMpSeekBar.setProgress(mMpSeekBar.getMax());
            mMpSeekBar.setIndeterminate(true);
            mMpSeekBar.setEnabled(false);
        } else {
            mMpSeekBar.setIndeterminate(false);
            mMpSeekBar.setEnabled(true);
        }
    }


    /**
     * Playback button callbacks that onAttach requires the host to implement.
     */
    public interface OnFragmentInteractionListener {
        void onClickPlayPause(View view);

        void onClickPrevious(View view);

        void onClickSkip(View view);
    }
}
