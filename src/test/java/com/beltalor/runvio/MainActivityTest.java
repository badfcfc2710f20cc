/*
 * Runs MainActivity under Robolectric against a backend reached through ApiClient and TestSupport,
 * which set up the environment before each test. Each test launches the activity through launch,
 * which keeps the controller so tearDown can take it down in lifecycle order. Because nothing is
 * drawn, the tests move time forward by idling the main looper, and drawerOpen drives the drawer's
 * slide by hand. Some tests register a canned reply for the app-info path on TestSupport's HTTP
 * server and remove it in a finally block. Others read expected values straight from the API and
 * compare them with what the screens show.
 */
package com.beltalor.runvio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.beltalor.runvio.data.model.AdDialogResponse;
import com.beltalor.runvio.data.model.AppInfoResponse;
import com.beltalor.runvio.data.model.LoginResponse;
import com.beltalor.runvio.data.remote.ApiClient;
import com.beltalor.runvio.ui.AdWebActivity;
import com.beltalor.runvio.utils.SessionManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Path of the app-info request; answerAppInfo answers it and the tests remove that handler
     * afterwards.
     */
    private static final String APP_INFO = "/v1/app_info.php";
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        TestSupport.start();
    }

    @After
    public void tearDown() {
        // Null when the test failed before launch; the lifecycle steps run pause, stop, destroy in
        // that order.
        if (controller != null) controller.pause().stop().destroy();
    }

    private MainActivity launch() {
        // Stored so tearDown can destroy this activity.
        controller = TestSupport.launchMain();
        return controller.get();
    }

    private static NavController nav(MainActivity activity) {
        // The fragment at nav_host must be a NavHostFragment; otherwise the cast fails, and a
        // missing one gives a NullPointerException.
        return ((NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host)).getNavController();
    }

    /** The app's own start: prints what its first screen shows (the README's start command runs this test). */
    @Test
    public void startsOnHomeAndTabsSwitch() {
        MainActivity activity = launch();
        // The condition needs both the list view and at least one child, since the view can exist
        // before any rows arrive.
        TestSupport.waitUntil("matches", () -> activity.findViewById(R.id.rvMatches) != null
                && ((ViewGroup) activity.findViewById(R.id.rvMatches)).getChildCount() > 0);
        List<String> texts = new ArrayList<>();
        // Only visible text is gathered, from the drawer root down.
        collectTexts(activity.findViewById(R.id.drawer), texts);
        System.out.println("First screen: " + String.join(" | ", texts));

        assertNotNull(activity.findViewById(R.id.nav_view));
        assertEquals(R.id.homeFragment, nav(activity).getCurrentDestination().getId());
        BottomNavigationView bottomNav = activity.findViewById(R.id.bottom_nav);
        // The loop ends on homeFragment, so the activity is back on its start tab before the menu
        // button is checked.
        for (int tab : new int[]{R.id.categoriesFragment, R.id.highlightsFragment, R.id.moviesFragment,
                R.id.moreFragment, R.id.homeFragment}) {
            bottomNav.setSelectedItemId(tab);
            // Lets the navigation posted by the tab change run before the destination is read.
            shadowOf(getMainLooper()).idle();
            assertEquals(tab, nav(activity).getCurrentDestination().getId());
        }
        // The menu button must open the drawer once its slide has been driven to the end.
        activity.findViewById(R.id.btnMenu).performClick();
        assertTrue(drawerOpen(activity));
    }

    /** Lets the drawer's slide run to its end (Robolectric does not draw, so the scroll is driven here). */
    private static boolean drawerOpen(MainActivity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer);
        // Advancing one second lets the drawer's slide animation reach its end.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Without drawing, computeScroll is the call that moves the drawer to its settled
        // position.
        drawer.computeScroll();
        shadowOf(getMainLooper()).idle();
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    private static void back(MainActivity activity) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Advances the clock 300 ms so work posted after the back press runs before the
        // assertions.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void awaitRows(MainActivity activity, int list) {
        TestSupport.waitUntil("rows", () -> activity.findViewById(list) != null
                && ((ViewGroup) activity.findViewById(list)).getChildCount() > 0);
    }

    /** A search left open when another screen opens over this one is shown again, with its text, on return. */
    private static void searchSurvivesReturn(MainActivity activity, int searchButton, String query, int openOver) {
        // Opens the search, types the query, opens another screen over it with openOver, then
        // comes back.
        activity.findViewById(searchButton).performClick();
        ((EditText) activity.findViewById(R.id.etSearch)).setText(query);
        // Gives the search field 300 ms of looper time after the text is set, before the screen
        // changes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        activity.findViewById(openOver).performClick();
        shadowOf(getMainLooper()).idle();
        back(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchContainer).getVisibility());
        assertEquals(query, ((EditText) activity.findViewById(R.id.etSearch)).getText().toString());
        // The search is closed again so the next helper starts with it hidden.
        activity.findViewById(R.id.btnSearchClose).performClick();
    }

    /** After back has closed the drawer, back still closes an open search and stays on the screen. */
    private static void backClosesDrawerThenSearch(MainActivity activity, int destination, int searchButton) {
        // Order matters: the first back press must go to the drawer, and only the second may close
        // the search.
        activity.openDrawer();
        assertTrue(drawerOpen(activity));
        back(activity);
        assertFalse(drawerOpen(activity));
        activity.findViewById(searchButton).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        back(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.searchContainer).getVisibility());
        assertEquals(destination, nav(activity).getCurrentDestination().getId());
        // Back must not fall through to closing the activity once the search is gone.
        assertFalse(activity.isFinishing());
    }

    /** On each main screen an open search comes back with the screen, and back closes the drawer, then the search. */
    @Test
    public void searchSurvivesReturnAndBackClosesDrawerThenSearchOnEachScreen() {
        MainActivity activity = launch();
        BottomNavigationView bottomNav = activity.findViewById(R.id.bottom_nav);
        // Home rows must be loaded before search and navigation are exercised.
        awaitRows(activity, R.id.rvMatches);
        searchSurvivesReturn(activity, R.id.btnSearch, "tigers", R.id.btnFav);
        backClosesDrawerThenSearch(activity, R.id.homeFragment, R.id.btnSearch);
        // Moves to the favourites screen, whose search button has its own id.
        activity.findViewById(R.id.btnFav).performClick();
        shadowOf(getMainLooper()).idle();
        backClosesDrawerThenSearch(activity, R.id.favouritesFragment, R.id.btnSearchFav);

        bottomNav.setSelectedItemId(R.id.categoriesFragment);
        awaitRows(activity, R.id.rvCategories);
        searchSurvivesReturn(activity, R.id.btnSearch, "spo", R.id.btnFav);
        backClosesDrawerThenSearch(activity, R.id.categoriesFragment, R.id.btnSearch);
        ((ViewGroup) activity.findViewById(R.id.rvCategories)).getChildAt(0).performClick();
        awaitRows(activity, R.id.rvChannels);
        // On the channels screen the star button is the one that opens another screen over the
        // search.
        searchSurvivesReturn(activity, R.id.btnSearchFav, "sports", R.id.btnStarFav);
        backClosesDrawerThenSearch(activity, R.id.channelsFragment, R.id.btnSearchFav);

        bottomNav.setSelectedItemId(R.id.highlightsFragment);
        awaitRows(activity, R.id.rvHighlights);
        searchSurvivesReturn(activity, R.id.btnSearch, "tigers", R.id.btnFav);
        backClosesDrawerThenSearch(activity, R.id.highlightsFragment, R.id.btnSearch);

        bottomNav.setSelectedItemId(R.id.moviesFragment);
        awaitRows(activity, R.id.rvMovieSections);
        // On the movies screen the download button opens the screen over the search; the check
        // stops after the return.
        searchSurvivesReturn(activity, R.id.btnSearch, "goal", R.id.btnDawnload);
    }

    private static void collectTexts(View view, List<String> out) {
        // An invisible view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews too, so their labels and contents are collected as
        // well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }

    private static void drawerItem(MainActivity activity, int id) {
        NavigationView navView = activity.findViewById(R.id.nav_view);
        // Runs the menu item's action as if it had been tapped, then idles so posted work
        // finishes.
        navView.getMenu().performIdentifierAction(id, 0);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void drawerItemsRunTheirActions() throws Exception {
        // Read from the API before launch so each drawer action can be compared with what the
        // backend returns.
        AppInfoResponse info = ApiClient.api().getAppInfo().execute().body();
        MainActivity activity = launch();

        drawerItem(activity, R.id.nav_notice);
        // Only the first dialog is awaited; the later checks rely on the app info having loaded by
        // then.
        TestSupport.waitUntil("notice dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(info.notice, dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        drawerItem(activity, R.id.nav_copyright);
        assertEquals(info.copyright, dialogMessage());

        drawerItem(activity, R.id.nav_join);
        // getNextStartedActivity removes the intent it returns, so each check reads the intent
        // started by its own menu item.
        assertEquals(info.join, shadowOf(activity).getNextStartedActivity().getDataString());
        drawerItem(activity, R.id.nav_update);
        assertEquals(info.update, shadowOf(activity).getNextStartedActivity().getDataString());

        drawerItem(activity, R.id.nav_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser holds the actual share intent under EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(info.share, share.getStringExtra(Intent.EXTRA_TEXT));

        drawerItem(activity, R.id.nav_email);
        assertEquals("mailto:" + info.email, shadowOf(activity).getNextStartedActivity().getDataString());

        drawerItem(activity, R.id.nav_developer);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        drawerItem(activity, R.id.nav_exit);
        // Exit must finish the activity.
        assertTrue(activity.isFinishing());
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Each request adds one to count and gets the given JSON with status 200, so a test can check
     * how many app-info loads happened.
     */
    private static void answerAppInfo(String json, AtomicInteger count) {
        HttpServer server = TestSupport.httpServer();
        server.createContext(APP_INFO, exchange -> {
            count.incrementAndGet();
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The body length is sent up front so the reply has a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @Test
    public void maintenanceReplyLocksTheApp() {
        AtomicInteger calls = new AtomicInteger();
        // ok false with a message is the reply that must lock the app behind a dialog showing that
        // message.
        answerAppInfo("{\"ok\":false,\"message\":\"Back soon\"}", calls);
        try {
            MainActivity activity = launch();
            TestSupport.waitUntil("maintenance dialog", () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Back soon", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());

            drawerItem(activity, R.id.nav_join);
            // While locked, drawer items start nothing and the drawer stays closed.
            assertNull(shadowOf(activity).getNextStartedActivity());
            activity.openDrawer();
            assertFalse(drawerOpen(activity));

            dialog.findViewById(R.id.btnOk).performClick();
            // The dialog's OK button closes the app.
            assertTrue(activity.isFinishing());
        } finally {
            // Removed even on failure so this canned reply does not outlive the test on that
            // server.
            TestSupport.httpServer().removeContext(APP_INFO);
        }
    }

    @Test
    public void noNetworkShowsConnectionDialogWhoseRetryReloads() {
        AtomicInteger calls = new AtomicInteger();
        answerAppInfo("{\"ok\":true,\"notice\":\"Fresh notice\"}", calls);
        try {
            // Network is off before launch, so the connection dialog must show without any
            // waiting.
            TestSupport.setNetwork(false);
            launch();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Connection Problem", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());

            dialog.findViewById(R.id.btnRetry).performClick();
            // A retry while still offline only shows a toast and keeps the dialog.
            assertEquals("Still no internet connection", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());

            TestSupport.setNetwork(true);
            dialog.findViewById(R.id.btnRetry).performClick();
            assertFalse(dialog.isShowing());
            // After a successful retry exactly one app-info request must arrive; e.g. a retry that
            // loaded twice would leave calls at 2 and time out.
            TestSupport.waitUntil("app info reload", () -> calls.get() == 1);
        } finally {
            TestSupport.httpServer().removeContext(APP_INFO);
        }
    }

    @Test
    public void loggedInUserWatchesAdAndReturnsHome() throws Exception {
        // nanoTime makes the email new on each run, so signup creates a fresh account.
        String email = "ad" + System.nanoTime() + "@runvio.test";
        // The phone is "0" plus up to nine digits, e.g. nanoTime 12345678901234 gives 678901234
        // and "0678901234".
        ApiClient.api().signup("Ad Viewer", email, "0" + System.nanoTime() % 1_000_000_000L, "secret1").execute();
        LoginResponse login = ApiClient.api().login(email, "secret1").execute().body();
        // Saving the user id marks the session as logged in, which the ad dialog needs.
        new SessionManager(RuntimeEnvironment.getApplication()).saveUser(login.getUser().getId(),
                "Ad Viewer", email, "", 0);

        MainActivity activity = launch();
        TestSupport.waitUntil("ad dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnOpenAd) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOpenAd).performClick();
        Intent adIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdWebActivity.class.getName(), adIntent.getComponent().getClassName());
        int seconds = adIntent.getIntExtra("duration_seconds", 0);
        assertTrue(seconds > 0);

        ActivityController<AdWebActivity> ad = Robolectric.buildActivity(AdWebActivity.class, adIntent).setup();
        TextView timer = ad.get().findViewById(R.id.tvTimer);
        // One second beyond the ad's duration lets the countdown reach zero.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds + 1));
        assertEquals("Time Left: 00:00", timer.getText().toString());
        TestSupport.waitUntil("return to MainActivity", () -> ad.get().isFinishing());
        Intent home = shadowOf(ad.get()).getNextStartedActivity();
        // Skips any other started intents until one targets MainActivity; running out gives null
        // and fails the next assertion.
        while (home != null && !MainActivity.class.getName().equals(home.getComponent().getClassName())) {
            home = shadowOf(ad.get()).getNextStartedActivity();
        }
        assertNotNull(home);

        // After the watched ad the backend must report that no ad dialog is due for this user.
        AdDialogResponse after = ApiClient.api().getAdDialog(login.getUser().getId()).execute().body();
        assertFalse(after.should_show_dialog);
    }
}
