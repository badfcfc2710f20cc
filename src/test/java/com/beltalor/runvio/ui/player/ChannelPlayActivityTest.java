package com.beltalor.runvio.ui.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beltalor.runvio.R;
import com.beltalor.runvio.TestSupport;
import com.beltalor.runvio.data.remote.ApiClient;
import com.beltalor.runvio.ui.MediaRequests;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;
import com.sun.net.httpserver.Headers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChannelPlayActivityTest {

    private ActivityController<Channel_Play_Activity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private static String chip(RecyclerView chips, int i) {
        return ((TextView) chips.getChildAt(i).findViewById(R.id.tvChip)).getText().toString();
    }

    /** Channel 1 as ChannelsFragment opens it: its two streams, the first with all headers, the second unlabelled. */
    @Test
    public void playsFirstStreamWithItsHeadersAndChipsSwitchServers() throws Exception {
        TestSupport.start();
        try (MediaRequests media = new MediaRequests()) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), Channel_Play_Activity.class)
                    .putExtra("channel_streams_json",
                            new Gson().toJson(ApiClient.api().getChannelStreams(1).execute().body().getData()))
                    .putExtra("title", "Runvio Sports 1")
                    .putExtra("is_live", true);
            controller = Robolectric.buildActivity(Channel_Play_Activity.class, intent).setup();
            Channel_Play_Activity activity = controller.get();
            RecyclerView chips = activity.findViewById(R.id.rvServers);
            assertEquals("HD", chip(chips, 0));
            assertEquals("Server 2", chip(chips, 1));

            TestSupport.waitUntil("first stream", () -> media.get("ch=1&s=1") != null);
            Headers first = media.get("ch=1&s=1");
            assertEquals("https://sports1.runvio.test/", first.getFirst("Referer"));
            assertEquals("https://sports1.runvio.test", first.getFirst("Origin"));
            assertEquals("RunvioStub/1.0", first.getFirst("User-Agent"));
            assertEquals("Bearer ch1-token", first.getFirst("Authorization"));
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertNull(media.get("ch=1&s=2"));

            chips.getChildAt(1).performClick();
            TestSupport.waitUntil("second stream", () -> media.get("ch=1&s=2") != null);
            assertNull(media.get("ch=1&s=2").getFirst("Authorization"));
            PlayerView playerView = activity.findViewById(R.id.playerView);
            assertEquals(media.url("ch=1&s=2"),
                    playerView.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        }
    }
}
