/*
 * Runs the app's player end to end under Robolectric, starting from a logged-in main screen whose
 * discover lists have loaded. Each test taps rows or dispatches raw touch events, then waits with
 * Await.until and idles the main looper so that the activity's MusicPlayerControl service, the
 * mini and fullscreen player views, the notification and the media session can settle. It then
 * asserts on the service's state and the visible texts. The system's side is played by hand:
 * started-service intents recorded by the shadow application are replayed into the service, the
 * session's callback stub is called by reflection, and audio focus and call state changes go
 * through shadows. Listening events and likes are read back from the music service stub.
 */
package com.nornelix.main.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nornelix.main.AppHost;
import com.nornelix.main.Await;
import com.nornelix.main.R;
import com.nornelix.main.activities.MainUIActivity;
import com.nornelix.main.enums.PlayerState;
import com.nornelix.main.fragments.PlaylistSelectionFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import musicstub.MusicServiceStub;

/**
 * J16 to J19: the player as a new user meets it from the main screen, through MusicPlayerControl.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.PHONE)
public class PlayerJourneyTest {

    /**
     * The activity under test, whose mPlayerService field gives the bound service; setUp fills it
     * from logIn, and the crash test swaps in its own activity and then the recreated one.
     */
    private MainUIActivity main;

    /**
     * Waits until both discover lists exist and each holds more than one row, because tap() and
     * the row positions the tests use need those rows present.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        main = AppHost.logIn("anna@example.com", "secret123");
        // list() is checked for null before getAdapter, since it returns null until the container
        // frame has been inflated.
        Await.until("the discover lists", () -> list(R.id.discover_list_new) != null && list(R.id.discover_list_hot) != null
                && list(R.id.discover_list_new).getAdapter().getItemCount() > 1 && list(R.id.discover_list_hot).getAdapter().getItemCount() > 1);
    }

    @Test
    public void aTappedTrackPlaysItsListInTheMiniPlayer() {
        // New Music starts 1005, 1004 (no stream), 1003, 1002, 1001
        tap(R.id.discover_list_new, 1);
        // Row 1 has no stream, so the tap only toasts, and the player is then awaited on the track
        // after it in the list.
        assertEquals("This Song is currently not available. We're working on it!", ShadowToast.getTextOfLatestToast());
        awaitPlaying("Lantern Code");
        assertEquals("Night Signals", text(R.id.txt_artist));
        ProgressBar progress = main.findViewById(R.id.mp_seek_bar);
        // Idling 600 ms of looper time lets playback run, so the progress is neither at its start
        // nor at its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Await.until("the progress", () -> progress.getProgress() > 0 && progress.getProgress() < 1000);

        View play = main.findViewById(R.id.imgbtnPlay);
        // The play button's background resource shows which action a click will take: pause while
        // playing, play while paused.
        assertEquals(R.drawable.miniplayer_pause, shadowOf(play.getBackground()).getCreatedFromResId());
        play.performClick();
        assertEquals(PlayerState.PAUSED, main.mPlayerService.getCurrentState());
        assertEquals(R.drawable.miniplayer_play, shadowOf(play.getBackground()).getCreatedFromResId());
        play.performClick();
        assertEquals(PlayerState.PLAYING, main.mPlayerService.getCurrentState());

        // The next and previous buttons are found by their label inside the mini player container.
        button(R.string.btn_next).performClick();
        awaitPlaying("Tidal Memory");
        button(R.string.btn_previous).performClick();
        awaitPlaying("Lantern Code");
        // back to 1004, which the stream host does not serve, and on at once: its late answer only toasts
        int toasts = ShadowToast.shownToastCount();
        // Previous and then next at once leaves the unstreamable track before its answer comes, so
        // the answer only toasts "Song not available" and Lantern Code stays on.
        button(R.string.btn_previous).performClick();
        button(R.string.btn_next).performClick();
        Await.until("the answer for 1004", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Song not available", ShadowToast.getTextOfLatestToast());
        awaitPlaying("Lantern Code");

        // a track's end moves on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        awaitPlaying("Tidal Memory");

        // the charts end with 1029 and 1013 (no stream): after 1029 the list runs out and the genie plays
        RecyclerView charts = list(R.id.discover_list_hot);
        // The tapped index is the second to last, e.g. index 28 of 30 rows, because the last row
        // has no stream.
        int last = charts.getAdapter().getItemCount() - 2;
        tap(R.id.discover_list_hot, last);
        // The position check confirms the service is playing the tapped index and not a neighbour.
        Await.until("the last chart", () -> main.mPlayerService.getCurrentState() == PlayerState.PLAYING
                && main.mPlayerService.getTotalPlaylistPosition() == last);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // A playlist of size 1 marks the genie track that replaces the finished list.
        Await.until("the genie track", () -> main.mPlayerService.getCurrentState() == PlayerState.PLAYING
                && main.mPlayerService.getCurrentPlaylist().getSize() == 1);
        assertEquals(main.mPlayerService.getCurrentTrack().getTitle(), text(R.id.txt_title));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMiniPlayerOpensTheFullscreenPlayerAndComesBack() throws Exception {
        // HD Charts: 1018 Smoke Rings, 1025 Chrome Shadows, 1010 Concrete Lullaby, 1017 Quiet Avenue
        tap(R.id.discover_list_hot, 2);
        awaitPlaying("Concrete Lullaby");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The 300 ms idle lets the mini player finish appearing before the screenshot.
        AppHost.screenshot(main, "target/player-mini.png");

        // a tap on the mini player opens the fullscreen player
        View container = main.findViewById(R.id.frg_player_container);
        // Down and up at the same point, 50 ms apart and sharing one down time, make a tap rather
        // than a drag.
        long tap = SystemClock.uptimeMillis();
        dispatch(container, tap, tap, MotionEvent.ACTION_DOWN, 100, 40);
        dispatch(container, tap, tap + 50, MotionEvent.ACTION_UP, 100, 40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ViewPager covers = main.findViewById(R.id.fullscreen_cover_pager);
        View fullscreen = (View) covers.getParent();
        // The mini player container is back at zero translation once the fullscreen player is
        // open.
        assertEquals(0f, container.getTranslationY(), 0f);
        Await.until("the cover", () -> "Concrete Lullaby".equals(pageText(covers, R.id.fp_page_txt_title)));
        Await.until("the blurred background", () -> fullscreen.findViewById(R.id.fp_cover_background).getBackground() != null);
        // The short track's total duration shows as 00:01.
        assertEquals("00:01", ((TextView) fullscreen.findViewById(R.id.fp_total_duration)).getText().toString());
        // the host draws no frames, so the mini player's finished slide-in would be drawn at its start
        container.clearAnimation();
        AppHost.screenshot(main, "target/player-fullscreen.png");

        // swiping the covers plays the previous and the next tracks; back at the first, forward again
        swipe(covers, -1);
        awaitCover(covers, "Chrome Shadows");
        swipe(covers, -1);
        awaitCover(covers, "Smoke Rings");
        swipe(covers, 1);
        awaitCover(covers, "Chrome Shadows");
        swipe(covers, 1);
        awaitCover(covers, "Concrete Lullaby");

        // paused, the seek bar moves the track and the player stays paused (a 1.5 s track ends soon otherwise)
        fullscreen.findViewById(R.id.imgbtnPlay).performClick();
        assertEquals(PlayerState.PAUSED, main.mPlayerService.getCurrentState());
        SeekBar seekBar = fullscreen.findViewById(R.id.fp_seek_bar);
        long now = SystemClock.uptimeMillis();
        // Three events share one down time: down at x 10, a move to the middle and an up there, 20
        // ms apart. On the 1.5 s track the middle is about 750 ms, which is checked with 100 ms of
        // tolerance.
        for (int i = 0; i <= 2; i++)
            dispatch(seekBar, now, now + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    i == 0 ? 10 : seekBar.getWidth() / 2f, seekBar.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(PlayerState.PAUSED, main.mPlayerService.getCurrentState());
        assertTrue(Math.abs(main.mPlayerService.getPosition() - 750) < 100);
        // 750 ms is still under a second, so the current time reads 00:00.
        assertEquals("00:00", ((TextView) fullscreen.findViewById(R.id.fp_current_duration)).getText().toString());

        // the heart undoes Anna's like of this track; the SoundCloud button opens its backlink
        page(covers).findViewById(R.id.fp_like_track).performClick();
        Await.until("the like undone", () -> !stub("/users/1/likes/tracks?ids_only=1").contains("\"1010\""));
        Await.until("the SoundCloud button", () -> page(covers).findViewById(R.id.fp_sc_button).getVisibility() == View.VISIBLE);
        page(covers).findViewById(R.id.fp_sc_button).performClick();
        // The backlink opens as an activity started with the track's link as its data.
        Intent link = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals("https://audio-host.example/mara-quell/concrete-lullaby", link.getDataString());

        // dragging the covers down brings the mini player back, which follows the next track
        long down = SystemClock.uptimeMillis();
        // Five events at x 600 drag down from y 1000 to y 2200 in steps of 300, far enough to
        // close the fullscreen player.
        for (int i = 0; i <= 4; i++)
            dispatch(container, down, down + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 600, 1000 + i * 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The pager being gone shows the fullscreen player was removed, not just hidden.
        assertNull(main.findViewById(R.id.fullscreen_cover_pager));
        button(R.string.btn_next).performClick();
        awaitPlaying("Quiet Avenue");
        ProgressBar progress = main.findViewById(R.id.mp_seek_bar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Await.until("the progress", () -> progress.getProgress() > 0 && progress.getProgress() < 1000);
        assertEquals("Juno Blackwell Trio", text(R.id.txt_artist));

        // dragging the mini player up opens the fullscreen player again; Add leads to the playlist choice
        long up = SystemClock.uptimeMillis();
        // The same five-step drag goes upward from y 40 to y -1960 and reopens the fullscreen
        // player.
        for (int i = 0; i <= 4; i++)
            dispatch(container, up, up + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, 40 - i * 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The pager's parent is the fullscreen player's root, where the Add button is searched
        // for.
        View again = (View) main.findViewById(R.id.fullscreen_cover_pager).getParent();
        find(again, main.getString(R.string.btn_add)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Add replaces the content fragment with the playlist choice, while the mini player keeps
        // showing the current track.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frgContent) instanceof PlaylistSelectionFragment);
        assertEquals(main.mPlayerService.getCurrentTrack().getTitle(), text(R.id.txt_title));
    }

    @Test
    public void theNotificationAndTheSystemControlThePlayer() throws Exception {
        tap(R.id.discover_list_new, 2);
        awaitPlaying("Lantern Code");
        MusicPlayerControl service = main.mPlayerService;
        // The notification's big RemoteViews are applied to real views, so its texts can be read
        // and its buttons clicked.
        View notification = notification().bigContentView.apply(main.getApplication(), null);
        assertEquals("Lantern Code", ((TextView) notification.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("Night Signals", ((TextView) notification.findViewById(R.id.txt_artist)).getText().toString());

        // its buttons reach the service
        press(service, R.id.imgbtnPlay);
        assertEquals(PlayerState.PAUSED, service.getCurrentState());
        press(service, R.id.imgbtnPlay);
        assertEquals(PlayerState.PLAYING, service.getCurrentState());
        press(service, R.id.imgbtnSkip);
        awaitPlaying("Tidal Memory");
        press(service, R.id.imgbtnPrevious);
        awaitPlaying("Lantern Code");
        // tapping it brings the main screen forward
        notification().contentIntent.send();
        Intent forward = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(MainUIActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals(MainUIActivity.INTENT_ACTION_NOTIFICATION, forward.getAction());

        // the media session's controls
        session(service, "onPause");
        assertEquals(PlayerState.PAUSED, service.getCurrentState());
        session(service, "onPlay");
        assertEquals(PlayerState.PLAYING, service.getCurrentState());
        session(service, "onNext");
        awaitPlaying("Tidal Memory");
        session(service, "onPrevious");
        awaitPlaying("Lantern Code");

        // audio focus: a loss pauses, the gain resumes; a call takes focus and its end resumes
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) main.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlayerState.PAUSED, service.getCurrentState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlayerState.PLAYING, service.getCurrentState());
        // A call that rings during a transient loss keeps the player paused; the call's end, once
        // the looper has run, resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(PlayerState.PAUSED, service.getCurrentState());
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerState.PLAYING, service.getCurrentState());

        // a media button reaches MusicIntentReceiver, which hands it on as the same action
        MusicIntentReceiver receiver = Robolectric.buildService(MusicIntentReceiver.class).create().get();
        receiver.onStartCommand(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)), 0, 1);
        deliver(service);
        awaitPlaying("Tidal Memory");

        // stop ends the notification and the mini player slides away
        press(service, R.id.imgbtnStop);
        assertEquals(PlayerState.STOPPED, service.getCurrentState());
        assertTrue(shadowOf(service).isForegroundStopped());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.frg_player_container).getVisibility());
    }

    @Test
    public void listeningReachesTheServiceAsEventsWithTheUsersId() throws Exception {
        // Events are cleared first, so only the events from this test can satisfy the final wait.
        MusicServiceStub.clearEvents();
        // the recommendation is playlist 505: 1029, 1010, 1021, 1002, 1013 (no stream)
        Await.until("the recommendation", () -> main.findViewById(R.id.txtDiscoverTitle) != null
                && ((TextView) main.findViewById(R.id.txtDiscoverTitle)).getText().length() > 0);
        main.findViewById(R.id.lytDiscoverRecommendation).performClick();
        Await.until("1029 playing", () -> main.mPlayerService.getCurrentState() == PlayerState.PLAYING);
        String first = main.mPlayerService.getCurrentTrack().getTrackID();
        // a play counts 200 ms after it starts, a skip once 200 ms have been heard
        long counted = System.currentTimeMillis() + 1000;
        Await.until("the play counted", () -> System.currentTimeMillis() > counted);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // This first next skips the first track after more than 200 ms of it has been heard, which
        // records a skip.
        button(R.string.btn_next).performClick();
        // on to 1013, which has no stream: the genie is asked, and the events go with that request
        button(R.string.btn_next).performClick();
        button(R.string.btn_next).performClick();
        button(R.string.btn_next).performClick();
        // The same playlist, play and skip events must all arrive with the user's id.
        Await.until("the events", () -> hasEvent("playlistPlay", "playlistId", "505")
                && hasEvent("play", "trackId", first) && hasEvent("skip", "trackId", first));
    }

    /**
     * Scans every recorded event for the name, the field value and userId "1"; optString yields an
     * empty string for a missing field, so such an event never matches.
     */
    private static boolean hasEvent(String name, String field, String id) {
        for (JSONObject event : MusicServiceStub.events())
            if (name.equals(event.optString("name")) && id.equals(event.optString(field)) && "1".equals(event.optString("userId")))
                return true;
        return false;
    }

    /**
     * Reads the notification posted under id 1 from the shadow notification manager.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** Presses a button of the notification: the system starts the service with its intent. */
    private void press(MusicPlayerControl service, int button) {
        // Clicking the applied view fires its pending intent, which the shadow application records
        // as a started service for deliver to replay.
        notification().bigContentView.apply(main.getApplication(), null).findViewById(button).performClick();
        deliver(service);
    }

    /** Hands the service the intents it was started with, as the system does. */
    private void deliver(MusicPlayerControl service) {
        // Each getNextStartedService call takes one recorded intent, so the loop drains them in
        // order and hands the service only those addressed to MusicPlayerControl.
        for (Intent intent; (intent = shadowOf(main.getApplication()).getNextStartedService()) != null; )
            if (MusicPlayerControl.class.getName().equals(intent.getComponent().getClassName()))
                service.onStartCommand(intent, 0, 1);
    }

    /** The system calls the player's media session as a controller (a headset, the lock screen) asks. */
    private static void session(MusicPlayerControl service, String control) throws ReflectiveOperationException {
        // Reads the service's private media session, then the session's callback stub, and calls
        // the named control on it with a system UI package name and two zero ints.
        Field session = MusicPlayerControl.class.getDeclaredField("mMediaSession");
        session.setAccessible(true);
        Field stub = MediaSession.class.getDeclaredField("mCbStub");
        stub.setAccessible(true);
        Object callbacks = stub.get(session.get(service));
        callbacks.getClass().getMethod(control, String.class, int.class, int.class).invoke(callbacks, "com.android.systemui", 0, 0);
        // Idling the main looper runs whatever the call posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null until the container frame exists; the list itself has the id discoverList
     * inside it.
     */
    private RecyclerView list(int container) {
        FrameLayout frame = main.findViewById(container);
        return frame == null ? null : (RecyclerView) frame.findViewById(R.id.discoverList);
    }

    /**
     * Scrolls to the row, then on each poll measures and lays the list out at 1080 by 600 by hand,
     * since no frames are drawn, until the row's view holder is bound; the click goes to that
     * row's view.
     */
    private void tap(int container, int position) {
        RecyclerView list = list(container);
        list.scrollToPosition(position);
        Await.until("row " + position, () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 600);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Waits for both the playing state and the matching mini player title, since the title and the
     * playback start arrive at different times.
     */
    private void awaitPlaying(String title) {
        Await.until(title + " playing", () -> main.mPlayerService.getCurrentState() == PlayerState.PLAYING && title.equals(text(R.id.txt_title)));
    }

    /**
     * Waits on the service's current track, then checks that the page in view shows the same
     * title.
     */
    private void awaitCover(ViewPager covers, String title) {
        Await.until(title + " playing", () -> main.mPlayerService.getCurrentState() == PlayerState.PLAYING
                && title.equals(main.mPlayerService.getCurrentTrack().getTitle()));
        assertEquals(title, pageText(covers, R.id.fp_page_txt_title));
    }

    /** A finger swipes across the covers; then the frames a device draws let the pager settle. */
    private static void swipe(ViewPager covers, int direction) {
        // A positive direction moves from 90% to 10% of the width, toward the next track; e.g. at
        // width 1000, from x 900 to x 100. The seven events are 10 ms apart, reach the end point
        // at step 5 and lift there.
        float from = covers.getWidth() * (direction > 0 ? 0.9f : 0.1f), to = covers.getWidth() - from;
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i <= 6; i++)
            dispatch(covers, start, start + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    from + (to - from) * Math.min(i, 5) / 5, 800);
        // Forty 16 ms idles, 640 ms in all, each followed by computeScroll, stand in for the
        // frames that advance the pager's scroll until it settles.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            covers.computeScroll();
        }
    }

    /**
     * Returns null when no page is aligned with the pager's scroll position.
     */
    private static String pageText(ViewPager covers, int id) {
        View page = page(covers);
        return page == null ? null : ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Builds one pointer event at the given point, dispatches it and recycles it; callers pass one
     * down time for a whole gesture.
     */
    private static void dispatch(View view, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The page in view is the child whose left edge equals the pager's scroll x; mid-scroll there
     * may be none, which gives null.
     */
    private static View page(ViewPager covers) {
        for (int i = 0; i < covers.getChildCount(); i++)
            if (covers.getChildAt(i).getLeft() == covers.getScrollX())
                return covers.getChildAt(i);
        return null;
    }

    /**
     * Reads the stub server's body at the path as UTF-8 and turns an I/O failure into an
     * AssertionError, so the test fails.
     */
    private static String stub(String path) {
        try (InputStream in = new URL("http://api.music-service.example" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private View button(int label) {
        // Searches the mini player container for a Button with the given string's label.
        return find(main.findViewById(R.id.frg_player_container), main.getString(label));
    }

    /**
     * A depth-first search that returns the first Button, in child order, whose text equals the
     * label; contentEquals compares the CharSequence text.
     */
    private static View find(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theFullscreenPlayerOnAMainScreenMadeAnewBeforeItsServiceIsBoundCrashesNothing() throws Exception {
        // Builds its own main screen instead of using the logged-in one from setUp.
        AppHost.prepare();
        ActivityController<MainUIActivity> running = Robolectric.buildActivity(MainUIActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainUIActivity.class)).setup();
        main = running.get();
        Await.until("the charts", () -> list(R.id.discover_list_hot) != null && list(R.id.discover_list_hot).getAdapter().getItemCount() > 2);
        tap(R.id.discover_list_hot, 2);
        awaitPlaying("Concrete Lullaby");
        View container = main.findViewById(R.id.frg_player_container);
        long tap = SystemClock.uptimeMillis();
        dispatch(container, tap, tap, MotionEvent.ACTION_DOWN, 100, 40);
        dispatch(container, tap, tap + 50, MotionEvent.ACTION_UP, 100, 40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(main.findViewById(R.id.fullscreen_cover_pager) != null);

        // the player's update task runs on a worker thread, so what it throws is caught here
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // recreate makes a new main screen, whose service is not yet bound, while the
            // fullscreen player is open.
            running.recreate();
            main = running.get();
            long end = System.currentTimeMillis() + 1000;
            Await.until("a second on the new screen", () -> System.currentTimeMillis() > end);
            // Causes are compared rather than the throwables, so a failure lists what went wrong.
            assertEquals(List.of(), crashes.stream().map(e -> String.valueOf(e.getCause())).collect(Collectors.toList()));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aShortFocusLossKeepsTheRequestAndTheEndedServiceHearsNoMoreCallsOrButtons() throws Exception {
        tap(R.id.discover_list_new, 2);
        awaitPlaying("Lantern Code");
        MusicPlayerControl service = main.mPlayerService;
        ShadowAudioManager audio = shadowOf((AudioManager) main.getSystemService(Context.AUDIO_SERVICE));
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        // the system sends the gain that ends a short loss only to a request it still holds
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlayerState.PAUSED, service.getCurrentState());
        // A transient loss must not abandon the focus request, or the gain that ends it would not
        // come.
        assertNull(audio.getLastAbandonedAudioFocusListener());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlayerState.PLAYING, service.getCurrentState());

        // paused by a short loss, the user leaves the app and the service ends; a call's end and a headset's play do not reach it
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // The shadow's activity controller is used to end the screen, and with it the service.
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(main), "controller");
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing and then idle calls, and a session play, reach the ended service, which must
        // stay paused.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        session(service, "onPlay");
        assertEquals(PlayerState.PAUSED, service.getCurrentState());
    }

    @Test
    public void turningThePhoneKeepsTheScreenAndTheMusicPlaying() throws Exception {
        tap(R.id.discover_list_new, 2);
        awaitPlaying("Lantern Code");
        int before = main.mPlayerService.getPosition();
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(main), "controller");
        // Switching the qualifiers to landscape and sending a configuration change turns the
        // phone.
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();
        // The same instance shows the screen was kept rather than recreated.
        assertSame(main, screen.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // A growing position shows the track kept playing through the turn.
        Await.until("the song going on", () -> main.mPlayerService.getCurrentState() == PlayerState.PLAYING
                && main.mPlayerService.getPosition() > before);
    }
}
