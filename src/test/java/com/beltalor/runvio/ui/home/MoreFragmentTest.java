/*
 * Robolectric test of the More tab in its guest and signed-in states, with two public helpers.
 * openMore launches MainActivity through TestSupport and selects the More item in the bottom
 * navigation. start clicks a button, checks which activity the resulting intent targets, and
 * builds that activity from the intent. The test writes a user through SessionManager, pauses and
 * resumes so the tab reads the session again, then logs out and follows the Downloads and History
 * rows through the NavController.
 */
package com.beltalor.runvio.ui.home;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.beltalor.runvio.MainActivity;
import com.beltalor.runvio.R;
import com.beltalor.runvio.TestSupport;
import com.beltalor.runvio.auth.LoginActivity;
import com.beltalor.runvio.auth.SignupActivity;
import com.beltalor.runvio.utils.SessionManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        TestSupport.start();
    }

    @After
    public void tearDown() {
        // No null check here, because the only test always sets controller first.
        controller.pause().stop().destroy();
    }

    /** Launches the app as the launcher does and opens the More tab through the bottom navigation. */
    public static ActivityController<MainActivity> openMore() {
        ActivityController<MainActivity> c = TestSupport.launchMain();
        ((BottomNavigationView) c.get().findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.moreFragment);
        // Idling lets the navigation to the More fragment finish before its views are looked up.
        shadowOf(getMainLooper()).idle();
        return c;
    }

    /** Clicks a button and builds the activity from the intent the app started with it. */
    public static <T extends Activity> ActivityController<T> start(Activity from, int buttonId, Class<T> type) {
        from.findViewById(buttonId).performClick();
        Intent started = shadowOf(from).getNextStartedActivity();
        // The target class is checked before building, so a wrong intent fails on the class name
        // instead of building the wrong activity.
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsGuestOrSignedInViewLogsOutAndOpensRows() {
        controller = openMore();
        MainActivity main = controller.get();
        // A guest sees the guest greeting, and the premium card stays hidden.
        assertEquals("Welcome Guest", text(main, R.id.tvUserName));
        assertEquals(View.GONE, main.findViewById(R.id.premiumCard).getVisibility());
        start(main, R.id.btnLogin, LoginActivity.class);
        start(main, R.id.btnSignup, SignupActivity.class);

        // Back from login: the resume shows the stored session.
        SessionManager session = new SessionManager(main);
        // Writes a user to the session the way a finished login would; the fourth argument is what
        // the subtitle is expected to show.
        session.saveUser(7, "Rita Runner", "", "01711111111", 0);
        // Pause then resume is what returning from login looks like; the tab picks up the stored
        // user on resume.
        controller.pause().resume();
        assertEquals("Rita Runner", text(main, R.id.tvUserName));
        assertEquals("01711111111", text(main, R.id.tvUserSub));
        assertEquals(View.GONE, main.findViewById(R.id.btnLogin).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.premiumCard).getVisibility());
        assertEquals("Get Premium", text(main, R.id.btnGetPremium));

        // Logging out clears the session and switches back to the guest view at once, with no
        // resume needed.
        main.findViewById(R.id.btnLogout).performClick();
        assertFalse(session.isLoggedIn());
        assertEquals("Welcome Guest", text(main, R.id.tvUserName));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnLogin).getVisibility());

        // The NavController is reached through the NavHostFragment so the test can read the
        // current destination after each row click.
        NavController nav = ((NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host))
                .getNavController();
        main.findViewById(R.id.rowDownloads).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(R.id.downloadsFragment, nav.getCurrentDestination().getId());
        // Popping back returns to More, so the History row is on screen again.
        nav.popBackStack();
        shadowOf(getMainLooper()).idle();
        main.findViewById(R.id.rowHistory).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(R.id.historyFragment, nav.getCurrentDestination().getId());
    }
}
