/*
 * Robolectric tests of the favourites screen opened from Home. Expected counts come from the same
 * match and channel data the app loads, read straight from the API, and the screen's list, search,
 * removal and tap-to-play are checked against them. Team favourites are added through the
 * long-press dialog on Home rows, while channel favourites are written to ChannelFavoriteStore
 * before launch. Both tests call TestSupport.start in setUp, launch through
 * HomeFragmentTest.launchHome and keep the controller for tearDown. The helpers idle the main
 * looper after each click so that dialogs and toasts exist before they are read.
 */
package com.beltalor.runvio.ui.home;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.beltalor.runvio.MainActivity;
import com.beltalor.runvio.R;
import com.beltalor.runvio.TestSupport;
import com.beltalor.runvio.data.local.ChannelFavoriteStore;
import com.beltalor.runvio.data.local.TeamFavoriteStore;
import com.beltalor.runvio.data.model.ChannelItem;
import com.beltalor.runvio.data.model.MatchItem;
import com.beltalor.runvio.data.remote.ApiClient;
import com.beltalor.runvio.ui.player.Channel_Play_Activity;
import com.beltalor.runvio.ui.player.PlayerActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FavouritesFragmentTest {

    /**
     * Stays null if a test fails before launching, which is why tearDown checks it before walking
     * the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        TestSupport.start();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Counts live matches where either side is in the set, which is the number the favourites list
     * should show; a match with both sides favoured counts once. For example, with {A, B} and live
     * matches A–B and C–A, the count is 2.
     */
    private static int liveOf(List<MatchItem> all, Set<String> teams) {
        int n = 0;
        for (MatchItem m : all) {
            if ("live".equals(m.status) && (teams.contains(m.homeName) || teams.contains(m.awayName))) n++;
        }
        return n;
    }

    /**
     * With the Live segment selected, row 0 is the first live match. A long press opens the add
     * dialog. Leaving the preselected home team adds that team, and clicking rbTeam2 first adds
     * the away team instead.
     */
    private static void addFromHome(RecyclerView matches, boolean away) {
        HomeFragmentTest.tapRow(matches, 0, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (away) dialog.findViewById(R.id.rbTeam2).performClick();
        dialog.findViewById(R.id.btnAdd).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Casts the latest dialog to AlertDialog and presses its positive button, so it must follow a
     * step that opened a removal prompt.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void favouriteTeamsListTheirLiveMatchesFilterPlayAndRemove() throws Exception {
        List<MatchItem> all = ApiClient.api().getMatches("all", null).execute().body();
        MatchItem live = null;
        // Takes the first live match in API order, which the test expects to be row 0 of Home's
        // Live list. At least one live match must exist.
        for (MatchItem m : all) if (live == null && "live".equals(m.status)) live = m;
        controller = HomeFragmentTest.launchHome();
        MainActivity a = controller.get();
        RecyclerView matches = a.findViewById(R.id.rvMatches);
        a.findViewById(R.id.segLive).performClick();

        addFromHome(matches, false);
        assertEquals("Added: " + live.homeName, ShadowToast.getTextOfLatestToast());
        addFromHome(matches, true);
        assertEquals("Added: " + live.awayName, ShadowToast.getTextOfLatestToast());
        // A second add of the same team is refused by name, so the store is not left holding the
        // team twice.
        addFromHome(matches, true);
        assertEquals("Already added: " + live.awayName, ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.btnFav).performClick();
        shadowOf(getMainLooper()).idle();
        RecyclerView fav = a.findViewById(R.id.rvFav);
        int both = liveOf(all, new HashSet<>(Arrays.asList(live.homeName, live.awayName)));
        // The list fills asynchronously, so the expected count is polled rather than read once.
        TestSupport.waitUntil("favourite live matches", () -> fav.getAdapter().getItemCount() == both);

        a.findViewById(R.id.btnSearchFav).performClick();
        ((EditText) a.findViewById(R.id.etSearch)).setText(live.awayName);
        // Searching by the away team leaves only the live matches involving it. The count is read
        // with no looper idle after setText.
        assertEquals(liveOf(all, new HashSet<>(Arrays.asList(live.awayName))), fav.getAdapter().getItemCount());
        a.findViewById(R.id.btnSearchClose).performClick();
        // Closing search restores the unfiltered count with both teams favoured.
        assertEquals(both, fav.getAdapter().getItemCount());

        // Both teams of the first row are favourites; the dialog preselects the home team.
        HomeFragmentTest.tapRow(fav, 0, true);
        // Confirming removes only the home team, so the list shrinks to the matches involving the
        // away team.
        confirm();
        assertFalse(TeamFavoriteStore.getAll(a).contains(live.homeName));
        assertEquals(liveOf(all, new HashSet<>(Arrays.asList(live.awayName))), fav.getAdapter().getItemCount());

        HomeFragmentTest.tapRow(fav, 0, false);
        // The row tap starts PlayerActivity directly, so the intent can be read at once.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("is_live", false));
    }

    @Test
    public void channelsTabListsPlaysAndRemovesFavouriteChannels() throws Exception {
        List<ChannelItem> channels = ApiClient.api().getChannels("live", 0).execute().body();
        ChannelItem first = channels.get(0);
        ChannelItem second = channels.get(1);
        // Seeded before launch so the channels tab must show both channels on its first load.
        ChannelFavoriteStore.add(RuntimeEnvironment.getApplication(), first.getId());
        ChannelFavoriteStore.add(RuntimeEnvironment.getApplication(), second.getId());
        controller = HomeFragmentTest.launchHome();
        MainActivity a = controller.get();

        a.findViewById(R.id.btnFav).performClick();
        shadowOf(getMainLooper()).idle();
        ((TabLayout) a.findViewById(R.id.tabFav)).getTabAt(1).select();
        RecyclerView fav = a.findViewById(R.id.rvFav);
        TestSupport.waitUntil("favourite channels", () -> fav.getAdapter().getItemCount() == 2);

        // Removes the channel in row 1, which the test expects to be the second one added, leaving
        // the first channel at row 0 for the play step.
        HomeFragmentTest.tapRow(fav, 1, true);
        confirm();
        assertEquals(1, fav.getAdapter().getItemCount());
        assertFalse(ChannelFavoriteStore.isFav(a, second.getId()));

        HomeFragmentTest.tapRow(fav, 0, false);
        // Unlike the match tap, this start is waited for, so the test still passes when it arrives
        // after the tap.
        TestSupport.waitUntil("channel player", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Channel_Play_Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals(first.getName(), intent.getStringExtra("title"));
        // Streams travel as a JSON string extra; finding the clip's file name in it shows that the
        // channel's stream URLs were passed along.
        assertTrue(intent.getStringExtra("channel_streams_json").contains("clip.mp4"));
    }
}
