/*
 * A single Robolectric test follows a highlight from the Highlights tab to its player. The test
 * waits for three clips, filters them by a search word, taps the one result and builds
 * HighlightsPlayer from the intent that the tap started. A MediaRequests capture, open for as long
 * as the player runs, records the headers of the clip request so they can be compared with
 * expected values. The player part then checks that the position survives leaving and returning to
 * the screen, and that closing it in picture-in-picture leaves its player idle.
 */
package com.beltalor.runvio.ui.home;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beltalor.runvio.MainActivity;
import com.beltalor.runvio.R;
import com.beltalor.runvio.TestSupport;
import com.beltalor.runvio.ui.MediaRequests;
import com.beltalor.runvio.ui.player.HighlightsPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sun.net.httpserver.Headers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HighlightsTest {

    private ActivityController<MainActivity> main;
    /**
     * Set to null once the test destroys the player itself, so tearDown does not destroy it a
     * second time; the player is torn down before the main activity.
     */
    private ActivityController<HighlightsPlayer> player;

    @After
    public void tearDown() {
        if (player != null) player.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
    }

    @Test
    public void searchedClipPlaysWithItsHeaders() {
        TestSupport.start();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.highlightsFragment);
        // The view may not exist until the fragment is created, so it is null-checked. Three
        // children with no refresh running mean the first load has settled before search narrows
        // it.
        TestSupport.waitUntil("highlights", () -> activity.findViewById(R.id.rvHighlights) != null
                && ((RecyclerView) activity.findViewById(R.id.rvHighlights)).getChildCount() == 3
                && !((SwipeRefreshLayout) activity.findViewById(R.id.swipeHighlights)).isRefreshing());

        activity.findViewById(R.id.btnSearch).performClick();
        ((EditText) activity.findViewById(R.id.etSearch)).setText("tigers");
        // Idling lets the filter that setText triggers run before the count is read.
        shadowOf(getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.rvHighlights);
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HighlightsPlayer.class.getName(), intent.getComponent().getClassName());
        assertEquals("Dhaka Tigers vs Chattogram Lions", intent.getStringExtra("title"));

        // try-with-resources closes the capture once the player checks end, including when an
        // assertion fails.
        try (MediaRequests media = new MediaRequests()) {
            player = Robolectric.buildActivity(HighlightsPlayer.class, intent).setup();
            // The clip is loaded off the test thread, so its request, matched by its query, is
            // polled for.
            TestSupport.waitUntil("clip", () -> media.get("h=201") != null);
            Headers h = media.get("h=201");
            assertEquals("https://highlights.runvio.test/", h.getFirst("Referer"));
            assertEquals("https://highlights.runvio.test", h.getFirst("Origin"));
            assertEquals("RunvioStub/1.0", h.getFirst("User-Agent"));
            assertEquals("Bearer h201-token", h.getFirst("Authorization"));

            // Left and back, the clip goes on where it was; closed in picture-in-picture, its player is released.
            PlayerView view = player.get().findViewById(R.id.playerView);
            TestSupport.waitUntil("clip ready", () -> view.getPlayer().getPlaybackState() == Player.STATE_READY);
            view.getPlayer().seekTo(600);
            // Stopping and restarting without destroying the activity is the leave-and-return
            // case. A position of at least 600 ms shows that playback was not sent back to the
            // start.
            player.pause().stop().restart();
            assertTrue(view.getPlayer().getCurrentPosition() >= 600);
            player.resume();
            player.get().findViewById(R.id.btnPip).performClick();
            assertTrue(player.get().isInPictureInPictureMode());
            // The reference is kept before destroy so that the released player can still be
            // checked; STATE_IDLE is the state ExoPlayer reports once released.
            Player kept = view.getPlayer();
            player.pause().stop().destroy();
            player = null;
            assertEquals(Player.STATE_IDLE, kept.getPlaybackState());
        }
    }
}
