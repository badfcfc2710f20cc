/*
 * Shows an ad page in a Chrome Custom Tab, or in any browser if Chrome can't be launched, for a
 * set number of seconds, then reports the watch to the server and returns to MainActivity.
 * onCreate reads the user, ad, url and duration from the launching intent, starts the countdown
 * and opens the page. When the countdown finishes it sets timerFinished and calls the complete API
 * once, and both callbacks of that call go home. Until then, the back button and each later return
 * to this screen reopen the page after a short delay.
 */
package com.beltalor.runvio.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.beltalor.runvio.MainActivity;
import com.beltalor.runvio.R;
import com.beltalor.runvio.data.model.CompleteAdResponse;
import com.beltalor.runvio.data.remote.ApiClient;
import com.beltalor.runvio.data.remote.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdWebActivity extends AppCompatActivity {

    private TextView tvTimer;
    private CountDownTimer countDownTimer;
    private ApiService apiService;

    private int userId;
    private int adId;
    private String adUrl;
    /**
     * Seconds the ad must stay open; 15 is used when the extra is absent, and onCreate also
     * replaces 0 or a negative value with 15.
     */
    private int durationSeconds;

    private boolean timerFinished = false;
    /**
     * Set before the complete API is sent, so the request goes out at most once and any later call
     * only navigates home.
     */
    private boolean completedCalled = false;

    /**
     * Set only after a launch returned without throwing; until then onResume never tries to reopen
     * the page.
     */
    private boolean customTabOpened = false;
    /**
     * True from a reopen request until 750 ms later (250 ms delay plus 500 ms), so back presses
     * and resumes in that window start a single reopen.
     */
    private boolean reopeningInProgress = false;

    // IMPORTANT: first resume avoid
    private boolean firstResume = true;

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_web);

        tvTimer = findViewById(R.id.tvTimer);
        apiService = ApiClient.api();

        userId = getIntent().getIntExtra("user_id", 0);
        adId = getIntent().getIntExtra("ad_id", 0);
        adUrl = getIntent().getStringExtra("ad_url");
        durationSeconds = getIntent().getIntExtra("duration_seconds", 15);

        if (adUrl == null || adUrl.trim().isEmpty()) {
            Toast.makeText(this, "Invalid ad url", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (durationSeconds <= 0) durationSeconds = 15;

        // Minimum back press lock
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!timerFinished) {
                    Toast.makeText(AdWebActivity.this, "Timer not finished yet", Toast.LENGTH_SHORT).show();

                    // If user pressed back, try bring Chrome tab back
                    reopenChromeTab();
                } else {
                    goHome();
                }
            }
        });

        startTimer(durationSeconds);
        openChromeCustomTab(adUrl);
    }

    private void openChromeCustomTab(String url) {
        try {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();

            // FORCE CHROME ONLY
            customTabsIntent.intent.setPackage("com.android.chrome");

            // With the package pinned, a device without Chrome throws ActivityNotFoundException
            // here, which the catch below turns into a plain ACTION_VIEW launch.
            customTabsIntent.launchUrl(this, Uri.parse(url));
            customTabOpened = true;

        } catch (Exception e) {
            // Fallback: open browser
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                customTabOpened = true;
            } catch (Exception ex) {
                Toast.makeText(this, "Cannot open link", Toast.LENGTH_SHORT).show();
                // Neither launch worked, so the screen closes; the countdown is then cancelled in
                // onDestroy and the complete API is never called.
                finish();
            }
        }
    }

    private void reopenChromeTab() {
        if (reopeningInProgress || timerFinished) return;

        reopeningInProgress = true;

        // Posted on the main looper, and onDestroy removes it along with the flag reset, so no
        // launch happens after the screen is gone.
        handler.postDelayed(() -> {
            openChromeCustomTab(adUrl);

            handler.postDelayed(() -> reopeningInProgress = false, 500);
        }, 250);
    }

    private void startTimer(int seconds) {
        // Multiplying by 1000L makes the product a long, so a large seconds value can't overflow
        // int.
        long millis = seconds * 1000L;

        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // For example, 75400 ms left gives 75 s, which is shown as 01:15.
                long totalSec = millisUntilFinished / 1000;
                long min = totalSec / 60;
                long sec = totalSec % 60;
                tvTimer.setText(String.format("Time Left: %02d:%02d", min, sec));
            }

            @Override
            public void onFinish() {
                tvTimer.setText("Time Left: 00:00");
                timerFinished = true;

                // Timer finish -> auto call complete API
                completeAdAndGoHome();
            }
        }.start();
    }

    private void completeAdAndGoHome() {
        // Prevent multiple calls
        if (completedCalled) {
            goHome();
            return;
        }
        completedCalled = true;

        apiService.completeAdWatch(userId, adId).enqueue(new Callback<CompleteAdResponse>() {
            @Override
            public void onResponse(Call<CompleteAdResponse> call, Response<CompleteAdResponse> response) {
                // even if fail, we still go home
                goHome();
            }

            @Override
            public void onFailure(Call<CompleteAdResponse> call, Throwable t) {
                goHome();
            }
        });
    }

    private void goHome() {
        // After timer finished -> back to app
        Intent intent = new Intent(AdWebActivity.this, MainActivity.class);
        // CLEAR_TOP brings back a MainActivity already in the task and removes the screens above
        // it, rather than stacking a new copy on this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    // When Custom Tab closes on Android -> our activity comes back -> onResume called
    @Override
    protected void onResume() {
        super.onResume();

        // First time resume = opening time -> ignore
        if (firstResume) {
            firstResume = false;
            return;
        }

        // Skips resumes that happen before any launch has succeeded.
        if (!customTabOpened) return;

        // Timer not finished -> reopen Chrome tab automatically
        if (!timerFinished) {
            Toast.makeText(this, "Please wait until timer finishes", Toast.LENGTH_SHORT).show();
            reopenChromeTab();
            return;
        }

        // Timer finished -> go home
        goHome();
    }


    @Override
    protected void onDestroy() {
        // Cancelling stops onFinish from calling the API and starting MainActivity after this
        // screen is gone.
        if (countDownTimer != null) countDownTimer.cancel();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
