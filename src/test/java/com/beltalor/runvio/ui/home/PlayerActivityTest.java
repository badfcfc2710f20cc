/*
 * Robolectric tests of PlayerActivity that take over the clip path of the test HTTP server. setUp
 * registers a handler that records the headers of the first request for each method and query, can
 * hold a request on a CountDownLatch, and answers with the clip file or, for one chosen query, an
 * HTML page. Tests open the player from Home or from a hand-built intent. They check that the HEAD
 * probe and the GET both carry each stream's headers, that tapping a server chip changes the
 * playing URI, that lock hides controls across a restart, that HTML is reported and that late
 * probes play nothing.
 */
package com.beltalor.runvio.ui.home;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beltalor.runvio.MainActivity;
import com.beltalor.runvio.R;
import com.beltalor.runvio.TestSupport;
import com.beltalor.runvio.data.model.MatchItem;
import com.beltalor.runvio.data.model.StreamSource;
import com.beltalor.runvio.data.remote.ApiClient;
import com.beltalor.runvio.ui.player.PlayerActivity;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sun.net.httpserver.Headers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * Stream URLs all point at this path and differ only by query, so the query identifies which
     * stream a request belongs to.
     */
    private static final String CLIP = "/media/clip.mp4";
    private ActivityController<MainActivity> home;
    private ActivityController<PlayerActivity> player;
    /** Request headers of the first clip request of each method and query (e.g. "GET m=101&s=1"). */
    private final Map<String, Headers> clipRequests = new ConcurrentHashMap<>();
    /** A query whose clip answers with a web page, as a server's sign-in page does. */
    private volatile String htmlQuery;
    /** Requests (as keyed above) held until their latch is counted down. */
    private final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.start();
        byte[] clip = Files.readAllBytes(Paths.get("stubs/media/clip.mp4"));
        byte[] page = "<html><body>Sign in</body></html>".getBytes(StandardCharsets.UTF_8);
        TestSupport.httpServer().createContext(CLIP, ex -> {
            String query = ex.getRequestURI().getQuery();
            // putIfAbsent keeps the first request's headers, so retries of the same method and
            // query do not overwrite them.
            clipRequests.putIfAbsent(ex.getRequestMethod() + " " + query, ex.getRequestHeaders());
            CountDownLatch gate = gates.get(ex.getRequestMethod() + " " + query);
            try {
                // Blocks this server thread until the test counts the latch down. An interrupt is
                // rethrown as IOException, the only checked exception a handler may throw.
                if (gate != null) gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Only an exact query match gets HTML; both HEAD and GET for that query get it,
            // because the key ignores the method.
            boolean html = query.equals(htmlQuery);
            ex.getResponseHeaders().set("Content-Type", html ? "text/html; charset=UTF-8" : "video/mp4");
            boolean head = "HEAD".equals(ex.getRequestMethod());
            byte[] body = html ? page : clip;
            // A length of -1 tells HttpServer that no body follows, which a HEAD answer needs;
            // otherwise the exact byte count is sent.
            ex.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) ex.getResponseBody().write(body);
            ex.close();
        });
    }

    @After
    public void tearDown() {
        // Releases any handler still held on a gate first, so removing the context does not leave
        // a server thread waiting for ever.
        gates.values().forEach(CountDownLatch::countDown);
        TestSupport.httpServer().removeContext(CLIP);
        if (player != null) player.pause().stop().destroy();
        if (home != null) home.pause().stop().destroy();
    }

    /** The probe (HEAD) and the player (GET) both send the server's own headers. */
    private void assertRequestedWithHeaders(StreamSource s) {
        for (String method : new String[]{"HEAD", "GET"}) {
            String key = method + " " + query(s);
            TestSupport.waitUntil(key, () -> clipRequests.containsKey(key));
            Headers h = clipRequests.get(key);
            // An empty field on the stream means that header must be absent, except User-Agent,
            // which falls back to a fixed default agent.
            assertEquals(s.referer.isEmpty() ? null : s.referer, h.getFirst("Referer"));
            assertEquals(s.origin.isEmpty() ? null : s.origin, h.getFirst("Origin"));
            assertEquals(s.authToken.isEmpty() ? null : s.authToken, h.getFirst("Authorization"));
            assertEquals(s.userAgent.isEmpty() ? "LiveTVandMovie" : s.userAgent, h.getFirst("User-Agent"));
        }
    }

    private static String query(StreamSource s) {
        // Everything after the first '?', so ".../clip.mp4?m=101&s=1" gives "m=101&s=1". With no
        // '?', indexOf returns -1 and the whole URL comes back.
        return s.url.substring(s.url.indexOf('?') + 1);
    }

    /** Holds the stream's probe (HEAD) at the server until the latch is counted down. */
    private CountDownLatch holdProbe(StreamSource s) {
        CountDownLatch gate = new CountDownLatch(1);
        // The gate must be registered before the player is built, or the first HEAD passes
        // straight through.
        gates.put("HEAD " + query(s), gate);
        return gate;
    }

    private void waitForProbe(StreamSource s) {
        TestSupport.waitUntil("probe of " + s.url, () -> clipRequests.containsKey("HEAD " + query(s)));
    }

    /** A match as Home opens it. */
    private static Intent match(int id, boolean live) {
        // Carries the same three extras that Home puts on a match intent.
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("channel_id", id).putExtra("title", "Match " + id).putExtra("is_live", live);
    }

    private Player exo() {
        return ((PlayerView) player.get().findViewById(R.id.playerView)).getPlayer();
    }

    private int visibility(int id) {
        return player.get().findViewById(id).getVisibility();
    }

    private String playingUri() {
        return TestSupport.playingUri(player.get().findViewById(R.id.playerView));
    }

    @Test
    public void liveMatchPlaysItsStreamsAndUpcomingIsRefused() throws Exception {
        home = HomeFragmentTest.launchHome();
        MainActivity a = home.get();
        RecyclerView matches = a.findViewById(R.id.rvMatches);

        a.findViewById(R.id.segUpcoming).performClick();
        HomeFragmentTest.tapRow(matches, 0, false);
        assertEquals("Match has not started yet", ShadowToast.getTextOfLatestToast());
        // An upcoming match only shows a toast; no activity is started.
        assertNull(shadowOf(a).getNextStartedActivity());

        MatchItem live = null;
        for (MatchItem m : ApiClient.api().getMatches("all", null).execute().body()) {
            if (live == null && "live".equals(m.status)) live = m;
        }
        a.findViewById(R.id.segLive).performClick();
        HomeFragmentTest.tapRow(matches, 0, false);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // A match with a non-zero channelId opens that channel's streams, and otherwise its own
        // id; channelId 0 with id 101 opens 101.
        int id = live.channelId != 0 ? live.channelId : live.id;
        assertEquals(id, intent.getIntExtra("channel_id", 0));
        assertTrue(intent.getBooleanExtra("is_live", false));

        List<StreamSource> streams = ApiClient.api().getStreams(id).execute().body();
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // The player probes the first stream with HEAD before playing it with GET; both are
        // checked for that stream's headers.
        assertRequestedWithHeaders(streams.get(0));
        TestSupport.waitUntil("first stream playing", () -> playingUri().equals(streams.get(0).url));
        assertEquals("LIVE", ((TextView) player.get().findViewById(R.id.tvDur)).getText().toString());

        RecyclerView chips = player.get().findViewById(R.id.rvServers);
        assertEquals(streams.size(), chips.getAdapter().getItemCount());
        // Chip 1 is streams.get(1), because the server chips follow the order of the stream list.
        HomeFragmentTest.tapRow(chips, 1, false);
        assertRequestedWithHeaders(streams.get(1));
        TestSupport.waitUntil("second stream playing", () -> playingUri().equals(streams.get(1).url));

        // Locked, a player made again after the screen was left shows only the top bar when ready.
        player.get().findViewById(R.id.btnLock).performClick();
        // The locked state must survive a full stop and restart of the screen.
        player.pause().stop().restart().resume();
        TestSupport.waitUntil("second stream ready again", () -> exo().getPlaybackState() == Player.STATE_READY);
        for (int view : new int[]{R.id.rvServers, R.id.bottomBar, R.id.centerControls, R.id.btnSound}) {
            assertEquals(View.GONE, visibility(view));
        }
        assertEquals(View.VISIBLE, visibility(R.id.topBar));
        player.get().findViewById(R.id.btnLock).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.rvServers));

        // A server that answers with a web page is named as such.
        htmlQuery = query(streams.get(0));
        HomeFragmentTest.tapRow(chips, 0, false);
        TextView error = player.get().findViewById(R.id.tvError);
        TestSupport.waitUntil("html error", () -> error.getVisibility() == View.VISIBLE
                && "Server returned HTML instead of video stream.".equals(error.getText().toString()));
    }

    /**
     * Probes that answer after their server was left play nothing; a recent match resumes where the
     * screen was left; closed in picture-in-picture, the screen releases the player it kept.
     */
    @Test
    public void lateProbesPlayNothingAndARecentMatchResumesWhereLeft() throws Exception {
        List<StreamSource> live = ApiClient.api().getStreams(101).execute().body();
        // Holding both probes lets the test decide when each server answers.
        CountDownLatch first = holdProbe(live.get(0));
        CountDownLatch second = holdProbe(live.get(1));
        player = Robolectric.buildActivity(PlayerActivity.class, match(101, true)).setup();
        waitForProbe(live.get(0));
        // The server is switched while the first probe is still held at the server.
        HomeFragmentTest.tapRow(player.get().findViewById(R.id.rvServers), 1, false);
        first.countDown();
        // Probes run one at a time, so the first one's answer is in when the second starts.
        waitForProbe(live.get(1));
        shadowOf(getMainLooper()).idle();
        // The first probe answered after its server was left, so nothing may be playing; idling
        // first makes sure its answer was handled.
        assertEquals("", playingUri());
        second.countDown();
        TestSupport.waitUntil("second stream playing", () -> playingUri().equals(live.get(1).url));
        // The next part builds a fresh player, so this one is destroyed by hand; player is
        // reassigned straight after.
        player.pause().stop().destroy();

        StreamSource recent = ApiClient.api().getStreams(104).execute().body().get(0);
        CountDownLatch probe = holdProbe(recent);
        player = Robolectric.buildActivity(PlayerActivity.class, match(104, false)).setup();
        waitForProbe(recent);
        player.pause().stop();
        probe.countDown();
        // The answer reaches the screen from another thread with nothing to poll for, so the test
        // waits a fixed 400 ms of real time.
        long answered = System.currentTimeMillis() + 400; // time for the probe's answer to reach the screen
        TestSupport.waitUntil("the probe's answer", () -> System.currentTimeMillis() > answered);
        // A stopped screen must not create a player from a probe that answered while it was
        // stopped.
        assertNull(exo());
        // Coming back must start playback of the recent match's first stream anew.
        player.restart().resume();
        TestSupport.waitUntil("recent match ready", () -> playingUri().equals(recent.url)
                && exo().getPlaybackState() == Player.STATE_READY);

        exo().seekTo(600);
        player.pause().stop().restart();
        // A recent match keeps its position when the screen is left and restarted, so at least 600
        // ms must remain after the seek.
        assertTrue(exo().getCurrentPosition() >= 600);
        player.resume();

        player.get().findViewById(R.id.btnPip).performClick();
        assertTrue(player.get().isInPictureInPictureMode());
        // Kept before destroy, so the released player can be checked after the screen is gone.
        Player kept = exo();
        player.pause().stop().destroy();
        player = null;
        assertEquals(Player.STATE_IDLE, kept.getPlaybackState());
    }
}
