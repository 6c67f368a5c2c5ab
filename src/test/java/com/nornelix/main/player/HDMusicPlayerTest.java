/*
 * Checks HDMusicPlayer's queue handling and listener calls against the stub's stream host. A fresh
 * player is built before each test, with listeners that record buffering, song changes, size
 * changes, next-song requests and completions. Tests start a queue, wait through Await.until for
 * those records, and sometimes advance the main looper by a track's length so playback reaches its
 * end.
 */
package com.nornelix.main.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nornelix.main.AppHost;
import com.nornelix.main.Await;
import com.nornelix.main.trackmanagement.Playlist;
import com.nornelix.main.trackmanagement.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * HDMusicPlayer over the stub's stream host: 1001-1003 are playable 1.5 s WAVs, 1004 is not served.
 */
@RunWith(RobolectricTestRunner.class)
public class HDMusicPlayerTest {

    private HDMusicPlayer mPlayer;
    /**
     * Values passed to the buffering-completed listener, in order. Tests use their count to know
     * how many tracks have finished buffering.
     */
    private final List<Integer> mBuffered = new ArrayList<>();
    /**
     * Ids reported by the song-changed listener, in order, including a repeat when a track starts
     * again.
     */
    private final List<String> mSongs = new ArrayList<>();
    private int mSizeChanges;
    private int mNextRequired;
    private int mCompletions;

    @Before
    public void setUp() {
        // AppHost.prepare runs first so the stub is serving before the player requests a stream.
        AppHost.prepare();
        mPlayer = new HDMusicPlayer(RuntimeEnvironment.getApplication());
        mPlayer.setOnBufferingCompletedListener(ms -> mBuffered.add(ms));
        mPlayer.addCurrentSongChangedListener(t -> mSongs.add(t.getTrackID()));
        mPlayer.setPlaylistSizeChangedListener(() -> mSizeChanges++);
        mPlayer.setNextSongRequiredListener(() -> mNextRequired++);
        mPlayer.addOnCompletionListener(mp -> mCompletions++);
    }

    @Test
    public void playingAListReportsBufferingAndTheCurrentTrack() {
        mPlayer.play(playlist("1001", "1002", "1003"), 1);
        waitFor(() -> mBuffered.size() == 1);

        assertEquals("1002", mPlayer.getCurrentTrack().getTrackID());
        assertEquals(1, mPlayer.getTotalPlaylistPosition());
        assertEquals(List.of("1002"), mSongs);
        // One play call reports one change of queue size.
        assertEquals(1, mSizeChanges);
        // The length is reported in milliseconds, so 1500 is the 1.5-second WAV.
        assertEquals(1500, mPlayer.getTrackLength());
        assertTrue(mBuffered.get(0) >= 0);
    }

    @Test
    public void aCompletionPlaysTheNextTrack() {
        mPlayer.play(playlist("1001", "1002", "1003"), 0);
        waitFor(() -> mBuffered.size() == 1);
        // Advancing the looper by the track's 1500 ms lets playback reach the end. The completion
        // then moves to 1002, whose buffering is the second record.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitFor(() -> mBuffered.size() == 2);

        assertEquals(1, mCompletions);
        assertEquals("1002", mPlayer.getCurrentTrack().getTrackID());
        assertEquals(1, mPlayer.getTotalPlaylistPosition());
        assertEquals(List.of("1001", "1002"), mSongs);
    }

    @Test
    public void theEndOfTheListAsksForTheNextSong() {
        mPlayer.play(playlist("1001", "1002"), 1);
        waitFor(() -> mBuffered.size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Track 1002 is the last of two, so its completion asks for a next song. The position
        // stays 1 and no new song is reported.
        waitFor(() -> mNextRequired == 1);

        assertEquals(1, mCompletions);
        assertEquals(1, mPlayer.getTotalPlaylistPosition());
        assertEquals(List.of("1002"), mSongs);
    }

    @Test
    public void previousAndJumpMoveTheCursor() {
        mPlayer.play(playlist("1001", "1002", "1003"), 2);
        // Passing false moves from 1003 back to 1002. jumpToTrack then sets position 0, and each
        // move reports a song change.
        mPlayer.previousSong(false);
        assertEquals("1002", mPlayer.getCurrentTrack().getTrackID());
        mPlayer.jumpToTrack(0);
        assertEquals(0, mPlayer.getTotalPlaylistPosition());
        // At the first track there is no previous one: it starts again.
        mPlayer.previousSong(true);
        // The wait needs four song reports (1003, 1002, 1001 and 1001 again) but only one finished
        // buffering.
        waitFor(() -> mSongs.size() == 4 && mBuffered.size() == 1);

        assertEquals("1001", mPlayer.getCurrentTrack().getTrackID());
        assertEquals(0, mPlayer.getTotalPlaylistPosition());
        assertEquals(List.of("1003", "1002", "1001", "1001"), mSongs);
    }

    @Test
    public void aTrackTheServerDoesNotServeIsSkipped() {
        mPlayer.play(playlist("1004", "1001"), 0);
        waitFor(() -> mBuffered.size() == 1);

        // The unserved 1004 shows this toast and counts as one completion, and then the player
        // moves to 1001 at position 1.
        assertEquals("Song not available", ShadowToast.getTextOfLatestToast());
        assertEquals("1001", mPlayer.getCurrentTrack().getTrackID());
        assertEquals(1, mPlayer.getTotalPlaylistPosition());
        assertEquals(List.of("1004", "1001"), mSongs);
        assertEquals(1, mCompletions);
    }

    private static Playlist playlist(String... ids) {
        // Builds a playlist titled test whose tracks carry only their ids.
        Playlist p = new Playlist("test");
        for (String id : ids)
            p.add(new Track(id));
        return p;
    }

    private static void waitFor(BooleanSupplier condition) {
        Await.until("the player", condition);
    }
}
