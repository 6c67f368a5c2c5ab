package com.nornelix.main.activities;

import static com.nornelix.main.activities.AccountJourneyTest.drag;
import static com.nornelix.main.activities.AccountJourneyTest.drawerRow;
import static com.nornelix.main.activities.AccountJourneyTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.nornelix.main.AppHost;
import com.nornelix.main.Await;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.cache.Cache;
import com.nornelix.main.callbacks.SignUpRequestListener;
import com.nornelix.main.dataobjects.Credentials;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.fragments.ListFragmentPlaylist;
import com.nornelix.main.fragments.PlaylistFragment;
import com.nornelix.main.fragments.PlaylistSelectionFragment;
import com.nornelix.main.fragments.UserFragment;
import com.nornelix.main.views.InterceptableUserViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        drawerRow(main, 3);
        ListFragmentPlaylist staff = current(main, ListFragmentPlaylist.class);
        RecyclerView playlists = list(staff, R.id.playlistList);
        playlists.getLayoutManager().findViewByPosition(0).performClick();
        PlaylistFragment playlist = current(main, PlaylistFragment.class);
        RecyclerView likers = list(playlist, R.id.listPlaylistUser);
        likers.getLayoutManager().findViewByPosition(0).performClick();

        UserFragment anna = profile(main, "Anna Berg", "Hamburg");
        assertEquals(R.drawable.follow, icon(anna));
        tap(anna.getView(), anna.getView().findViewById(R.id.imgFollowUser));
        Await.until("the unfollow icon", () -> icon(anna) == R.drawable.unfollow);

        drawerRow(main, 0);
        UserFragment own = profile(main, "Cleo Marsh", "Berlin");
        assertEquals(View.INVISIBLE, own.getView().findViewById(R.id.imgFollowUser).getVisibility());
        View root = own.getView(), header = root.findViewById(R.id.profileHeader);
        Await.until("the tab counters", () -> "2 22 1".equals(counters(own)));
        AppHost.screenshot(main, "target/screens/profile.png");

        int full = header.getBottom(), x = root.getWidth() / 2;
        InterceptableUserViewPager pager = root.findViewById(R.id.pager);
        drag(root, root.getWidth() - 50, full + 400, 50, full + 400);
        assertEquals("a swipe turns the page", 1, pager.getCurrentItem());
        drag(root, x, full + 400, x, full - 200);
        assertTrue("the header collapses", header.getBottom() < full);
        AppHost.screenshot(main, "target/screens/profile-collapsed.png");
        drag(root, x, full, x, full + 600);
        assertEquals("the header expands", full, header.getBottom());
        tap(root, tab(root, 2));
        assertEquals("a tap on a tab turns the page", 2, pager.getCurrentItem());
        Await.until("the following list", () -> row(pager, R.id.txtUserName, "Anna Berg") != null);
        AppHost.screenshot(main, "target/screens/profile-following.png");
        tap(root, row(pager, R.id.txtUserName, "Anna Berg"));

        UserFragment followed = profile(main, "Anna Berg", "Hamburg");
        Await.until("the unfollow icon", () -> icon(followed) == R.drawable.unfollow);
        tap(followed.getView(), followed.getView().findViewById(R.id.imgFollowUser));
        Await.until("the follow icon", () -> icon(followed) == R.drawable.follow);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        UserFragment back = current(main, UserFragment.class);
        Await.until("the following counter", () -> back.getView() != null && "2 22 0".equals(counters(back)));
    }

    @Test
    public void playlistsAreCreatedInTheOwnPlaylistsTabAndFromAddToPlaylist() throws Exception {
        MainUIActivity main = newUser("Gus Reed");
        drawerRow(main, 0);
        UserFragment own = profile(main, "Gus Reed", "");
        tap(own.getView(), tab(own.getView(), 1));
        Await.until("the create row", () -> own.getView().findViewById(R.id.edtAddPlaylist) != null);
        create(own.getView(), "Rainy Commute");
        Await.until("the new playlist", () -> "Added Playlist Rainy Commute".equals(ShadowToast.getTextOfLatestToast()));
        Await.until("the playlist counter", () -> "0 1 0".equals(counters(own)) && row(own.getView(), R.id.txtPlaylistName, "Rainy Commute") != null);
        create(own.getView(), "Rainy Commute");
        assertEquals(DUPLICATE, ShadowToast.getTextOfLatestToast());

        RoboMenuItem addToPlaylist = new RoboMenuItem(R.id.containerTrackItem);
        addToPlaylist.setTitle("Add to Playlist");
        main.onContextMenuItemSelected(addToPlaylist, "1001");
        PlaylistSelectionFragment selection = current(main, PlaylistSelectionFragment.class);
        Await.until("the own playlists", () -> row(selection.getView(), R.id.txtPlaylistSelectionTitle, "Rainy Commute") != null);
        create(selection.getView(), "Rainy Commute");
        assertEquals(DUPLICATE, ShadowToast.getTextOfLatestToast());
        create(selection.getView(), "Evening Walk");
        Await.until("the new playlist in the list", () -> row(selection.getView(), R.id.txtPlaylistSelectionTitle, "Evening Walk") != null);
        assertEquals("Added Playlist Evening Walk", ShadowToast.getTextOfLatestToast());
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
        Await.until("the new account", () -> done[0]);
        return AppHost.logIn(email, "secret000");
    }

    /** The fragment on screen once it is of the given type and has its view. */
    static <T extends Fragment> T current(MainUIActivity main, Class<T> type) {
        Await.until(type.getSimpleName(), () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.frgContent);
            return type.isInstance(f) && f.getView() != null;
        });
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.frgContent));
    }

    /** A list of a fragment once its first row is there. */
    static RecyclerView list(Fragment fragment, int id) {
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
            return view != null && name.equals(text(view, R.id.txtUserName)) && location.equals(text(view, R.id.txtUserLocation))
                    && !text(view, R.id.txtUserJoinedAt).isEmpty() && avatar(view) != 0xFF9E9E9E;
        });
        return (UserFragment) main.getSupportFragmentManager().findFragmentById(R.id.frgContent);
    }

    /** The colour at the centre of the avatar the profile shows (the placeholder is grey). */
    static int avatar(View view) {
        Bitmap avatar = ((RoundedDrawable) ((ImageView) view.findViewById(R.id.imgUserImage)).getDrawable()).getSourceBitmap();
        return avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int icon(UserFragment user) {
        return shadowOf(((ImageView) user.getView().findViewById(R.id.imgFollowUser)).getDrawable()).getCreatedFromResId();
    }

    static View tab(View profile, int position) {
        return ((ViewGroup) ((ViewGroup) profile.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(position);
    }

    static String counters(UserFragment user) {
        String counters = "";
        ViewGroup tabs = user.getView().findViewById(R.id.tabs);
        for (int i = 0; tabs != null && i < ((ViewGroup) tabs.getChildAt(0)).getChildCount(); i++)
            counters += (i > 0 ? " " : "") + text(tab(user.getView(), i), R.id.txtUserPagerTabCounter);
        return counters;
    }

    /** The row of a list inside view whose text view id shows text. */
    static View row(View view, int id, String text) {
        if (view instanceof TextView && view.getId() == id && text.equals(((TextView) view).getText().toString()))
            return (View) view.getParent();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
