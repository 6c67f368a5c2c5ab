/*
 * Robolectric tests walk a new user's path through the app in the phone configuration: the intro,
 * the walkthrough, the choice between log-in and sign-up, logging in, and the main screen. Before
 * each test, AppHost.prepare runs; each test then drives an activity by clicking its views and
 * checks which activity starts next, or what toasts and shared preferences show. Results that
 * arrive later, such as the refusal toast and the drawer and discover lists, are polled with
 * Await.until instead of being asserted at once.
 */
package com.nornelix.main.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nornelix.main.AppHost;
import com.nornelix.main.Await;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * J1 to J4 and J8: from the launcher to the main screen, as a new user goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.PHONE)
public class StartJourneyTest {

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void theIntroOpensTheWalkthroughWhenItCompletes() throws Exception {
        // The package manager resolves the launcher intent, so the test starts whatever activity
        // the manifest marks as the launcher rather than naming it.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity intro = AppHost.launch(launcher);
        assertTrue(intro instanceof VideoPlayerActivity);
        // Once the intro is finished, the next activity to be started must be the walkthrough.
        AppHost.finishIntro(intro);
        assertTrue(AppHost.next() instanceof WalkThroughActivity);
    }

    @Test
    public void theWalkthroughLeadsToSignUpOnItsLastPage() throws Exception {
        WalkThroughActivity walkthrough = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), WalkThroughActivity.class));
        ViewPager pages = walkthrough.findViewById(R.id.vpwalkthrough);
        // The pager holds three pages, and on the first page the sign-up button starts out hidden.
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(View.GONE, walkthrough.findViewById(R.id.btnSignUp).getVisibility());

        // Two clicks move from page 0 to page 2, the last of the three, which is the only page
        // where sign-up becomes visible.
        walkthrough.findViewById(R.id.btnNext).performClick();
        walkthrough.findViewById(R.id.btnNext).performClick();
        assertEquals(2, pages.getCurrentItem());
        assertEquals(View.VISIBLE, walkthrough.findViewById(R.id.btnSignUp).getVisibility());

        walkthrough.findViewById(R.id.btnSignUp).performClick();
        assertTrue(AppHost.next() instanceof ChooseLoginActivity);
    }

    @Test
    public void chooseLoginLeadsToLogInAndSignUpAndBackLeavesTheApp() throws Exception {
        ChooseLoginActivity choose = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), ChooseLoginActivity.class));
        choose.findViewById(R.id.btnChooseLogin).performClick();
        // getNextStartedActivity removes the intent it returns, so the check after the second
        // click sees only the sign-up intent.
        assertEquals(LoginActivity.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
        choose.findViewById(R.id.btnChooseSignUp).performClick();
        assertEquals(SignUpActivity.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());

        // Pressing back here must finish this activity rather than return to the walkthrough.
        choose.onBackPressed();
        assertTrue(choose.isFinishing());
    }

    @Test
    public void logInChecksTheInputAndTheServiceAndOpensTheMainScreen() throws Exception {
        LoginActivity login = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        // With both fields empty, the email check fails first and shows its toast.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.dialog_su_missing_email), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.edtLoginEmail)).setText("anna@example.com");
        ((EditText) login.findViewById(R.id.edtLoginPassword)).setText("wrong-password");
        // Input that is well formed but has the wrong password gets past the local checks, and the
        // service's refusal arrives asynchronously, so the latest toast is polled.
        login.findViewById(R.id.btnLogin).performClick();
        Await.until("the refusal", () -> login.getString(R.string.error_7042).equals(ShadowToast.getTextOfLatestToast()));

        AppHost.logIn("anna@example.com", "secret123");
        // Mode 0 opens the preferences file named by the resource string; a successful log-in must
        // leave the logged-in flag set and user id "1".
        SharedPreferences preferences = login.getSharedPreferences(login.getString(R.string.sp_async_data_manager), 0);
        assertTrue(preferences.getBoolean(login.getString(R.string.sp_logged_in), false));
        assertEquals("1", preferences.getString(login.getString(R.string.sp_user_id), null));
    }

    @Test
    public void theMainScreenShowsToolbarDrawerAndDiscover() throws Exception {
        MainUIActivity main = AppHost.logIn("anna@example.com", "secret123");
        assertTrue(main.getSupportActionBar() != null);
        assertTrue(main.findViewById(R.id.toolbar) instanceof Toolbar);

        RecyclerView drawer = main.findViewById(R.id.drawerList);
        // The header at adapter position 0 fills in the user's name only after it loads, so it is
        // polled.
        Await.until("the user's name in the drawer header", () -> {
            View header = drawer.getLayoutManager().findViewByPosition(0);
            return header != null && "Anna Berg".equals(((TextView) header.findViewById(R.id.txtUserName)).getText().toString());
        });
        // The seven adapter items include the header at position 0.
        assertEquals(7, drawer.getAdapter().getItemCount());

        // While either list is not yet found, discoverList can give null, and the poll keeps
        // waiting until both lists hold more than one item.
        Await.until("the discover lists", () -> {
            RecyclerView charts = AppHost.discoverList(main, R.id.discover_list_hot);
            RecyclerView newest = AppHost.discoverList(main, R.id.discover_list_new);
            return charts != null && newest != null && charts.getAdapter().getItemCount() > 1 && newest.getAdapter().getItemCount() > 1;
        });
    }
}
