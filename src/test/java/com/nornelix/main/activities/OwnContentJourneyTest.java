/*
 * Journey tests for profiles and following, own playlists, profile editing, toolbar sharing and
 * incoming links, each driven through MainUIActivity as a user would, against the service that
 * AppHost.prepare starts before every test. Screens are found through static helpers: current
 * waits for a fragment type in the content frame, profile waits until a UserFragment shows a given
 * name, location, join date and a loaded avatar, row finds a list row by its shown text, and
 * counters reads the profile tab counters as one space-separated string. Gestures come from
 * AccountJourneyTest's tap, drag and frames. Several tests call AppHost.prepare mid-test and
 * launch a new activity to act as a process restart.
 */
package com.nornelix.main.activities;

import static com.nornelix.main.activities.AccountJourneyTest.centre;
import static com.nornelix.main.activities.AccountJourneyTest.drag;
import static com.nornelix.main.activities.AccountJourneyTest.frames;
import static com.nornelix.main.activities.AccountJourneyTest.drawerRow;
import static com.nornelix.main.activities.AccountJourneyTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.nornelix.main.AppHost;
import com.nornelix.main.Await;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.api.APIWrapper;
import com.nornelix.main.cache.Cache;
import com.nornelix.main.cache.cacheobjects.CacheableBitmap;
import com.nornelix.main.callbacks.SignUpRequestListener;
import com.nornelix.main.dataobjects.Credentials;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.fragments.ListFragmentPlaylist;
import com.nornelix.main.fragments.ListFragmentSearch;
import com.nornelix.main.fragments.ListFragmentTitle;
import com.nornelix.main.fragments.MusicFragment;
import com.nornelix.main.fragments.PlaylistEditFragment;
import com.nornelix.main.fragments.PlaylistFragment;
import com.nornelix.main.fragments.PlaylistSelectionFragment;
import com.nornelix.main.fragments.PostFragment;
import com.nornelix.main.fragments.UserEditFragment;
import com.nornelix.main.fragments.UserFragment;
import com.nornelix.main.fragments.UserPagerFragment;
import com.nornelix.main.trackmanagement.Playlist;
import com.nornelix.main.views.InterceptableUserViewPager;
import com.nornelix.main.fragments.DiscoverFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * J20 to J25: profiles, own playlists, profile editing, sharing and links, as a user goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnContentJourneyTest {

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void profilesShowTheUserAndFollowingChangesTheFollowingTab() throws Exception {
        MainUIActivity main = AppHost.logIn("cleo@example.com", "secret789");
        // Drawer row 3 opens a list of playlists. The first playlist, and then the first user in
        // its user list, lead to a profile that is not the logged-in user's own.
        drawerRow(main, 3);
        ListFragmentPlaylist staff = current(main, ListFragmentPlaylist.class);
        RecyclerView playlists = list(staff, R.id.playlistList);
        playlists.getLayoutManager().findViewByPosition(0).performClick();
        PlaylistFragment playlist = current(main, PlaylistFragment.class);
        RecyclerView likers = list(playlist, R.id.listPlaylistUser);
        likers.getLayoutManager().findViewByPosition(0).performClick();

        // profile waits until name, location, join date and avatar are all loaded, so the follow
        // icon is read from a finished screen.
        UserFragment anna = profile(main, "Anna Berg", "Hamburg");
        // The icon is identified by the drawable resource it was created from. The tap changes it
        // only after the service answers, hence the wait.
        assertEquals(R.drawable.follow, icon(anna));
        tap(anna.getView(), anna.getView().findViewById(R.id.imgFollowUser));
        Await.until("the unfollow icon", () -> icon(anna) == R.drawable.unfollow);

        drawerRow(main, 0);
        UserFragment own = profile(main, "Cleo Marsh", "Berlin");
        // On the own profile the follow button is hidden with INVISIBLE, not GONE, so it keeps its
        // place in the layout.
        assertEquals(View.INVISIBLE, own.getView().findViewById(R.id.imgFollowUser).getVisibility());
        View root = own.getView(), header = root.findViewById(R.id.profileHeader);
        // The counters are read in tab order. The later steps show what the second and third
        // count: a new playlist moves "0 0 0" to "0 1 0", and unfollowing moves "2 22 1" back to
        // "2 22 0".
        Await.until("the tab counters", () -> "2 22 1".equals(counters(own)));
        AppHost.screenshot(main, "target/screens/profile.png");

        // full is the header's bottom while it is expanded. Drags start 400 px below it so the
        // finger lands on the pager's content, not on the header.
        int full = header.getBottom(), x = root.getWidth() / 2;
        InterceptableUserViewPager pager = root.findViewById(R.id.pager);
        // A horizontal drag from 50 px inside the right edge to 50 px from the left must move the
        // pager exactly one page, from 0 to 1.
        drag(root, root.getWidth() - 50, full + 400, 50, full + 400);
        assertEquals("a swipe turns the page", 1, pager.getCurrentItem());
        // Dragging 600 px upwards, from full + 400 to full - 200, collapses the header. The drag
        // at 683 pulls 600 px down from full, which must restore the bottom to exactly full.
        drag(root, x, full + 400, x, full - 200);
        assertTrue("the header collapses", header.getBottom() < full);
        AppHost.screenshot(main, "target/screens/profile-collapsed.png");
        drag(root, x, full, x, full + 600);
        assertEquals("the header expands", full, header.getBottom());
        // Tab 2 lists the users followed, so the user followed above should appear there once the
        // list has loaded.
        tap(root, tab(root, 2));
        assertEquals("a tap on a tab turns the page", 2, pager.getCurrentItem());
        Await.until("the following list", () -> row(pager, R.id.txtUserName, "Anna Berg") != null);
        AppHost.screenshot(main, "target/screens/profile-following.png");
        tap(root, row(pager, R.id.txtUserName, "Anna Berg"));

        // The same user's profile opened from the following list must already show unfollow;
        // tapping it again unfollows.
        UserFragment followed = profile(main, "Anna Berg", "Hamburg");
        Await.until("the unfollow icon", () -> icon(followed) == R.drawable.unfollow);
        tap(followed.getView(), followed.getView().findViewById(R.id.imgFollowUser));
        Await.until("the follow icon", () -> icon(followed) == R.drawable.follow);
        // Back is sent as a down and an up, as a hardware key sends it. The profile underneath
        // must then show the lower following count it reloads.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        UserFragment back = current(main, UserFragment.class);
        Await.until("the following counter", () -> back.getView() != null && "2 22 0".equals(counters(back)));
    }

    @Test
    public void playlistsAreCreatedInTheOwnPlaylistsTabAndFromAddToPlaylist() throws Exception {
        // newUser gives a fresh account with no playlists, so the counters start at "0 0 0" and
        // every title is free.
        MainUIActivity main = newUser("Gus Reed");
        drawerRow(main, 0);
        UserFragment own = profile(main, "Gus Reed", "");
        // Tab 1 holds the own playlists and the row for creating one.
        tap(own.getView(), tab(own.getView(), 1));
        Await.until("the create row", () -> own.getView().findViewById(R.id.edtAddPlaylist) != null);
        create(own.getView(), "Rainy Commute");
        Await.until("the new playlist", () -> "Added Playlist Rainy Commute".equals(ShadowToast.getTextOfLatestToast()));
        Await.until("the playlist counter", () -> "0 1 0".equals(counters(own)) && row(own.getView(), R.id.txtPlaylistName, "Rainy Commute") != null);
        // The repeated title is checked without Await: the refusal toast must already be showing
        // once the tap's frames have run.
        create(own.getView(), "Rainy Commute");
        assertEquals(DUPLICATE, ShadowToast.getTextOfLatestToast());

        // The context-menu choice is delivered straight to the activity: a RoboMenuItem with the
        // track row's container id and the title "Add to Playlist", passed with track id 1001.
        RoboMenuItem addToPlaylist = new RoboMenuItem(R.id.containerTrackItem);
        addToPlaylist.setTitle("Add to Playlist");
        main.onContextMenuItemSelected(addToPlaylist, "1001");
        PlaylistSelectionFragment selection = current(main, PlaylistSelectionFragment.class);
        Await.until("the own playlists", () -> row(selection.getView(), R.id.txtPlaylistSelectionTitle, "Rainy Commute") != null);
        // The selection screen has its own create row and refuses the same duplicate; a new title
        // is added and shows up in its list.
        create(selection.getView(), "Rainy Commute");
        assertEquals(DUPLICATE, ShadowToast.getTextOfLatestToast());
        create(selection.getView(), "Evening Walk");
        Await.until("the new playlist in the list", () -> row(selection.getView(), R.id.txtPlaylistSelectionTitle, "Evening Walk") != null);
        assertEquals("Added Playlist Evening Walk", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOwnPlaylistIsRenamedReorderedTrimmedGivenACoverSavedOnUpAndDeleted() throws Exception {
        MainUIActivity main = newUser("Hana Vogt");
        Await.Result<Playlist> created = new Await.Result<>();
        // The playlist and its three tracks are set up through the data manager rather than the
        // UI. Each add waits for its answer, so the stored order is 1001, 1002, 1003.
        InformationPasser.Manager.createPlaylist("Hana Mix", created);
        String id = created.get().getPlaylistID();
        for (String track : new String[]{"1001", "1002", "1003"}) {
            Await.Result<Void> added = new Await.Result<>();
            InformationPasser.Manager.addTrackToPlaylist(id, track, InformationPasser.Manager.getAPIKey(), added);
            added.get();
        }
        drawerRow(main, 0);
        openOwnPlaylist(main, "Hana Vogt", "Hana Mix");
        assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_edit, 0));
        PlaylistEditFragment edit = current(main, PlaylistEditFragment.class);
        RecyclerView tracks = edit.getView().findViewById(R.id.listPlaylistEdit);
        // Four items means the editor list holds one header row plus the three tracks; the title
        // field must also show the playlist's name.
        Await.until("the tracks", () -> tracks.getAdapter().getItemCount() == 4 && text(edit.getView(), R.id.edtTitlePlaylistEdit).equals("Hana Mix"));
        // Draws and settles the list first, so the rows have their positions before the drag aims
        // at them.
        frames(tracks);

        ((EditText) edit.getView().findViewById(R.id.edtTitlePlaylistEdit)).setText("Hana Road Mix");
        // The drag grabs one row by its cover image and drops it on the top edge of the first
        // track's row, placing it first.
        View cover = row(tracks, R.id.txtTitle, "Lantern Code").findViewById(R.id.imgCover), first = row(tracks, R.id.txtTitle, "Harbour Lights");
        int[] from = centre(tracks, cover);
        drag(tracks, from[0], from[1], from[0], centre(tracks, first)[1] - first.getHeight() / 2);
        // Tapping the like area of one row removes that track in the editor, so only two titles
        // remain.
        tap(tracks, row(tracks, R.id.txtTitle, "Tidal Memory").findViewById(R.id.likeLayout));
        assertEquals("Lantern Code Harbour Lights", titles(tracks));

        // Position 0 is the header. Clicking it asks for a picture with ACTION_PICK for a result,
        // which the test answers with a blue picture.
        tracks.getLayoutManager().findViewByPosition(0).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(0xFF2848C8)));
        frames(tracks);
        AppHost.screenshot(main, "target/screens/playlist-edit.png");
        // Changes are saved only on Up. The stored title and track order are then read from the
        // service directly, not from the screen.
        up(main);
        Await.until("the save", () -> "Changes were saved and image was updated.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Hana Road Mix", APIWrapper.getPlaylistInfo(id).getTitle());
        // The stored ids must be 1003 then 1001: the dragged track first, the removed 1002 gone.
        assertEquals(Arrays.asList("1003", "1001"), APIWrapper.getPlaylistsTracksIDs(id, 1).getData());

        RecyclerView saved = list(openOwnPlaylist(main, "Hana Vogt", "Hana Road Mix"), R.id.listPlaylist);
        // The colour test allows for JPEG loss and scaling: the picked colour has red 40, green 72
        // and blue 200, so blue above 150 with red below 100 identifies it.
        Await.until("the saved order and cover", () -> "Lantern Code Harbour Lights".equals(titles(saved))
                && Color.blue(header(saved)) > 150 && Color.red(header(saved)) < 100);
        AppHost.screenshot(main, "target/screens/playlist.png");
        assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_edit, 0));
        PlaylistEditFragment again = current(main, PlaylistEditFragment.class);
        // Deleting from the editor returns to the own profile, where the playlist counter must
        // drop back to zero.
        again.getView().findViewById(R.id.lytDeletePlaylistEdit).performClick();
        Await.until("the deletion", () -> "Deleted playlist.".equals(ShadowToast.getTextOfLatestToast()));
        UserFragment back = profile(main, "Hana Vogt", "");
        Await.until("the playlist counter", () -> "0 0 0".equals(counters(back)));
    }

    /** From the own profile: the Playlists tab, the playlist's row, its screen with its title and toolbar Edit. */
    static PlaylistFragment openOwnPlaylist(MainUIActivity main, String user, String title) {
        UserFragment own = profile(main, user, "");
        tap(own.getView(), tab(own.getView(), 1));
        Await.until("the playlist row", () -> row(own.getView(), R.id.txtPlaylistName, title) != null);
        tap(own.getView(), row(own.getView(), R.id.txtPlaylistName, title));
        PlaylistFragment playlist = current(main, PlaylistFragment.class);
        // The wait also covers the visible Edit action, because callers choose that action as soon
        // as this returns.
        Await.until("the playlist's title and its Edit", () -> title.equals(text(playlist.getView(), R.id.txtPlaylistTitle))
                && shadowOf(main).getOptionsMenu().findItem(R.id.action_edit).isVisible());
        return playlist;
    }

    /** The colour at the centre of a playlist list's header artwork. */
    static int header(RecyclerView list) {
        Drawable artwork = ((ImageView) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.imgPlaylistHeader)).getDrawable();
        // Only a BitmapDrawable gives a pixel. Anything else returns 0, whose blue channel fails
        // the callers' checks, so Await keeps polling until the artwork has loaded.
        if (!(artwork instanceof BitmapDrawable))
            return 0;
        Bitmap bitmap = ((BitmapDrawable) artwork).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void theOwnProfileIsEditedSavedAndShownAndDiscardLeavesIt() throws Exception {
        MainUIActivity main = newUser("Ida Stone");
        drawerRow(main, 0);
        profile(main, "Ida Stone", "");
        View form = editProfile(main);
        Await.until("the form filled in", () -> "Ida Stone".equals(text(form, R.id.edtUserName)));
        type(form, R.id.edtUserLocation, "Nowhere");
        // Discard must bring back the profile with an empty location, showing that the typed value
        // was dropped.
        form.findViewById(R.id.btnUserDiscard).performClick();
        profile(main, "Ida Stone", "");

        View again = editProfile(main);
        Await.until("the form filled in", () -> "Ida Stone".equals(text(again, R.id.edtUserName)));
        // A five-character password is refused at once, with the range in the toast, before any
        // request is made.
        type(again, R.id.edtUserPassword, "short");
        again.findViewById(R.id.btnUserSave).performClick();
        assertEquals("Please enter a password containing between 6 and 100 characters.", ShadowToast.getTextOfLatestToast());
        type(again, R.id.edtUserName, "Ida Stone-Lund");
        type(again, R.id.edtUserLocation, "Oslo");
        type(again, R.id.edtUserDescription, "Sings in a choir.");
        type(again, R.id.edtUserEmail, "ida.lund@example.com");
        type(again, R.id.edtUserPassword, "newsecret1");
        // Tapping the avatar starts a picker for a result. The green picture returned (red 48,
        // green 160, blue 64) is what the saved profile must show.
        again.findViewById(R.id.imgUserProfile).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(0xFF30A040)));
        AppHost.screenshot(main, "target/screens/profile-edit.png");
        again.findViewById(R.id.btnUserSave).performClick();

        // The save is checked on screen through name, location and avatar colour, then at the
        // service: the description through getUser, and the new email and password by logging in
        // with them.
        UserFragment saved = profile(main, "Ida Stone-Lund", "Oslo");
        Await.until("the picked avatar", () -> Color.green(avatar(saved.getView())) > 130 && Color.red(avatar(saved.getView())) < 100);
        assertEquals("Sings in a choir.", APIWrapper.getUser(saved.getUserId()).getInformation());
        assertEquals(saved.getUserId(), APIWrapper.login("ida.lund@example.com", "newsecret1").getUserID());
    }

    /** Toolbar Edit on the own profile: the edit form. */
    static View editProfile(MainUIActivity main) {
        // performIdentifierAction returns false when no item handles the id, so the assertion
        // stops the test if Edit is missing from the menu.
        assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_edit, 0));
        return current(main, UserEditFragment.class).getView();
    }

    /**
     * Only sets the text; no key events are sent, so code that listens for keys is not triggered.
     */
    static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void toolbarShareSendsTheCurrentScreensTextAndLink() throws Exception {
        MainUIActivity main = AppHost.logIn("anna@example.com", "secret123");
        drawerRow(main, 3);
        list(current(main, ListFragmentPlaylist.class), R.id.playlistList).getLayoutManager().findViewByPosition(0).performClick();
        RecyclerView tracks = list(current(main, PlaylistFragment.class), R.id.listPlaylist);
        // On a playlist screen the share text ends with that playlist's link.
        assertEquals("Check out this playlist on Songbird! http://www.songbird.example/playlists/501/", share(main));

        Await.until("the tracks", () -> row(tracks, R.id.txtTitle, "Harbour Lights") != null);
        // Clicking the row starts the track in the player bar, so the player can be opened on this
        // track.
        row(tracks, R.id.txtTitle, "Harbour Lights").performClick();
        View player = main.findViewById(R.id.frg_player_container);
        player.findViewById(R.id.imgbtnPlay).performClick(); // paused, it stays on this track
        frames(tracks);
        // A tap on the player bar's title opens the full player, whose share text names the track
        // instead of the playlist.
        tap(player, player.findViewById(R.id.txt_title));
        assertEquals("Check out \"Night Signals - Harbour Lights\" on Tunebox! http://www.tunebox.example/2015/03/night-signals-harbour-lights", share(main));
        // Only a key-down is sent here. Once the full player closes, sharing falls back to the
        // playlist's text.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frames(player);
        assertEquals("Check out this playlist on Songbird! http://www.songbird.example/playlists/501/", share(main));

        drawerRow(main, 0);
        profile(main, "Anna Berg", "Hamburg");
        // the profile's Likes tab, a favorites list, shares the user's link last
        assertEquals("Check out my favorites on Songsprout! http://www.songsprout.example/user/anna", share(main));

        ((SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery("rain", true);
        // Submitting the query in the toolbar's search view opens the search results; the share
        // text then carries the query.
        Await.until("the search results", () -> row(current(main, ListFragmentSearch.class).getView(), R.id.txtItemPrimary, "Neon Rain") != null);
        assertEquals("Check out my search for \"rain\"! http://www.tunesite.example/search/rain/", share(main));

        drawerRow(main, 2);
        View music = current(main, MusicFragment.class).getView();
        // Tab 2 of the music screen lists genres; opening one shows its titles, and the share text
        // names the genre.
        tap(music, tab(music, 2));
        Await.until("the genres", () -> row(music, R.id.txtGenre, "Electronic") != null);
        row(music, R.id.txtGenre, "Electronic").performClick();
        current(main, ListFragmentTitle.class);
        assertEquals("Check out Electronic on Songsprout! http://www.songsprout.example/music/electronic", share(main));
    }

    /** Toolbar Share: the text of the intent the chooser is started with. */
    static String share(MainUIActivity main) {
        // Idles first, so a screen change still queued has updated the menu and its share text
        // before Share is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_share, 0));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, and its EXTRA_TEXT is the text
        // the user would send.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void eachLinkTheAppSharesOpensItsScreenInTheRunningAppAndOnAColdStart() throws Exception {
        // A LinkedHashMap keeps the links in insertion order, so the running activity goes through
        // them in a fixed sequence, each followed by a cold start.
        Map<String, Predicate<MainUIActivity>> links = new LinkedHashMap<>();
        links.put("http://www.songblog.example/2015/03/night-signals-harbour-lights", main -> shows(main, PostFragment.class)
                && text(main.findViewById(R.id.frgContent), R.id.postTitle).contains("Harbour Lights"));
        links.put("http://www.tunesite.example/search/rain/", main -> shows(main, ListFragmentSearch.class)
                && row(main.findViewById(R.id.frgContent), R.id.txtItemPrimary, "Neon Rain") != null);
        links.put("http://www.songsprout.example/popular", main -> page(main) == 1);
        links.put("http://www.songsprout.example/music", main -> page(main) == 0);
        links.put("http://www.songsprout.example/music/jazz", main -> shows(main, ListFragmentTitle.class)
                && row(main.findViewById(R.id.frgContent), R.id.txtTitle, "Blue Hours") != null);
        links.put("http://www.nornelix.com/user/ben/", main -> shows(main, UserFragment.class)
                && "Ben Okafor".equals(text(main.findViewById(R.id.frgContent), R.id.txtUserName)));
        links.put("http://www.songbird.example/playlists", main -> shows(main, ListFragmentPlaylist.class)
                && row(main.findViewById(R.id.frgContent), R.id.txtPlaylistName, "Morning Drive") != null);
        links.put("http://www.tunebox.example/playlists/502/", main -> shows(main, PlaylistFragment.class)
                && "Rainy Day Jazz".equals(text(main.findViewById(R.id.frgContent), R.id.txtPlaylistTitle)));

        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityController<MainUIActivity> running = null;
        for (Map.Entry<String, Predicate<MainUIActivity>> link : links.entrySet()) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getKey())).addCategory(Intent.CATEGORY_BROWSABLE);
            ResolveInfo handler = packages.resolveActivity(view, 0);
            // Each link must resolve to MainUIActivity through the manifest's filters with
            // CATEGORY_BROWSABLE, as a browser would resolve it. A null handler fails this
            // assertion, with the link as its message, before the next line uses it.
            assertEquals(link.getKey(), MainUIActivity.class.getName(), handler == null ? null : handler.activityInfo.name);
            view.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
            // The first link creates the activity; every later one arrives through newIntent on
            // that same instance, as for an app that is already running.
            if (running == null) {
                running = Robolectric.buildActivity(MainUIActivity.class, view).setup();
            } else
                running.newIntent(view);
            MainUIActivity main = running.get();
            Await.until(link.getKey(), () -> link.getValue().test(main));

            // prepare resets the app's static state, then a separate activity is launched with the
            // same intent, as the first screen of a new process.
            AppHost.prepare();
            MainUIActivity cold = AppHost.launch(view);
            Await.until(link.getKey() + " on a cold start", () -> link.getValue().test(cold));
        }
    }

    @Test
    public void aColdStartFromALinkAfterLogInKeepsTheUserLoggedIn() throws Exception {
        AppHost.logIn("anna@example.com", "secret123");
        // The reset drops the logged-in data manager, so the user shown in the drawer afterwards
        // must come back from what the app stored at log-in.
        AppHost.prepare();
        MainUIActivity cold = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.nornelix.com/user/ben/"))
                .setClass(RuntimeEnvironment.getApplication(), MainUIActivity.class));
        Await.until("Ben's profile", () -> shows(cold, UserFragment.class));
        RecyclerView drawer = cold.findViewById(R.id.drawerList);
        Await.until("the user's name in the drawer header", () -> "Anna Berg".equals(text(drawer.getLayoutManager().findViewByPosition(0), R.id.txtUserName)));
        // Drawer row 4 opens the logged-in user's favorites, which must list one of that user's
        // titles.
        drawerRow(cold, 4);
        Await.until("Anna's favorites", () -> shows(cold, ListFragmentTitle.class)
                && row(cold.findViewById(R.id.frgContent), R.id.txtTitle, "Lantern Code") != null);
    }

    static boolean shows(MainUIActivity main, Class<? extends Fragment> type) {
        // Unlike current, this checks once and never waits, so it can be used inside polling
        // predicates.
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.frgContent);
        return type.isInstance(f) && f.getView() != null;
    }

    /** The page a music screen shows, -1 for another screen. */
    static int page(MainUIActivity main) {
        // The music screen's pager index picks the page: the links above expect 0 for the music
        // page and 1 for the popular one.
        return shows(main, MusicFragment.class) ? ((ViewPager) main.findViewById(R.id.frgContent).findViewById(R.id.pager)).getCurrentItem() : -1;
    }

    private static final String DUPLICATE = "A Playlist with that name already exists. Please choose another name.";

    /** Types a title into the create row of a playlist list and taps its add button. */
    static void create(View screen, String title) {
        ((EditText) screen.findViewById(R.id.edtAddPlaylist)).setText(title);
        tap(screen, screen.findViewById(R.id.imgAddPlaylist));
    }

    /** Signs a new account up (through the data layer) and logs it in on the login screen. */
    static MainUIActivity newUser(String name) throws Exception {
        String email = name.toLowerCase().replace(' ', '.') + "@example.com";
        // A new Cache is installed as the data manager so signUp can run before any screen exists;
        // prepare does not run here and the sign-up uses this instance.
        InformationPasser.Manager = new Cache(RuntimeEnvironment.getApplication(), null);
        boolean[] done = {false};
        InformationPasser.Manager.signUp(new Credentials(name, email, "secret000"), new SignUpRequestListener() {
            @Override
            public void SignUpSuccessful() {
                done[0] = true;
            }

            @Override
            public void SignUpFailure(HDServerRequestException e) {
                throw new AssertionError(e);
            }
        });
        // done is a one-element array so the anonymous listener can set it. The wait ends only on
        // success.
        Await.until("the new account", () -> done[0]);
        return AppHost.logIn(email, "secret000");
    }

    static String titles(RecyclerView tracks) {
        String titles = "";
        // Child 0 is the header, so reading starts at 1. Rows are read by adapter position,
        // bounded by the number of attached children, so a header plus two rows gives the two
        // titles joined by one space.
        for (int i = 1; i < tracks.getChildCount(); i++)
            titles += (i > 1 ? " " : "") + text(tracks.getLayoutManager().findViewByPosition(i), R.id.txtTitle);
        return titles;
    }

    /** A picture the device's picker hands back: a content Uri the host serves a small JPEG of one colour for. */
    static Uri picture(int colour) {
        // A 64x64 bitmap of one colour is compressed to JPEG at quality 95. The Uri ends with the
        // colour in hex, so different colours get different Uris, and each open of the Uri reads
        // the same bytes from a new stream.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        Uri uri = Uri.parse("content://media/external/images/media/" + Integer.toHexString(colour));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        return uri;
    }

    /** A tap on the toolbar's Up arrow. */
    static void up(MainUIActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The Up arrow has no id, so it is found as the ImageButton whose drawable is the
        // toolbar's navigation icon; every matching child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton && ((ImageButton) toolbar.getChildAt(i)).getDrawable() == toolbar.getNavigationIcon())
                toolbar.getChildAt(i).performClick();
    }

    /** The fragment on screen once it is of the given type and has its view. */
    static <T extends Fragment> T current(MainUIActivity main, Class<T> type) {
        // Waits for both the type and a created view, so a fragment still being replaced, or one
        // without its view yet, is never returned.
        Await.until(type.getSimpleName(), () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.frgContent);
            return type.isInstance(f) && f.getView() != null;
        });
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.frgContent));
    }

    /** A list of a fragment once its first row is there. */
    static RecyclerView list(Fragment fragment, int id) {
        // The fragment's view must already exist; the wait ends once the list has an item at
        // position 0.
        Await.until("the list's rows", () -> {
            RecyclerView list = fragment.getView().findViewById(id);
            return list != null && list.getLayoutManager().findViewByPosition(0) != null;
        });
        return fragment.getView().findViewById(id);
    }

    /** The profile on screen once it shows the user's name, location, joined date and avatar. */
    static UserFragment profile(MainUIActivity main, String name, String location) {
        Await.until(name + "'s profile", () -> {
            Fragment user = main.getSupportFragmentManager().findFragmentById(R.id.frgContent);
            View view = user instanceof UserFragment ? user.getView() : null;
            // Waiting for an avatar colour other than the placeholder's shows that the image
            // request has finished, not only the text fields.
            return view != null && name.equals(text(view, R.id.txtUserName)) && location.equals(text(view, R.id.txtUserLocation))
                    && !text(view, R.id.txtUserJoinedAt).isEmpty() && avatar(view) != 0xFF9E9E9E;
        });
        return (UserFragment) main.getSupportFragmentManager().findFragmentById(R.id.frgContent);
    }

    /** The colour at the centre of the avatar the profile shows (the placeholder is grey). */
    static int avatar(View view) {
        // The image view must hold a RoundedDrawable; its source bitmap is sampled at the centre
        // to tell the picked avatar from the placeholder.
        Bitmap avatar = ((RoundedDrawable) ((ImageView) view.findViewById(R.id.imgUserImage)).getDrawable()).getSourceBitmap();
        return avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int icon(UserFragment user) {
        // Reads the drawable resource id that the Robolectric shadow recorded when the drawable
        // was created, so the check does not depend on comparing drawable objects.
        return shadowOf(((ImageView) user.getView().findViewById(R.id.imgFollowUser)).getDrawable()).getCreatedFromResId();
    }

    static View tab(View profile, int position) {
        // The tab views are the children of the first child of the tabs view, in tab order;
        // position 1 is the playlists tab and 2 the following tab in these tests.
        return ((ViewGroup) ((ViewGroup) profile.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(position);
    }

    static String counters(UserFragment user) {
        String counters = "";
        ViewGroup tabs = user.getView().findViewById(R.id.tabs);
        // Returns an empty string while the tabs view is missing, so polling on counters simply
        // keeps waiting.
        for (int i = 0; tabs != null && i < ((ViewGroup) tabs.getChildAt(0)).getChildCount(); i++)
            counters += (i > 0 ? " " : "") + text(tab(user.getView(), i), R.id.txtUserPagerTabCounter);
        return counters;
    }

    /** The row of a list inside view whose text view id shows text. */
    static View row(View view, int id, String text) {
        // Searches depth first and returns the first match. On a match it climbs to the ancestor
        // whose parent is a RecyclerView, that is the row itself, so the text must lie inside a
        // list.
        if (view instanceof TextView && view.getId() == id && text.equals(((TextView) view).getText().toString())) {
            while (!(view.getParent() instanceof RecyclerView))
                view = (View) view.getParent();
            return view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void aProfileLeftBeforeItsAnswersCrashNothingAndLeavesNoPages() throws Exception {
        MainUIActivity main = AppHost.logIn("anna@example.com", "secret123");
        // Opens the profile of user 2 through the activity's click handler, passing no view.
        main.onClickUserItem(null, "2");
        // Runs only as many looper tasks as it takes for the profile and its pager fragment to
        // have views, leaving the profile's other answers still queued.
        until(() -> {
            Fragment user = main.getSupportFragmentManager().findFragmentById(R.id.frgContent);
            Fragment pages = user instanceof UserFragment ? user.getChildFragmentManager().findFragmentById(R.id.viewpager) : null;
            // The pager fragment is looked up among the profile's child fragments first, then in
            // the activity's own manager.
            pages = pages != null ? pages : main.getSupportFragmentManager().findFragmentById(R.id.viewpager);
            return user instanceof UserFragment && user.getView() != null && pages != null && pages.getView() != null;
        });
        leave(main);
        // After Back, no UserPagerFragment may remain in the activity's fragment manager.
        assertFalse(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof UserPagerFragment));
        Await.Result<CacheableBitmap> avatar = new Await.Result<>();
        // Fetches the same avatar again once the answers for the closed profile have been
        // delivered; isRecyclable becoming true shows that no view still holds the bitmap.
        main.Manager.requestUserAvatar("2", 150, avatar);
        // the fetch itself holds the bitmap until it is written to the disk cache
        CacheableBitmap bitmap = avatar.get();
        Await.until("the avatar held by no view", bitmap::isRecyclable);
    }

    @Test
    public void addToPlaylistAddsItsOwnTrackOnceTheScreenIsRecreated() throws Exception {
        newUser("Lee Park");
        Await.Result<Playlist> created = new Await.Result<>();
        InformationPasser.Manager.createPlaylist("Lee Mix", created);
        String id = created.get().getPlaylistID();
        // The reset and the plain intent act as a restart after log-in; the activity must find the
        // stored user by itself.
        AppHost.prepare();
        ActivityController<MainUIActivity> running = Robolectric.buildActivity(MainUIActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainUIActivity.class)).setup();
        RoboMenuItem addToPlaylist = new RoboMenuItem(R.id.containerTrackItem);
        addToPlaylist.setTitle("Add to Playlist");
        // Two selections are opened, for tracks 1001 and 1002. Back returns to the first, which
        // must keep track 1001 as its own through the recreation below.
        running.get().onContextMenuItemSelected(addToPlaylist, "1001");
        PlaylistSelectionFragment first = current(running.get(), PlaylistSelectionFragment.class);
        running.get().onContextMenuItemSelected(addToPlaylist, "1002");
        Await.until("the second selection", () -> current(running.get(), PlaylistSelectionFragment.class) != first);
        running.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        running.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Await.until("the first selection", () -> current(running.get(), PlaylistSelectionFragment.class) == first);

        // recreate destroys the activity and builds a new one from its saved state, so the
        // selection fragment is restored rather than carried over as the same instance.
        running.recreate();
        MainUIActivity main = running.get();
        PlaylistSelectionFragment selection = current(main, PlaylistSelectionFragment.class);
        Await.until("the own playlists", () -> row(selection.getView(), R.id.txtPlaylistSelectionTitle, "Lee Mix") != null);
        frames(selection.getView());
        tap(selection.getView(), row(selection.getView(), R.id.txtPlaylistSelectionTitle, "Lee Mix"));
        Await.until("the track added", () -> "Added Harbour Lights to Lee Mix.".equals(ShadowToast.getTextOfLatestToast()));
        // The playlist must hold only 1001: the restored selection added its own track, not the
        // 1002 of the later selection.
        assertEquals(Arrays.asList("1001"), APIWrapper.getPlaylistsTracksIDs(id, null).getData());
    }

    /** Runs the main looper's tasks one by one until the screen is there, answers still on their way left queued. */
    private static void until(java.util.function.BooleanSupplier shown) throws InterruptedException {
        // Unlike Await.until, which idles the whole queue on each pass, this runs one task at a
        // time and sleeps only while the queue is empty, so the condition is checked between tasks
        // and later replies stay unprocessed.
        for (long end = System.currentTimeMillis() + 15000; !shown.getAsBoolean(); ) {
            // The timeout is checked before every step, so a screen that never appears fails the
            // test within 15 seconds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.sleep(5);
            else
                shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Back at once, and two seconds for the answers in flight. */
    private static void leave(MainUIActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Completes the Back navigation at once. The two seconds are then spent in Await.until,
        // which idles the looper, so answers that arrive after the profile has gone are delivered
        // during this wait.
        main.getSupportFragmentManager().executePendingTransactions();
        long end = System.currentTimeMillis() + 2000;
        Await.until("the answers", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void aUserLinkThatNamesNoUserLeavesTheAppOnItsFirstScreen() throws Exception {
        // A user link with no name after the path launches the app as a cold start, and the app
        // must end on the Discover screen.
        MainUIActivity cold = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.nornelix.com/user"))
                .setClass(RuntimeEnvironment.getApplication(), MainUIActivity.class));
        Await.until("Discover", () -> shows(cold, DiscoverFragment.class));
    }
}
