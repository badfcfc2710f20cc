/*
 * Hosts the app's main screen: it pads views for edge-to-edge system bars and wires bottom
 * navigation, the drawer and a back handler. It then gates the screen on connectivity and on
 * server replies. Creation checks the network and preloads app info, and each resume asks the
 * server whether to show an ad dialog for a logged-in user. A server reply that reports a bad
 * status switches the activity into maintenance mode, which cancels pending calls, shows a
 * non-cancelable dialog and makes most entry points return early. Drawer items run actions from
 * cached app info, or fetch it first when no usable cache exists.
 */
package com.beltalor.runvio;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.beltalor.runvio.data.model.AdDialogResponse;
import com.beltalor.runvio.data.model.AppInfoResponse;
import com.beltalor.runvio.data.remote.ApiClient;
import com.beltalor.runvio.ui.AdWebActivity;
import com.beltalor.runvio.utils.SessionManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    private NavController navController;
    private DrawerLayout drawer;

    private SessionManager sessionManager;

    /**
     * Each of these three flags is set before its dialog is shown and cleared by that dialog's
     * dismiss listener, or when show() throws, so a second request while one is visible is dropped
     * instead of stacking.
     */
    private boolean adDialogShowing = false;
    private boolean noInternetDialogShowing = false;
    private boolean maintenanceDialogShowing = false;
    /**
     * Only showMaintenanceDialog sets this, and nothing here clears it, so once true it holds
     * until the activity is gone.
     */
    private boolean isMaintenanceMode = false;

    /**
     * Zero means no logged-in user; loadAdDialog refuses any value of zero or below.
     */
    private int userId = 0;
    /**
     * Holds the last app info whose ok flag was true, stored only outside maintenance; runAction
     * reuses it to skip a network round trip.
     */
    private AppInfoResponse cachedInfo;
    /**
     * Each request handle is kept so a newer request of the same kind can cancel the older one,
     * and so onDestroy and maintenance mode can cancel all three.
     */
    private Call<AdDialogResponse> adDialogCall;
    private Call<AppInfoResponse> appInfoCall;
    private Call<AppInfoResponse> runActionCall;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        sessionManager = new SessionManager(this);
        if (sessionManager.isLoggedIn()) {
            userId = sessionManager.getUserId();
        }

        drawer = findViewById(R.id.drawer);

        View mainView = findViewById(R.id.main);
        View bottomNavContainer = findViewById(R.id.bottom_nav_container);

        // The layout's own paddings are captured once so each inset pass adds system-bar sizes to
        // a fixed base; reading padding inside the listener would add the insets again on every
        // reapply.
        final int mainLeft = mainView.getPaddingLeft();
        final int mainTop = mainView.getPaddingTop();
        final int mainRight = mainView.getPaddingRight();
        final int mainBottom = mainView.getPaddingBottom();

        final int navLeft = bottomNavContainer.getPaddingLeft();
        final int navTop = bottomNavContainer.getPaddingTop();
        final int navRight = bottomNavContainer.getPaddingRight();
        final int navBottom = bottomNavContainer.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // The main view takes the top and side bars but not the bottom one, which the nav
            // container takes below, so the bottom inset is applied once. With a base top padding
            // of 0 and a 48px status bar, the top padding becomes 48.
            v.setPadding(mainLeft + sb.left, mainTop + sb.top, mainRight + sb.right, mainBottom);
            return insets;
        });

        ViewCompat.setOnApplyWindowInsetsListener(bottomNavContainer, (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(navLeft + sb.left, navTop, navRight + sb.right, navBottom + sb.bottom);
            return insets;
        });

        BottomNavigationView bottomNav = findViewById(R.id.bottom_nav);

        NavHostFragment navHost =
                (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host);

        // Returning here skips the nav controller, drawer listener, back callback and first
        // network check, leaving navController null; onResume still runs afterwards.
        if (navHost == null) {
            Toast.makeText(this, "NavHost not found", Toast.LENGTH_SHORT).show();
            return;
        }

        navController = navHost.getNavController();
        NavigationUI.setupWithNavController(bottomNav, navController);

        NavigationView navView = findViewById(R.id.nav_view);
        if (navView != null) {
            navView.setNavigationItemSelectedListener(item -> {
                handleDrawerItem(item);
                return true;
            });
        }

        // Back first closes an open start drawer and consumes the press; only with the drawer
        // closed does it reach the default back behaviour.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                    return;
                }
                // Disabling this callback first lets the base back handling run without landing
                // back here; otherwise the call would loop into this same handler. It is enabled
                // again for the next press.
                setEnabled(false);
                MainActivity.super.onBackPressed();
                setEnabled(true);
            }
        });

        // The ad dialog is not requested here because onResume, which always follows onCreate,
        // does that.
        if (!isNetworkAvailable()) {
            showNoInternetDialog();
        } else {
            preloadAppInfo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen, including coming back from AdWebActivity, so the
        // server is asked again each time whether an ad dialog is due.
        if (isMaintenanceMode) return;

        if (!isNetworkAvailable()) {
            showNoInternetDialog();
            return;
        }

        if (sessionManager.isLoggedIn()) {
            userId = sessionManager.getUserId();
            loadAdDialog();
        }
    }

    /**
     * Cancelling in-flight calls makes their callbacks see isCanceled() and return, rather than
     * touching a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (adDialogCall != null) adDialogCall.cancel();
        if (appInfoCall != null) appInfoCall.cancel();
        if (runActionCall != null) runActionCall.cancel();
    }

    private boolean canShowDialog() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Only a current network carrying Wi-Fi, cellular or Ethernet transport counts as available;
     * no active network, missing capabilities or a missing service all give false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) return false;

        Network network = cm.getActiveNetwork();
        if (network == null) return false;

        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        if (caps == null) return false;

        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    /**
     * Suppressed during maintenance or while one is already showing. Cancel only dismisses. Retry
     * re-checks the network, keeps the dialog with a toast if still offline, and otherwise reloads
     * app info and, for a logged-in user, the ad dialog.
     */
    private void showNoInternetDialog() {
        if (isMaintenanceMode || noInternetDialogShowing || !canShowDialog()) return;

        noInternetDialogShowing = true;

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_connection);
        dialog.setCancelable(false);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        TextView tvMessage = dialog.findViewById(R.id.tvMessage);
        TextView btnCancel = dialog.findViewById(R.id.btnCancel);
        TextView btnRetry = dialog.findViewById(R.id.btnRetry);

        tvTitle.setText("Connection Problem");
        tvMessage.setText("Please check your internet connection and try again.");

        // The flag is cleared however the dialog closes, so the next connectivity failure can show
        // it again.
        dialog.setOnDismissListener(d -> noInternetDialogShowing = false);

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnRetry.setOnClickListener(v -> {
            if (isMaintenanceMode) return;

            if (!isNetworkAvailable()) {
                Toast.makeText(this, "Still no internet connection", Toast.LENGTH_SHORT).show();
                return;
            }

            dialog.dismiss();
            preloadAppInfo();

            if (sessionManager.isLoggedIn()) {
                userId = sessionManager.getUserId();
                loadAdDialog();
            }
        });

        // If show() throws, the flag is reset so a later failure can try again.
        try {
            dialog.show();
        } catch (Exception e) {
            noInternetDialogShowing = false;
        }
    }

    /**
     * Maintenance mode is set and all three calls are cancelled before the dialog is built, so no
     * pending reply can open another dialog. Mode stays set even if show() fails. OK ends the
     * whole task through finishAffinity().
     */
    private void showMaintenanceDialog(String title, String message) {
        if (maintenanceDialogShowing || !canShowDialog()) return;

        isMaintenanceMode = true;
        maintenanceDialogShowing = true;

        if (adDialogCall != null) adDialogCall.cancel();
        if (appInfoCall != null) appInfoCall.cancel();
        if (runActionCall != null) runActionCall.cancel();

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_maintenance);

        dialog.setCancelable(false);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        TextView tvMessage = dialog.findViewById(R.id.tvMessage);
        TextView btnOk = dialog.findViewById(R.id.btnOk);

        // A null or whitespace-only title or message falls back to the built-in defaults below.
        String cleanTitle = safe(title);
        String cleanMessage = safe(message);

        tvTitle.setText(cleanTitle.isEmpty() ? "Under Maintenance" : cleanTitle);

        tvMessage.setText(
                cleanMessage.isEmpty()
                        ? "We are currently improving the server experience. Please try again after some time."
                        : cleanMessage
        );

        dialog.setOnDismissListener(d -> {
            maintenanceDialogShowing = false;
        });

        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            finishAffinity();
        });

        try {
            dialog.show();

            if (dialog.getWindow() != null) {
                // The width is 92% of the screen, truncated: a 1080px display gives 993.6, stored
                // as 993. It is applied after show().
                int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.92);
                dialog.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            }

        } catch (Exception e) {
            maintenanceDialogShowing = false;
        }
    }

    /**
     * Runs only outside maintenance, with no ad dialog open, a logged-in session and a positive
     * user id. An offline device gets the no-internet dialog instead of a request.
     */
    private void loadAdDialog() {
        if (isMaintenanceMode || adDialogShowing || !sessionManager.isLoggedIn() || userId <= 0)
            return;

        if (!isNetworkAvailable()) {
            showNoInternetDialog();
            return;
        }

        // Cancelling the previous request means only the latest reply can act.
        if (adDialogCall != null) adDialogCall.cancel();

        adDialogCall = ApiClient.api().getAdDialog(userId);

        adDialogCall.enqueue(new Callback<AdDialogResponse>() {
            @Override
            public void onResponse(Call<AdDialogResponse> call, Response<AdDialogResponse> response) {
                // State is re-checked on arrival because the activity may have finished or entered
                // maintenance while the request was in flight.
                if (call.isCanceled() || !canShowDialog() || isMaintenanceMode) return;

                if (response.isSuccessful() && response.body() != null) {
                    AdDialogResponse data = response.body();

                    // A false status switches to maintenance with fixed text. A true status shows
                    // the ad only when should_show_dialog is set. An unsuccessful HTTP reply or
                    // empty body does nothing, while a transport failure brings up the no-internet
                    // dialog.
                    if (!data.status) {
                        showMaintenanceDialog("Under Maintenance", "Please try again later.");
                        return;
                    }

                    if (data.should_show_dialog) {
                        showAdDialog(data);
                    }
                }
            }

            @Override
            public void onFailure(Call<AdDialogResponse> call, Throwable t) {
                if (call.isCanceled() || !canShowDialog() || isMaintenanceMode) return;

                showNoInternetDialog();
            }
        });
    }

    /**
     * Shows the server's title and subtitle, with a default button label when the text is blank.
     * The button starts AdWebActivity with the ad fields, unless the activity is closing or in
     * maintenance, and then dismisses.
     */
    private void showAdDialog(AdDialogResponse data) {
        if (isMaintenanceMode || !canShowDialog() || adDialogShowing) return;

        adDialogShowing = true;

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_ad_unlock);
        dialog.setCancelable(false);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        TextView tvSubtitle = dialog.findViewById(R.id.tvSubtitle);
        Button btnOpen = dialog.findViewById(R.id.btnOpenAd);

        tvTitle.setText(safe(data.title));
        tvSubtitle.setText(safe(data.subtitle));

        String buttonText = safe(data.button_text);
        btnOpen.setText(buttonText.isEmpty() ? "Click Here" : buttonText);

        dialog.setOnDismissListener(d -> adDialogShowing = false);

        btnOpen.setOnClickListener(v -> {
            if (isMaintenanceMode) {
                dialog.dismiss();
                return;
            }

            if (!canShowDialog()) {
                dialog.dismiss();
                return;
            }

            // AdWebActivity reads these extra keys, so renaming one here breaks the hand-off.
            Intent i = new Intent(this, AdWebActivity.class);
            i.putExtra("user_id", userId);
            i.putExtra("ad_id", data.current_ad_id);
            i.putExtra("ad_url", data.ad_url);
            i.putExtra("duration_seconds", data.duration_seconds);
            i.putExtra("next_show_minutes", data.next_show_minutes);

            startActivity(i);
            dialog.dismiss();
        });

        try {
            dialog.show();
        } catch (Exception e) {
            adDialogShowing = false;
        }
    }

    /**
     * Replaces any earlier app-info request. A reply whose ok flag is false triggers maintenance
     * with the server's message. A good reply is cached, and a transport failure shows the
     * no-internet dialog.
     */
    private void preloadAppInfo() {
        if (isMaintenanceMode) return;

        if (!isNetworkAvailable()) {
            showNoInternetDialog();
            return;
        }

        if (appInfoCall != null) appInfoCall.cancel();

        appInfoCall = ApiClient.api().getAppInfo();

        appInfoCall.enqueue(new Callback<AppInfoResponse>() {
            @Override
            public void onResponse(Call<AppInfoResponse> call, Response<AppInfoResponse> resp) {
                // Maintenance is not checked up front here: showMaintenanceDialog guards itself,
                // and the cache write below checks the flag.
                if (call.isCanceled() || !canShowDialog()) return;

                if (resp.isSuccessful() && resp.body() != null) {
                    AppInfoResponse body = resp.body();

                    if (!body.ok) {
                        showMaintenanceDialog("Under Maintenance", body.message);
                        return;
                    }

                    if (!isMaintenanceMode) {
                        cachedInfo = body;
                    }
                }
            }

            @Override
            public void onFailure(Call<AppInfoResponse> call, Throwable t) {
                if (call.isCanceled() || !canShowDialog() || isMaintenanceMode) return;

                showNoInternetDialog();
            }
        });
    }

    /**
     * Each item is unchecked and the drawer closed before acting, so items behave as one-shot
     * buttons and never stay highlighted. During maintenance nothing else happens.
     */
    private void handleDrawerItem(@NonNull MenuItem item) {
        if (isMaintenanceMode) {
            item.setChecked(false);
            closeDrawer();
            return;
        }

        int id = item.getItemId();
        item.setChecked(false);
        closeDrawer();

        if (id == R.id.nav_notice) {
            runAction("notice");
        } else if (id == R.id.nav_join) {
            runAction("join");
        } else if (id == R.id.nav_copyright) {
            runAction("copyright");
        } else if (id == R.id.nav_share) {
            runAction("share");
        } else if (id == R.id.nav_email) {
            runAction("email");
        } else if (id == R.id.nav_update) {
            runAction("update");
        } else if (id == R.id.nav_developer) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.developer.example/"));
            startActivity(intent);
        } else if (id == R.id.nav_exit) {
            finish();
        }
    }

    /**
     * A cached ok info serves the action at once. Otherwise a fresh fetch is made behind a
     * "Loading..." toast. An HTTP error gives a "Load failed" toast, a false ok flag gives
     * maintenance, and a transport failure gives the no-internet dialog.
     */
    private void runAction(String action) {
        if (isMaintenanceMode) return;

        if (!isNetworkAvailable()) {
            showNoInternetDialog();
            return;
        }

        if (cachedInfo != null && cachedInfo.ok) {
            handleActionWithData(action, cachedInfo);
            return;
        }

        Toast.makeText(this, "Loading...", Toast.LENGTH_SHORT).show();

        // Cancelling the older fetch means rapid taps run only the last chosen action.
        if (runActionCall != null) runActionCall.cancel();

        runActionCall = ApiClient.api().getAppInfo();

        runActionCall.enqueue(new Callback<AppInfoResponse>() {
            @Override
            public void onResponse(Call<AppInfoResponse> call, Response<AppInfoResponse> resp) {
                if (call.isCanceled() || !canShowDialog()) return;

                if (!resp.isSuccessful() || resp.body() == null) {
                    Toast.makeText(MainActivity.this, "Load failed", Toast.LENGTH_SHORT).show();
                    return;
                }

                AppInfoResponse body = resp.body();

                if (!body.ok) {
                    showMaintenanceDialog("Under Maintenance", body.message);
                    return;
                }

                if (!isMaintenanceMode) {
                    cachedInfo = body;
                    handleActionWithData(action, cachedInfo);
                }
            }

            @Override
            public void onFailure(Call<AppInfoResponse> call, Throwable t) {
                if (call.isCanceled() || !canShowDialog() || isMaintenanceMode) return;

                showNoInternetDialog();
            }
        });
    }

    /**
     * The action strings match those passed from handleDrawerItem; any other string falls through
     * the switch and does nothing.
     */
    private void handleActionWithData(String action, AppInfoResponse info) {
        if (isMaintenanceMode) return;

        switch (action) {
            case "notice":
                showTextDialog("Notice", info.notice);
                break;

            case "copyright":
                showTextDialog("Copyright", info.copyright);
                break;

            case "join":
                openUrl(info.join);
                break;

            case "share":
                // A blank share text from the server falls back to a fixed default before the
                // chooser opens.
                String shareText = safe(info.share);
                if (shareText.isEmpty()) shareText = "Check this app!";
                shareText(shareText);
                break;

            case "email":
                openEmail(info.email);
                break;

            case "update":
                openUrl(info.update);
                break;
        }
    }

    private void showTextDialog(String title, String msg) {
        if (isMaintenanceMode || !canShowDialog()) return;

        new AlertDialog.Builder(this)
                .setTitle(safe(title))
                .setMessage(safe(msg))
                .setPositiveButton("OK", (d, w) -> d.dismiss())
                .show();
    }

    private void openUrl(String url) {
        if (isMaintenanceMode) return;

        String u = safe(url);

        if (u.isEmpty()) {
            Toast.makeText(this, "Link not set", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!u.startsWith("http://") && !u.startsWith("https://")) {
            u = "https://" + u;
        }

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
        } catch (Exception e) {
            Toast.makeText(this, "Cannot open link", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ACTION_SENDTO with a mailto: URI targets email apps only. Only ActivityNotFoundException is
     * caught and reported by toast.
     */
    private void openEmail(String email) {
        if (isMaintenanceMode) return;

        String m = safe(email);

        if (m.isEmpty()) {
            Toast.makeText(this, "Email not set", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            Intent i = new Intent(Intent.ACTION_SENDTO);
            i.setData(Uri.parse("mailto:" + m));
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No email app found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The chooser lets the user pick any app that accepts plain text.
     */
    private void shareText(String text) {
        if (isMaintenanceMode) return;

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, safe(text));
        startActivity(Intent.createChooser(i, "Share"));
    }

    /**
     * Null becomes an empty string and other values are trimmed, so callers can treat null and
     * whitespace-only values alike with isEmpty().
     */
    private String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Opening is blocked in maintenance, but closeDrawer has no such check so an open drawer can
     * still be closed.
     */
    public void openDrawer() {
        if (isMaintenanceMode) return;

        if (drawer != null) {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    public void closeDrawer() {
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Up navigation is refused during maintenance. Otherwise the nav host is looked up again
     * rather than using navController, which stays null when onCreate returned early, and super
     * handles it when the graph cannot go up.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (isMaintenanceMode) return false;

        NavHostFragment navHost =
                (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host);

        if (navHost == null) return super.onSupportNavigateUp();

        return navHost.getNavController().navigateUp() || super.onSupportNavigateUp();
    }
}
