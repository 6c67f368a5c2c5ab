package com.nornelix.main.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nornelix.main.trackmanagement.Playlist;
import com.nornelix.main.trackmanagement.Track;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import musicstub.MusicServiceStub;

/**
 * HDMusicPlayer over the stub's stream host: 1001-1003 are playable 1.5 s WAVs, 1004 is not served.
 */
@RunWith(RobolectricTestRunner.class)
public class HDMusicPlayerTest {

    private HDMusicPlayer mPlayer;
    private final List<Integer> mBuffered = new ArrayList<>();
    private final List<String> mSongs = new ArrayList<>();
    private int mSizeChanges;
    private int mNextRequired;
    private int mCompletions;

    @BeforeClass
    public static void startStub() {
        MusicServiceStub.startOnce();
    }

    @Before
    public void setUp() {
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
        assertEquals(1, mSizeChanges);
        assertEquals(1500, mPlayer.getTrackLength());
        assertTrue(mBuffered.get(0) >= 0);
    }

    @Test
    public void aCompletionPlaysTheNextTrack() {
        mPlayer.play(playlist("1001", "1002", "1003"), 0);
        waitFor(() -> mBuffered.size() == 1);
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
        waitFor(() -> mNextRequired == 1);

        assertEquals(1, mCompletions);
        assertEquals(1, mPlayer.getTotalPlaylistPosition());
        assertEquals(List.of("1002"), mSongs);
    }

    @Test
    public void previousAndJumpMoveTheCursor() {
        mPlayer.play(playlist("1001", "1002", "1003"), 2);
        mPlayer.previousSong(false);
        assertEquals("1002", mPlayer.getCurrentTrack().getTrackID());
        mPlayer.jumpToTrack(0);
        assertEquals(0, mPlayer.getTotalPlaylistPosition());
        // At the first track there is no previous one: it starts again.
        mPlayer.previousSong(true);
        waitFor(() -> mSongs.size() == 4 && mBuffered.size() == 1);

        assertEquals("1001", mPlayer.getCurrentTrack().getTrackID());
        assertEquals(0, mPlayer.getTotalPlaylistPosition());
        assertEquals(List.of("1003", "1002", "1001", "1001"), mSongs);
    }

    @Test
    public void aTrackTheServerDoesNotServeIsSkipped() {
        mPlayer.play(playlist("1004", "1001"), 0);
        waitFor(() -> mBuffered.size() == 1);

        assertEquals("Song not available", ShadowToast.getTextOfLatestToast());
        assertEquals("1001", mPlayer.getCurrentTrack().getTrackID());
        assertEquals(1, mPlayer.getTotalPlaylistPosition());
        assertEquals(List.of("1004", "1001"), mSongs);
        assertEquals(1, mCompletions);
    }

    /**
     * A playlist of the given track ids. ShadowMediaPlayer learns each stream's length from the WAV
     * header the stub serves, as a device would; an unserved stream never finishes preparing.
     */
    private static Playlist playlist(String... ids) {
        Playlist p = new Playlist("test");
        for (String id : ids) {
            String url = "http://api.music-stream.example/tracks/" + id + "/stream";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), mediaInfo(url));
            p.add(new Track(id));
        }
        return p;
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(String url) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestProperty("Range", "bytes=0-43");
            if (con.getResponseCode() >= 400) return new ShadowMediaPlayer.MediaInfo(0, -1);
            byte[] header = new byte[44];
            try (DataInputStream in = new DataInputStream(con.getInputStream())) {
                in.readFully(header);
            }
            ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // byte rate at 28, data length at 40
            return new ShadowMediaPlayer.MediaInfo((int) (b.getInt(40) * 1000L / b.getInt(28)), 0);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper until the condition holds (background HEAD checks included), 5 s at most. */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
