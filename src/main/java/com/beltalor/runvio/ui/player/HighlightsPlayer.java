/*
 * Full-screen landscape video screen that plays either a direct link from the launching intent or,
 * given a channel id, a list of stream sources fetched from the API, through ExoPlayer with
 * per-source HTTP headers and optional Widevine DRM. applyServerAndPlay copies one source into the
 * fields that initPlayerCore and playNow read, so those fields are set before any player is built.
 * A playback error re-prepares the same source up to MAX_RETRY times, while a 404 or used-up
 * retries move on to the next entry of serverList. Gestures, a lock mode, three screen modes and
 * picture-in-picture share the overlay flags. onStop and onStart release the player and rebuild it
 * from lastPreparedUrl and resumePositionMs.
 */
package com.beltalor.runvio.ui.player;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltalor.runvio.R;
import com.beltalor.runvio.data.model.StreamSource;
import com.beltalor.runvio.data.remote.ApiClient;
import com.beltalor.runvio.ui.home.Adapter.ServerChipAdapter;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HighlightsPlayer extends AppCompatActivity {

    private static final String TAG = "HighlightsPlayer";
    /**
     * Back and forward seek amounts, in milliseconds, used by seekBy and also given to the
     * ExoPlayer builder. The overlay texts "-5s" and "+15s" are written out separately, so
     * changing a value here also means changing those strings.
     */
    private static final long SEEK_BACK_MS = 5000;
    private static final long SEEK_FWD_MS = 15000;
    /**
     * Scale applied to both axes of the player view in MINI mode, so the picture shrinks to 82%
     * around the view's pivot.
     */
    private static final float MINI_SCALE = 0.82f;
    private static final long SCALE_ANIM_MS = 180;
    /**
     * How many times a failing source is re-prepared before tryNextServerOrGiveUp runs. retryCount
     * is reset when a source is applied and when playback reaches STATE_READY.
     */
    private static final int MAX_RETRY = 2;
    /**
     * Minimum vertical travel in pixels, measured from the touch-down point, before a drag counts
     * as a brightness or volume adjustment.
     */
    private static final int SWIPE_THRESHOLD_PX = 18;

    private PlayerView playerView;
    private View topBar;
    private View bottomBar;
    private View centerControls;
    private ImageButton btnBack;
    private ImageButton btnLock;
    private ImageButton btnPip;
    private ImageButton btnFullscreen;
    private ImageButton btnSettings;
    private TextView tvTitle;
    private ImageButton btnRew;
    private ImageButton btnFwd;
    private ImageButton btnPlayPause;
    private ImageButton btnSound;
    private SeekBar seekBar;
    private TextView tvPos;
    private TextView tvDur;
    private ProgressBar progressBar;
    private TextView tvError;
    private TextView tvSeekOverlay;
    private TextView tvGestureOverlay;

    private RecyclerView rvServers;
    private ServerChipAdapter serverAdapter;

    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private GestureDetector gestureDetector;
    private AudioManager audioManager;

    /**
     * overlaysVisible is the visibility the user last chose; updateLockUi restores it on unlock.
     * isLocked makes most taps and buttons return early. isMuted sets the player volume and is
     * reapplied to each newly built player.
     */
    private boolean overlaysVisible = true;
    private boolean isLocked = false;
    private boolean isMuted = false;

    /**
     * Filled by applyServerAndPlay from the current source. initPlayerCore reads the header fields
     * and userAgent, and playNow reads forcedVideoType and the DRM fields.
     */
    private String title;
    private String url;
    private String referer;
    private String origin;
    private String authToken;
    private String licenseUrl;
    private String drmToken;
    private String forcedVideoType = "";
    /**
     * Default user agent, used whenever a source gives a null or blank one.
     */
    private String userAgent = "LiveTVandMovie";

    /**
     * When true, seeking, progress ticking and side double-tap seeks are disabled, and the
     * duration label shows LIVE.
     */
    private boolean isLive = false;
    /**
     * Main-thread handler that runs the progress ticks and the delayed retries after playback
     * errors. onDestroy clears it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Replaced in setupAudio by the real maximum of the music stream when AudioManager is
     * available.
     */
    private int maxVol = 15;
    private float touchDownX = 0f;
    private float touchDownY = 0f;
    /**
     * isAdjusting marks that the current drag has passed the swipe checks, so the gesture overlay
     * fades on release. adjustBrightness is chosen at touch-down by which half was touched. The
     * start values let each drag adjust relative to where it began.
     */
    private boolean isAdjusting = false;
    private boolean adjustBrightness = false;
    private int startVolume = 0;
    private float startBrightness = -1f;

    /**
     * Cycled FILL to FIT to MINI and back by the fullscreen button; the back action returns to
     * FILL before it finishes the screen.
     */
    private ScreenMode screenMode = ScreenMode.FILL;
    private enum ScreenMode { FILL, FIT, MINI }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks the screen to landscape but lets the sensor pick either landscape direction.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // On Android P and later, lets the video draw into a display cutout on the short edges
        // instead of leaving a black band.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        setContentView(R.layout.activity_player);

        // bindViews has to run first, because every later setup step reads the view fields and
        // skips a step when its view is null. setupRecycler must create the adapter before
        // loadServers can fill it.
        bindViews();
        setupRecycler();
        setupAudio();
        readTitle();
        setupGestures();
        setupButtons();
        setupSeekbar();

        // Applies the unlocked button state, then hides the system bars, starts in FILL mode and
        // shows the overlays, so the screen opens with its controls visible.
        updateLockUi();

        overlaysVisible = true;
        enterFullscreen();
        applyScreenMode(ScreenMode.FILL);
        showOverlays(true);

        // System back goes through handleBackAction: it first unlocks, then returns to FILL mode,
        // and only then finishes the screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackAction();
            }
        });

        String directUrl = getIntent().getStringExtra("video_url");
        // A missing channel_id reads as 0, which falls through to the error branch below.
        int channelId = getIntent().getIntExtra("channel_id", 0);

        Log.d(TAG, "incoming video_url = " + directUrl);
        Log.d(TAG, "incoming video_type = " + getIntent().getStringExtra("video_type"));
        Log.d(TAG, "incoming referer = " + getIntent().getStringExtra("referer"));
        Log.d(TAG, "incoming origin = " + getIntent().getStringExtra("origin"));
        Log.d(TAG, "incoming user_agent = " + getIntent().getStringExtra("user_agent"));
        // Only whether a token is present, never its value
        Log.d(TAG, "incoming auth_token set = " + (getIntent().getStringExtra("auth_token") != null));
        Log.d(TAG, "incoming channel_id = " + channelId);

        // A direct link takes priority over a channel id and is always treated as seekable, not
        // live.
        if (directUrl != null && !directUrl.trim().isEmpty()) {
            isLive = false;
            if (seekBar != null) seekBar.setEnabled(true);
            applyServerAndPlay(buildDirectSourceFromIntent());
            return;
        }

        if (channelId > 0) {
            // Channel streams count as live unless the intent carries an is_live extra that says
            // otherwise.
            isLive = getIntent().hasExtra("is_live")
                    ? getIntent().getBooleanExtra("is_live", true)
                    : true;
            if (seekBar != null) seekBar.setEnabled(!isLive);
            if (tvDur != null && isLive) tvDur.setText("LIVE");

            loadServers(channelId);
        } else {
            showError("No stream link found.");
        }
    }

    /**
     * Builds a source from the intent extras, each trimmed and empty when missing. Only the URL,
     * header and user-agent fields are filled; the DRM fields are not set here.
     */
    private StreamSource buildDirectSourceFromIntent() {
        StreamSource s = new StreamSource();
        s.url = getSafeExtra("video_url");
        s.referer = getSafeExtra("referer");
        s.origin = getSafeExtra("origin");
        s.userAgent = getSafeExtra("user_agent");
        s.authToken = getSafeExtra("auth_token");
        return s;
    }

    /**
     * Returns a trimmed extra, or an empty string when the extra is absent, so callers can test
     * isEmpty without a null check.
     */
    private String getSafeExtra(String key) {
        String v = getIntent().getStringExtra(key);
        return v == null ? "" : v.trim();
    }

    private void bindViews() {
        playerView = findViewById(R.id.playerView);
        // The custom overlay views replace ExoPlayer's built-in controller, so that controller is
        // turned off here.
        playerView.setKeepScreenOn(true);
        playerView.setUseController(false);

        topBar = findViewById(R.id.topBar);
        bottomBar = findViewById(R.id.bottomBar);
        centerControls = findViewById(R.id.centerControls);

        btnBack = findViewById(R.id.btnBack);
        btnLock = findViewById(R.id.btnLock);
        btnPip = findViewById(R.id.btnPip);
        btnFullscreen = findViewById(R.id.btnFullscreen);
        btnSettings = findViewById(R.id.btnSettings);
        tvTitle = findViewById(R.id.tvTitle);

        btnRew = findViewById(R.id.btnRew);
        btnFwd = findViewById(R.id.btnFwd);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnSound = findViewById(R.id.btnSound);

        seekBar = findViewById(R.id.seekBar);
        tvPos = findViewById(R.id.tvPos);
        tvDur = findViewById(R.id.tvDur);

        progressBar = findViewById(R.id.progressBar);
        tvError = findViewById(R.id.tvError);

        tvSeekOverlay = findViewById(R.id.tvSeekOverlay);
        tvGestureOverlay = findViewById(R.id.tvGestureOverlay);

        rvServers = findViewById(R.id.rvServers);
    }

    private void setupRecycler() {
        if (rvServers == null) return;

        rvServers.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // Tapping a chip records its index, so a later automatic switch continues from the tapped
        // server, and applyServerAndPlay then resets retries and restarts playback with that
        // source.
        serverAdapter = new ServerChipAdapter((s, pos) -> {
            if (s == null) return;
            currentServerIndex = pos;
            serverAdapter.setSelected(pos);
            applyServerAndPlay(s);
        });

        rvServers.setAdapter(serverAdapter);
    }

    private void setupAudio() {
        // Volume gestures act on the music stream; its maximum sets the scale for adjustVolumeBy.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    private void readTitle() {
        title = getIntent().getStringExtra("title");
        if (title != null && tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    private void setupGestures() {
        // onDown runs for every new touch. It records the start point, picks brightness for the
        // left half or volume for the right half, and captures the current volume and brightness.
        // Returning true from onDown is needed for GestureDetector to deliver the later scroll and
        // tap callbacks.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                touchDownX = e.getX();
                touchDownY = e.getY();
                isAdjusting = false;

                float w = playerView.getWidth();
                adjustBrightness = touchDownX < (w * 0.5f);

                if (audioManager != null) {
                    startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                }

                // A negative window brightness means the system default is in use, so the drag
                // starts from a 0.5 midpoint instead.
                startBrightness = getWindow().getAttributes().screenBrightness;
                if (startBrightness < 0) startBrightness = 0.5f;

                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (isLocked) return true;
                toggleOverlays();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isLocked) return true;

                float x = e.getX();
                float w = playerView.getWidth();

                // On a live stream a double tap anywhere only toggles play and pause, since
                // seeking is disabled.
                if (isLive) {
                    if (player != null) {
                        if (player.isPlaying()) player.pause();
                        else player.play();
                        updatePlayPauseIcon();
                    }
                    return true;
                }

                // Side zones are the outer 35% of the width. For a 1000 px wide view, x below 350
                // seeks back, x above 650 seeks forward, and the middle toggles play.
                if (x < w * 0.35f) {
                    seekBy(-SEEK_BACK_MS);
                    showSeekOverlay("-5s");
                } else if (x > w * 0.65f) {
                    seekBy(SEEK_FWD_MS);
                    showSeekOverlay("+15s");
                } else {
                    if (player != null) {
                        if (player.isPlaying()) player.pause();
                        else player.play();
                        updatePlayPauseIcon();
                    }
                }

                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (isLocked) return true;

                // Uses the total movement since touch-down rather than the per-event distance, so
                // the threshold and the adjustment follow the whole drag.
                float dx = e2.getX() - touchDownX;
                float dy = e2.getY() - touchDownY;

                // Mostly horizontal drags, or ones shorter than the threshold, are ignored, which
                // keeps small finger jitter from changing volume or brightness.
                if (Math.abs(dy) < Math.abs(dx)) return false;
                if (Math.abs(dy) < SWIPE_THRESHOLD_PX) return false;

                isAdjusting = true;

                // Upward movement is positive and scaled by the view height. Dragging up 250 px on
                // a 1000 px tall view gives 0.25.
                float delta = (-dy) / Math.max(1f, playerView.getHeight());

                if (adjustBrightness) {
                    adjustBrightnessBy(delta);
                } else {
                    adjustVolumeBy(delta);
                }

                return true;
            }
        });

        // Feeds every event to the detector and consumes it. On release or cancel, the gesture
        // overlay fades only if a drag actually adjusted something.
        playerView.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);

            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (isAdjusting) {
                    hideGestureOverlayDelayed();
                }
                isAdjusting = false;
            }
            return true;
        });
    }

    private void setupButtons() {
        if (btnBack != null) btnBack.setOnClickListener(v -> handleBackAction());

        // The lock button has no lock check, so it is the control that can undo the lock.
        if (btnLock != null) btnLock.setOnClickListener(v -> {
            isLocked = !isLocked;
            updateLockUi();
        });

        if (btnFullscreen != null) {
            btnFullscreen.setOnClickListener(v -> {
                if (isLocked) return;
                // Each press advances one step through FILL, FIT and MINI and wraps back to FILL.
                if (screenMode == ScreenMode.FILL) screenMode = ScreenMode.FIT;
                else if (screenMode == ScreenMode.FIT) screenMode = ScreenMode.MINI;
                else screenMode = ScreenMode.FILL;
                applyScreenMode(screenMode);
            });
        }

        if (btnSettings != null) {
            btnSettings.setOnClickListener(v -> {
                if (isLocked) return;
                // Forces the overlays visible before the settings dialog opens.
                overlaysVisible = true;
                showOverlays(true);
                showSettingsMenu();
            });
        }

        if (btnRew != null) btnRew.setOnClickListener(v -> {
            // Seek buttons do nothing while locked or on a live stream.
            if (isLocked || isLive) return;
            seekBy(-SEEK_BACK_MS);
            showSeekOverlay("-5s");
        });

        if (btnFwd != null) btnFwd.setOnClickListener(v -> {
            if (isLocked || isLive) return;
            seekBy(SEEK_FWD_MS);
            showSeekOverlay("+15s");
        });

        if (btnPlayPause != null) btnPlayPause.setOnClickListener(v -> {
            if (player == null || isLocked) return;
            if (player.isPlaying()) player.pause();
            else player.play();
            updatePlayPauseIcon();
        });

        // toggleMute has no lock check of its own; updateLockUi hides this button while locked.
        if (btnSound != null) btnSound.setOnClickListener(v -> toggleMute());

        if (btnPip != null) btnPip.setOnClickListener(v -> {
            if (isLocked) return;
            enterPip();
        });
    }

    private void setupSeekbar() {
        if (seekBar == null) return;

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Only user drags seek. The progress runnable's own setProgress calls also arrive
                // here with fromUser false and are ignored. Each drag step issues a seek.
                if (!fromUser || player == null || isLive || isLocked) return;
                player.seekTo(progress);
                if (tvPos != null) tvPos.setText(formatTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
                // Stops the ticks during a drag so the runnable does not move the thumb under the
                // finger.
                handler.removeCallbacks(updateProgressRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                // Ticks resume only for a started, non-live screen with a player.
                if (isActivityStarted && player != null && !isLive) {
                    handler.post(updateProgressRunnable);
                }
            }
        });
    }

    /**
     * Updates the seek bar and time labels, then reposts itself every 500 ms. It stops by
     * returning early without reposting when the screen is stopped, the stream is live or no
     * player exists.
     */
    private final Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isActivityStarted) return;
            if (player == null || isLive || seekBar == null) return;

            long pos = player.getCurrentPosition();
            long dur = player.getDuration();

            if (dur != C.TIME_UNSET && dur > 0) {
                // SeekBar works in int, so the duration is clamped. A duration above
                // Integer.MAX_VALUE ms, about 24.8 days, caps the bar there.
                int durationInt = (int) Math.min(dur, Integer.MAX_VALUE);
                seekBar.setMax(durationInt);
                seekBar.setProgress((int) Math.min(pos, durationInt));
                if (tvDur != null) tvDur.setText(formatTime(dur));
            } else {
                // An unknown or zero duration shows a placeholder in place of a time.
                if (tvDur != null) tvDur.setText(isLive ? "LIVE" : "--:--");
            }

            if (tvPos != null) tvPos.setText(formatTime(Math.max(0, pos)));

            handler.postDelayed(this, 500);
        }
    };

    /**
     * True between onStart and onStop. It gates the progress runnable and every place that posts
     * it.
     */
    private boolean isActivityStarted = false;
    /**
     * Where onStop left a clip that is not live, so onStart can go on from there.
     */
    private long resumePositionMs = 0;

    @Override
    protected void onStart() {
        super.onStart();
        // Hides the system bars again, since they can come back while the screen is in the
        // background.
        isActivityStarted = true;
        enterFullscreen();

        // onStop releases the player unless in picture-in-picture. This rebuilds it from the last
        // prepared URL with the current header and DRM fields, at the position onStop saved.
        if (player == null && lastPreparedUrl != null && !isInPictureInPictureMode()) {
            initPlayerCore();
            playNow(lastPreparedUrl);
            // Seeks only when onStop saved a positive position; live streams save 0 and start
            // without a seek.
            if (resumePositionMs > 0) player.seekTo(resumePositionMs);
        }

        // Restarts the progress ticks, including when the player survived in picture-in-picture.
        if (player != null && !isLive) {
            handler.post(updateProgressRunnable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies immersive mode on every resume, since system bars can reappear after dialogs
        // or other windows.
        enterFullscreen();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ticks stop when the screen is not visible, even in picture-in-picture.
        handler.removeCallbacks(updateProgressRunnable);

        // In picture-in-picture the window stays on screen, so the player keeps running. Otherwise
        // the position is saved for onStart and the player is released.
        if (!isInPictureInPictureMode()) {
            resumePositionMs = (player != null && !isLive) ? player.getCurrentPosition() : 0;
            releasePlayer();
        }

        isActivityStarted = false;
    }

    @Override
    protected void onDestroy() {
        // Drops every pending callback, including delayed retries, and a player kept in
        // picture-in-picture.
        handler.removeCallbacks(updateProgressRunnable);
        handler.removeCallbacksAndMessages(null);
        // Releases any player still kept alive by picture-in-picture.
        releasePlayer();
        super.onDestroy();
    }

    private void enterPip() {
        // Picture-in-picture needs Android O or later; below that the button does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            PictureInPictureParams.Builder b = new PictureInPictureParams.Builder();
            // Asks for a 16:9 window. Any exception from the request is swallowed, so a failed
            // request leaves the screen unchanged.
            b.setAspectRatio(new Rational(16, 9));
            enterPictureInPictureMode(b.build());
        } catch (Exception ignored) {}
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        handlePipUi(isInPictureInPictureMode);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        handlePipUi(isInPictureInPictureMode);
    }

    /**
     * Hides every overlay inside the small picture-in-picture window, then restores them and
     * immersive mode when the window returns to full size.
     */
    private void handlePipUi(boolean isInPip) {
        if (isInPip) {
            overlaysVisible = false;
            showOverlays(false);
        } else {
            overlaysVisible = true;
            showOverlays(true);
            enterFullscreen();
        }
    }

    private void showSettingsMenu() {
        // Item 0 opens the quality dialog and item 1 toggles mute; the second label shows the
        // current mute state when the menu is built.
        String[] items = new String[]{
                "Video Quality",
                isMuted ? "Sound: Muted" : "Sound: On"
        };

        new AlertDialog.Builder(this)
                .setTitle("SETTINGS")
                .setItems(items, (d, which) -> {
                    if (which == 0) showQualityDialog();
                    else if (which == 1) toggleMute();
                })
                .setNegativeButton("CANCEL", null)
                .show();
    }

    /**
     * Sources fetched for a channel, in API order. For a direct link the list stays empty, so
     * automatic server switching does nothing. currentServerIndex is the index of the source now
     * playing.
     */
    private List<StreamSource> serverList = new ArrayList<>();
    private int currentServerIndex = 0;

    private void loadServers(int channelId) {
        if (channelId <= 0) {
            showError("No channel_id found.");
            return;
        }

        // The spinner shows while the request runs, and both callbacks hide it.
        showLoading(true);

        ApiClient.api().getStreams(channelId).enqueue(new Callback<List<StreamSource>>() {
            @Override
            public void onResponse(Call<List<StreamSource>> call, Response<List<StreamSource>> res) {
                showLoading(false);

                // An unsuccessful response, a missing body and an empty list all end with the same
                // message, without any playback attempt.
                if (!res.isSuccessful() || res.body() == null || res.body().isEmpty()) {
                    showError("No server found for this channel.");
                    return;
                }

                // The fetched list replaces the old one, and the first entry is marked selected
                // and played.
                serverList = res.body();
                if (serverAdapter != null) {
                    serverAdapter.submit(serverList);
                    serverAdapter.setSelected(0);
                }

                currentServerIndex = 0;
                applyServerAndPlay(serverList.get(0));
            }

            @Override
            public void onFailure(Call<List<StreamSource>> call, Throwable t) {
                showLoading(false);
                showError("Failed to load servers.");
            }
        });
    }

    /**
     * Consecutive playback errors on the current source, checked against MAX_RETRY in
     * onPlayerError.
     */
    private int retryCount = 0;

    private void applyServerAndPlay(StreamSource s) {
        if (s == null) return;

        // A null URL becomes an empty string, which startPlaybackSafely then rejects with an error
        // message.
        this.url = s.url == null ? "" : s.url.trim();
        this.referer = s.referer;
        this.origin = s.origin;
        this.authToken = s.authToken;
        this.userAgent = (s.userAgent == null || s.userAgent.trim().isEmpty())
                ? "LiveTVandMovie"
                : s.userAgent.trim();

        this.licenseUrl = s.licenseUrl;
        this.drmToken = s.drmToken;

        // A video_type extra in the intent overrides every source's type. Otherwise the type is
        // guessed from the URL, and it may stay empty.
        this.forcedVideoType = getSafeExtra("video_type");
        if (forcedVideoType.isEmpty()) {
            forcedVideoType = detectTypeFromUrl(url);
        }

        // Resets retries for the new source and clears lastPreparedUrl. If this attempt stops
        // before playNow, for example with an empty URL or a web type, onStart will not rebuild
        // the previous source.
        retryCount = 0;
        hideError();
        lastPreparedUrl = null;

        Log.d(TAG, "applyServerAndPlay url = " + url);
        Log.d(TAG, "referer = " + referer);
        Log.d(TAG, "origin = " + origin);
        // Only whether a token is present, never its value
        Log.d(TAG, "authToken set = " + (authToken != null && !authToken.isEmpty()));
        Log.d(TAG, "userAgent = " + userAgent);
        Log.d(TAG, "forcedVideoType = " + forcedVideoType);

        startPlaybackSafely();
    }

    private void handleBackAction() {
        // Back first unlocks and shows the controls, then returns a non-FILL mode to FILL, and
        // only finishes when neither applies.
        if (isLocked) {
            isLocked = false;
            updateLockUi();
            overlaysVisible = true;
            showOverlays(true);
            return;
        }

        if (screenMode != ScreenMode.FILL) {
            screenMode = ScreenMode.FILL;
            applyScreenMode(screenMode);
            overlaysVisible = true;
            showOverlays(true);
            return;
        }

        finish();
    }

    private void startPlaybackSafely() {
        String directUrl = (url == null) ? "" : url.trim();

        // Rejects an empty URL, the literal text null in any case, and a lone slash.
        if (directUrl.isEmpty() || "null".equalsIgnoreCase(directUrl) || "/".equals(directUrl)) {
            showLoading(false);
            showError("No stream link found.");
            return;
        }

        Log.d(TAG, "play url = " + directUrl);

        // A web type is not played here: the link goes to an external app and this screen
        // finishes.
        if ("web".equalsIgnoreCase(forcedVideoType)) {
            openInBrowser(directUrl);
            return;
        }

        hideError();
        // Builds a fresh player with the current headers before preparing the URL, because the
        // headers are fixed in the data source factory at build time.
        initPlayerCore();
        playNow(directUrl);
    }

    private void openInBrowser(String u) {
        try {
            // finish runs only after startActivity returns. With no app able to handle the link,
            // the exception leaves this screen open with an error.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
            finish();
        } catch (Exception e) {
            showError("Cannot open this video link.");
        }
    }

    /**
     * Case-insensitive substring checks in order, so a URL containing both .m3u8 and .mp4 counts
     * as hls. A query containing m3u=1 also counts as hls. A null URL or no match returns an empty
     * string.
     */
    private String detectTypeFromUrl(String u) {
        if (u == null) return "";
        String s = u.toLowerCase(Locale.US);
        if (s.contains(".m3u8") || s.contains("m3u=1")) return "hls";
        if (s.contains(".mpd")) return "dash";
        if (s.contains(".mp4")) return "mp4";
        return "";
    }

    private void initPlayerCore() {
        // Any previous player is released first, so at most one exists at a time.
        releasePlayer();

        Map<String, String> headers = new HashMap<>();
        // Each header is sent only when its value is non-blank. The auth token goes out unchanged
        // as the Authorization value, with no prefix added.
        if (referer != null && !referer.trim().isEmpty()) {
            headers.put("Referer", referer.trim());
        }
        if (origin != null && !origin.trim().isEmpty()) {
            headers.put("Origin", origin.trim());
        }
        if (authToken != null && !authToken.trim().isEmpty()) {
            headers.put("Authorization", authToken.trim());
        }

        // 15-second connect and read timeouts. Cross-protocol redirects let a stream move between
        // http and https.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000)
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(headers);

        // Buffer sizes in milliseconds: at least 2.5 s and at most 25 s kept, 1 s needed to start
        // playback and 2 s to resume after a rebuffer.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        2500,
                        25000,
                        1000,
                        2000
                )
                .build();

        // Kept in a field so the quality dialog can change its size limits later.
        trackSelector = new DefaultTrackSelector(this);

        player = new ExoPlayer.Builder(this)
                .setTrackSelector(trackSelector)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(httpFactory))
                .setLoadControl(loadControl)
                .setSeekBackIncrementMs(SEEK_BACK_MS)
                .setSeekForwardIncrementMs(SEEK_FWD_MS)
                .build();

        playerView.setPlayer(player);
        // Carries the mute state over to the new player.
        player.setVolume(isMuted ? 0f : 1f);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Buffering shows the spinner. Ready clears the error and retry count and
                // refreshes the duration. Ended only hides the spinner.
                if (state == Player.STATE_BUFFERING) {
                    showLoading(true);
                } else if (state == Player.STATE_READY) {
                    showLoading(false);
                    hideError();
                    retryCount = 0;

                    // Removes any queued tick before posting, so repeated READY states do not
                    // start a second update chain.
                    handler.removeCallbacks(updateProgressRunnable);
                    if (isActivityStarted && !isLive) handler.post(updateProgressRunnable);

                    if (isLive) {
                        if (tvDur != null) tvDur.setText("LIVE");
                    } else {
                        long dur = player.getDuration();
                        if (dur != C.TIME_UNSET && dur > 0) {
                            if (seekBar != null) seekBar.setMax((int) Math.min(dur, Integer.MAX_VALUE));
                            if (tvDur != null) tvDur.setText(formatTime(dur));
                        }
                    }
                    updatePlayPauseIcon();
                } else if (state == Player.STATE_ENDED) {
                    showLoading(false);
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                updatePlayPauseIcon();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                showLoading(false);

                Throwable cause = error.getCause();
                String msg = "Playback failed";
                int http = -1;

                // Maps HTTP status codes to messages. Other HTTP data source failures get a
                // generic network message, and anything else falls back to the exception's
                // message.
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    http = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                    if (http == 404) msg = "Link expired / Not found (404)";
                    else if (http == 403) msg = "Access denied (403)";
                    else if (http == 401) msg = "Unauthorized (401)";
                    else msg = "HTTP error: " + http;
                } else if (cause instanceof HttpDataSource.HttpDataSourceException) {
                    msg = "Network timeout / server error";
                } else if (error.getMessage() != null) {
                    msg = "Playback failed: " + error.getMessage();
                }

                if (cause != null) {
                    Log.e(TAG, "Player cause: " + cause.getClass().getSimpleName() + " - " + cause.getMessage(), cause);
                }
                Log.e(TAG, "Player error: " + error.getMessage(), error);

                showError(msg);

                // A 404 skips the retries and moves straight to the next source.
                if (http == 404) {
                    tryNextServerOrGiveUp("Trying next server...");
                    return;
                }

                // With MAX_RETRY at 2, the first and second errors each re-prepare the same item
                // after 1.2 s, and the third error switches source. READY resets the count in
                // between.
                if (retryCount < MAX_RETRY) {
                    retryCount++;
                    handler.postDelayed(() -> {
                        // The player may have been released or replaced during the delay, so the
                        // retry runs only if one exists.
                        if (player != null) {
                            showLoading(true);
                            player.prepare();
                            player.play();
                        }
                    }, 1200);
                } else {
                    tryNextServerOrGiveUp("Switching server...");
                }
            }
        });
    }

    /**
     * URL last handed to playNow. onStart uses it to rebuild playback after onStop released the
     * player.
     */
    private String lastPreparedUrl = null;

    private void playNow(String u) {
        if (player == null) return;

        showLoading(true);
        lastPreparedUrl = u;

        MediaItem.Builder b = new MediaItem.Builder().setUri(Uri.parse(u));

        // A known forced type sets the MIME type directly. Any other value, including an empty
        // one, falls back to sniffing the URL. If nothing matches, no MIME type is set and
        // ExoPlayer infers one.
        String t = forcedVideoType.toLowerCase(Locale.US);
        switch (t) {
            case "hls":
                b.setMimeType("application/x-mpegURL");
                break;
            case "mp4":
                b.setMimeType("video/mp4");
                break;
            case "dash":
                b.setMimeType("application/dash+xml");
                break;
            default:
                String lu = u.toLowerCase(Locale.US);
                if (lu.contains(".m3u8") || lu.contains("m3u=1")) {
                    b.setMimeType("application/x-mpegURL");
                } else if (lu.contains(".mpd")) {
                    b.setMimeType("application/dash+xml");
                } else if (lu.contains(".mp4")) {
                    b.setMimeType("video/mp4");
                }
                break;
        }

        // A non-blank license URL enables Widevine. The DRM token, when present, is sent as the
        // Authorization header on license requests only.
        if (licenseUrl != null && !licenseUrl.trim().isEmpty()) {
            MediaItem.DrmConfiguration.Builder drm = new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                    .setLicenseUri(licenseUrl.trim());

            if (drmToken != null && !drmToken.trim().isEmpty()) {
                Map<String, String> dh = new HashMap<>();
                dh.put("Authorization", drmToken.trim());
                drm.setLicenseRequestHeaders(dh);
            }

            b.setDrmConfiguration(drm.build());
        }

        // Stops and clears the current item before the new one is set and played.
        player.stop();
        player.clearMediaItems();
        player.setMediaItem(b.build());
        player.prepare();
        player.play();

        // Reapplies the current screen mode so the resize mode also holds for the new content.
        applyScreenMode(screenMode);
        updatePlayPauseIcon();
    }

    private void tryNextServerOrGiveUp(String msgIfFail) {
        // With no fetched list, as for a direct link, an error just stays on screen.
        if (serverList == null || serverList.isEmpty()) return;

        int next = currentServerIndex + 1;
        // After the last source, only a brief overlay message appears; no further switch happens.
        if (next >= serverList.size()) {
            showGestureOverlay("No more servers");
            hideGestureOverlayDelayed();
            return;
        }

        showGestureOverlay(msgIfFail);
        hideGestureOverlayDelayed();

        currentServerIndex = next;
        if (serverAdapter != null) serverAdapter.setSelected(currentServerIndex);
        // applyServerAndPlay resets retryCount, so the new source gets its own full set of
        // retries.
        applyServerAndPlay(serverList.get(currentServerIndex));
    }

    private void releasePlayer() {
        // Stops the ticks before release so the runnable never reads a released player.
        handler.removeCallbacks(updateProgressRunnable);
        if (player != null) {
            player.release();
            player = null;
        }
        trackSelector = null;
    }

    /**
     * One video track choice: its size and bitrate, which may be zero or negative when unknown,
     * and the text shown in the dialog.
     */
    private static class VideoOption {
        final int width;
        final int height;
        final int bitrate;
        final String label;

        VideoOption(int w, int h, int b, String l) {
            width = w;
            height = h;
            bitrate = b;
            label = l;
        }
    }

    private void showQualityDialog() {
        if (player == null || trackSelector == null) return;

        Tracks tracks = player.getCurrentTracks();
        if (tracks == null) return;

        List<VideoOption> options = new ArrayList<>();

        // Collects every supported video track with a known height. A 1920x1080 track at 4500000
        // bps is labelled "1920 x 1080, 4.50 Mbps"; a track with unknown width shows its height
        // with a p.
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;

            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;

                Format f = group.getTrackFormat(i);
                if (f == null) continue;

                int w = f.width;
                int h = f.height;
                int br = f.bitrate;
                if (h <= 0) continue;

                String mbps = "";
                if (br > 0) mbps = String.format(Locale.US, "%.2f Mbps", br / 1000000f);

                String reso = (w > 0) ? (w + " x " + h) : (h + "p");
                String line = reso + (mbps.isEmpty() ? "" : (", " + mbps));

                options.add(new VideoOption(w, h, br, line));
            }
        }

        if (options.isEmpty()) {
            showError("No quality options found.");
            return;
        }

        // Sorts by height, highest first, then by bitrate, highest first, within the same height.
        Collections.sort(options, (a, b) -> {
            if (b.height != a.height) return b.height - a.height;
            return b.bitrate - a.bitrate;
        });

        // Drops later entries with the same height and bitrate, keeping the first one after
        // sorting.
        List<VideoOption> unique = new ArrayList<>();
        for (VideoOption o : options) {
            boolean dup = false;
            for (VideoOption x : unique) {
                if (x.height == o.height && x.bitrate == o.bitrate) {
                    dup = true;
                    break;
                }
            }
            if (!dup) unique.add(o);
        }

        // Index 0 is Auto, so dialog choice i maps to unique.get(i - 1) in applySelectedQuality.
        String[] labels = new String[1 + unique.size()];
        labels[0] = "Auto";
        for (int i = 0; i < unique.size(); i++) labels[i + 1] = unique.get(i).label;

        // Auto is preselected each time the dialog opens. sel is a one-element array so the click
        // lambda can write the current choice.
        int checked = 0;
        final int[] sel = {checked};

        new AlertDialog.Builder(this)
                .setTitle("VIDEO")
                .setSingleChoiceItems(labels, checked, (d, which) -> sel[0] = which)
                .setNegativeButton("CANCEL", null)
                .setPositiveButton("OK", (d, w) -> applySelectedQuality(sel[0], unique))
                .show();
    }

    private void applySelectedQuality(int selectedIndex, List<VideoOption> unique) {
        if (trackSelector == null) return;

        // Starts from the current parameters with all video size limits cleared.
        DefaultTrackSelector.Parameters.Builder pb =
                trackSelector.buildUponParameters().clearVideoSizeConstraints();

        if (selectedIndex == 0) {
            // Auto lifts the size cap entirely.
            pb.setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE);
        } else {
            VideoOption chosen = unique.get(selectedIndex - 1);
            // The choice becomes a maximum size, so the selector may still pick a smaller track.
            // An unknown width leaves width unbounded. Setting the parameters makes the player
            // re-select tracks.
            int maxW = chosen.width > 0 ? chosen.width : Integer.MAX_VALUE;
            int maxH = chosen.height > 0 ? chosen.height : Integer.MAX_VALUE;
            pb.setMaxVideoSize(maxW, maxH);
        }

        trackSelector.setParameters(pb);
    }

    private void adjustBrightnessBy(float deltaPercent) {
        // Applies 1.2 times the drag fraction to the brightness saved at touch-down, kept between
        // 0.02 and 1.0. A start of 0.5 and a 0.25 upward drag give 0.8, shown as 80%.
        float nb = clamp(startBrightness + (deltaPercent * 1.2f), 0.02f, 1.0f);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = nb;
        getWindow().setAttributes(lp);

        showGestureOverlay("Brightness " + (int) (nb * 100) + "%");
    }

    private void adjustVolumeBy(float deltaPercent) {
        if (audioManager == null) return;

        // Uses the cached maximum when positive, otherwise asks AudioManager again.
        int max = maxVol > 0 ? maxVol : audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Gain of 1.4, truncated to whole steps. With max 15 and delta 0.25, delta becomes 5; from
        // a start of 6 the new volume is 11, shown as 73%.
        int delta = (int) (deltaPercent * max * 1.4f);
        int newVol = clampInt(startVolume + delta, 0, max);

        // Flags of 0 set the volume without showing the system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0);

        int pct = (int) ((newVol * 100f) / Math.max(1, max));
        showGestureOverlay("Volume " + pct + "%");
    }

    private float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private int clampInt(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private void seekBy(long deltaMs) {
        if (player == null || isLive) return;

        // Clamps the target between 0 and the duration when the duration is known. From 3000 ms,
        // seeking back 5000 lands on 0.
        long pos = Math.max(0, player.getCurrentPosition());
        long dur = player.getDuration();

        long target = pos + deltaMs;
        if (dur != C.TIME_UNSET && dur > 0) {
            target = Math.max(0, Math.min(dur, target));
        } else {
            target = Math.max(0, target);
        }

        player.seekTo(target);
    }

    /**
     * Mutes through the player's own volume, not the device stream. The flag survives player
     * rebuilds because initPlayerCore reapplies it.
     */
    private void toggleMute() {
        isMuted = !isMuted;

        if (player != null) {
            player.setVolume(isMuted ? 0f : 1f);
        }

        if (btnSound != null) btnSound.setImageResource(isMuted ? R.drawable.ic_volume_off : R.drawable.ic_volume);

        showGestureOverlay(isMuted ? "Muted" : "Sound On");
        hideGestureOverlayDelayed();
    }

    private void showLoading(boolean show) {
        if (progressBar != null) progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showError(String msg) {
        if (tvError != null) {
            tvError.setText(msg);
            tvError.setVisibility(View.VISIBLE);
        }
    }

    private void hideError() {
        if (tvError != null) tvError.setVisibility(View.GONE);
    }

    private void showSeekOverlay(String text) {
        if (tvSeekOverlay == null) return;

        tvSeekOverlay.setText(text);
        tvSeekOverlay.setAlpha(1f);
        tvSeekOverlay.setVisibility(View.VISIBLE);

        // Cancelling first lets rapid taps restart the fade. The end action restores full alpha
        // for the next use.
        tvSeekOverlay.animate().cancel();
        tvSeekOverlay.animate()
                .alpha(0f)
                .setDuration(650)
                .withEndAction(() -> {
                    tvSeekOverlay.setVisibility(View.GONE);
                    tvSeekOverlay.setAlpha(1f);
                })
                .start();
    }

    private void updatePlayPauseIcon() {
        if (btnPlayPause == null) return;
        if (player != null && player.isPlaying()) btnPlayPause.setImageResource(R.drawable.ic_pause);
        else btnPlayPause.setImageResource(R.drawable.ic_play);
    }

    private void toggleOverlays() {
        overlaysVisible = !overlaysVisible;
        showOverlays(overlaysVisible);
    }

    private void showOverlays(boolean show) {
        if (topBar != null) topBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (rvServers != null) rvServers.setVisibility(show ? View.VISIBLE : View.GONE);
        if (bottomBar != null) bottomBar.setVisibility(show ? View.VISIBLE : View.GONE);
        // Center controls and the PiP button stay hidden while locked, even when the overlays are
        // shown.
        if (centerControls != null) centerControls.setVisibility(show && !isLocked ? View.VISIBLE : View.GONE);
        if (btnSound != null) btnSound.setVisibility(show ? View.VISIBLE : View.GONE);

        if (btnPip != null) btnPip.setVisibility((show && !isLocked) ? View.VISIBLE : View.GONE);
    }

    private void updateLockUi() {
        if (btnLock != null) btnLock.setImageResource(isLocked ? R.drawable.ic_lock : R.drawable.ic_lock_open);

        // While locked, only the top bar stays visible and every other control is hidden.
        // Unlocking restores the top-bar buttons and then reapplies the user's overlay choice.
        if (isLocked) {
            if (centerControls != null) centerControls.setVisibility(View.GONE);
            if (bottomBar != null) bottomBar.setVisibility(View.GONE);
            if (rvServers != null) rvServers.setVisibility(View.GONE);
            if (btnSound != null) btnSound.setVisibility(View.GONE);
            if (btnSettings != null) btnSettings.setVisibility(View.GONE);
            if (btnFullscreen != null) btnFullscreen.setVisibility(View.GONE);
            if (btnPip != null) btnPip.setVisibility(View.GONE);
            if (tvTitle != null) tvTitle.setVisibility(View.GONE);
            if (topBar != null) topBar.setVisibility(View.VISIBLE);
        } else {
            if (btnSettings != null) btnSettings.setVisibility(View.VISIBLE);
            if (btnFullscreen != null) btnFullscreen.setVisibility(View.VISIBLE);
            if (btnPip != null) btnPip.setVisibility(View.VISIBLE);
            if (tvTitle != null) tvTitle.setVisibility(View.VISIBLE);
            showOverlays(overlaysVisible);
        }
    }

    private void applyScreenMode(ScreenMode mode) {
        if (playerView == null) return;

        // Cancels any running scale animation so a quick mode change starts from the current
        // scale.
        enterFullscreen();
        playerView.animate().cancel();

        switch (mode) {
            // FILL stretches the video to the view, FIT keeps its aspect ratio, and MINI keeps the
            // aspect ratio and also shrinks the view by MINI_SCALE. Each mode animates the scale
            // over SCALE_ANIM_MS.
            case FILL:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                playerView.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(SCALE_ANIM_MS)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();
                break;

            case FIT:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                playerView.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(SCALE_ANIM_MS)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();
                break;

            case MINI:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                playerView.animate()
                        .scaleX(MINI_SCALE)
                        .scaleY(MINI_SCALE)
                        .setDuration(SCALE_ANIM_MS)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();
                break;
        }

        updateScreenModeIcon();
    }

    private void updateScreenModeIcon() {
        if (btnFullscreen == null) return;
        // Sets the same icon for every mode.
        btnFullscreen.setImageResource(R.drawable.ic_fullscreen);
    }

    private void enterFullscreen() {
        // Android R and later hide the bars through WindowInsetsController, and a swipe shows them
        // only briefly. Older versions use the sticky immersive flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = getWindow().getDecorView().getWindowInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    private void showGestureOverlay(String text) {
        if (tvGestureOverlay == null) return;

        tvGestureOverlay.setText(text);
        tvGestureOverlay.setAlpha(1f);
        tvGestureOverlay.setVisibility(View.VISIBLE);
        // Cancels a pending fade so the text stays fully visible while a drag keeps updating it.
        // Fading is left to hideGestureOverlayDelayed.
        tvGestureOverlay.animate().cancel();
    }

    private void hideGestureOverlayDelayed() {
        if (tvGestureOverlay == null) return;
        tvGestureOverlay.animate().cancel();
        // Waits 650 ms, fades over 450 ms, then hides the view and restores full alpha for the
        // next use.
        tvGestureOverlay.animate()
                .alpha(0f)
                .setStartDelay(650)
                .setDuration(450)
                .withEndAction(() -> {
                    tvGestureOverlay.setVisibility(View.GONE);
                    tvGestureOverlay.setAlpha(1f);
                })
                .start();
    }

    private String formatTime(long ms) {
        // Negative input counts as 0. 3725000 ms gives 1:02:05 and 65000 ms gives 01:05; hours
        // appear only when at least one hour has passed.
        long s = Math.max(0, ms) / 1000;
        long ss = s % 60;
        long mm = (s / 60) % 60;
        long hh = (s / 3600);

        if (hh > 0) return String.format(Locale.US, "%d:%02d:%02d", hh, mm, ss);
        return String.format(Locale.US, "%02d:%02d", mm, ss);
    }
}
