package com.nornelix.main.trackmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playlist's linked list and its play cursor (no loader set). Robolectric only for android.util.Log. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistCursorTest {

    private final Track a = new Track("a"), b = new Track("b"), c = new Track("c"), d = new Track("d");
    private final Playlist p = new Playlist("p", new Track[]{a, b, c, d});

    private List<String> ids() {
        List<String> out = new ArrayList<>();
        for (Track t : p.getAsCollection()) out.add(t.getTrackID());
        return out;
    }

    @Test
    public void cursorStopsAtBothEndsWithoutMoving() {
        p.setPlayPointer(0);
        assertNull(p.peekPreviousTrack());
        assertNull(p.previousTrack());
        assertSame(a, p.currentTrack());
        assertSame(b, p.peekNextTrack());
        assertSame(a, p.currentTrack()); // peeking does not move

        p.setPlayPointer(3);
        assertFalse(p.hasNextTrack());
        assertNull(p.peekNextTrack());
        assertNull(p.nextTrack());
        assertSame(d, p.currentTrack());
        assertSame(c, p.previousTrack());
        assertSame(d, p.nextTrack());
    }

    @Test
    public void insertBeforeIndexAndRemoveByIndexOrInclusiveRange() {
        Track x = new Track("x");
        assertEquals(true, p.add(x, 1));                 // before the track now at 1
        assertEquals(Arrays.asList("a", "x", "b", "c", "d"), ids());
        assertFalse(p.add(new Track("y"), 6));           // past size: refused
        assertSame(b, p.remove(2));
        assertNull(p.remove(4));                         // out of range: nothing removed
        assertEquals(Arrays.asList("a", "x", "c", "d"), ids());
        p.remove(1, 2);                                  // both bounds inclusive
        assertEquals(Arrays.asList("a", "d"), ids());
        assertEquals(2, p.getSize());
    }

    @Test
    public void cursorFollowsRemovalsAroundIt() {
        p.setPlayPointer(2);                             // c
        p.remove(1);                                     // b, the previous track
        assertSame(a, p.peekPreviousTrack());
        p.remove(2);                                     // d, the next track
        assertFalse(p.hasNextTrack());

        p.setPlayPointer(0);                             // a, in [a, c]
        p.remove(0);                                     // the playing track itself
        assertSame(a, p.currentTrack());                 // removals never move the cursor
        assertSame(c, p.nextTrack());                    // playback goes on with its successor
        assertEquals(Arrays.asList("c"), ids());
    }

    @Test
    public void aListEmptiedFromTheFrontTakesNewTracks() {
        Playlist one = new Playlist("one", new Track[]{a});
        one.remove(0);
        Track x = new Track("x");
        one.add(x);
        assertSame(x, one.getAsCollection().iterator().next());
        assertEquals(1, one.getSize());
    }
}
