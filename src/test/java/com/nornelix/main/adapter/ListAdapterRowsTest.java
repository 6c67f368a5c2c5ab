/*
 * Checks the row notifications that several list adapters send to a RecyclerView, and that binding
 * a track row does not fail when the track has no id. Each test attaches a recording observer and
 * drives an adapter through addItems and setHasFooter. It then compares the log with the expected
 * inserted and removed ranges, and checks view types by position to show where the footer sits.
 * Setup puts a fresh Cache in the static InformationPasser.Manager and starts a real activity for
 * the adapters that take one.
 */
package com.nornelix.main.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.nornelix.main.InformationPasser;
import com.nornelix.main.cache.Cache;
import com.nornelix.main.dataobjects.Genre;
import com.nornelix.main.dataobjects.ReducedUser;
import com.nornelix.main.trackmanagement.Playlist;
import com.nornelix.main.trackmanagement.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the list adapters tell their RecyclerView about inserted and removed rows, logged out. */
@RunWith(RobolectricTestRunner.class)
public class ListAdapterRowsTest {

    private Activity activity;

    @Before
    public void setUp() {
        // This runs before any adapter is built, so each test starts from a new Cache instead of
        // one left by an earlier test.
        InformationPasser.Manager = new Cache(RuntimeEnvironment.getApplication(), null);
        // setupActivity runs the activity through its start-up lifecycle, so views inflated
        // against it in the binding test have a live context.
        activity = Robolectric.setupActivity(FragmentActivity.class);
    }

    /** Each notification as "+start,count" (inserted) or "-start,count" (removed). */
    private static List<String> record(RecyclerView.Adapter<?> adapter) {
        final List<String> log = new ArrayList<>();
        // Only the insert and remove callbacks are overridden, so changes, moves and full data-set
        // changes fall to the observer's empty defaults and never reach the log.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) { log.add("+" + start + "," + count); }

            @Override
            public void onItemRangeRemoved(int start, int count) { log.add("-" + start + "," + count); }
        });
        return log;
    }

    private static Track track(String id, String title) {
        // Only the id and title vary, and the stream address is built from the title so the tracks
        // in a test differ.
        return new Track(id, title, "Artist", null, null, "http://stream/" + title, null, null, null);
    }

    private static Playlist tracks(Track... t) {
        return new Playlist("p", t);
    }

    @Test
    public void theLoadingFooterIsInsertedAndRemovedAsTheLastRow() {
        // Rows are a header at 0, then the playlists from 1, then the footer. Three entries with
        // one null give "+1,2", so the footer goes in at 3 and comes out from 3.
        ListAdapterPlaylist playlists = new ListAdapterPlaylist((FragmentActivity) activity, "user", true);
        List<String> log = record(playlists);
        playlists.addItems(Arrays.asList(new Playlist("a"), null, new Playlist("b")));
        playlists.setHasFooter(true);
        assertEquals(1, playlists.getItemViewType(2)); // the last playlist, not the footer
        assertEquals(2, playlists.getItemViewType(3));
        playlists.setHasFooter(false);
        assertEquals(Arrays.asList("+1,2", "+3,1", "-3,1"), log);

        ListAdapterTitle titles = new ListAdapterTitle(activity, true, "favorites");
        log = record(titles);
        titles.addItems(tracks(track("1", "One"), track("2", "Two")), "p");
        titles.setHasFooter(true);
        assertEquals(1, titles.getItemViewType(2));
        assertEquals(2, titles.getItemViewType(3));
        titles.setHasFooter(false);
        assertEquals(Arrays.asList("+1,2", "+3,1", "-3,1"), log);

        // This adapter has no header row, so the single track is row 0 and the footer lands at 1.
        ListAdapterDiscover discover = new ListAdapterDiscover(activity);
        log = record(discover);
        discover.addItems(tracks(track("1", "One")));
        discover.setHasFooter(true);
        discover.setHasFooter(false);
        assertEquals(Arrays.asList("+0,1", "+1,1", "-1,1"), log);

        ListAdapterSearch search = new ListAdapterSearch(activity);
        log = record(search);
        // With no items the footer is the only row, so it is inserted and removed at 0.
        search.setHasFooter(true);
        search.setHasFooter(false);
        assertEquals(Arrays.asList("+0,1", "-0,1"), log);
    }

    @Test
    public void nullEntriesAreNotCountedAsInsertedRows() {
        ListAdapterGenre genres = new ListAdapterGenre(new ArrayList<Genre>());
        List<String> log = record(genres);
        // One real genre and one null give a single inserted row. The list is copied into an
        // ArrayList so the adapter receives a mutable list.
        genres.addItems(new ArrayList<>(Arrays.asList(new Genre("g", "Jazz", "jazz"), null)));
        assertEquals(Arrays.asList("+0,1"), log);

        ReducedUser anna = new ReducedUser("u1", "Anna", "anna");
        ListAdapterUser users = new ListAdapterUser();
        log = record(users);
        users.addItems(Arrays.asList(anna, null));
        assertEquals(Arrays.asList("+0,1"), log);

        ListAdapterPlaylistUser likers = new ListAdapterPlaylistUser();
        log = record(likers);
        // The null comes first here, yet the one user still lands at 0, so nulls are dropped
        // before positions are counted.
        likers.addItems(Arrays.asList(null, anna));
        assertEquals(Arrays.asList("+0,1"), log);

        ListAdapterPlaylistSelection selection = new ListAdapterPlaylistSelection(activity);
        log = record(selection);
        selection.addItems(Arrays.asList(new Playlist("a"), null, new Playlist("b")));
        assertEquals(Arrays.asList("+1,2"), log); // after the header row
    }

    @Test
    public void aTrackWithoutAnIdIsBoundWhileAnotherTrackIsHighlighted() {
        FrameLayout parent = new FrameLayout(activity);
        ListAdapterDiscover discover = new ListAdapterDiscover(tracks(track(null, "No id"), track("2", "Two")), activity);
        discover.highlightTrack("2");
        // There is no assertion: the test passes as long as creating and binding row 0, the track
        // without an id, throws nothing while the highlight points at track "2".
        discover.onBindViewHolder(discover.onCreateViewHolder(parent, discover.getItemViewType(0)), 0);

        ListAdapterTitle titles = new ListAdapterTitle(activity, false, "favorites");
        titles.addItems(tracks(track(null, "No id"), track("2", "Two")), "p");
        titles.highlightTrack("2");
        titles.onBindViewHolder(titles.onCreateViewHolder(parent, titles.getItemViewType(0)), 0);
    }
}
