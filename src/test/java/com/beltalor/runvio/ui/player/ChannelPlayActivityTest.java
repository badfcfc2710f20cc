/*
 * Drives Channel_Play_Activity with channel 1's stream list as JSON and watches what the player
 * asks of the local HTTP server. The first test records request headers through MediaRequests and
 * switches servers with the chips; the other two lay their own handler over the clip path to fail,
 * stall or retype answers, and remove it in finally so later tests get the normal handler back.
 * Together they check that each stream's headers reach its requests, that the player is rebuilt
 * and recovers after the screen returns, that answers arriving after a switch or while stopped
 * start nothing, and that destroying the activity in picture-in-picture releases the player.
 */
package com.beltalor.runvio.ui.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beltalor.runvio.R;
import com.beltalor.runvio.TestSupport;
import com.beltalor.runvio.data.remote.ApiClient;
import com.beltalor.runvio.ui.MediaRequests;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.gson.Gson;
import com.sun.net.httpserver.Headers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ChannelPlayActivityTest {

    /**
     * Both channel-1 streams point here, told apart by the queries ch=1&s=1 and ch=1&s=2; a
     * context created for this path wins over the broader /media/ one, because HttpServer picks
     * the longest matching prefix.
     */
    private static final String CLIP = "/media/clip.mp4";
    /**
     * Kept in a field so tearDown can close it; a test that destroys the activity itself sets it
     * to null.
     */
    private ActivityController<Channel_Play_Activity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private static String chip(RecyclerView chips, int i) {
        return ((TextView) chips.getChildAt(i).findViewById(R.id.tvChip)).getText().toString();
    }

    /** Channel 1 as ChannelsFragment opens it. */
    private static Intent channelOne() throws Exception {
        // Channel 1's streams are fetched synchronously through ApiClient, and their data list is
        // serialised with Gson into the extra.
        return new Intent(RuntimeEnvironment.getApplication(), Channel_Play_Activity.class)
                .putExtra("channel_streams_json",
                        new Gson().toJson(ApiClient.api().getChannelStreams(1).execute().body().getData()))
                .putExtra("title", "Runvio Sports 1")
                .putExtra("is_live", true);
    }

    /** Channel 1 as ChannelsFragment opens it: its two streams, the first with all headers, the second unlabelled. */
    @Test
    public void playsFirstStreamWithItsHeadersAndChipsSwitchServers() throws Exception {
        TestSupport.start();
        try (MediaRequests media = new MediaRequests()) {
            controller = Robolectric.buildActivity(Channel_Play_Activity.class, channelOne()).setup();
            Channel_Play_Activity activity = controller.get();
            RecyclerView chips = activity.findViewById(R.id.rvServers);
            // A labelled stream shows its label; the unlabelled second one shows "Server " plus
            // its 1-based position.
            assertEquals("HD", chip(chips, 0));
            assertEquals("Server 2", chip(chips, 1));

            // media.get gives the headers of the request with that query, or null until one has
            // arrived.
            TestSupport.waitUntil("first stream", () -> media.get("ch=1&s=1") != null);
            Headers first = media.get("ch=1&s=1");
            assertEquals("https://sports1.runvio.test/", first.getFirst("Referer"));
            assertEquals("https://sports1.runvio.test", first.getFirst("Origin"));
            assertEquals("RunvioStub/1.0", first.getFirst("User-Agent"));
            assertEquals("Bearer ch1-token", first.getFirst("Authorization"));
            // Three seconds of main-looper time pass and server 2 must still be unrequested, so
            // the screen does not move to the next server on its own while the first one plays.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertNull(media.get("ch=1&s=2"));

            chips.getChildAt(1).performClick();
            TestSupport.waitUntil("second stream", () -> media.get("ch=1&s=2") != null);
            // Headers belong to each stream: the second stream defines no token, so its request
            // carries no Authorization.
            assertNull(media.get("ch=1&s=2").getFirst("Authorization"));
            PlayerView playerView = activity.findViewById(R.id.playerView);
            assertEquals(media.url("ch=1&s=2"), TestSupport.playingUri(playerView));
        }
    }

    /**
     * Server 1's first GET fails each time the screen comes back: the player is made again and recovers on
     * server 1 every time. Server 2 answers a playlist with a vague type at a ".mp4" address: it plays as HLS.
     */
    @Test
    public void recoversOnItsServerAfterEachReturnAndPlaysASniffedPlaylistAsHls() throws Exception {
        TestSupport.start();
        byte[] clip = Files.readAllBytes(Paths.get("stubs/media/clip.mp4"));
        // A minimal HLS playlist, served with a vague type at an ".mp4" address.
        byte[] playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8);
        // GETs still to fail: getAndDecrement > 0 fails exactly one GET with 416 and lets later
        // ones through, and each round re-arms it to 1. HEAD requests are never failed.
        AtomicInteger failGets = new AtomicInteger(1);
        TestSupport.httpServer().createContext(CLIP, ex -> {
            boolean first = "ch=1&s=1".equals(ex.getRequestURI().getQuery());
            boolean get = "GET".equals(ex.getRequestMethod());
            ex.getResponseHeaders().set("Content-Type", first ? "video/mp4" : "application/octet-stream");
            if (first && get && failGets.getAndDecrement() > 0) {
                ex.sendResponseHeaders(416, -1);
            } else {
                byte[] body = first ? clip : playlist;
                // For HEAD, -1 sends headers without a body.
                ex.sendResponseHeaders(200, get ? body.length : -1);
                if (get) ex.getResponseBody().write(body);
            }
            ex.close();
        });
        try {
            controller = Robolectric.buildActivity(Channel_Play_Activity.class, channelOne()).setup();
            PlayerView view = controller.get().findViewById(R.id.playerView);
            Player before = null;
            // Round 1 is the first start; rounds 2 and 3 re-arm the failure and cycle the
            // lifecycle. Each round waits for a player object different from the previous round's,
            // ready and on server 1, so the player is rebuilt on every return and still recovers
            // on server 1.
            for (int round = 1; round <= 3; round++) {
                if (round > 1) {
                    failGets.set(1);
                    controller.pause().stop().restart().resume();
                }
                // Copied into a final local so the lambda can read it.
                Player old = before;
                TestSupport.waitUntil("server 1 ready, round " + round, () -> view.getPlayer() != old
                        && view.getPlayer().getPlaybackState() == Player.STATE_READY
                        && TestSupport.playingUri(view).endsWith("ch=1&s=1"));
                before = view.getPlayer();
            }

            ((RecyclerView) controller.get().findViewById(R.id.rvServers)).getChildAt(1).performClick();
            TestSupport.waitUntil("server 2", () -> TestSupport.playingUri(view).endsWith("ch=1&s=2"));
            // M3U8 on the media item shows the type was taken from the response body, not from the
            // ".mp4" name or the octet-stream header.
            assertEquals(MimeTypes.APPLICATION_M3U8, view.getPlayer().getCurrentMediaItem().localConfiguration.mimeType);
        } finally {
            TestSupport.httpServer().removeContext(CLIP);
        }
    }

    /**
     * Server 1's probe fails only after server 2 was picked, and the screen is left while server 2's probe runs:
     * no error, and no player until the screen is back, then server 2 plays. Closed in picture-in-picture, the
     * screen releases the player it kept.
     */
    @Test
    public void lateProbesPlayNothingAndClosingInPipReleasesThePlayer() throws Exception {
        TestSupport.start();
        byte[] clip = Files.readAllBytes(Paths.get("stubs/media/clip.mp4"));
        // Each latch holds one server's HEAD answer until the test releases it; probed records
        // which queries have sent a HEAD.
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch second = new CountDownLatch(1);
        Set<String> probed = ConcurrentHashMap.newKeySet();
        TestSupport.httpServer().createContext(CLIP, ex -> {
            boolean one = "ch=1&s=1".equals(ex.getRequestURI().getQuery());
            boolean head = "HEAD".equals(ex.getRequestMethod());
            if (head) {
                probed.add(ex.getRequestURI().getQuery());
                try {
                    (one ? first : second).await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            ex.getResponseHeaders().set("Content-Type", "video/mp4");
            // Server 1 always answers 404; server 2 answers 200, with the clip as the body only
            // for GET. The condition groups as (one || head) ? -1 : clip.length.
            ex.sendResponseHeaders(one ? 404 : 200, one || head ? -1 : clip.length);
            if (!one && !head) ex.getResponseBody().write(clip);
            ex.close();
        });
        try {
            controller = Robolectric.buildActivity(Channel_Play_Activity.class, channelOne()).setup();
            Channel_Play_Activity activity = controller.get();
            PlayerView view = activity.findViewById(R.id.playerView);
            // Server 1's HEAD is held while server 2 is picked, and only then released, so its 404
            // arrives after the switch.
            TestSupport.waitUntil("server 1's probe", () -> probed.contains("ch=1&s=1"));
            ((RecyclerView) activity.findViewById(R.id.rvServers)).getChildAt(1).performClick();
            first.countDown();
            // Probes run one at a time, so server 1's answer is in when server 2's probe starts.
            TestSupport.waitUntil("server 2's probe", () -> probed.contains("ch=1&s=2"));
            shadowOf(getMainLooper()).idle();
            // The late 404 from server 1 must not show the error view.
            assertEquals(View.GONE, activity.findViewById(R.id.tvError).getVisibility());

            // The screen is stopped before server 2's probe answers; 400 ms of wall-clock time
            // then pass, and no player may exist while the screen is stopped.
            controller.pause().stop();
            second.countDown();
            long answered = System.currentTimeMillis() + 400; // time for the probe's answer to reach the screen
            TestSupport.waitUntil("the probe's answer", () -> System.currentTimeMillis() > answered);
            assertNull(view.getPlayer());
            controller.restart().resume();
            // Back on screen, a player is built and server 2 becomes ready.
            TestSupport.waitUntil("server 2 ready", () -> view.getPlayer() != null
                    && view.getPlayer().getPlaybackState() == Player.STATE_READY
                    && TestSupport.playingUri(view).endsWith("ch=1&s=2"));

            activity.findViewById(R.id.btnPip).performClick();
            assertTrue(activity.isInPictureInPictureMode());
            // The player is captured before destroy, so the test can still read its state
            // afterwards.
            Player kept = view.getPlayer();
            controller.pause().stop().destroy();
            // Null so tearDown does not close the controller a second time.
            controller = null;
            // STATE_IDLE after destroy shows that the player kept for picture-in-picture was
            // released.
            assertEquals(Player.STATE_IDLE, kept.getPlaybackState());
        } finally {
            // Both latches are released again here, so handler threads blocked in await end even
            // if the test failed early.
            first.countDown();
            second.countDown();
            TestSupport.httpServer().removeContext(CLIP);
        }
    }
}
