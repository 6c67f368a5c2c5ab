/*
 * Drives the main activity through whole browsing journeys under Robolectric with native graphics,
 * against the music-service stub that AppHost sets up. Most tests log in through AppHost, act as a
 * user would (drawer taps sent as real touch events, long presses that open a context-menu dialog,
 * back key presses) and then poll with Await.until until the answers show in the views or in
 * APIWrapper calls on the stub. Shared helpers find the fragment in frgContent, count and pick
 * RecyclerView rows, and pump frames so layouts and animations settle before rows are read. Tests
 * that change likes or playlists on the stub undo those changes before they end, so later tests
 * see the seeded data.
 */
package com.nornelix.main.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nornelix.main.AppHost;
import com.nornelix.main.Await;
import com.nornelix.main.R;
import com.nornelix.main.activities.MainUIActivity;
import com.nornelix.main.adapter.ListAdapterSearch;
import com.nornelix.main.api.APIWrapper;
import com.nornelix.main.cache.cacheobjects.CacheableBitmap;
import com.nornelix.main.enums.NavigationDrawerStrings;
import com.nornelix.main.enums.PlayerState;
import com.nornelix.main.trackmanagement.Playlist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * J9 to J15: browsing from the main screen as a new user does, against the music-service stub.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowsingJourneyTest {

    @Before
    public void setUp() {
        // Runs before every test, so each journey starts from the state AppHost.prepare sets up.
        AppHost.prepare();
    }

    @Test
    public void discoverPlaysTheRecommendationAndItsRowsAndOffersPostAndPlaylist() throws Exception {
        MainUIActivity main = AppHost.logIn("anna@example.com", "secret123");
        // Both lists must hold more than one item, because rows 0 and 1 of the hot list and row 0
        // of the new list are used further down.
        Await.until("the discover lists", () -> count(AppHost.discoverList(main, R.id.discover_list_hot)) > 1 && count(AppHost.discoverList(main, R.id.discover_list_new)) > 1);
        Await.until("the blurred artwork", () -> ((ImageView) main.findViewById(R.id.imgDiscover)).getDrawable() != null);
        assertEquals("Dance Floor Fillers", ((TextView) main.findViewById(R.id.txtDiscoverTitle)).getText().toString());
        RecyclerView newest = AppHost.discoverList(main, R.id.discover_list_new);
        // The New Music list scrolls sideways, so a horizontal jump far past its end reaches its
        // last row and loads the second page, taking it from its first page to 30 items.
        newest.scrollBy(20000, 0);
        Await.until("page 2 of New Music", () -> count(newest) == 30);

        main.findViewById(R.id.lytDiscoverRecommendation).performClick();
        Await.until("the recommendation playing", () -> main.mPlayerService.getCurrentState() == PlayerState.PLAYING);
        assertEquals("1029", main.mPlayerService.getCurrentTrack().getTrackID());
        assertEquals(R.drawable.recommendation_pause, drawable(main.findViewById(R.id.imgDiscoverPlay)));
        // A second tap on the same layout pauses instead of restarting, and the icon switches back
        // to the play drawable.
        main.findViewById(R.id.lytDiscoverRecommendation).performClick();
        assertEquals(PlayerState.PAUSED, main.mPlayerService.getCurrentState());
        assertEquals(R.drawable.recommendation_play, drawable(main.findViewById(R.id.imgDiscoverPlay)));

        View chart = row(AppHost.discoverList(main, R.id.discover_list_hot), 1);
        chart.performClick();
        Await.until("the chart row playing", () -> main.mPlayerService.getCurrentState() == PlayerState.PLAYING);
        // The playing track's title must equal the title shown in the tapped chart row.
        assertEquals(((TextView) chart.findViewById(R.id.txtDiscoverPrimary)).getText().toString(), main.mPlayerService.getCurrentTrack().getTitle());

        // Entry 0 of a row's context menu opens that row's post, and entry 1, used below, opens
        // the playlist selection.
        contextMenu(row(AppHost.discoverList(main, R.id.discover_list_hot), 0), 0);
        Await.until("the post", () -> content(main) instanceof PostFragment);
        assertEquals("904", ((PostFragment) content(main)).getPostID());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The wait also needs the new-music list to hold items again, because row() below needs a
        // bound view holder at position 0.
        Await.until("discover again", () -> content(main) instanceof DiscoverFragment && count(AppHost.discoverList(main, R.id.discover_list_new)) > 1);
        // Lets the returned screen lay out its rows, since row() fails when no view holder exists
        // yet for the position.
        frames(main);
        contextMenu(row(AppHost.discoverList(main, R.id.discover_list_new), 0), 1);
        Await.until("the playlist selection", () -> content(main) instanceof PlaylistSelectionFragment);
    }

    @Test
    public void musicPagesNewShowsTrendsAndOpensAGenre() throws Exception {
        MainUIActivity main = AppHost.logIn("anna@example.com", "secret123");
        RecyclerView newest = musicNew(main);
        // The Music screen opens on its newest page with a first page of 20 tracks, and nextPage
        // then expects 30.
        assertEquals(20, count(newest));
        nextPage(main, newest, 30);

        // Child 0 of the tabs view is the strip of tab views in page order. Child 1 is the popular
        // page and child 2 the genres page.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        strip.getChildAt(1).performClick();
        frames(main);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        // Pages are found by list type rather than by index, because page() searches the Music
        // fragment's child fragments.
        RecyclerView popular = page(main, "popular").getView().findViewById(R.id.titleList);
        Await.until("popular tracks", () -> count(popular) > 0);
        frames(main);
        assertEquals(R.drawable.trend_up, drawable(row(popular, 0).findViewById(R.id.imgTrend)));

        strip.getChildAt(2).performClick();
        frames(main);
        RecyclerView genres = main.findViewById(R.id.genreList);
        Await.until("the genres", () -> count(genres) == 4);
        frames(main);
        row(genres, 0).performClick();
        // Tapping a genre replaces the content with a title list of that genre's 10 tracks and
        // puts the genre name in the action bar.
        Await.until("the genre's tracks", () -> content(main) instanceof ListFragmentTitle && count(main.findViewById(R.id.titleList)) == 10);
        assertEquals("Electronic", main.getSupportActionBar().getTitle());
    }

    @Test
    public void playlistsPageAndAPlaylistPlaysLikesAndShowsItsLikers() throws Exception {
        MainUIActivity main = AppHost.logIn("anna@example.com", "secret123");
        drawerRow(main, NavigationDrawerStrings.PLAYLISTS);
        Await.until("the staff playlists", () -> content(main) instanceof ListFragmentPlaylist && count(main.findViewById(R.id.playlistList)) == 20);
        RecyclerView staff = main.findViewById(R.id.playlistList);
        // One more page brings the staff playlists from 20 to 22, after which row 2 is still at
        // hand because nextPage scrolls back to the top.
        nextPage(main, staff, 22);
        row(staff, 2).performClick();

        // Both the track list (8 rows) and the likers list (1 row) must be filled before the
        // header and like state are read.
        Await.until("Night Bus with its liker", () -> content(main) instanceof PlaylistFragment
                && count(main.findViewById(R.id.listPlaylist)) == 8 && count(main.findViewById(R.id.listPlaylistUser)) == 1);
        frames(main);
        assertEquals("Night Bus", ((TextView) main.findViewById(R.id.txtPlaylistTitle)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.txtPlaylistHeaderLikeCount)).getText().toString());
        assertTrue(((ImageView) main.findViewById(R.id.imgPlaylistHeader)).getDrawable() != null);
        // The logged-in user already likes this playlist, so the heart starts red. The unlike and
        // like that follow leave the stub as it was.
        assertEquals(R.drawable.heart_red, drawable(main.findViewById(R.id.imgLikePlaylist)));
        main.findViewById(R.id.likeLayoutPlaylist).performClick();
        Await.until("the unlike", () -> "Removed Playlist from your favorites.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.heart, drawable(main.findViewById(R.id.imgLikePlaylist)));
        main.findViewById(R.id.likeLayoutPlaylist).performClick();
        Await.until("the like", () -> "Added Playlist to your favorites.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.heart_red, drawable(main.findViewById(R.id.imgLikePlaylist)));

        row(main.findViewById(R.id.listPlaylist), 2).performClick();
        Await.until("the playlist playing", () -> main.mPlayerService.getCurrentState() == PlayerState.PLAYING);
        // Row 2 of the playlist starts playback at track 1026, so the tapped row, not the first,
        // sets the current track.
        assertEquals("1026", main.mPlayerService.getCurrentTrack().getTrackID());
        row(main.findViewById(R.id.listPlaylistUser), 0).performClick();
        // The only liker is the logged-in user, so the profile that opens reports itself as the
        // own profile.
        Await.until("the liker's profile", () -> content(main) instanceof UserFragment && ((UserFragment) content(main)).isOwnProfile());
    }

    @Test
    public void favoritesFollowTheHeartsAndGuestsAreAskedToLogIn() throws Exception {
        // Starts the activity without logging in, so every action that needs an account answers
        // with a toast.
        MainUIActivity guest = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainUIActivity.class));
        frames(guest);
        drawerRow(guest, NavigationDrawerStrings.FAVORITES);
        // For a guest, Favorites opens nothing and only shows this toast, while Playlists below
        // still loads.
        assertEquals("Please log in, so that we can manage your favorite tracks.", ShadowToast.getTextOfLatestToast());
        drawerRow(guest, NavigationDrawerStrings.PLAYLISTS);
        Await.until("the staff playlists", () -> count(guest.findViewById(R.id.playlistList)) > 0);
        frames(guest);
        row(guest.findViewById(R.id.playlistList), 0).performClick();
        Await.until("a playlist", () -> content(guest) instanceof PlaylistFragment && count(guest.findViewById(R.id.listPlaylist)) > 1);
        frames(guest);
        guest.findViewById(R.id.likeLayoutPlaylist).performClick();
        assertEquals("Please log in to like playlists.", ShadowToast.getTextOfLatestToast());
        View track = row(guest.findViewById(R.id.listPlaylist), 1);
        track.findViewById(R.id.likeLayout).performClick();
        assertEquals("Please log in to like a track.", ShadowToast.getTextOfLatestToast());
        // Entry 1 (add to a playlist) is refused with a toast instead of opening the playlist
        // selection.
        contextMenu(track, 1);
        assertEquals("Please log in to create and manage playlists.", ShadowToast.getTextOfLatestToast());

        // The same test goes on as the logged-in user in a fresh activity from AppHost.logIn.
        MainUIActivity main = AppHost.logIn("anna@example.com", "secret123");
        View afterglow = row(musicNew(main), 0);
        assertEquals(R.drawable.heart, drawable(afterglow.findViewById(R.id.imgLike)));
        afterglow.findViewById(R.id.likeLayout).performClick();
        // The heart turns red at once on the tap, before the stub confirms. awaitLikes then waits
        // for the newly liked 1005 to be first in the list.
        assertEquals(R.drawable.heart_red, drawable(afterglow.findViewById(R.id.imgLike)));
        awaitLikes(likes -> likes.get(0).equals("1005"));

        drawerRow(main, NavigationDrawerStrings.FAVORITES);
        // The expected count of favorites is read from the stub itself, so it follows whatever the
        // seed already likes plus 1005.
        int liked = APIWrapper.getUsersLikedTrackIDs("1", null).getData().size();
        Await.until("the favorites", () -> content(main) instanceof ListFragmentTitle && count(main.findViewById(R.id.titleList)) == liked);
        frames(main);
        View favorite = row(main.findViewById(R.id.titleList), 0);
        assertEquals("Afterglow Ferry", ((TextView) favorite.findViewById(R.id.txtTitle)).getText().toString());
        // the row's separator line is drawn at its own bottom
        int[] at = new int[2];
        favorite.getLocationInWindow(at);
        // Samples the middle of the row two pixels above its bottom edge in a full drawing of the
        // window. Any colour other than white there shows that the separator is drawn inside the
        // row.
        assertNotEquals(Color.WHITE, window(main).getPixel(at[0] + favorite.getWidth() / 2, at[1] + favorite.getHeight() - 2));
        favorite.findViewById(R.id.likeLayout).performClick();
        assertEquals(R.drawable.heart, drawable(favorite.findViewById(R.id.imgLike)));
        // Unliking from Favorites removes 1005 from the stub again, which restores the seeded
        // likes.
        awaitLikes(likes -> !likes.contains("1005"));
    }

    @Test
    public void searchFromDrawerAndToolbarPagesPlaysAndReplacesResults() throws Exception {
        MainUIActivity main = AppHost.logIn("anna@example.com", "secret123");
        drawerRow(main, NavigationDrawerStrings.SEARCH);
        SearchView search = main.findViewById(R.id.action_search);
        // Choosing Search in the drawer must leave the toolbar search view expanded, ready for
        // typing.
        assertTrue(!search.isIconified());
        // Passing true submits the query, which replaces the content with the search results list.
        search.setQuery("ar", true);
        Await.until("the results", () -> content(main) instanceof ListFragmentSearch && count(main.findViewById(R.id.searchList)) == 20);
        RecyclerView results = main.findViewById(R.id.searchList);
        nextPage(main, results, 22);
        // Positions 20 and 21, which came with the second page, hold a playlist and a user, so one
        // results list mixes item types.
        assertEquals(ListAdapterSearch.TYPE_PLAYLIST, results.getAdapter().getItemViewType(20));
        assertEquals(ListAdapterSearch.TYPE_USER, results.getAdapter().getItemViewType(21));
        row(results, 1).performClick();
        Await.until("the track results playing", () -> main.mPlayerService.getCurrentState() == PlayerState.PLAYING);
        assertEquals("1006", main.mPlayerService.getCurrentTrack().getTrackID());
        // Tapping a track result queues 18 tracks, not all 22 results.
        assertEquals(18, main.mPlayerService.getCurrentPlaylist().getSize());

        // The second search goes through the action view of the options-menu item, as a tap on the
        // toolbar icon would.
        SearchView toolbarSearch = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
        toolbarSearch.setIconified(false);
        toolbarSearch.setQuery("zzzz", true);
        Await.until("no results", () -> main.findViewById(R.id.txtEmptySearchList).getVisibility() == View.VISIBLE);
        // The same results list object is checked, so an empty search empties the existing list
        // instead of opening a new one.
        assertEquals(0, count(results));
        toolbarSearch.setQuery("night", true);
        Await.until("the new results", () -> count(results) == 7);
        // The empty-state text is hidden as INVISIBLE, not GONE, once results return.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.txtEmptySearchList).getVisibility());
    }

    @Test
    public void postShowsTextArtworkAndTracksThatPlayAndLike() throws Exception {
        MainUIActivity main = AppHost.logIn("anna@example.com", "secret123");
        contextMenu(row(musicNew(main), 0), 0);
        // A post's tracks are added as child views of postsTracksLayout, so the child count of 5
        // is the number of tracks.
        Await.until("the post's tracks", () -> content(main) instanceof PostFragment && ((ViewGroup) main.findViewById(R.id.postsTracksLayout)).getChildCount() == 5);
        Await.until("the artwork", () -> ((ImageView) main.findViewById(R.id.postArtwork)).getDrawable() != null);
        frames(main);
        assertEquals("Night Signals \u2013 Harbour Lights", ((TextView) main.findViewById(R.id.postTitle)).getText().toString());
        assertEquals("Night Signals", ((TextView) main.findViewById(R.id.postArtist)).getText().toString());
        TextView text = main.findViewById(R.id.postText);
        // The post text is a Spanned whose first URLSpan must carry the post's link.
        assertEquals("http://www.songblog.example/2015/03/night-signals-harbour-lights", ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)[0].getURL());

        ViewGroup tracks = main.findViewById(R.id.postsTracksLayout);
        assertEquals(R.drawable.heart_red, drawable(tracks.getChildAt(0).findViewById(R.id.imgLike)));
        ImageView heart = tracks.getChildAt(1).findViewById(R.id.imgLike);
        assertEquals(R.drawable.heart, drawable(heart));
        heart.performClick();
        assertEquals(R.drawable.heart_red, drawable(heart));
        // Each heart tap changes the icon at once, and the stub must catch up. Liking and then
        // unliking 1002 leaves the seed unchanged.
        awaitLikes(likes -> likes.contains("1002"));
        heart.performClick();
        assertEquals(R.drawable.heart, drawable(heart));
        awaitLikes(likes -> !likes.contains("1002"));

        tracks.getChildAt(1).performClick();
        Await.until("the post playing", () -> main.mPlayerService.getCurrentState() == PlayerState.PLAYING);
        assertEquals("1002", main.mPlayerService.getCurrentTrack().getTrackID());
        // Tapping a post track queues the post's 5 tracks and starts at the tapped one, 1002.
        assertEquals(5, main.mPlayerService.getCurrentPlaylist().getSize());
    }

    @Test
    public void addToPlaylistCreatesAPlaylistAndAddsTheTrack() throws Exception {
        MainUIActivity main = AppHost.logIn("anna@example.com", "secret123");
        contextMenu(row(musicNew(main), 2), 1);
        // The count includes the header row at position 0 with the name field, so 3 means two own
        // playlists. Adding one brings it to 4, and the new playlist is row 3.
        Await.until("the own playlists", () -> content(main) instanceof PlaylistSelectionFragment && count(main.findViewById(R.id.playlistSelectionList)) == 3);
        frames(main);
        RecyclerView playlists = main.findViewById(R.id.playlistSelectionList);
        View header = row(playlists, 0);
        ((EditText) header.findViewById(R.id.edtAddPlaylist)).setText("Workout");
        header.findViewById(R.id.imgAddPlaylist).performClick();
        // Workout is an existing name, so the add is refused with a toast and the list stays at 3.
        assertEquals("A Playlist with that name already exists. Please choose another name.", ShadowToast.getTextOfLatestToast());
        ((EditText) header.findViewById(R.id.edtAddPlaylist)).setText("Evening");
        header.findViewById(R.id.imgAddPlaylist).performClick();
        Await.until("the new playlist", () -> count(playlists) == 4);
        assertEquals("Added Playlist Evening", ShadowToast.getTextOfLatestToast());
        frames(main);

        row(playlists, 3).performClick();
        Await.until("the track added", () -> "Added Lantern Code to Evening.".equals(ShadowToast.getTextOfLatestToast()));
        // Picking a playlist adds the track and goes straight back to the Music screen.
        assertTrue(content(main) instanceof MusicFragment);
        Playlist evening = APIWrapper.getUsersPlaylists("1").stream().filter(p -> p.getTitle().equals("Evening")).findFirst().get();
        // The new playlist must hold exactly the track from row 2 of the newest list, 1003.
        assertEquals(List.of("1003"), APIWrapper.getPlaylistsTracksIDs(evening.getPlaylistID(), null).getData());
        // the service is left as seeded for the tests that follow
        APIWrapper.deletePlaylist(evening.getPlaylistID(), main.Manager.getAPIKey());
    }

    /** Waits until Anna's liked track ids on the service pass the check. */
    private static void awaitLikes(Predicate<List<String>> check) throws Exception {
        // Polls the stub against a 30-second wall-clock deadline and fails with an assertion once
        // the deadline passes. Each round idles the main looper so posted callbacks run, then
        // sleeps 250 ms so requests in flight can finish.
        long end = System.currentTimeMillis() + 30000;
        while (!check.test(APIWrapper.getUsersLikedTrackIDs("1", null).getData())) {
            assertTrue("timed out waiting for the likes on the service", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(250);
        }
    }

    /** Scrolls a list to its end as a finger does, waits for the next page to bring it to total items, and scrolls back up. */
    private static void nextPage(MainUIActivity main, RecyclerView list, int total) {
        // A 20000-pixel downward scroll reaches the end of any list here and triggers the next
        // page. The list must then reach exactly the total.
        list.scrollBy(0, 20000);
        Await.until("the next page", () -> count(list) == total);
        // Going back to the top and drawing frames lays out the first rows again, so later row()
        // lookups near position 0 find view holders.
        list.scrollToPosition(0);
        frames(main);
    }

    /** Opens Music from the drawer and returns its NEW list once filled. */
    private static RecyclerView musicNew(MainUIActivity main) {
        drawerRow(main, NavigationDrawerStrings.MUSIC);
        // Waits for Music to be the content and for its newest page to hold at least one item.
        // Then frames lay out the rows before the list is found again and returned.
        Await.until("new tracks", () -> content(main) instanceof MusicFragment && count(page(main, "newest").getView().findViewById(R.id.titleList)) > 0);
        frames(main);
        return page(main, "newest").getView().findViewById(R.id.titleList);
    }

    /** Opens the drawer, taps a row as a finger does and lets the drawer close. */
    private static void drawerRow(MainUIActivity main, NavigationDrawerStrings item) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        frames(main);
        // The drawer row sits at the position that the enum entry gives. The drawer must already
        // be open and drawn, or the layout manager has no view there.
        View row = ((RecyclerView) main.findViewById(R.id.drawerList)).getLayoutManager().findViewByPosition(item.getPosition());
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // Finds the row's centre in window coordinates, the same frame the decor view receives
        // touches in.
        float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart go through the decor view, so
        // DrawerLayout and the list handle them as a real tap.
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        frames(main);
    }

    /** Long-presses a row and picks an entry of the context menu that opens. */
    private static void contextMenu(View row, int entry) {
        row.performLongClick();
        // The long press opens the menu as the latest AlertDialog. Idling the main looper
        // afterwards runs what the chosen entry posts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        ShadowLooper.idleMainLooper();
    }

    /** A second of screen frames: time passes and the window is drawn, so animations and scrolls settle. */
    private static void frames(MainUIActivity main) {
        // A 1x1 canvas is enough, because drawing only has to run the draw passes and no pixels
        // are read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        View decor = main.getWindow().getDecorView();
        // 60 steps of 16 ms move the looper clock about 960 ms, with one draw of the whole window
        // after each step.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            // Copies the advanced uptime into the attach info's drawing time, so views that read
            // it during draw see the clock move with each frame.
            ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            decor.draw(canvas);
        }
    }

    /**
     * Draws the whole window into a bitmap of its own size so pixels can be read. This depends on
     * the native graphics mode the class runs in.
     */
    private static Bitmap window(MainUIActivity main) {
        View decor = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static Fragment content(MainUIActivity main) {
        // The screen in frgContent is the one every test means by the current content.
        return main.getSupportFragmentManager().findFragmentById(R.id.frgContent);
    }

    /** The Music screen's page with the given list type. */
    private static Fragment page(MainUIActivity main, String listType) {
        // Searches the content's child fragments, so the content must be the Music screen. If no
        // page has the type, the test fails with an AssertionError.
        for (Fragment f : content(main).getChildFragmentManager().getFragments())
            if (f instanceof ListFragmentTitle && listType.equals(((ListFragmentTitle) f).getListType()))
                return f;
        throw new AssertionError("no page " + listType);
    }

    private static int count(View list) {
        // A missing list or one without an adapter counts as 0, so waits can poll before the
        // screen or its adapter exists.
        return list == null || ((RecyclerView) list).getAdapter() == null ? 0 : ((RecyclerView) list).getAdapter().getItemCount();
    }

    private static View row(View list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
        // draw frames first and use only visible positions.
        return ((RecyclerView) list).findViewHolderForAdapterPosition(position).itemView;
    }

    private static int drawable(View image) {
        // Compares drawables by the resource id that Robolectric records when a drawable is
        // created from a resource.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void screensComeBackWholeAndAnswersForScreensLeftCrashNothing() throws Exception {
        MainUIActivity main = AppHost.logIn("anna@example.com", "secret123");
        main.replaceFragment(R.id.frgContent, new MusicFragment(), "music", -1, -1);
        // A MusicFragment made without arguments must still show and open on its first page.
        Await.until("music made without arguments on its first page", () -> content(main) instanceof MusicFragment
                && ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem() == 0);

        contextMenu(row(musicNew(main), 2), 1);
        Await.until("the own playlists", () -> content(main) instanceof PlaylistSelectionFragment && count(main.findViewById(R.id.playlistSelectionList)) == 3);
        drawerRow(main, NavigationDrawerStrings.PLAYLISTS);
        Await.until("the staff playlists", () -> content(main) instanceof ListFragmentPlaylist && count(main.findViewById(R.id.playlistList)) > 2);
        // Back runs at once, so the playlist selection comes back while answers from its first
        // showing may still be on their way.
        back(main);
        Await.until("the own playlists again", () -> content(main) instanceof PlaylistSelectionFragment && content(main).getView() != null);
        settle();
        // After those answers land, each own playlist must appear once, still 3 rows with the
        // header.
        assertEquals("each playlist once", 3, count(main.findViewById(R.id.playlistSelectionList)));

        drawerRow(main, NavigationDrawerStrings.PLAYLISTS);
        Await.until("the staff playlists", () -> content(main) instanceof ListFragmentPlaylist && count(main.findViewById(R.id.playlistList)) > 2);
        frames(main);
        row(main.findViewById(R.id.playlistList), 2).performClick();
        Await.until("Night Bus", () -> content(main) instanceof PlaylistFragment && count(main.findViewById(R.id.listPlaylist)) > 1
                && drawable(main.findViewById(R.id.imgLikePlaylist)) == R.drawable.heart_red);
        // The heart is red, so this tap unlikes. Back follows at once, so the answer reaches a
        // screen that has already gone.
        main.findViewById(R.id.likeLayoutPlaylist).performClick();
        back(main);
        // Waits up to 15 seconds for the stub to stop listing playlist 503 among user 1's likes,
        // settling the looper between checks. Then it likes 503 again to restore the seed.
        for (long end = System.currentTimeMillis() + 15000; APIWrapper.getUsersLikedPlaylists("1").stream().anyMatch(p -> p.getPlaylistID().equals("503")); settle())
            assertTrue("timed out waiting for the unlike on the service", System.currentTimeMillis() < end);
        settle();
        APIWrapper.likePlaylist("1", "503", main.Manager.getAPIKey());
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land-xxhdpi")
    public void aPostLeftAtOnceAddsNothingAndComesBackWithItsTracksAndHeader() throws Exception {
        MainUIActivity main = AppHost.logIn("anna@example.com", "secret123");
        RecyclerView newest = musicNew(main);
        // Opens the post from row 0 and runs the transaction at once, so back can leave it before
        // its tracks arrive.
        row(newest, 0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        main.getSupportFragmentManager().executePendingTransactions();
        String post = ((PostFragment) content(main)).getPostID();
        back(main);
        settle();
        assertTrue(content(main) instanceof MusicFragment);
        // Leaving that early must not leave any track-item fragments behind in the activity's
        // fragment manager.
        assertTrue(main.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof PostsTrackItemFragment));
        Await.Result<CacheableBitmap> artwork = new Await.Result<>();
        // Fetches the post's artwork through the activity's bitmap cache and waits until nothing
        // holds it. This shows the left post keeps no view on it.
        main.Manager.requestBitmapWithURL(APIWrapper.getPost(post).getArtworkURL(), artwork);
        // the fetch itself holds the bitmap until it is written to the disk cache
        CacheableBitmap bitmap = artwork.get();
        Await.until("the artwork held by no view", bitmap::isRecyclable);

        contextMenu(row(newest, 0), 0);
        Await.until("the post's tracks", () -> content(main) instanceof PostFragment && ((ViewGroup) main.findViewById(R.id.postsTracksLayout)).getChildCount() == 5);
        drawerRow(main, NavigationDrawerStrings.PLAYLISTS);
        Await.until("the staff playlists", () -> content(main) instanceof ListFragmentPlaylist);
        back(main);
        Await.until("the post again", () -> content(main) instanceof PostFragment && content(main).getView() != null);
        settle();
        // After leaving the post for Playlists and coming back, the post must show its 5 tracks
        // once each with no track-item fragments left.
        assertEquals("each track once", 5, ((ViewGroup) main.findViewById(R.id.postsTracksLayout)).getChildCount());
        assertTrue(main.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof PostsTrackItemFragment));

        frames(main);
        View header = main.findViewById(R.id.postHeader);
        ScrollView scroll = main.findViewById(R.id.postScrollView);
        // Scrolling 1000 pixels down must move the header up, which shows as a negative
        // translation.
        scroll.scrollTo(0, 1000);
        // the window tells its scroll listeners on its next draw
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        frames(main);
        assertTrue("the header collapses", header.getTranslationY() < 0);
        // Forces a new layout of the header before scrolling back, so the expand is checked after
        // the header has been laid out again.
        header.requestLayout();
        frames(main);
        scroll.scrollTo(0, 0);
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        frames(main);
        // Back at the top, the header's translation must be exactly 0 again.
        assertEquals("the header expands", 0f, header.getTranslationY(), 0f);
    }

    /** Back, the screen leaving at once. */
    private static void back(MainUIActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Running the pending transactions makes the back navigation finish before the method
        // returns.
        main.getSupportFragmentManager().executePendingTransactions();
    }

    /** Two seconds on the main looper, so answers in flight arrive. */
    private static void settle() {
        // Waits by the wall clock, with Await.until polling until the two seconds have passed.
        long end = System.currentTimeMillis() + 2000;
        Await.until("the answers", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void aDiscoverScreenLeftByBackNoLongerHearsThePlayer() throws Exception {
        MainUIActivity main = AppHost.logIn("anna@example.com", "secret123");
        // The player service must be bound before its listener list can be read.
        Await.until("the player service", () -> main.mPlayerService != null);
        drawerRow(main, NavigationDrawerStrings.MUSIC);
        Await.until("Music", () -> content(main) instanceof MusicFragment);
        // Reads the player's private listener list by reflection. The same list object is checked
        // again later, so its size shows later additions and removals.
        List<?> listeners = ReflectionHelpers.getField(main.mPlayerService, "playerStateChangedListeners");
        int onMusic = listeners.size();
        drawerRow(main, NavigationDrawerStrings.DISCOVER);
        Await.until("the discover lists", () -> content(main) instanceof DiscoverFragment
                && count(AppHost.discoverList(main, R.id.discover_list_new)) > 1);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Await.until("Music again", () -> content(main) instanceof MusicFragment);
        frames(main);
        // After back from Discover the count must match the one taken on Music, so the Discover
        // screen has removed its listener.
        assertEquals(onMusic, listeners.size());
    }
}
