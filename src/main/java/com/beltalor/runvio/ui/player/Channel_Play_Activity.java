/*
 * Plays a list of channel streams passed as JSON in the launching intent, and moves on to the next
 * server whenever one fails. For each server, playCurrent sends the URL to doHttpProbe on a single
 * background thread: a HEAD request, then, if needed, a ranged GET whose first bytes are sniffed.
 * Back on the main thread, chooseType picks a media type, HTML or JSON answers are rejected, and
 * buildAndPlay creates a fresh ExoPlayer that sends the stream's headers. Probe and player errors
 * go to tryNext, which advances currentIndex and calls playCurrent again until the list runs out;
 * generic player errors are first re-prepared up to MAX_RETRY times. The overlay controls,
 * gestures, lock mode, scaling modes, quality choice and picture-in-picture all act on the shared
 * player field, which onStop releases and onStart rebuilds from the last probe's saved results.
 */
package com.beltalor.runvio.ui.player;

import android.app.PictureInPictureParams;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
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
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltalor.runvio.R;
import com.beltalor.runvio.data.model.ChannelStream;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Channel_Play_Activity extends AppCompatActivity {

    private static final String TAG = "ChannelPlay";

    /**
     * The fullscreen button cycles FILL → FIT → MINI → FILL. FILL stretches the video to the view,
     * FIT letterboxes it, and MINI letterboxes it and also shrinks the whole view to MINI_SCALE.
     */
    private enum ScreenMode { FILL, FIT, MINI }

    // Views
    private View root, topBar, bottomBar, centerControls;
    private RecyclerView rvServers;
    private PlayerView playerView;
    private ProgressBar progressBar;
    private TextView tvTitle, tvError, tvPos, tvDur, tvSeekOverlay, tvGestureOverlay;
    private ImageButton btnBack, btnPlayPause, btnFullscreen, btnLock, btnPip,
            btnSettings, btnRew, btnFwd, btnSound;
    private SeekBar seekBar;
    private AudioManager audioManager;

    // State
    private ExoPlayer player;
    /**
     * Rebuilt together with the player in buildAndPlay and cleared in releasePlayer; the quality
     * dialog treats a null value as "player not ready".
     */
    private DefaultTrackSelector trackSelector;

    private ScreenMode screenMode = ScreenMode.FILL;
    /**
     * Defaults to live until readIntent reads "is_live". While true, seeking is disabled
     * everywhere, the rewind and forward buttons are hidden, and progressTick pins the bar at its
     * end.
     */
    private boolean isLive = true;
    /**
     * Decides whether a tap hides or shows the controls. In lock mode it stays true, because the
     * top bar is kept on screen.
     */
    private boolean controlsVisible = true;
    /**
     * While set, play/pause, scaling, settings, seeking, the server list and gestures are ignored;
     * the lock, sound and PiP buttons still work, and back unlocks.
     */
    private boolean locked = false;
    private boolean muted = false;
    /**
     * Set only by onPictureInPictureModeChanged; while true, showControlsTemporarily and
     * hideControls do nothing, so no bars appear over the PiP window.
     */
    private boolean isInPip = false;

    // Servers
    private List<ChannelStream> streams = new ArrayList<>();
    /**
     * Index into streams of the server now in use; only the server list tap and tryNext change it.
     */
    private int currentIndex = 0;
    private ServersAdapter serversAdapter;

    /**
     * Every delayed UI task runs on this main-thread handler, and probe results return through it,
     * so all field access after a probe stays on one thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable hideControlsRunnable = this::hideControls;
    private static final long AUTO_HIDE_MS = 2500L;
    /**
     * The forward and back buttons use these two values, and they are also set as ExoPlayer's own
     * seek increments; double-tap seeks 10 s either way.
     */
    private static final long SEEK_FWD_MS = 15_000L;
    private static final long SEEK_BACK_MS = 5_000L;
    private static final long DOUBLE_TAP_LEFT_RIGHT_MS = 10_000L;
    private static final long SCALE_ANIM_MS = 180L;
    private static final float MINI_SCALE = 0.82f;

    // Network
    private final ExecutorService netExecutor = Executors.newSingleThreadExecutor();

    // Gesture
    private GestureDetector gestureDetector;
    /**
     * Recorded in onDown so onScroll measures the total travel of the gesture rather than the
     * per-event distances it is given.
     */
    private float touchDownX = 0f, touchDownY = 0f;
    private boolean isAdjusting = false;
    /**
     * Chosen once per gesture in onDown: a touch on the left half of playerView adjusts
     * brightness, one on the right half adjusts volume.
     */
    private boolean adjustBrightness = false;
    /**
     * Both volume values are in stream steps, not percent. maxVol falls back to 15 until
     * setupAudio reads the real maximum.
     */
    private int startVolume = 0, maxVol = 15;
    /**
     * Window brightness at touch down. A negative value means the window follows the system
     * setting, so onDown starts from 0.5 instead.
     */
    private float startBrightness = -1f;
    /**
     * A mostly vertical swipe must travel at least this many pixels before it changes anything, so
     * small jitters during a tap are ignored.
     */
    private static final int SWIPE_THRESHOLD_PX = 18;

    // Retry + checking
    private int retryCount = 0;
    /**
     * Extra re-prepares allowed per server for errors that carry no HTTP status or format problem.
     */
    private static final int MAX_RETRY = 2;
    /**
     * The three detected values are saved after a probe passes, so onStart can rebuild the player
     * without probing again.
     */
    private String currentPreparedUrl = null;
    private String detectedContentType = null;
    private String detectedMimeType = null;
    // Counts the servers tried. Only the latest one's probe answer is used.
    private int probeCount = 0;

    /**
     * Once posted, it reposts itself every 500 ms until startProgressUpdates or releasePlayer
     * removes it. For on-demand media the bar is per-mille of the duration: at 30,000 ms of
     * 120,000 ms, progress is 250 of 1000.
     */
    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            if (player != null) {
                long pos = player.getCurrentPosition();
                if (tvPos != null) tvPos.setText(formatMs(pos));
                if (!isLive) {
                    long dur = player.getDuration();
                    if (dur > 0) {
                        if (tvDur != null) tvDur.setText(formatMs(dur));
                        int progress = (int) ((pos * 1000L) / dur);
                        if (seekBar != null) seekBar.setProgress(Math.max(0, Math.min(1000, progress)));
                    }
                } else {
                    if (seekBar != null) seekBar.setProgress(1000);
                    if (tvDur != null) tvDur.setText("LIVE");
                }
            }
            // This repost happens even when player is null, so the loop ends only through
            // removeCallbacks.
            ui.postDelayed(this, 500);
        }
    };

    /**
     * Both runnables are kept as fields so that removeCallbacks can cancel a pending hide before a
     * new one is posted.
     */
    private final Runnable hideSeekOverlay = () -> { if (tvSeekOverlay != null) tvSeekOverlay.setVisibility(View.GONE); };
    private final Runnable hideGestureOverlay = () -> { if (tvGestureOverlay != null) tvGestureOverlay.setVisibility(View.GONE); };

    /**
     * The setup order matters. bindViews must run first, and readIntent replaces the streams list
     * before setupServers hands that list to the adapter. playCurrent runs last, once every view
     * and listener it uses exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_channel_play);

        bindViews();
        setupAudio();
        readIntent();
        setupServers();
        setupButtons();
        setupGestures();
        setupSeekbar();
        enterFullscreen();

        // System back goes through the same handleBackAction as the on-screen back button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                handleBackAction();
            }
        });

        applyScreenMode(ScreenMode.FILL);
        playCurrent();
    }

    private void bindViews() {
        root = findViewById(R.id.root);
        topBar = findViewById(R.id.topBar);
        bottomBar = findViewById(R.id.bottomBar);
        centerControls = findViewById(R.id.centerControls);
        rvServers = findViewById(R.id.rvServers);
        playerView = findViewById(R.id.playerView);
        // The layout's own bars and buttons replace ExoPlayer's built-in controller.
        playerView.setUseController(false);
        playerView.setKeepScreenOn(true);
        progressBar = findViewById(R.id.progressBar);

        tvTitle = findViewById(R.id.tvTitle);
        tvError = findViewById(R.id.tvError);

        btnBack = findViewById(R.id.btnBack);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnFullscreen = findViewById(R.id.btnFullscreen);
        btnLock = findViewById(R.id.btnLock);
        btnPip = findViewById(R.id.btnPip);
        btnSettings = findViewById(R.id.btnSettings);

        btnRew = findViewById(R.id.btnRew);
        btnFwd = findViewById(R.id.btnFwd);

        btnSound = findViewById(R.id.btnSound);

        seekBar = findViewById(R.id.seekBar);
        tvPos = findViewById(R.id.tvPos);
        tvDur = findViewById(R.id.tvDur);
        tvSeekOverlay = findViewById(R.id.tvSeekOverlay);
        tvGestureOverlay = findViewById(R.id.tvGestureOverlay);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    /**
     * Reads the music stream's real maximum so that the volume percentages and swipe scaling use
     * the device's step count.
     */
    private void setupAudio() {
        if (audioManager != null) {
            maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Gson returns null for a missing extra, so streams stays an empty list and the error is
     * shown. playCurrent then returns at once without building a player.
     */
    private void readIntent() {
        String title = getIntent().getStringExtra("title");
        if (title != null) tvTitle.setText(title);
        isLive = getIntent().getBooleanExtra("is_live", true);

        String json = getIntent().getStringExtra("channel_streams_json");
        Type listType = new TypeToken<List<ChannelStream>>() {}.getType();
        List<ChannelStream> parsed = new Gson().fromJson(json, listType);
        if (parsed != null) streams = parsed;
        if (streams.isEmpty()) showError("No streams received");

        // Live streams cannot be seeked, so the seek bar is disabled and the skip buttons are
        // hidden up front.
        if (seekBar != null) seekBar.setEnabled(!isLive);
        if (btnRew != null) btnRew.setVisibility(isLive ? View.GONE : View.VISIBLE);
        if (btnFwd != null) btnFwd.setVisibility(isLive ? View.GONE : View.VISIBLE);
        if (tvDur != null) tvDur.setText(isLive ? "LIVE" : "00:00");
    }

    private void setupServers() {
        rvServers.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Picking a server resets the retry budget, and through playCurrent it also bumps
        // probeCount, so a probe still running for the old server is ignored when it returns. The
        // toast shows a one-based number, so index 0 reads "Server 1".
        serversAdapter = new ServersAdapter(streams, index -> {
            if (streams.isEmpty()) return;
            currentIndex = index;
            retryCount = 0;
            showToastOverlay("Server " + (index + 1));
            playCurrent();
        });
        rvServers.setAdapter(serversAdapter);
        serversAdapter.setSelected(currentIndex);
    }

    private void setupButtons() {
        btnBack.setOnClickListener(v -> handleBackAction());

        // The icon is set here straight away; onIsPlayingChanged sets it again when the player's
        // state actually changes.
        btnPlayPause.setOnClickListener(v -> {
            if (player == null || locked) return;
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (player.isPlaying()) {
                player.pause();
                btnPlayPause.setImageResource(R.drawable.ic_play);
            } else {
                player.play();
                btnPlayPause.setImageResource(R.drawable.ic_pause);
            }
            showControlsTemporarily();
        });

        btnFullscreen.setOnClickListener(v -> {
            if (locked) return;
            if (screenMode == ScreenMode.FILL) screenMode = ScreenMode.FIT;
            else if (screenMode == ScreenMode.FIT) screenMode = ScreenMode.MINI;
            else screenMode = ScreenMode.FILL;

            applyScreenMode(screenMode);
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            showControlsTemporarily();
        });

        // The lock button itself is never blocked, so the user can always unlock. In lock mode
        // hideControls keeps only the top bar.
        btnLock.setOnClickListener(v -> {
            locked = !locked;
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            btnLock.setImageResource(locked ? R.drawable.ic_lock : R.drawable.ic_lock_open);
            if (locked) {
                hideControls();
                showToastOverlay("Locked");
            } else {
                showControlsTemporarily();
            }
        });

        btnSound.setOnClickListener(v -> {
            toggleMute();
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            showControlsTemporarily();
        });

        btnPip.setOnClickListener(v -> enterPip());

        btnSettings.setOnClickListener(v -> {
            if (locked) return;
            showControlsTemporarily();
            showSettingsMenu();
        });

        btnRew.setOnClickListener(v -> {
            if (player == null || isLive || locked) return;
            // Seeking back stops at 0: at 3,000 ms, minus 5,000, the target becomes 0.
            player.seekTo(Math.max(0, player.getCurrentPosition() - SEEK_BACK_MS));
            showSeekOverlay("-5s");
            showControlsTemporarily();
        });

        btnFwd.setOnClickListener(v -> {
            if (player == null || isLive || locked) return;
            long dur = player.getDuration();
            long target = player.getCurrentPosition() + SEEK_FWD_MS;
            // The clamp applies only when the duration is known: at 110,000 ms with a duration of
            // 120,000, the target is 120,000, not 125,000.
            if (dur > 0) target = Math.min(dur, target);
            player.seekTo(target);
            showSeekOverlay("+15s");
            showControlsTemporarily();
        });

        // Taps on playerView never reach this listener, because its touch listener consumes every
        // event and the gesture detector handles them there.
        root.setOnClickListener(v -> {
            if (locked) return;
            if (controlsVisible) hideControls();
            else showControlsTemporarily();
        });
    }

    /**
     * Seek bar progress is read as per-mille of the duration. While the user drags, only the time
     * label moves; the seek happens on release. With a duration of 600,000 ms, progress 250 gives
     * 150,000.
     */
    private void setupSeekbar() {
        if (seekBar == null) return;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                if (!fromUser || player == null || isLive || locked) return;
                long dur = player.getDuration();
                if (dur <= 0) return;
                long target = (dur * progress) / 1000;
                if (tvPos != null) tvPos.setText(formatMs(target));
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {
                if (player == null || isLive || locked) return;
                // Cancelling the auto-hide keeps the bars up during a drag; onStopTrackingTouch
                // arms it again through showControlsTemporarily.
                ui.removeCallbacks(hideControlsRunnable);
            }
            @Override public void onStopTrackingTouch(SeekBar sb) {
                if (player == null || isLive || locked) return;
                long dur = player.getDuration();
                if (dur <= 0) return;
                long target = (dur * sb.getProgress()) / 1000;
                player.seekTo(target);
                showControlsTemporarily();
            }
        });
    }

    private void setupGestures() {
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                touchDownX = e.getX();
                touchDownY = e.getY();
                isAdjusting = false;
                float w = playerView.getWidth();
                // The side is decided from where the gesture starts, so a swipe that drifts across
                // the middle keeps controlling the same thing.
                adjustBrightness = touchDownX < (w * 0.50f);
                if (audioManager != null) startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                startBrightness = getWindow().getAttributes().screenBrightness;
                if (startBrightness < 0) startBrightness = 0.5f;
                return true;
            }

            // This fires only after the double-tap timeout, so a double tap never also toggles the
            // controls.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (locked) return true;
                if (controlsVisible) hideControls();
                else showControlsTemporarily();
                return true;
            }

            // For on-demand media, the left 35% of the width seeks back 10 s and the right 35%
            // seeks forward 10 s. A double tap in the middle band, or any double tap on a live
            // stream, toggles play and pause instead.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (locked || player == null) return true;
                float x = e.getX();
                float w = root.getWidth();
                if (!isLive) {
                    if (x < w * 0.35f) {
                        player.seekTo(Math.max(0, player.getCurrentPosition() - DOUBLE_TAP_LEFT_RIGHT_MS));
                        showSeekOverlay("-10s");
                        showControlsTemporarily();
                        return true;
                    } else if (x > w * 0.65f) {
                        long dur = player.getDuration();
                        long target = player.getCurrentPosition() + DOUBLE_TAP_LEFT_RIGHT_MS;
                        if (dur > 0) target = Math.min(dur, target);
                        player.seekTo(target);
                        showSeekOverlay("+10s");
                        showControlsTemporarily();
                        return true;
                    }
                }
                if (player.isPlaying()) player.pause();
                else player.play();
                btnPlayPause.setImageResource(
                        player.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play
                );
                showControlsTemporarily();
                return true;
            }

            // Returns false for horizontal-dominant moves, or for vertical moves still under the
            // threshold, so those do nothing. Otherwise the vertical travel, as a fraction of the
            // view height, is passed on as delta: a swipe up of half the height gives +0.5.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (locked) return true;
                float dx = e2.getX() - touchDownX;
                float dy = e2.getY() - touchDownY;

                if (Math.abs(dy) < Math.abs(dx)) return false;
                if (Math.abs(dy) < SWIPE_THRESHOLD_PX) return false;

                isAdjusting = true;
                // Using at least 1 as the divisor avoids dividing by zero before the view has been
                // laid out.
                float delta = (-dy) / Math.max(1f, playerView.getHeight());
                if (adjustBrightness) adjustBrightnessBy(delta);
                else adjustVolumeBy(delta);
                return true;
            }
        });

        // Every event is fed to the detector and then consumed. On release or cancel, an overlay
        // left up by a swipe starts fading, and the adjusting flag clears for the next gesture.
        playerView.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (isAdjusting) hideGestureOverlayDelayed();
                isAdjusting = false;
            }
            return true;
        });
    }

    private void playCurrent() {
        // Counted before the early returns, so any later server outdates a running probe.
        int probe = ++probeCount;
        // With no streams there is nothing to probe, and no player is built.
        if (streams.isEmpty()) return;
        if (serversAdapter != null) serversAdapter.setSelected(currentIndex);

        ChannelStream s = streams.get(currentIndex);
        String url = trim(s.getStreamUrl());

        // A blank or null URL skips to the next server at once, so several blank servers in a row
        // are passed over in one chain of calls.
        if (url.isEmpty()) { tryNext("Empty url"); return; }

        showLoading(true);
        hideError();

        // The callback runs on the main thread, because quickUrlCheck posts the result through the
        // ui handler.
        quickUrlCheck(s, url, result -> {
            // A server picked since then started a newer probe, so this answer is stale.
            if (probe != probeCount) return;

            // Any failed probe moves to the next server. Code 0 is what doHttpProbe reports when
            // the request threw, such as on a timeout or a bad URL.
            if (!result.ok) {
                showLoading(false);
                if (result.code == 404) tryNext("Link expired / Not found (404)");
                else if (result.code == 403) tryNext("Access denied (403)");
                else if (result.code == 401) tryNext("Unauthorized (401)");
                else if (result.code == 0) tryNext("Network error");
                else tryNext("Server error: " + result.code);
                return;
            }

            // finalUrl is the address after redirects, so the player starts at the resolved
            // location and does not redo the redirect chain.
            String finalUrl = result.finalUrl != null ? result.finalUrl : url;
            String type = chooseType(finalUrl, result.contentType, result.sniffedMimeType, s.getStreamType());

            if ("html".equals(type)) {
                showLoading(false);
                tryNext("Server returned HTML, not video");
                return;
            }
            if ("json".equals(type)) {
                showLoading(false);
                tryNext("Server returned JSON, not media");
                return;
            }

            // These values let onStart rebuild the same stream after the activity was stopped.
            currentPreparedUrl = finalUrl;
            detectedContentType = result.contentType;
            detectedMimeType = result.sniffedMimeType;

            // After onStop (outside PiP) nothing plays: onStart builds the player from the fields
            // set above.
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)
                    && !isInPictureInPictureMode()) return;

            buildAndPlay(s, finalUrl, type);
        });
    }

    private void buildAndPlay(ChannelStream s, String url, String type) {
        // These headers go on every media request the player makes, and match the ones doHttpProbe
        // sent, so the player sees the same answer the probe did.
        Map<String, String> headers = new HashMap<>();
        if (!trim(s.getReferer()).isEmpty()) headers.put("Referer", trim(s.getReferer()));
        if (!trim(s.getOrigin()).isEmpty()) headers.put("Origin", trim(s.getOrigin()));
        if (!trim(s.getAuthToken()).isEmpty()) headers.put("Authorization", trim(s.getAuthToken()));

        // When the stream has no user agent of its own, a fixed mobile browser string is sent;
        // doHttpProbe uses the same one.
        String ua = !trim(s.getUserAgent()).isEmpty()
                ? trim(s.getUserAgent())
                : "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Mobile Safari/537.36";

        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(ua)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000)
                .setDefaultRequestProperties(headers);

        DefaultMediaSourceFactory msf = new DefaultMediaSourceFactory(this).setDataSourceFactory(httpFactory);

        // The buffer settings are a minimum of 2.5 s, a maximum of 25 s, 1 s buffered before
        // playback starts, and 2 s before it resumes after a stall.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(2500, 25000, 1000, 2000)
                .build();

        // Releasing first stops the progress tick and auto-hide, and frees the previous player, so
        // only one player and one track selector exist at a time.
        releasePlayer();

        trackSelector = new DefaultTrackSelector(this);

        player = new ExoPlayer.Builder(this)
                .setTrackSelector(trackSelector)
                .setMediaSourceFactory(msf)
                .setLoadControl(loadControl)
                .setSeekBackIncrementMs(SEEK_BACK_MS)
                .setSeekForwardIncrementMs(SEEK_FWD_MS)
                .build();

        playerView.setPlayer(player);
        // The new player takes over the current mute state, because muting is done on player
        // volume, not system volume.
        player.setVolume(muted ? 0f : 1f);
        attachListener();

        MediaItem.Builder b = new MediaItem.Builder().setUri(Uri.parse(url));
        // The type is passed as a MIME hint so ExoPlayer picks the right media source even when
        // the URL has no telling extension; a type with no match here adds no hint.
        if ("dash".equals(type)) b.setMimeType(MimeTypes.APPLICATION_MPD);
        else if ("hls".equals(type)) b.setMimeType(MimeTypes.APPLICATION_M3U8);
        else if ("mp4".equals(type)) b.setMimeType(MimeTypes.VIDEO_MP4);
        else if ("webm".equals(type)) b.setMimeType(MimeTypes.VIDEO_WEBM);
        else if ("mp3".equals(type)) b.setMimeType(MimeTypes.AUDIO_MPEG);
        else if ("aac".equals(type)) b.setMimeType(MimeTypes.AUDIO_AAC);

        player.setMediaItem(b.build());
        player.prepare();
        player.play();

        applyScreenMode(screenMode);
        showControlsTemporarily();
    }

    // =========================================
    // ExoPlayer listener
    // - onPlaybackStateChanged => loading/progress logic
    // - onIsPlayingChanged => play/pause icon
    // - onPlayerError => error handling
    // =========================================
    private void attachListener() {
        if (player == null) return;

        // Each player built by buildAndPlay gets its own new listener, so callbacks always refer
        // to the player field as it is when they run.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_BUFFERING) {
                    showLoading(true);
                } else if (state == Player.STATE_READY) {
                    showLoading(false);
                    hideError();
                    // Reaching READY resets the retry budget, so a later generic error on the same
                    // server gets its full re-prepare attempts again.
                    retryCount = 0;
                    // play/pause icon fallback; a paused player that is ready again (after a seek)
                    // shows play
                    btnPlayPause.setImageResource(player.getPlayWhenReady() ? R.drawable.ic_pause : R.drawable.ic_play);
                    // This runs on every READY, for example after each seek; startProgressUpdates
                    // removes any pending tick first, so the ticks never stack.
                    startProgressUpdates();
                } else if (state == Player.STATE_ENDED) {
                    showControlsTemporarily();
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                btnPlayPause.setImageResource(
                        isPlaying ? R.drawable.ic_pause : R.drawable.ic_play
                );
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                showLoading(false);

                // -1 means the error carried no HTTP status.
                int http = getHttpCode(error);
                boolean wrongFormat =
                        error.getCause() instanceof UnrecognizedInputFormatException;

                // A format error moves on at once, since retrying the same bytes would fail the
                // same way.
                if (wrongFormat) {
                    tryNext("Unsupported stream format");
                    return;
                }

                if (http == 404) {
                    tryNext("Link expired / Not found (404)");
                    return;
                }
                if (http == 403) {
                    tryNext("Access denied (403)");
                    return;
                }
                if (http == 401) {
                    tryNext("Unauthorized (401)");
                    return;
                }

                // Generic errors re-prepare the same player after 1 s, up to MAX_RETRY times. That
                // gives 3 attempts per server before moving on. The counter resets when the server
                // changes and when playback is READY again.
                if (retryCount < MAX_RETRY) {
                    // The delayed task reads the player field when it runs, so it does nothing if
                    // the player was released during that second.
                    retryCount++;
                    ui.postDelayed(() -> {
                        if (player != null) {
                            showLoading(true);
                            player.prepare();
                            player.play();
                        }
                    }, 1000);
                } else {
                    tryNext("Playback error");
                }
            }
        });
    }

    /**
     * Removing before posting keeps exactly one tick loop running, however often READY is reached.
     */
    private void startProgressUpdates() {
        ui.removeCallbacks(progressTick);
        ui.post(progressTick);
    }

    // ================= CONTROLS =================
    private void showControlsTemporarily() {
        // Each call arms the auto-hide timer again, so any interaction restarts the 2.5 s
        // countdown. In lock mode only the top bar shows, and for a shorter 1.8 s.
        if (isInPip) return;

        if (locked) {
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.GONE);
            centerControls.setVisibility(View.GONE);
            rvServers.setVisibility(View.GONE);
            controlsVisible = true;

            ui.removeCallbacks(hideControlsRunnable);
            ui.postDelayed(hideControlsRunnable, 1800);
            return;
        }

        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        centerControls.setVisibility(View.VISIBLE);
        rvServers.setVisibility(View.VISIBLE);
        controlsVisible = true;

        ui.removeCallbacks(hideControlsRunnable);
        ui.postDelayed(hideControlsRunnable, AUTO_HIDE_MS);
    }

    private void hideControls() {
        // In lock mode the top bar stays visible and controlsVisible stays true, so a locked
        // screen is never left completely bare.
        if (isInPip) return;

        if (locked) {
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.GONE);
            centerControls.setVisibility(View.GONE);
            rvServers.setVisibility(View.GONE);
            controlsVisible = true;
            return;
        }

        topBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        centerControls.setVisibility(View.GONE);
        rvServers.setVisibility(View.GONE);
        controlsVisible = false;
    }

    private void showSeekOverlay(String text) {
        // Each new seek replaces the text and restarts the 650 ms timer, so repeated taps keep one
        // overlay visible.
        if (tvSeekOverlay == null) return;
        tvSeekOverlay.setText(text);
        tvSeekOverlay.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideSeekOverlay);
        ui.postDelayed(hideSeekOverlay, 650);
    }

    /**
     * Shares tvGestureOverlay with showGestureOverlay. This version hides itself after 900 ms; the
     * alpha is reset because a fade from an earlier swipe may have left it see-through.
     */
    private void showToastOverlay(String text) {
        if (tvGestureOverlay == null) return;
        tvGestureOverlay.setText(text);
        tvGestureOverlay.setAlpha(1f);
        tvGestureOverlay.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideGestureOverlay);
        ui.postDelayed(hideGestureOverlay, 900);
    }

    /**
     * Unlike showToastOverlay, this posts no hide: the overlay stays up for the whole swipe until
     * hideGestureOverlayDelayed runs on release.
     */
    private void showGestureOverlay(String text) {
        if (tvGestureOverlay == null) return;
        tvGestureOverlay.setText(text);
        tvGestureOverlay.setAlpha(1f);
        tvGestureOverlay.setVisibility(View.VISIBLE);
        // Cancelling the fade keeps the overlay fully visible if a new swipe starts while the last
        // one is still fading out.
        tvGestureOverlay.animate().cancel();
    }

    /**
     * Waits 650 ms, fades out over 450 ms, then hides the view and restores its alpha to 1, so the
     * next overlay starts opaque.
     */
    private void hideGestureOverlayDelayed() {
        if (tvGestureOverlay == null) return;
        tvGestureOverlay.animate().cancel();
        tvGestureOverlay.animate()
                .alpha(0f)
                .setStartDelay(650)
                .setDuration(450)
                .withEndAction(() -> {
                    tvGestureOverlay.setVisibility(View.GONE);
                    tvGestureOverlay.setAlpha(1f);
                }).start();
    }

    // ================= GESTURES =================
    private void adjustBrightnessBy(float delta) {
        // Brightness is set relative to its value at touch down, with a gain of 1.2, and clamped
        // to 0.02–1 so the screen never goes fully dark. For example, starting at 0.5 and swiping
        // up a quarter of the height gives 0.5 + 0.3 = 0.8, shown as "Brightness 80%".
        float b = clamp(startBrightness + (delta * 1.2f), 0.02f, 1f);
        // Only this window's brightness changes; the system brightness setting is left as it was.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = b;
        getWindow().setAttributes(lp);
        showGestureOverlay("Brightness " + (int)(b * 100) + "%");
    }

    private void adjustVolumeBy(float delta) {
        if (audioManager == null) return;

        int max = maxVol > 0 ? maxVol : audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume is set relative to its value at touch down, with a gain of 1.4 and the result
        // truncated. With max 15 and start 5, a delta of 0.25 adds (int)5.25 = 5, so the volume
        // becomes 10 and the overlay shows 66% (1000 / 15, truncated).
        int vol = startVolume + (int)(delta * max * 1.4f);
        vol = clampInt(vol, 0, max);

        // Flag 0 sets the volume without showing the system volume panel; the gesture overlay
        // reports it instead.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
        int pct = (int)((vol * 100f) / Math.max(1, max));
        showGestureOverlay("Volume " + pct + "%");
    }

    // ================= SETTINGS + QUALITY =================
    private void showSettingsMenu() {
        // The sound label is fixed when the menu opens. Choice 0 opens the quality dialog, and the
        // other choice toggles mute.
        final String[] items = new String[]{
                "Video Quality",
                muted ? "Sound: Muted" : "Sound: On"
        };

        new AlertDialog.Builder(this)
                .setTitle("SETTINGS")
                .setItems(items, (d, which) -> {
                    if (which == 0) showQualityDialog();
                    else toggleMute();
                })
                .setNegativeButton("CANCEL", null)
                .show();
    }

    private void showQualityDialog() {
        if (player == null || trackSelector == null) {
            Toast.makeText(this, "Player not ready", Toast.LENGTH_SHORT).show();
            return;
        }

        Tracks tracks = player.getCurrentTracks();
        if (tracks == null) return;

        // Collects each supported video track with a known height. Width and height label it, or
        // "<height>p" when the width is unknown, plus the bitrate in Mbps when known: 2,500,000
        // b/s reads "2.50 Mbps".
        List<VideoOption> options = new ArrayList<>();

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

                String extra = "";
                if (br > 0) extra = String.format(Locale.US, "%.2f Mbps", br / 1_000_000f);

                String label = (w > 0 ? (w + " x " + h) : (h + "p")) + (extra.isEmpty() ? "" : ", " + extra);
                options.add(new VideoOption(w, h, br, label));
            }
        }

        if (options.isEmpty()) {
            Toast.makeText(this, "No quality options found", Toast.LENGTH_SHORT).show();
            return;
        }

        // Highest resolution comes first, with higher bitrate first within the same height.
        Collections.sort(options, (a, b) -> {
            if (b.height != a.height) return b.height - a.height;
            return b.bitrate - a.bitrate;
        });

        // Tracks with the same height and bitrate are merged, keeping the first one after sorting,
        // so the list shows each rendition once.
        List<VideoOption> unique = new ArrayList<>();
        for (VideoOption o : options) {
            boolean same = false;
            for (VideoOption u : unique) {
                if (u.height == o.height && u.bitrate == o.bitrate) { same = true; break; }
            }
            if (!same) unique.add(o);
        }

        // Slot 0 is always "Auto", so the option at index i in unique appears at i + 1.
        String[] itemsArr = new String[unique.size() + 1];
        itemsArr[0] = "Auto";
        for (int i = 0; i < unique.size(); i++) itemsArr[i + 1] = unique.get(i).label;

        // A one-element array lets the click lambda record the choice. "Auto" is preselected each
        // time the dialog opens, whatever was chosen before.
        final int[] checked = {0};

        new AlertDialog.Builder(this)
                .setTitle("VIDEO QUALITY")
                .setSingleChoiceItems(itemsArr, checked[0], (d, which) -> checked[0] = which)
                .setNegativeButton("CANCEL", null)
                .setPositiveButton("OK", (d, which) -> applySelectedQuality(checked[0], unique))
                .show();
    }

    /**
     * A choice caps the selector's maximum video size at that track's width and height, with
     * unknown sizes left unbounded. The track selector then picks among tracks within the cap, so
     * bandwidth can still lead it lower. Auto removes the cap.
     */
    private void applySelectedQuality(int selectedIndex, List<VideoOption> unique) {
        if (trackSelector == null) return;

        DefaultTrackSelector.Parameters.Builder b =
                trackSelector.buildUponParameters()
                        .clearVideoSizeConstraints();

        if (selectedIndex == 0) {
            b.setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE);
        } else {
            VideoOption o = unique.get(selectedIndex - 1);
            b.setMaxVideoSize(o.width > 0 ? o.width : Integer.MAX_VALUE,
                    o.height > 0 ? o.height : Integer.MAX_VALUE);
        }

        trackSelector.setParameters(b);
        showToastOverlay(selectedIndex == 0 ? "Quality: Auto" : "Quality changed");
    }

    /**
     * Muting sets the player's volume, so the system volume and the volume swipe are unaffected,
     * and a rebuilt player takes over the setting in buildAndPlay.
     */
    private void toggleMute() {
        muted = !muted;
        if (player != null) player.setVolume(muted ? 0f : 1f);
        if (btnSound != null)
            btnSound.setImageResource(muted ? R.drawable.ic_volume_off : R.drawable.ic_volume);

        showToastOverlay(muted ? "Muted" : "Sound On");
    }

    /**
     * One row in the quality dialog; a width or bitrate of 0 or less means unknown.
     */
    private static class VideoOption {
        final int width, height, bitrate;
        final String label;
        VideoOption(int w, int h, int b, String l) { width = w; height = h; bitrate = b; label = l; }
    }

    private int getHttpCode(PlaybackException error) {
        Throwable cause = error.getCause();
        if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
            return ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
        }
        return -1;
    }

    // =========================================
    // Quick URL Check
    // =========================================
    private void quickUrlCheck(ChannelStream s, String url, UrlCheckCallback cb) {
        // Runs on the single network thread. A cheap HEAD request goes first, and a ranged GET
        // with sniffing follows only if HEAD failed or gave a generic type. The GET result
        // replaces HEAD's if the GET succeeded, or if HEAD failed and the GET got a real HTTP
        // status. So HEAD 405 then GET 206 uses the GET, while HEAD 404 then a GET that threw
        // (code 0) keeps the 404.
        netExecutor.execute(() -> {
            ProbeResult r = doHttpProbe(s, url, "HEAD", false);
            if (!r.ok || isWeakProbe(r)) {
                ProbeResult r2 = doHttpProbe(s, url, "GET", true);
                if (r2.ok || (!r.ok && r2.code != 0)) r = r2;
            }

            ProbeResult finalR = r;
            ui.post(() -> cb.onResult(finalR));
        });
    }

    /**
     * A missing or generic content type says nothing about the format, so quickUrlCheck follows up
     * with a GET that reads the first bytes.
     */
    private boolean isWeakProbe(ProbeResult r) {
        if (r == null) return true;

        String ct = safeLower(r.contentType);
        if (ct.isEmpty()) return true;

        return ct.contains("application/octet-stream")
                || ct.contains("binary/octet-stream")
                || ct.contains("text/plain");
    }

    /**
     * Any 2xx or 3xx status counts as ok, so the 206 returned for a range request passes.
     * Redirects are followed, and conn.getURL() gives the address that finally answered. Any
     * exception becomes code 0 with the original URL.
     */
    private ProbeResult doHttpProbe(ChannelStream s, String url, String method, boolean deepMode) {
        HttpURLConnection conn = null;
        InputStream is = null;

        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(7000);
            conn.setReadTimeout(7000);
            conn.setRequestMethod(method);

            if (!trim(s.getReferer()).isEmpty()) conn.setRequestProperty("Referer", trim(s.getReferer()));
            if (!trim(s.getOrigin()).isEmpty()) conn.setRequestProperty("Origin", trim(s.getOrigin()));
            if (!trim(s.getAuthToken()).isEmpty()) conn.setRequestProperty("Authorization", trim(s.getAuthToken()));

            String ua = !trim(s.getUserAgent()).isEmpty()
                    ? trim(s.getUserAgent())
                    : "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Mobile Safari/537.36";
            conn.setRequestProperty("User-Agent", ua);
            conn.setRequestProperty("Accept", "*/*");

            // Only the first 2048 bytes are requested, which is enough for the sniff checks and
            // keeps the probe small.
            if (deepMode) conn.setRequestProperty("Range", "bytes=0-2047");

            int code = conn.getResponseCode();
            boolean ok = code >= 200 && code < 400;
            String contentType = conn.getContentType();

            String finalUrl = conn.getURL() != null ? conn.getURL().toString() : url;
            String sniffed = null;

            // A HEAD response has no body, so bytes are read only in deep GET mode; for non-ok
            // statuses the error body is read instead.
            if (deepMode && !"HEAD".equalsIgnoreCase(method)) {
                is = ok ? conn.getInputStream() : conn.getErrorStream();
                if (is != null) {
                    BufferedInputStream bis = new BufferedInputStream(is);
                    bis.mark(4096);
                    byte[] buffer = new byte[2048];
                    // A single read may return fewer than 2048 bytes; sniffing works on whatever
                    // arrived.
                    int read = bis.read(buffer);
                    if (read > 0) {
                        sniffed = sniffMimeFromBytes(buffer, read, finalUrl, contentType);
                    }
                    bis.reset();
                }
            }

            return new ProbeResult(ok, code, contentType, finalUrl, sniffed);

        } catch (Exception e) {
            Log.e(TAG, "Probe failed: " + url + " " + method, e);
            return new ProbeResult(false, 0, null, url, null);
        } finally {
            try { if (is != null) is.close(); } catch (Exception ignored) {}
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Checks in a fixed order: an HLS playlist tag, a DASH manifest, the MP4 box, HTML, and then
     * JSON. If none matches, it falls back to URL and content-type rules, which also see the
     * decoded head text.
     */
    private String sniffMimeFromBytes(byte[] bytes, int len, String finalUrl, String contentType) {
        if (len <= 0 || bytes == null) return inferMimeType(finalUrl, contentType, null);

        // Only the first 512 bytes are decoded, trimmed and lowercased, so the text checks can
        // ignore leading whitespace and letter case.
        String head = new String(bytes, 0, Math.min(len, 512)).trim().toLowerCase(Locale.US);

        if (head.startsWith("#extm3u")) return MimeTypes.APPLICATION_M3U8;
        if (head.contains("<mpd") || head.contains("urn:mpeg:dash:schema:mpd")) return MimeTypes.APPLICATION_MPD;

        // ISO BMFF "ftyp" box marks an MP4 container
        if (len >= 12) {
            if (bytes[4] == 'f' && bytes[5] == 't' && bytes[6] == 'y' && bytes[7] == 'p') return MimeTypes.VIDEO_MP4;
        }

        if (head.startsWith("<!doctype html") || head.startsWith("<html") || head.contains("<html")) return "text/html";
        if (head.startsWith("{") || head.startsWith("[")) return "application/json";

        return inferMimeType(finalUrl, contentType, head);
    }

    /**
     * The first rule to match wins; each rule looks at the URL extension, the content type, or the
     * sniffed text. It returns null when nothing matches, and sniffMimeFromBytes then reports no
     * sniffed type.
     */
    private String inferMimeType(String url, String contentType, String sniffed) {
        String u = safeLower(url);
        String ct = safeLower(contentType);
        String sn = safeLower(sniffed);

        if (u.contains(".m3u8") || ct.contains("application/vnd.apple.mpegurl")
                || ct.contains("application/x-mpegurl") || sn.startsWith("#extm3u"))
            return MimeTypes.APPLICATION_M3U8;

        if (u.contains(".mpd") || ct.contains("application/dash+xml") || sn.contains("<mpd"))
            return MimeTypes.APPLICATION_MPD;

        if (u.contains(".mp4") || ct.contains("video/mp4")) return MimeTypes.VIDEO_MP4;
        if (u.contains(".webm") || ct.contains("video/webm")) return MimeTypes.VIDEO_WEBM;

        if (u.contains(".mp3") || ct.contains("audio/mpeg")) return MimeTypes.AUDIO_MPEG;
        if (u.contains(".aac") || ct.contains("audio/aac")) return MimeTypes.AUDIO_AAC;

        if (ct.contains("text/html")) return "text/html";
        if (ct.contains("application/json")) return "application/json";
        return null;
    }

    /**
     * Rejections are checked first, so a URL ending in .m3u8 that returns text/html becomes "html"
     * and is skipped. After that comes dash, then hls, mp4, webm, mp3 and aac, each matched from
     * the sniffed type, URL, stream type or content type.
     */
    private String chooseType(String url, String contentType, String sniffedMimeType, String apiType) {
        String u = safeLower(url);
        String ct = safeLower(contentType);
        String snType = safeLower(sniffedMimeType);
        String apiT = safeLower(apiType);

        if ("text/html".equals(snType) || ct.contains("text/html")) return "html";
        if ("application/json".equals(snType) || ct.contains("application/json")) return "json";

        if (MimeTypes.APPLICATION_MPD.equals(snType) || u.contains(".mpd") || apiT.contains("dash") || apiT.contains("mpd")
                || ct.contains(MimeTypes.APPLICATION_MPD)) return "dash";

        // The sniffed value was lowercased by safeLower, so this one comparison ignores case.
        if (MimeTypes.APPLICATION_M3U8.equalsIgnoreCase(snType) || u.contains(".m3u8") || apiT.contains("hls")
                || ct.contains("application/vnd.apple.mpegurl") || ct.contains("application/x-mpegurl")) return "hls";

        if (MimeTypes.VIDEO_MP4.equals(snType) || u.contains(".mp4") || ct.contains("video/mp4")) return "mp4";
        if (MimeTypes.VIDEO_WEBM.equals(snType) || u.contains(".webm") || ct.contains("video/webm")) return "webm";

        if (MimeTypes.AUDIO_MPEG.equals(snType) || u.contains(".mp3") || ct.contains("audio/mpeg")) return "mp3";
        if (MimeTypes.AUDIO_AAC.equals(snType) || u.contains(".aac") || ct.contains("audio/aac")) return "aac";

        // Anything unrecognised is handed to the player as HLS.
        return "hls";
    }

    /**
     * The message stays up only until playCurrent's hideError, which follows once the next server
     * has a usable URL. When the last server fails, currentIndex stays on it and its URL is shown
     * in the final error.
     */
    private void tryNext(String msg) {
        int next = currentIndex + 1;
        if (next < streams.size()) {
            showError(msg);
            currentIndex = next;
            retryCount = 0;
            playCurrent();
        } else {
            showError("All servers failed\nLast: " + safeUrl());
            showControlsTemporarily();
        }
    }

    /**
     * Returns "" when the list is empty, so the final error never indexes into an empty list.
     */
    private String safeUrl() {
        if (streams.isEmpty()) return "";
        return trim(streams.get(currentIndex).getStreamUrl());
    }

    /**
     * From API 30 the insets controller hides both system bars and lets a swipe bring them back
     * for a moment; older versions use the immersive-sticky flags. It is called again from
     * applyScreenMode and after leaving PiP, because the bars can come back.
     */
    private void enterFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller =
                    getWindow().getDecorView().getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    /**
     * Needs API 26 and an existing player, and uses a fixed 16:9 window. Any exception from the
     * request is ignored, and the activity stays as it was.
     */
    private void enterPip() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (player == null) return;

        try {
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            Rational ratio = new Rational(16, 9);
            builder.setAspectRatio(ratio);
            enterPictureInPictureMode(builder.build());
        } catch (Exception ignored) {}
    }

    /**
     * Leaving the app while it is in front, such as by pressing home, switches to PiP.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        enterPip();
    }

    /**
     * In PiP all four bars are hidden directly, since hideControls does nothing once isInPip is
     * set. On return the system bars are hidden again and the controls come back.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        isInPip = isInPictureInPictureMode;

        if (isInPictureInPictureMode) {
            if (topBar != null) topBar.setVisibility(View.GONE);
            if (bottomBar != null) bottomBar.setVisibility(View.GONE);
            if (centerControls != null) centerControls.setVisibility(View.GONE);
            if (rvServers != null) rvServers.setVisibility(View.GONE);
        } else {
            enterFullscreen();
            showControlsTemporarily();
        }
    }

    /**
     * Scaling happens around the view's centre, so MINI shrinks toward the middle. During onCreate
     * the view has no size yet, so the pivot is 0, which has no effect at scale 1.
     */
    private void applyScreenMode(ScreenMode mode) {
        if (playerView == null) return;

        enterFullscreen();

        playerView.animate().cancel();
        playerView.setPivotX(playerView.getWidth() / 2f);
        playerView.setPivotY(playerView.getHeight() / 2f);

        switch (mode) {
            case FILL:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                playerView.animate().scaleX(1f).scaleY(1f)
                        .setDuration(SCALE_ANIM_MS).setInterpolator(new DecelerateInterpolator()).start();
                break;
            case FIT:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                playerView.animate().scaleX(1f).scaleY(1f)
                        .setDuration(SCALE_ANIM_MS).setInterpolator(new DecelerateInterpolator()).start();
                break;
            case MINI:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                playerView.animate().scaleX(MINI_SCALE).scaleY(MINI_SCALE)
                        .setDuration(SCALE_ANIM_MS).setInterpolator(new DecelerateInterpolator()).start();
                break;
        }

        if (btnFullscreen != null) btnFullscreen.setImageResource(R.drawable.ic_fullscreen);
    }

    private void showLoading(boolean show) {
        if (progressBar != null) progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showError(String msg) {
        if (tvError != null) { tvError.setText(msg); tvError.setVisibility(View.VISIBLE); }
    }

    private void hideError() {
        if (tvError != null) tvError.setVisibility(View.GONE);
    }

    /**
     * Also cancels the progress tick and auto-hide, and clears trackSelector, so the quality
     * dialog reports "Player not ready" until a new player is built.
     */
    private void releasePlayer() {
        ui.removeCallbacks(progressTick);
        ui.removeCallbacks(hideControlsRunnable);

        if (player != null) {
            player.release();
            player = null;
        }
        trackSelector = null;
    }

    /**
     * On the first start currentPreparedUrl is still null, so the first playback comes from
     * playCurrent in onCreate instead.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilds the player released in onStop on the current server, with its last probe results.
        if (player == null && currentPreparedUrl != null && !isInPictureInPictureMode()) {
            // chooseType is run again on the saved values, which gives the same type the probe
            // callback chose.
            ChannelStream s = streams.get(currentIndex);
            buildAndPlay(s, currentPreparedUrl,
                    chooseType(currentPreparedUrl, detectedContentType, detectedMimeType, s.getStreamType()));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // In PiP the activity is stopped but still shown, so playback continues. Otherwise the
        // player is released, and onStart rebuilds it.
        if (isInPictureInPictureMode()) return;
        releasePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a probe that is still running on the network thread.
        netExecutor.shutdownNow();
        // A player kept in PiP is released here, and its progress tick stopped.
        releasePlayer();
    }

    /**
     * Each back press undoes one thing, in order: first lock mode, then a non-FILL scale mode, and
     * only then does the activity finish.
     */
    private void handleBackAction() {
        if (locked) {
            locked = false;
            if (btnLock != null) btnLock.setImageResource(R.drawable.ic_lock_open);
            showControlsTemporarily();
            return;
        }
        if (screenMode != ScreenMode.FILL) {
            screenMode = ScreenMode.FILL;
            applyScreenMode(screenMode);
            showControlsTemporarily();
            return;
        }
        finish();
    }

    /**
     * Negative times show as "00:00". Hours appear only when at least one full hour has passed:
     * 65,000 ms gives "01:05", and 3,725,000 ms gives "1:02:05".
     */
    private static String formatMs(long ms) {
        if (ms < 0) ms = 0;
        long sec = ms / 1000;
        long s = sec % 60;
        long m = (sec / 60) % 60;
        long h = sec / 3600;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * Maps null to "", so the contains and equals checks in the type helpers never need null
     * checks.
     */
    private String safeLower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.US);
    }

    /**
     * Null becomes "", which the header checks treat as absent.
     */
    private String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private int clampInt(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Result of one probe request; code 0 means no HTTP response was received.
     */
    private static class ProbeResult {
        final boolean ok;
        final int code;
        final String contentType;
        final String finalUrl;
        final String sniffedMimeType;

        ProbeResult(boolean ok, int code, String contentType, String finalUrl, String sniffedMimeType) {
            this.ok = ok;
            this.code = code;
            this.contentType = contentType;
            this.finalUrl = finalUrl;
            this.sniffedMimeType = sniffedMimeType;
        }
    }

    /**
     * Always called on the main thread, through the ui handler.
     */
    private interface UrlCheckCallback {
        void onResult(ProbeResult result);
    }
}
