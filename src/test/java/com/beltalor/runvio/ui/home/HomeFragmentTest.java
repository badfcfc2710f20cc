/*
 * Robolectric test of the Home screen, plus two helpers that the other screen tests reuse.
 * launchHome starts MainActivity through TestSupport and waits for the first match rows. tapRow
 * waits until a RecyclerView position is laid out, clicks or long-presses it, and idles the main
 * looper. The test reads the config, categories and matches from the API and checks the banner,
 * segment counts, category chips, local tab filtering, search, pull-to-refresh and empty-state
 * text against them.
 */
package com.beltalor.runvio.ui.home;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beltalor.runvio.MainActivity;
import com.beltalor.runvio.R;
import com.beltalor.runvio.TestSupport;
import com.beltalor.runvio.data.model.Category;
import com.beltalor.runvio.data.model.MatchItem;
import com.beltalor.runvio.data.remote.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        TestSupport.start();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Launches the app as the launcher does and waits until Home shows its matches. */
    static ActivityController<MainActivity> launchHome() {
        ActivityController<MainActivity> controller = TestSupport.launchMain();
        RecyclerView rv = controller.get().findViewById(R.id.rvMatches);
        // Any laid-out child means the first matches have arrived; callers read the list only
        // after this returns.
        TestSupport.waitUntil("matches", () -> rv.getChildCount() > 0);
        return controller;
    }

    /** Clicks (or long-presses) the row at a position once the list has laid it out. */
    static void tapRow(RecyclerView rv, int position, boolean longPress) {
        // findViewHolderForAdapterPosition is null until that row is laid out, so polling avoids a
        // NullPointerException while the list is still loading. A position that never gets laid
        // out ends in waitUntil's failure instead.
        TestSupport.waitUntil("row " + position, () -> rv.findViewHolderForAdapterPosition(position) != null);
        View row = rv.findViewHolderForAdapterPosition(position).itemView;
        if (longPress) row.performLongClick();
        else row.performClick();
        // Idling runs whatever the click posted, such as a dialog, toast or navigation, before the
        // caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Exact status match, used to build segment labels; three live matches give "Live (3)".
     */
    private static int count(List<MatchItem> all, String status) {
        int n = 0;
        for (MatchItem m : all) if (status.equals(m.status)) n++;
        return n;
    }

    @Test
    public void bannerChipsTabsSearchRefreshAndEmptyText() throws Exception {
        String banner = ApiClient.api().getConfig().execute().body().bannerText;
        List<Category> categories = ApiClient.api().getCategories().execute().body();
        List<MatchItem> all = ApiClient.api().getMatches("all", null).execute().body();
        controller = launchHome();
        MainActivity a = controller.get();

        TestSupport.waitUntil("banner", () -> banner.equals(text(a, R.id.tvBanner)));
        // Only the selected segment carries the check mark prefix; the rest show a bare count.
        assertEquals("✓ All (" + all.size() + ")", text(a, R.id.segAll));
        assertEquals("Live (" + count(all, "live") + ")", text(a, R.id.segLive));
        assertEquals("Recent (" + count(all, "recent") + ")", text(a, R.id.segRecent));
        assertEquals("Upcoming (" + count(all, "upcoming") + ")", text(a, R.id.segUpcoming));

        RecyclerView chips = a.findViewById(R.id.rvChips);
        // Chip 0 is All, so category i sits at chip i + 1, and the item count is the category
        // count plus one.
        assertEquals(categories.size() + 1, chips.getAdapter().getItemCount());
        TestSupport.waitUntil("chips", () -> chips.findViewHolderForAdapterPosition(0) != null);
        assertEquals("All", ((TextView) chips.findViewHolderForAdapterPosition(0).itemView).getText().toString());

        // A category chip narrows the matches to that category.
        Category second = categories.get(1);
        List<MatchItem> inSecond = ApiClient.api().getMatches("all", second.id).execute().body();
        // Chip 2 is categories.get(1), the category whose matches were fetched above.
        tapRow(chips, 2, false);
        // A category change reloads from the network, so the All label is polled until it shows
        // that category's total.
        TestSupport.waitUntil("category matches", () -> text(a, R.id.segAll).equals("✓ All (" + inSecond.size() + ")"));
        RecyclerView matches = a.findViewById(R.id.rvMatches);
        assertEquals(inSecond.size(), matches.getAdapter().getItemCount());

        // The Upcoming tab filters locally; search narrows further by team or league.
        a.findViewById(R.id.segUpcoming).performClick();
        // No wait is needed here, since switching segments filters the loaded list locally.
        assertEquals(count(inSecond, "upcoming"), matches.getAdapter().getItemCount());
        MatchItem first = null;
        for (MatchItem m : inSecond) if ("upcoming".equals(m.status) && first == null) first = m;
        a.findViewById(R.id.btnSearch).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.searchContainer).getVisibility());
        ((EditText) a.findViewById(R.id.etSearch)).setText(first.homeName);
        // Advances the paused clock by 200 ms so that search work posted with a delay runs before
        // the count is read. The test expects the first upcoming home team in this category to
        // yield exactly one match.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, matches.getAdapter().getItemCount());

        // Pull to refresh reloads the matches and keeps the search open and applied.
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipeRefresh);
        // SwipeRefreshLayout keeps its listener in a private field, so it is read by reflection
        // and called directly to imitate a pull without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh indicator must be on straight after onRefresh and off once the reload
        // finishes, with the search text still applied.
        assertTrue(swipe.isRefreshing());
        TestSupport.waitUntil("refresh done", () -> !swipe.isRefreshing());
        assertEquals(1, matches.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.searchContainer).getVisibility());

        // A tab with nothing in it shows its empty text.
        a.findViewById(R.id.btnSearchClose).performClick();
        // Position categories.size() is the last category's chip; the test expects that category
        // to have no recent matches.
        tapRow(chips, categories.size(), false);
        TestSupport.waitUntil("last category", () -> !swipe.isRefreshing());
        a.findViewById(R.id.segRecent).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyLayout).getVisibility());
        assertEquals("No Recent Event Available", text(a, R.id.tvEmpty));
    }
}
