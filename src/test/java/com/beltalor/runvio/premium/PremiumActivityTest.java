/*
 * Exercises PremiumActivity's paid purchase and ad unlock against the test HTTP server. setUp
 * registers and logs in a new user through the API, saves that user into SessionManager as free,
 * opens More, taps Get Premium and waits until two paid packs and two ad packs are listed. Each
 * test taps a button inside a pack row, waits on a toast or on the row's own text, then checks
 * both the session's premium flag and the status label.
 */
package com.beltalor.runvio.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.beltalor.runvio.MainActivity;
import com.beltalor.runvio.R;
import com.beltalor.runvio.TestSupport;
import com.beltalor.runvio.data.model.LoginResponse;
import com.beltalor.runvio.data.remote.ApiClient;
import com.beltalor.runvio.ui.home.MoreFragmentTest;
import com.beltalor.runvio.utils.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    /**
     * The purchase endpoint one test answers itself; its context is removed again so the server's
     * own reply is back for later tests.
     */
    private static final String BUY = "/v1/premium/buy_paid_pack.php";
    private ActivityController<MainActivity> more;
    private SessionManager session;
    private PremiumActivity premium;

    /** A new free user signs in; their Get Premium on More opens PremiumActivity, which lists the packs. */
    @Before
    public void setUp() throws Exception {
        TestSupport.start();
        String email = "p" + System.nanoTime() + "@runvio.test";
        // Signup and login run synchronously on the test thread; the login reply supplies the id
        // the session needs.
        ApiClient.api().signup("Pia Premium", email, "0" + System.nanoTime() % 1_000_000_000L, "secret1").execute();
        LoginResponse login = ApiClient.api().login(email, "secret1").execute().body();
        session = new SessionManager(RuntimeEnvironment.getApplication());
        // Stores the session directly with an empty phone and premium set to 0, so the screen
        // starts as a free user.
        session.saveUser(login.getUser().getId(), "Pia Premium", email, "", 0);

        more = MoreFragmentTest.openMore();
        premium = MoreFragmentTest.start(more.get(), R.id.btnGetPremium, PremiumActivity.class).get();
        // The packs come from the server, so both lists are polled until each shows two rows.
        TestSupport.waitUntil("packs", () -> rows(R.id.rvPaidPacks).getChildCount() == 2
                && rows(R.id.rvAdUnlockPacks).getChildCount() == 2);
        assertEquals("Free User", status());
    }

    @After
    public void tearDown() {
        more.pause().stop().destroy();
    }

    private ViewGroup rows(int id) {
        return premium.findViewById(id);
    }

    private String status() {
        return ((TextView) premium.findViewById(R.id.tvPremiumStatus)).getText().toString();
    }

    private String firstAdPack(int id) {
        // Reads a text view inside the first ad-pack row, where progress and status are shown.
        return ((TextView) rows(R.id.rvAdUnlockPacks).getChildAt(0).findViewById(id)).getText().toString();
    }

    @Test
    public void buyAnsweredUnpaidLeavesUserFreeAndPaidActivates() {
        // With the server's own reply for this endpoint the purchase is refused, and the user
        // stays free.
        rows(R.id.rvPaidPacks).getChildAt(0).findViewById(R.id.btnBuyPack).performClick();
        TestSupport.waitUntil("refusal", () -> "Failed to activate premium".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(session.isPremiumUser());
        assertEquals("Free User", status());

        // Only here the billing stand-in is set to paid.
        TestSupport.httpServer().createContext(BUY, exchange -> {
            byte[] body = "{\"success\":true,\"message\":\"Premium activated\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            rows(R.id.rvPaidPacks).getChildAt(0).findViewById(R.id.btnBuyPack).performClick();
            TestSupport.waitUntil("activation", () -> "Premium activated".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Removed in finally so that a failed wait does not leave the success reply in place.
            TestSupport.httpServer().removeContext(BUY);
        }
        // A successful purchase updates both the stored session and the status label.
        assertTrue(session.isPremiumUser());
        assertEquals("Premium Active", status());
    }

    @Test
    public void watchingAdsUpToRequiredCountUnlocksPremium() {
        // The first ad pack needs two ads.
        rows(R.id.rvAdUnlockPacks).getChildAt(0).findViewById(R.id.btnUnlockByAds).performClick();
        // The first ad only moves progress to 1/2 and does not unlock anything.
        TestSupport.waitUntil("progress", () -> "1/2".equals(firstAdPack(R.id.tvAdProgressValue)));
        assertFalse(session.isPremiumUser());
        assertEquals("Free User", status());

        rows(R.id.rvAdUnlockPacks).getChildAt(0).findViewById(R.id.btnUnlockByAds).performClick();
        // The second ad reaches the required count, so the pack unlocks and the session turns
        // premium.
        TestSupport.waitUntil("unlock", () -> "Unlocked successfully".equals(firstAdPack(R.id.tvAdStatus)));
        assertTrue(session.isPremiumUser());
        assertEquals("Premium Active", status());
    }
}
