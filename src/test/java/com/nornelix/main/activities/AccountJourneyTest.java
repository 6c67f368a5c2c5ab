/*
 * Drives the sign-up, password-reset and log-out flows through real activities under Robolectric,
 * and provides the touch helpers that OwnContentJourneyTest imports statically. Each test starts
 * from AppHost.prepare, moves between screens with AppHost.launch and AppHost.next, and uses
 * Await.until for answers that reach the main looper from the app's worker threads. tap is a
 * zero-length drag. drag sends a down, one move per 16 ms of looper time and an up, then calls
 * frames. frames draws the window, advances a second and pushes running view animations past their
 * end, so assertions see a settled screen.
 */
package com.nornelix.main.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import com.nornelix.main.AppHost;
import com.nornelix.main.Await;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/**
 * J5 to J7: sign up, forgot password and log out, as a new user goes; and the finger on the screen
 * (taps, drags and the frames they set going) for the screens' tests here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.PHONE)
public class AccountJourneyTest {

    /**
     * Runs before every test, so each one starts with no data manager, cleared artwork request ids
     * and the stub service running.
     */
    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void signUpChecksTheInputAndLogsTheNewAccountIn() throws Exception {
        SignUpActivity signUp = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), SignUpActivity.class));
        // The first four submissions are refused before any request is sent: their toast is
        // already showing when performClick returns, so a plain assertEquals is enough.
        fillIn(signUp, "", "", "", "");
        assertEquals(signUp.getString(R.string.dialog_su_missing_username), ShadowToast.getTextOfLatestToast());
        fillIn(signUp, "Dana Lund", "dana@", "", "");
        assertEquals(signUp.getString(R.string.dialog_su_valid_email), ShadowToast.getTextOfLatestToast());
        fillIn(signUp, "Dana Lund", "dana@example.com", "short", "");
        assertEquals(signUp.getString(R.string.dialog_su_password_short), ShadowToast.getTextOfLatestToast());
        fillIn(signUp, "Dana Lund", "dana@example.com", "secret321", "secret000");
        assertEquals(signUp.getString(R.string.dialog_su_passwords_not_matching), ShadowToast.getTextOfLatestToast());

        // These two refusals come back from the service asynchronously, so the test polls the
        // latest toast until it equals the expected resource text.
        fillIn(signUp, "Anna Berg", "dana@example.com", "secret321", "secret321");
        Await.until("the taken name", () -> signUp.getString(R.string.error_7174).equals(ShadowToast.getTextOfLatestToast()));
        fillIn(signUp, "Dana Lund", "ben@example.com", "secret321", "secret321");
        Await.until("the taken e-mail", () -> signUp.getString(R.string.error_7178).equals(ShadowToast.getTextOfLatestToast()));

        // With the valid combination, the sign-up screen starts the login screen, and that screen
        // starts the main screen with no further input.
        fillIn(signUp, "Dana Lund", "dana@example.com", "secret321", "secret321");
        Await.until("the login screen", () -> shadowOf(signUp).peekNextStartedActivity() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Dana Lund"));
        // next consumes the intent that the wait above only peeked at; calling it before that
        // intent exists throws "no activity was started".
        LoginActivity login = AppHost.next();
        Await.until("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(AppHost.next() instanceof MainUIActivity);
        Await.until("the new user", () -> InformationPasser.Manager.isLoggedIn());
    }

    @Test
    public void forgotPasswordFromLoginResetsAKnownEmailOnly() throws Exception {
        LoginActivity login = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.btnForgotPassword).performClick();
        ForgotPasswordActivity forgot = AppHost.next();

        ((EditText) forgot.findViewById(R.id.edtForgotPasswordEmail)).setText("nobody@example.com");
        forgot.findViewById(R.id.btnForgotPasswordSend).performClick();
        // An unknown address leaves the reset screen open with error_7110. A known address (below)
        // starts the login screen again with a toast that mentions email.
        Await.until("the refusal", () -> forgot.getString(R.string.error_7110).equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) forgot.findViewById(R.id.edtForgotPasswordEmail)).setText("ben@example.com");
        forgot.findViewById(R.id.btnForgotPasswordSend).performClick();
        Await.until("back at login", () -> shadowOf(forgot).peekNextStartedActivity() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("email"));
        assertTrue(AppHost.next() instanceof LoginActivity);
    }

    @Test
    public void logOutFromTheDrawerClearsTheLoginAndANewOneWorks() throws Exception {
        // Row 6 of the drawer is the log-out row here; drawerRow picks rows by adapter position,
        // so reordering the drawer changes which action runs.
        MainUIActivity main = AppHost.logIn("anna@example.com", "secret123");
        drawerRow(main, 6);
        Await.until("the choice screen", () -> shadowOf(main).peekNextStartedActivity() != null);

        assertTrue(AppHost.next() instanceof ChooseLoginActivity);
        assertFalse(InformationPasser.Manager.isLoggedIn());
        // Logging out must also clear the persisted state. The logged-in flag is read with a
        // default of true, so a missing key fails the check the same way a kept flag would.
        SharedPreferences preferences = main.getSharedPreferences(main.getString(R.string.sp_async_data_manager), 0);
        assertFalse(preferences.getBoolean(main.getString(R.string.sp_logged_in), true));
        assertNull(preferences.getString(main.getString(R.string.sp_api_key), null));

        // A second log-in in the same process must replace the first user everywhere; the drawer
        // header at position 0 is polled until it shows the new name.
        MainUIActivity again = AppHost.logIn("ben@example.com", "secret456");
        RecyclerView list = again.findViewById(R.id.drawerList);
        Await.until("Ben in the drawer header", () -> {
            View header = list.getLayoutManager().findViewByPosition(0);
            return header != null && "Ben Okafor".equals(((TextView) header.findViewById(R.id.txtUserName)).getText().toString());
        });
    }

    /**
     * Sets all four fields on every call, so each check sees exactly the values passed, never
     * leftovers from the previous attempt.
     */
    private static void fillIn(SignUpActivity signUp, String name, String email, String password, String confirmation) {
        ((EditText) signUp.findViewById(R.id.edtSignUpUsername)).setText(name);
        ((EditText) signUp.findViewById(R.id.edtSignUpEmail)).setText(email);
        ((EditText) signUp.findViewById(R.id.edtSignUpPassword)).setText(password);
        ((EditText) signUp.findViewById(R.id.edtSignUpConfirmPassword)).setText(confirmation);
        signUp.findViewById(R.id.btnSignUp).performClick();
    }

    /** Taps a row of the drawer: the drawer opens, the finger taps the row, the drawer slides shut. */
    static void drawerRow(MainUIActivity main, int position) {
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        // Opening and closing without animation skips the slide, so the rows are at their resting
        // place when the tap is aimed at them.
        drawerLayout.openDrawer(GravityCompat.START, false);
        RecyclerView drawer = main.findViewById(R.id.drawerList);
        tap(drawer, drawer.getLayoutManager().findViewByPosition(position));
        drawerLayout.closeDrawer(GravityCompat.START, false);
        // Runs whatever the tap and the closing posted to the main looper before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap on a view inside root: down and up at the view's centre. */
    static void tap(View root, View target) {
        // A tap reaches drag with equal start and end points, so steps is 0: the choreographer
        // stays unpaused and the gesture is a down, one 16 ms wait and an up.
        int[] at = centre(root, target);
        drag(root, at[0], at[1], at[0], at[1]);
    }

    /** A finger put down in root at (x1, y1), moved a little each frame to (x2, y2) and lifted. */
    static void drag(View root, float x1, float y1, float x2, float y2) {
        // while a finger moves, frames come at their time, one a move (a drag's per-frame work would
        // otherwise run on at once)
        int steps = (int) Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 12;
        // steps is the longer axis distance, truncated and divided by 12 px: a 400 px swipe gives
        // 33 moves, a 10 px one gives 0. Pausing the choreographer only when moves follow makes
        // frame callbacks run as the looper clock advances, one per 16 ms step.
        ShadowChoreographer.setPaused(steps > 0);
        // Every event shares start as its down time, so the view sees one gesture. Each event time
        // is read after the clock has moved, so successive moves are 16 ms apart.
        long start = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Positions are interpolated linearly: move k of n sits at x1 + (x2 - x1) * k / n, and the
        // last move lands exactly on (x2, y2).
        for (int step = 1; step <= steps; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * step / steps, y1 + (y2 - y1) * step / steps, 0));
        }
        // The lift comes one more frame after the last move, as it does for a real finger.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        root.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
        // frames runs while the choreographer is still paused; the pause is lifted afterwards so
        // later code sees normal frame timing.
        frames(root);
        ShadowChoreographer.setPaused(false);
    }

    /** A second of the screen's life: what the gesture set going (a page settling, say) is drawn to its end. */
    public static void frames(View view) {
        // Works on the root view, so the whole window is drawn whichever view of it was passed;
        // the window must be laid out, since a zero width or height makes createBitmap throw.
        View window = view.getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        window.draw(canvas); // starts what waits for a frame (a view's slide, say)
        // A second of looper time lets scrollers and posted work that the first draw started run
        // to their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // View animations are timed by drawing time, which does not move here, so their start
        // times are pushed back instead. The second draw then applies their final state, and the
        // last idle runs whatever ending them posted.
        pastAnimations(window);
        window.draw(canvas);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A view's own slide or fade has had its time: here the window's drawing clock stands still, so it is moved on. */
    private static void pastAnimations(View view) {
        // Only started, unfinished animations are moved. Setting the start to drawing time minus
        // duration minus 1 ms places them just past their end: a 300 ms slide at drawing time 5000
        // gets start time 4699.
        Animation animation = view.getAnimation();
        if (animation != null && animation.hasStarted() && !animation.hasEnded())
            animation.setStartTime(view.getDrawingTime() - animation.getDuration() - 1);
        // Recurses through every descendant, so animations anywhere in the window are finished,
        // not only the one on the view passed in.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            pastAnimations(((ViewGroup) view).getChildAt(i));
    }

    /** The centre of target in root's coordinates. */
    static int[] centre(View root, View target) {
        // Both locations are window coordinates; subtracting root's makes the point relative to
        // root, which is where dispatchTouchEvent expects it. For root at (0, 200) and a 200x80
        // target at (100, 500), the centre is (200, 340).
        int[] r = new int[2], t = new int[2];
        root.getLocationInWindow(r);
        target.getLocationInWindow(t);
        return new int[]{t[0] - r[0] + target.getWidth() / 2, t[1] - r[1] + target.getHeight() / 2};
    }
}
