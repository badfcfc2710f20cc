package com.beltalor.runvio;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.beltalor.runvio.data.remote.ApiClient;
import com.beltalor.runvio.stubs.StubServer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared test set-up: the stand-in server (one per JVM), a Wi-Fi network, and waiting on answers. */
public final class TestSupport {

    private static final String SERVER_KEY = "runvio.test.stubServer";

    private TestSupport() {
    }

    /** Starts the stand-in server once per JVM, points ApiClient at it and gives the device Wi-Fi. */
    public static String start() {
        String base = System.getProperty(ApiClient.BASE_URL_PROPERTY);
        if (base == null || !System.getProperties().containsKey(SERVER_KEY)) {
            StubServer server = StubServer.start(0);
            System.getProperties().put(SERVER_KEY, server.httpServer());
            base = server.baseUrl();
            System.setProperty(ApiClient.BASE_URL_PROPERTY, base);
        }
        setNetwork(true);
        return base;
    }

    /** Launches MainActivity the way the launcher starts it. */
    public static ActivityController<MainActivity> launchMain() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** The running stand-in's HTTP server, for a test that replaces one of its handlers. */
    public static HttpServer httpServer() {
        return (HttpServer) System.getProperties().get(SERVER_KEY);
    }

    /** Wi-Fi with internet when online; a network with no transport (which the app treats as offline) otherwise. */
    public static void setNetwork(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The address of the media item the view's player holds, or "" while it holds none. */
    public static String playingUri(PlayerView view) {
        Player p = view.getPlayer();
        return p == null || p.getCurrentMediaItem() == null ? "" : p.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** Runs the main looper until the condition holds (answers from the server arrive on it); fails after 10 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }
}
