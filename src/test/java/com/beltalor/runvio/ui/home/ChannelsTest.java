/*
 * Exercises the channel categories tab of MainActivity: filtering by search, opening a category's
 * channels, starting Channel_Play_Activity from a channel, reloading the categories on back, and
 * favouring a channel by long press. Lists are filled from the test HTTP server, so waitForRows
 * polls the main looper until a list is visible, has the expected number of rows and its
 * SwipeRefreshLayout has stopped refreshing. row then finds a laid-out row by its tvName text, and
 * search opens the search box, types and lets delayed work run.
 */
package com.beltalor.runvio.ui.home;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beltalor.runvio.MainActivity;
import com.beltalor.runvio.R;
import com.beltalor.runvio.TestSupport;
import com.beltalor.runvio.data.local.ChannelFavoriteStore;
import com.beltalor.runvio.ui.player.Channel_Play_Activity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.start();
        // Launched with a default intent, then switched to the categories tab through the bottom
        // navigation.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.categoriesFragment);
        // The server supplies three categories; tests start only once they are all shown.
        waitForRows(R.id.rvCategories, 3);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private RecyclerView rv(int id) {
        return activity.findViewById(id);
    }

    private void waitForRows(int id, int count) {
        // The list is checked for null first, since the fragment's views may not exist yet; its
        // parent is assumed to be the SwipeRefreshLayout, and a finished refresh marks a completed
        // load.
        TestSupport.waitUntil("rows of " + activity.getResources().getResourceEntryName(id), () -> rv(id) != null
                && rv(id).getVisibility() == View.VISIBLE && rv(id).getChildCount() == count
                && !((SwipeRefreshLayout) rv(id).getParent()).isRefreshing());
    }

    private View row(int id, String name) {
        RecyclerView list = rv(id);
        // Only rows currently laid out are searched; a name not among them fails the test.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tvName)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private void search(int openButton, String text) {
        activity.findViewById(openButton).performClick();
        ((EditText) activity.findViewById(R.id.etSearch)).setText(text);
        // Advances the main looper 300 ms so text-change work posted with a delay has run before
        // the list is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void openSportsChannels() {
        row(R.id.rvCategories, "Sports").performClick();
        waitForRows(R.id.rvChannels, 3);
    }

    @Test
    public void categoryOpensItsChannelsWhoseTapStartsThePlayer() {
        search(R.id.btnSearch, "NEW");
        // Counts the adapter's filtered items rather than laid-out rows, so the result does not
        // depend on layout.
        assertEquals(1, rv(R.id.rvCategories).getAdapter().getItemCount());
        activity.findViewById(R.id.btnSearchClose).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(3, rv(R.id.rvCategories).getAdapter().getItemCount());

        openSportsChannels();
        // Lowercase "sports 2" matches only "Runvio Sports 2", so channel search ignores case and
        // matches part of a name.
        search(R.id.btnSearchFav, "sports 2");
        assertEquals(1, rv(R.id.rvChannels).getAdapter().getItemCount());
        activity.findViewById(R.id.btnSearchClose).performClick();
        shadowOf(getMainLooper()).idle();

        row(R.id.rvChannels, "Runvio Sports 1").performClick();
        // The player starts after the tap is handled on the looper, so the test waits until some
        // activity has been started before reading it.
        TestSupport.waitUntil("player start", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Channel_Play_Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Runvio Sports 1", intent.getStringExtra("title"));
        // The streams JSON passed to the player carries the channel's token from the server data.
        assertTrue(intent.getStringExtra("channel_streams_json").contains("ch1-token"));

        // Back from the channels, the categories screen loads its list again (here a changed one).
        String path = "/v1/channel_categories.php";
        // Replaces the categories reply with a single "Fresh" category to prove the list is
        // fetched again rather than reused.
        TestSupport.httpServer().createContext(path, ex -> {
            byte[] body = "[{\"id\":9,\"name\":\"Fresh\"}]".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        try {
            // Back from the channel list returns to the categories, which reload from the replaced
            // endpoint.
            activity.getOnBackPressedDispatcher().onBackPressed();
            waitForRows(R.id.rvCategories, 1);
            row(R.id.rvCategories, "Fresh");
        } finally {
            TestSupport.httpServer().removeContext(path);
        }
    }

    private void confirmLongPress(String title) {
        // Long-pressing "Runvio Sports 2" opens a dialog whose title shows whether it will add or
        // remove the favourite.
        row(R.id.rvChannels, "Runvio Sports 2").performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The positive button confirms; idling the looper lets the store change before the caller
        // checks it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void longPressAddsThenRemovesTheFavouriteChannel() {
        openSportsChannels();
        confirmLongPress("Add Favourites");
        // Channel "Runvio Sports 2" is stored under id 2.
        assertTrue(ChannelFavoriteStore.isFav(activity, 2));
        confirmLongPress("Remove Favourites");
        assertFalse(ChannelFavoriteStore.isFav(activity, 2));
    }
}
