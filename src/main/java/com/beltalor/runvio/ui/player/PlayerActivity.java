/*
 * Plays one channel's streams full screen, with custom overlay controls in place of the built-in
 * controller. onCreate reads a channel id and fetches that channel's server list over the API,
 * then applies the first server. For each server, a background HTTP probe runs and posts its
 * answer back to the main thread, where it decides the MIME type. An ExoPlayer is then built with
 * that server's headers and prepared. Playback errors step through a quality fallback, retries of
 * the same server and then the next server in the list. Gestures, buttons and the seek bar drive
 * seeking, volume, brightness, lock and screen mode, while one main-looper handler runs the
 * progress ticker, the overlay auto-hide timer and delayed retries over the shared fields.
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
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlayerActivity extends AppCompatActivity {

    private static final String TAG = "PlayerActivity";

    /**
     * Minimum vertical travel in pixels from the touch-down point before a swipe starts changing
     * brightness or volume, so a small finger drift during a tap is not taken as a swipe.
     */
    private static final int SWIPE_THRESHOLD_PX = 18;
    /**
     * Plain re-prepares of the same server that onPlayerError allows before it moves to the next
     * server. The one-time quality fallbacks also raise retryCount, so they use up part of this
     * budget.
     */
    private static final int MAX_RETRY = 2;
    /**
     * Jump sizes for rewind and forward, used by the buttons, the double-tap zones and the
     * player's own seek increments. The overlay texts "-5s" and "+15s" are written separately and
     * must be changed along with these values.
     */
    private static final long SEEK_BACK_MS = 5000L;
    private static final long SEEK_FWD_MS = 15000L;

    /**
     * Delay before the overlays hide while playing. Each scheduleAutoHide call restarts it from
     * zero, so any interaction pushes the hide back by the full three seconds.
     */
    private static final long AUTO_HIDE_DELAY_MS = 3000L;

    /**
     * Scale applied to the player view in MINI mode on top of fit resizing, so the picture is 82%
     * of its fitted size in each direction.
     */
    private static final float MINI_SCALE = 0.82f;

    private static final long SCALE_ANIM_MS = 180L;

    /**
     * Desired overlay state, kept apart from the views' own visibility because locking hides most
     * bars while this can stay true. toggleOverlays flips it, and updateLockUi rebuilds the bars
     * from it on unlock.
     */
    private boolean overlaysVisible = true;

    /**
     * How video tracks are picked. AUTO leaves adaptive selection to the track selector. HIGHEST
     * forces the top supported bitrate and pins the first cached option. EXACT pins the single
     * option whose key is stored in exactQualityKey.
     */
    private enum QualityMode {
        AUTO,
        HIGHEST,
        EXACT
    }

    private PlayerView playerView;

    private View topBar, bottomBar, centerControls;
    private ImageButton btnBack, btnLock, btnPip, btnFullscreen, btnSettings;
    private TextView tvTitle;

    private ImageButton btnRew, btnFwd, btnPlayPause, btnSound;
    private SeekBar seekBar;
    private TextView tvPos, tvDur;

    private ProgressBar progressBar;
    private TextView tvError;

    private TextView tvSeekOverlay;
    private TextView tvGestureOverlay;

    private RecyclerView rvServers;

    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;

    /**
     * While true, taps, double taps, swipes, seek bar drags and the playback buttons are ignored.
     * Back unlocks before doing anything else, and the lock button toggles it.
     */
    private boolean isLocked = false;
    /**
     * Kept across player rebuilds: initPlayerCore applies it as each new player's volume. The
     * system stream volume is not touched.
     */
    private boolean isMuted = false;

    /**
     * Replaced by the API response. tryNextServerOrGiveUp walks it forward from
     * currentServerIndex, which must stay a valid index into this list.
     */
    private List<StreamSource> serverList = new ArrayList<>();
    private ServerChipAdapter serverAdapter;
    private int currentServerIndex = 0;

    /**
     * Set once from the intent. Live streams disable the seek bar, rewind, forward, double-tap
     * seeking and the progress ticker, and onStop saves no resume position for them.
     */
    private boolean isLive = false;

    /**
     * Request settings of the current server, copied by applyServerAndPlay. The probe and the
     * player's HTTP factory both send referer, origin and authToken as headers. licenseUrl and
     * drmToken feed only the Widevine configuration built in playNow.
     */
    private String url, referer, origin, authToken, licenseUrl, drmToken;
    /**
     * Default value, used when a server gives no user agent or a blank one. applyServerAndPlay
     * resets it the same way for every server.
     */
    private String userAgent = "LiveTVandMovie";

    private String title;

    /**
     * UI timers, delayed retries and probe answers are all posted through this main-looper
     * handler. onDestroy drops every message still pending on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so probes run one at a time in the order the servers were applied. The
     * stale-answer check in startPlaybackSafely discards answers for servers that are no longer
     * current.
     */
    private final ExecutorService netExecutor = Executors.newSingleThreadExecutor();

    /**
     * Retries used for the current server. A new server resets it to zero, and so does reaching
     * STATE_READY, so a stream that played for a while and then fails gets its full budget again.
     */
    private int retryCount = 0;

    private AudioManager audioManager;
    /**
     * Fallback maximum for the music stream until setupAudio reads the real value from the audio
     * manager.
     */
    private int maxVol = 15;

    /**
     * Captured in onDown. Swipe deltas are measured from here rather than from the previous scroll
     * event, and are applied to startVolume and startBrightness captured at the same moment, so a
     * swipe never accumulates drift.
     */
    private float touchDownX = 0f;
    private float touchDownY = 0f;
    /**
     * Becomes true once a swipe has changed brightness or volume. On finger up, the touch listener
     * uses it to fade the gesture overlay and rearm auto-hide.
     */
    private boolean isAdjusting = false;
    /**
     * Chosen at touch-down: the left half of the view adjusts brightness and the right half
     * adjusts volume.
     */
    private boolean adjustBrightness = false;
    private int startVolume = 0;
    /**
     * -1 matches the window default of "no override". onDown replaces any negative value with 0.5,
     * so swipes always have a base to start from.
     */
    private float startBrightness = -1f;

    /**
     * The fullscreen button cycles this through FILL, FIT and MINI, and back resets it to FILL.
     */
    private ScreenMode screenMode = ScreenMode.FILL;

    /**
     * True between onStart and onStop. The progress ticker, the auto-hide timer and probe answers
     * check it, so nothing drives the UI or builds a player while the activity is stopped.
     */
    private boolean isActivityStarted = false;
    /**
     * The URL last handed to the player, or the URL of a probe answer that arrived while stopped.
     * onStart rebuilds from it, onPlayerError tests it for DRM, and applyServerAndPlay clears it.
     */
    private String lastPreparedUrl = null;
    /**
     * Where onStop left a stream that is not live, so onStart can go on from there.
     */
    private long resumePositionMs = 0;
    /**
     * Counts the servers applied. Only the latest one's probe answer is used.
     */
    private int probeCount = 0;

    /**
     * Results of the latest probe: the content type without parameters, the URL after redirects,
     * and the sniffed or inferred MIME type. playNow and onPlayerError read them, and
     * applyServerAndPlay clears them before a new probe.
     */
    private String detectedContentType = null;
    private String resolvedStreamUrl = null;
    private String detectedMimeType = null;

    /**
     * The quality choice, kept across track changes, servers and player rebuilds.
     * reapplySavedQualitySelection applies it whenever new tracks appear, selectedQualityLabel
     * feeds the settings menu, and exactQualityKey matches a VideoOption key.
     */
    private QualityMode qualityMode = QualityMode.AUTO;
    private String selectedQualityLabel = "Auto";
    private String exactQualityKey = null;
    /**
     * Supported video tracks of the current player, sorted highest first with duplicates removed.
     * It is rebuilt on every track change and cleared when the player is released or the server
     * changes, because its entries hold that player's track groups.
     */
    private List<VideoOption> cachedVideoOptions = new ArrayList<>();

    /**
     * Ticker that reposts itself every 500 ms while the activity is started and a non-live player
     * exists. When any check fails the chain ends, and only a fresh post starts it again.
     */
    private final Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isActivityStarted || player == null || isLive || seekBar == null) return;

            long pos = player.getCurrentPosition();
            long dur = player.getDuration();

            // The seek bar takes int milliseconds, so durations above Integer.MAX_VALUE (about
            // 24.8 days) are capped and the position is clamped to that cap. An unknown or zero
            // duration, as before the media is ready, leaves the bar as it is.
            if (dur != C.TIME_UNSET && dur > 0) {
                int maxInt = (int) Math.min(dur, Integer.MAX_VALUE);
                seekBar.setMax(maxInt);
                seekBar.setProgress((int) Math.min(pos, maxInt));

                if (tvDur != null) tvDur.setText(formatTime(dur));
            } else {
                if (tvDur != null) tvDur.setText(isLive ? "LIVE" : "--:--");
            }

            if (tvPos != null) tvPos.setText(formatTime(Math.max(0, pos)));

            handler.postDelayed(this, 500);
        }
    };

    /**
     * Re-checks the state when it fires, because things may have changed since it was scheduled: a
     * stopped activity, a lock, or paused playback keeps the overlays up.
     */
    private final Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isActivityStarted) return;
            if (isLocked) return;
            if (player == null) return;
            if (!player.isPlaying()) return;

            overlaysVisible = false;
            showOverlays(false);
        }
    };

    /**
     * The order matters. Views are bound before anything touches them, readIntent sets isLive
     * before the seek bar and gestures use it, and loadServers runs last because its callback
     * plays through the adapter and overlays set up above. The back callback sends system back
     * through the same steps as the back button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // From API 28 the window may extend into the display cutout on the short edges, so in
        // landscape the picture can use the full screen width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        setContentView(R.layout.activity_player);

        bindViews();
        setupRecycler();
        setupAudio();
        readIntent();
        setupGestures();
        setupButtons();
        setupSeekbar();
        updateLockUi();

        overlaysVisible = true;
        enterFullscreen();
        applyScreenMode(ScreenMode.FILL);
        showOverlays(true);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackAction();
            }
        });

        // A missing channel_id reads as 0, which loadServers rejects with an error instead of
        // calling the API.
        int channelId = getIntent().getIntExtra("channel_id", 0);
        loadServers(channelId);
    }

    /**
     * Turning off the built-in controller leaves all controls to the custom views bound below.
     * Most of the class null-checks these views before using them.
     */
    private void bindViews() {
        playerView     = findViewById(R.id.playerView);
        playerView.setKeepScreenOn(true);
        playerView.setUseController(false);

        topBar         = findViewById(R.id.topBar);
        bottomBar      = findViewById(R.id.bottomBar);
        centerControls = findViewById(R.id.centerControls);

        btnBack        = findViewById(R.id.btnBack);
        btnLock        = findViewById(R.id.btnLock);
        btnPip         = findViewById(R.id.btnPip);
        btnFullscreen  = findViewById(R.id.btnFullscreen);
        btnSettings    = findViewById(R.id.btnSettings);
        tvTitle        = findViewById(R.id.tvTitle);

        btnRew         = findViewById(R.id.btnRew);
        btnFwd         = findViewById(R.id.btnFwd);
        btnPlayPause   = findViewById(R.id.btnPlayPause);
        btnSound       = findViewById(R.id.btnSound);

        seekBar        = findViewById(R.id.seekBar);
        tvPos          = findViewById(R.id.tvPos);
        tvDur          = findViewById(R.id.tvDur);

        progressBar    = findViewById(R.id.progressBar);
        tvError        = findViewById(R.id.tvError);

        tvSeekOverlay    = findViewById(R.id.tvSeekOverlay);
        tvGestureOverlay = findViewById(R.id.tvGestureOverlay);

        rvServers = findViewById(R.id.rvServers);
    }

    /**
     * Tapping a chip makes that server current and runs the whole probe-and-play path through
     * applyServerAndPlay, even when the tapped chip is already selected.
     */
    private void setupRecycler() {
        rvServers.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        serverAdapter = new ServerChipAdapter((src, pos) -> {
            if (src == null) return;
            currentServerIndex = pos;
            serverAdapter.setSelected(currentServerIndex);
            applyServerAndPlay(src);
        });
        rvServers.setAdapter(serverAdapter);
    }

    /**
     * Reads the music stream's range once. startVolume is read again at each touch-down, so a
     * swipe always starts from the current volume.
     */
    private void setupAudio() {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Both extras are optional: without a title the title view keeps its layout text, and is_live
     * defaults to false, which makes the stream seekable.
     */
    private void readIntent() {
        title = getIntent().getStringExtra("title");
        if (title != null) tvTitle.setText(title);

        isLive = getIntent().getBooleanExtra("is_live", false);

        if (seekBar != null) seekBar.setEnabled(!isLive);
        if (tvDur != null && isLive) tvDur.setText("LIVE");
    }

    private void setupGestures() {

        GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                touchDownX = e.getX();
                touchDownY = e.getY();
                isAdjusting = false;

                float w = playerView.getWidth();
                // For example, on a 2000 px wide view a touch at x=800 adjusts brightness and a
                // touch at x=1200 adjusts volume.
                adjustBrightness = touchDownX < (w * 0.5f);

                if (audioManager != null) startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                startBrightness = getWindow().getAttributes().screenBrightness;
                // A negative screenBrightness means the window follows the system setting. A swipe
                // then starts from 0.5, so the first change is relative to mid brightness, not to
                // the actual system level.
                if (startBrightness < 0f) startBrightness = 0.5f;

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

                // Zones are measured on the view width. The left 35% rewinds, the right 35% goes
                // forward and the middle 30% toggles play; on a 2000 px view, x<700 rewinds and
                // x>1300 goes forward. On live streams the whole width toggles play.
                float x = e.getX();
                float w = playerView.getWidth();

                if (!isLive) {
                    if (x < w * 0.35f) {
                        seekBy(-SEEK_BACK_MS);
                        showSeekOverlay("-5s");
                        overlaysVisible = true;
                        showOverlays(true);
                        scheduleAutoHide();
                        return true;
                    }

                    if (x > w * 0.65f) {
                        seekBy(SEEK_FWD_MS);
                        showSeekOverlay("+15s");
                        overlaysVisible = true;
                        showOverlays(true);
                        scheduleAutoHide();
                        return true;
                    }
                }

                if (player != null) {
                    if (player.isPlaying()) player.pause();
                    else player.play();
                    updatePlayPauseIcon();
                }

                overlaysVisible = true;
                showOverlays(true);
                scheduleAutoHide();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (isLocked) return true;

                float dx = e2.getX() - touchDownX;
                float dy = e2.getY() - touchDownY;

                // Horizontally dominant moves are ignored by returning false. For example, dx=40
                // with dy=-30 does nothing, while dx=5 with dy=-20 passes both checks and adjusts
                // the value.
                if (Math.abs(dy) < Math.abs(dx)) return false;
                if (Math.abs(dy) < SWIPE_THRESHOLD_PX) return false;

                cancelAutoHide();
                isAdjusting = true;

                // An upward drag gives a positive fraction of the view height; dragging up 324 px
                // on a 1080 px tall view gives 0.3. Math.max(1, …) guards against a zero height
                // before layout.
                float deltaPercent = (-dy) / Math.max(1, playerView.getHeight());

                if (adjustBrightness) adjustBrightnessBy(deltaPercent);
                else adjustVolumeBy(deltaPercent);

                return true;
            }
        });

        // The listener consumes every touch so that the detector alone interprets it. The up and
        // cancel check is needed here because GestureDetector has no end-of-scroll callback.
        playerView.setOnTouchListener((v, event) -> {
            gd.onTouchEvent(event);

            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (isAdjusting) {
                    hideGestureOverlayDelayed();
                    scheduleAutoHide();
                }
                isAdjusting = false;
            }

            return true;
        });
    }

    /**
     * Each action that changes playback also shows the overlays again and restarts the auto-hide
     * countdown, so the result stays visible before the controls fade.
     */
    private void setupButtons() {

        btnBack.setOnClickListener(v -> {
            cancelAutoHide();
            handleBackAction();
        });

        // Locking cancels the pending hide so the lock button stays reachable. Unlocking rearms
        // the timer; updateLockUi has already restored the bars.
        btnLock.setOnClickListener(v -> {
            isLocked = !isLocked;
            updateLockUi();
            if (isLocked) cancelAutoHide();
            else scheduleAutoHide();
        });

        btnFullscreen.setOnClickListener(v -> {
            if (isLocked) return;

            // Cycles FILL to FIT to MINI and back to FILL; each press animates to the next mode's
            // scale.
            if (screenMode == ScreenMode.FILL) screenMode = ScreenMode.FIT;
            else if (screenMode == ScreenMode.FIT) screenMode = ScreenMode.MINI;
            else screenMode = ScreenMode.FILL;

            applyScreenMode(screenMode);
            overlaysVisible = true;
            showOverlays(true);
            scheduleAutoHide();
        });

        // Auto-hide stays off while the menu is open. The menu's dismiss listener rearms it.
        btnSettings.setOnClickListener(v -> {
            if (isLocked) return;
            cancelAutoHide();
            overlaysVisible = true;
            showOverlays(true);
            showSettingsMenu();
        });

        btnRew.setOnClickListener(v -> {
            if (isLocked || isLive) return;
            seekBy(-SEEK_BACK_MS);
            showSeekOverlay("-5s");
            overlaysVisible = true;
            showOverlays(true);
            scheduleAutoHide();
        });

        btnFwd.setOnClickListener(v -> {
            if (isLocked || isLive) return;
            seekBy(SEEK_FWD_MS);
            showSeekOverlay("+15s");
            overlaysVisible = true;
            showOverlays(true);
            scheduleAutoHide();
        });

        btnPlayPause.setOnClickListener(v -> {
            if (player == null || isLocked) return;
            if (player.isPlaying()) player.pause();
            else player.play();
            updatePlayPauseIcon();
            overlaysVisible = true;
            showOverlays(true);
            scheduleAutoHide();
        });

        btnSound.setOnClickListener(v -> {
            toggleMute();
            overlaysVisible = true;
            showOverlays(true);
            scheduleAutoHide();
        });

        // The pending hide is cancelled before entering picture-in-picture.
        // onPictureInPictureModeChanged then hides the overlays and restores them on return.
        btnPip.setOnClickListener(v -> {
            cancelAutoHide();
            enterPip();
        });
    }

    /**
     * Seeks on every user-driven progress change while dragging, not only on release. The ticker
     * is stopped for the drag so it does not move the thumb under the finger, and release restarts
     * it.
     */
    private void setupSeekbar() {
        if (seekBar == null) return;

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                if (fromUser && player != null && !isLive && !isLocked) {
                    player.seekTo(progress);
                    if (tvPos != null) tvPos.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
                cancelAutoHide();
                handler.removeCallbacks(updateProgressRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                if (isActivityStarted && player != null && !isLive) {
                    handler.post(updateProgressRunnable);
                }
                overlaysVisible = true;
                showOverlays(true);
                scheduleAutoHide();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActivityStarted = true;

        enterFullscreen();

        // Rebuilds the player released in onStop. The previous probe's content and MIME results
        // are still set, so the same type is chosen. A stream that is not live goes on from where
        // onStop left it.
        if (player == null && lastPreparedUrl != null && !isInPictureInPictureMode()) {
            initPlayerCore();
            playNow(lastPreparedUrl);
            if (resumePositionMs > 0) player.seekTo(resumePositionMs);
        }

        // Restarts the ticker that onStop removed, whether the player survived in
        // picture-in-picture or was just rebuilt above.
        if (player != null && !isLive) {
            handler.post(updateProgressRunnable);
        }
    }

    /**
     * Reapplies immersive mode, which can be lost while another window has focus. It also rearms
     * auto-hide, which only takes effect if playback is running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        enterFullscreen();
        scheduleAutoHide();
    }

    @Override
    protected void onStop() {
        super.onStop();
        cancelAutoHide();
        handler.removeCallbacks(updateProgressRunnable);
        // In picture-in-picture the activity is stopped but still visible, so the player is kept.
        // Otherwise it is released and rebuilt in onStart. lastPreparedUrl is null while a new
        // server's probe runs, so the old server's position is not kept for it.
        if (!isInPictureInPictureMode()) {
            resumePositionMs = (player != null && !isLive && lastPreparedUrl != null) ? player.getCurrentPosition() : 0;
            releasePlayer();
        }
        isActivityStarted = false;
    }

    /**
     * removeCallbacksAndMessages(null) also drops pending retry and re-prepare lambdas.
     * shutdownNow tries to interrupt a probe still running on the executor.
     */
    @Override
    protected void onDestroy() {
        cancelAutoHide();
        handler.removeCallbacks(updateProgressRunnable);
        handler.removeCallbacksAndMessages(null);
        netExecutor.shutdownNow();
        // Releases a player that onStop kept for picture-in-picture.
        releasePlayer();
        super.onDestroy();
    }

    /**
     * In the small window, the overlays are hidden and auto-hide stops. Returning to full size
     * brings back the overlays, immersive mode and the timer.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPiPMode) {
        super.onPictureInPictureModeChanged(isInPiPMode);

        if (isInPiPMode) {
            cancelAutoHide();
            overlaysVisible = false;
            showOverlays(false);
        } else {
            overlaysVisible = true;
            showOverlays(true);
            enterFullscreen();
            scheduleAutoHide();
        }
    }

    /**
     * Builds two rows from the current state: row 0 opens the quality dialog and row 1 toggles
     * mute. The dismiss listener runs after a row is chosen and after cancel, so auto-hide is
     * rearmed on every path.
     */
    private void showSettingsMenu() {

        String qualityText;
        if (qualityMode == QualityMode.HIGHEST) {
            qualityText = "Video Quality: Highest";
        } else if (qualityMode == QualityMode.EXACT) {
            qualityText = "Video Quality: " + selectedQualityLabel;
        } else {
            qualityText = "Video Quality: Auto";
        }

        String[] items = new String[]{
                qualityText,
                isMuted ? "Sound: Muted" : "Sound: On"
        };

        new AlertDialog.Builder(this)
                .setTitle("SETTINGS")
                .setItems(items, (dialog, which) -> {
                    if (which == 0) showQualityDialog();
                    else if (which == 1) toggleMute();
                })
                .setNegativeButton("CANCEL", (d, w) -> scheduleAutoHide())
                .setOnDismissListener(dialog -> scheduleAutoHide())
                .show();
    }

    /**
     * Retrofit delivers these callbacks on the main thread, so they update views and start
     * playback directly. An unsuccessful response, a null body and an empty list all lead to the
     * same error; otherwise the first server is selected and played.
     */
    private void loadServers(int channelId) {
        if (channelId <= 0) {
            showError("No channel_id found.");
            return;
        }

        showLoading(true);

        ApiClient.api().getStreams(channelId).enqueue(new Callback<List<StreamSource>>() {
            @Override
            public void onResponse(@NonNull Call<List<StreamSource>> call, @NonNull Response<List<StreamSource>> res) {
                showLoading(false);

                if (!res.isSuccessful() || res.body() == null || res.body().isEmpty()) {
                    showError("No server found for this channel.");
                    return;
                }

                serverList = res.body();
                serverAdapter.submit(serverList);

                currentServerIndex = 0;
                serverAdapter.setSelected(0);
                applyServerAndPlay(serverList.get(0));
            }

            @Override
            public void onFailure(@NonNull Call<List<StreamSource>> call, @NonNull Throwable t) {
                showLoading(false);
                showError("Failed to load servers.");
                Log.e(TAG, "loadServers failed", t);
            }
        });
    }

    /**
     * Switches all per-server state to s and starts a fresh probe. Everything derived from the
     * previous server is cleared first (probe results, last URL, cached quality options, retry
     * count), so none of it reaches this server's errors or the resume path. The quality mode
     * itself is kept and reapplied once the new tracks arrive.
     */
    private void applyServerAndPlay(@Nullable StreamSource s) {
        if (s == null) return;

        // A null URL becomes empty, so startPlaybackSafely reports a missing link instead of
        // probing.
        url = s.url != null ? s.url.trim() : "";
        referer = s.referer;
        origin = s.origin;
        authToken = s.authToken;
        userAgent = (s.userAgent == null || s.userAgent.trim().isEmpty())
                ? "LiveTVandMovie"
                : s.userAgent.trim();

        licenseUrl = s.licenseUrl;
        drmToken = s.drmToken;

        retryCount = 0;
        hideError();

        lastPreparedUrl = null;
        detectedContentType = null;
        resolvedStreamUrl = null;
        detectedMimeType = null;
        cachedVideoOptions.clear();

        cancelAutoHide();
        overlaysVisible = true;
        showOverlays(true);

        startPlaybackSafely();
    }

    /**
     * Back works through state one layer at a time. It first unlocks, then returns a FIT or MINI
     * screen to FILL, and only from an unlocked FILL screen does it finish the activity.
     */
    private void handleBackAction() {
        if (isLocked) {
            isLocked = false;
            updateLockUi();
            overlaysVisible = true;
            showOverlays(true);
            scheduleAutoHide();
            return;
        }

        if (screenMode != ScreenMode.FILL) {
            screenMode = ScreenMode.FILL;
            applyScreenMode(screenMode);
            overlaysVisible = true;
            showOverlays(true);
            scheduleAutoHide();
            return;
        }

        finish();
    }

    /**
     * Always removes any pending hide first, so each call restarts the three-second countdown. It
     * arms the timer only when the activity is started, unlocked, showing overlays and actually
     * playing, so it can be called after any interaction.
     */
    private void scheduleAutoHide() {
        handler.removeCallbacks(autoHideRunnable);

        if (!isActivityStarted) return;
        if (isLocked) return;
        if (!overlaysVisible) return;
        if (player == null) return;
        if (!player.isPlaying()) return;

        handler.postDelayed(autoHideRunnable, AUTO_HIDE_DELAY_MS);
    }

    private void cancelAutoHide() {
        handler.removeCallbacks(autoHideRunnable);
    }

    /**
     * Validates the current url and probes it off the main thread. If the answer is still current
     * and looks like media, it builds the player and plays. The early checks catch empty, "null"
     * or "/" links and DRM-looking URLs without a license before any network request.
     */
    private void startPlaybackSafely() {
        // Counted before the early returns, so a server without a probe also outdates a running one.
        int probe = ++probeCount;
        String finalUrl = (url == null) ? "" : url.trim();

        if (finalUrl.isEmpty() || "null".equalsIgnoreCase(finalUrl) || "/".equals(finalUrl)) {
            showLoading(false);
            showError("No stream link found.");
            return;
        }

        if (requiresDrm(finalUrl) && isEmpty(licenseUrl)) {
            showLoading(false);
            showError("Protected stream. License missing.");
            return;
        }

        showLoading(true);

        quickUrlCheck(finalUrl, (ok, code, contentType, resolvedUrl, sniffedMimeType) -> {
            // A later server change came after this probe, so its answer is for a server that is
            // no longer chosen.
            if (probe != probeCount) return;

            if (!ok) {
                showLoading(false);

                if (code == 404) showError("Link expired / Not found (404).");
                else if (code == 403) showError("Access denied (403).");
                else if (code == 401) showError("Unauthorized (401).");
                else if (code == 0) showError("Network error. Try again.");
                else showError("Server error: " + code);

                return;
            }

            // Drops parameters, so "application/vnd.apple.mpegurl; charset=UTF-8" becomes
            // "application/vnd.apple.mpegurl".
            detectedContentType = contentType == null ? null : contentType.split(";")[0].trim();
            resolvedStreamUrl = resolvedUrl;
            detectedMimeType = sniffedMimeType;

            Log.d(TAG, "Original URL = " + finalUrl);
            Log.d(TAG, "Resolved URL = " + resolvedStreamUrl);
            Log.d(TAG, "Content-Type = " + detectedContentType);
            Log.d(TAG, "Sniffed Mime = " + detectedMimeType);

            // The redirect target is preferred so the player starts where the probe ended. The DRM
            // test runs again because the redirect may land on a URL that looks protected.
            String playableUrl = (resolvedStreamUrl != null) ? resolvedStreamUrl : finalUrl;

            if (requiresDrm(playableUrl) && isEmpty(licenseUrl)) {
                showLoading(false);
                showError("DRM protected stream. License URL missing.");
                return;
            }

            // HTML and JSON bodies are turned away here with a specific message instead of being
            // handed to the player.
            if ("text/html".equalsIgnoreCase(detectedMimeType) || "text/html".equalsIgnoreCase(detectedContentType)) {
                showLoading(false);
                showError("Server returned HTML instead of video stream.");
                return;
            }

            if ("application/json".equalsIgnoreCase(detectedMimeType) || "application/json".equalsIgnoreCase(detectedContentType)) {
                showLoading(false);
                showError("Server returned JSON instead of playable media.");
                return;
            }

            // After onStop (outside picture-in-picture) nothing plays: onStart builds the player
            // for this URL.
            if (!isActivityStarted && !isInPictureInPictureMode()) {
                lastPreparedUrl = playableUrl;
                return;
            }

            initPlayerCore();
            playNow(playableUrl);
        });
    }

    /**
     * Shape of the probe answer as delivered on the main thread. code is 0 when the request failed
     * before any HTTP status arrived.
     */
    private interface UrlCheckCallback {
        void onResult(boolean ok, int code, @Nullable String contentType, @Nullable String finalUrl, @Nullable String mimeType);
    }

    /**
     * Tries a HEAD request first. If it fails or returns a vague content type, it follows with a
     * ranged GET that can also sniff the body. Only the chosen result is posted to the handler, so
     * the callback always runs on the main thread.
     */
    private void quickUrlCheck(@NonNull String checkUrl, @NonNull UrlCheckCallback cb) {
        netExecutor.execute(() -> {
            ProbeResult result = doHttpProbe(checkUrl, "HEAD", false);

            if (!result.ok || isWeakProbe(result)) {
                ProbeResult fallback = doHttpProbe(checkUrl, "GET", true);
                // The GET result replaces the HEAD result when it succeeded, or when HEAD failed
                // and GET at least got an HTTP status. For example, HEAD 405 with GET 200 uses
                // GET. HEAD 200 octet-stream with a failed GET keeps HEAD. A HEAD exception with
                // GET 403 reports 403.
                if (fallback.ok || (!result.ok && fallback.code != 0)) {
                    result = fallback;
                }
            }

            ProbeResult finalResult = result;
            handler.post(() -> cb.onResult(
                    finalResult.ok,
                    finalResult.code,
                    finalResult.contentType,
                    finalResult.finalUrl,
                    finalResult.sniffedMimeType
            ));
        });
    }

    /**
     * A content type that names no media (missing, octet-stream or plain text) is too vague to
     * choose a MIME type from, so quickUrlCheck then sniffs the first bytes with a ranged GET.
     */
    private boolean isWeakProbe(@Nullable ProbeResult pr) {
        if (pr == null) return true;
        String ct = safeLower(pr.contentType);
        return ct.isEmpty()
                || ct.contains("application/octet-stream")
                || ct.contains("binary/octet-stream")
                || ct.contains("text/plain");
    }

    /**
     * Outcome of one request. ok covers any 2xx or 3xx status, and finalUrl falls back to the
     * requested URL when the connection reports none.
     */
    private static class ProbeResult {
        final boolean ok;
        final int code;
        @Nullable final String contentType;
        @NonNull
        final String finalUrl;
        @Nullable final String sniffedMimeType;

        ProbeResult(boolean ok, int code, @Nullable String contentType, @NonNull String finalUrl, @Nullable String sniffedMimeType) {
            this.ok = ok;
            this.code = code;
            this.contentType = contentType;
            this.finalUrl = finalUrl;
            this.sniffedMimeType = sniffedMimeType;
        }
    }

    /**
     * Runs on the executor thread. The request carries the same Referer, Origin, Authorization and
     * User-Agent that the player will send, so the probe sees what the stream server returns to
     * it. Any exception, including the 6 s timeouts, becomes a result with code 0, which
     * startPlaybackSafely shows as a network error.
     */
    private ProbeResult doHttpProbe(@NonNull String urlStr, @NonNull String method, boolean useRange) {
        HttpURLConnection con = null;
        InputStream sniffStream = null;

        try {
            URL u = new URL(urlStr);
            con = (HttpURLConnection) u.openConnection();

            con.setInstanceFollowRedirects(true);
            con.setConnectTimeout(6000);
            con.setReadTimeout(6000);
            con.setRequestMethod(method);

            if (!isEmpty(referer)) con.setRequestProperty("Referer", referer.trim());
            if (!isEmpty(origin)) con.setRequestProperty("Origin", origin.trim());
            if (!isEmpty(authToken)) con.setRequestProperty("Authorization", authToken.trim());

            con.setRequestProperty("User-Agent", userAgent);
            con.setRequestProperty("Accept", "*/*");

            if (useRange) {
                // Asks for only the first 2048 bytes, which is all the sniffing below reads. A
                // server that ignores Range still answers, and no more than that many bytes are
                // read.
                con.setRequestProperty("Range", "bytes=0-2047");
            }

            int code = con.getResponseCode();
            boolean ok = (code >= 200 && code < 400);

            String contentType = con.getContentType();
            String finalUrl = urlStr;

            // After redirects are followed, the connection reports the final URL; a short link
            // that redirects to a playlist reports the playlist's address.
            if (con.getURL() != null) finalUrl = con.getURL().toString();

            String sniffedMimeType = null;

            if (useRange && !"HEAD".equalsIgnoreCase(method)) {
                try {
                    // On an error status the body comes from the error stream, so an HTML error
                    // page can still be sniffed as text/html.
                    sniffStream = ok ? con.getInputStream() : con.getErrorStream();
                    if (sniffStream != null) {
                        BufferedInputStream bis = new BufferedInputStream(sniffStream);
                        bis.mark(4096);

                        byte[] buffer = new byte[2048];
                        // One read may return fewer than 2048 bytes. Only the bytes actually read
                        // are sniffed.
                        int read = bis.read(buffer);
                        if (read > 0) {
                            sniffedMimeType = sniffMimeFromBytes(buffer, read, finalUrl, contentType);
                        }

                        bis.reset();
                        sniffStream = bis;
                    }
                } catch (Exception ex) {
                    Log.w(TAG, "Sniff read failed: " + ex.getMessage());
                }
            }

            return new ProbeResult(ok, code, contentType, finalUrl, sniffedMimeType);

        } catch (Exception e) {
            Log.e(TAG, "doHttpProbe failed: " + urlStr + " method=" + method, e);
            return new ProbeResult(false, 0, null, urlStr, null);

        } finally {
            if (sniffStream != null) {
                try {
                    sniffStream.close();
                } catch (Exception ignored) {
                }
            }
            if (con != null) con.disconnect();
        }
    }

    /**
     * Decides the type from content first, then falls back to URL and header clues. Checks run in
     * a fixed order, so a playlist or manifest marker wins over whatever the header claims, and
     * HTML or JSON bodies are caught so a wrong response can be reported instead of surfacing as a
     * player error.
     */
    @Nullable
    private String sniffMimeFromBytes(@Nullable byte[] data, int read, @NonNull String finalUrl, @Nullable String contentType) {
        if (read <= 0 || data == null) {
            return inferMimeType(finalUrl, contentType, null);
        }

        // Only the first 512 bytes are decoded, using the platform default charset, then trimmed
        // and lowercased so leading whitespace or case cannot hide a marker. Binary data just
        // yields text that matches nothing.
        String head = new String(data, 0, Math.min(read, 512)).trim().toLowerCase(Locale.US);

        if (head.startsWith("#extm3u")) {
            return "application/x-mpegURL";
        }

        if (head.contains("<mpd") || head.contains("urn:mpeg:dash:schema:mpd")) {
            return "application/dash+xml";
        }

        // MP4 container: "ftyp" box type at byte offset 4
        if (read >= 12 && data[4] == 'f' && data[5] == 't' && data[6] == 'y' && data[7] == 'p') {
            return "video/mp4";
        }

        if (head.startsWith("<?xml") && head.contains("<mpd")) {
            return "application/dash+xml";
        }

        if (head.startsWith("<!doctype html") || head.startsWith("<html") || head.contains("<html")) {
            return "text/html";
        }

        if (head.startsWith("{") || head.startsWith("[")) {
            return "application/json";
        }

        return inferMimeType(finalUrl, contentType, head);
    }

    @Nullable
    private String inferMimeType(@NonNull String finalUrl, @Nullable String contentType, @Nullable String head) {
        String uLower = safeLower(finalUrl);
        String ctLower = safeLower(contentType);
        String headLower = safeLower(head);

        if (uLower.contains(".m3u8") || ctLower.contains("application/vnd.apple.mpegurl") || ctLower.contains("application/x-mpegurl")
                || headLower.startsWith("#extm3u")) {
            return "application/x-mpegURL";
        }

        if (uLower.contains(".mpd") || ctLower.contains("application/dash+xml") || headLower.contains("<mpd")) {
            return "application/dash+xml";
        }

        if (uLower.contains(".mp4") || ctLower.contains("video/mp4")) {
            return "video/mp4";
        }

        if (uLower.contains(".webm") || ctLower.contains("video/webm")) {
            return "video/webm";
        }

        if (uLower.contains(".mp3") || ctLower.contains("audio/mpeg")) {
            return "audio/mpeg";
        }

        if (uLower.contains(".aac") || ctLower.contains("audio/aac")) {
            return "audio/mp4a-latm";
        }

        if (ctLower.contains("text/html")) {
            return "text/html";
        }

        if (ctLower.contains("application/json")) {
            return "application/json";
        }

        return null;
    }

    /**
     * Lets callers run contains or startsWith on possibly null strings: null maps to an empty
     * string, which matches none of the checks in this class.
     */
    @NonNull
    private String safeLower(@Nullable String s) {
        return s == null ? "" : s.toLowerCase(Locale.US);
    }

    /**
     * Whitespace-only values count as empty, so a header made only of spaces is never sent.
     */
    private boolean isEmpty(@Nullable String s) {
        return s == null || s.trim().isEmpty();
    }

    private boolean requiresDrm(@Nullable String url) {
        String u = safeLower(url);
        return u.contains("cenc.mpd")
                || u.contains("/cenc")
                || u.contains("widevine")
                || u.contains("drm");
    }

    /**
     * Builds a fresh player attached to the view, using this server's headers, the buffering set
     * below, and a listener that drives loading, overlays, quality reapplication and error
     * recovery. Callers follow it with playNow, because the player has no media until then.
     */
    private void initPlayerCore() {
        // Headers and user agent below are fixed into the HTTP factory at build time, so the old
        // player is released and a new one is built for each server with its current headers.
        releasePlayer();

        Map<String, String> headers = new HashMap<>();
        if (!isEmpty(referer)) headers.put("Referer", referer.trim());
        if (!isEmpty(origin)) headers.put("Origin", origin.trim());
        if (!isEmpty(authToken)) headers.put("Authorization", authToken.trim());

        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(8000)
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(headers);

        // Minimum buffer 2.5 s and maximum 25 s. Playback starts once 1 s is buffered, or 2 s
        // after a rebuffer.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(2500, 25000, 1000, 2000)
                .build();

        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(this)
                .setDataSourceFactory(httpFactory);

        // Mixed-MIME and non-seamless adaptation let Auto mode switch among all of the stream's
        // video tracks. Forced highest bitrate stays off until Highest mode turns it on.
        trackSelector = new DefaultTrackSelector(this);
        trackSelector.setParameters(
                trackSelector.buildUponParameters()
                        .setAllowVideoMixedMimeTypeAdaptiveness(true)
                        .setAllowVideoNonSeamlessAdaptiveness(true)
                        .setForceHighestSupportedBitrate(false)
        );

        // The custom buttons seek through seekBy. The same increments are also given to the player
        // for its own seek-back and seek-forward commands.
        player = new ExoPlayer.Builder(this)
                .setTrackSelector(trackSelector)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl)
                .setSeekBackIncrementMs(SEEK_BACK_MS)
                .setSeekForwardIncrementMs(SEEK_FWD_MS)
                .build();

        playerView.setPlayer(player);
        // Restores the mute state on the new player, since each rebuild starts at full volume.
        player.setVolume(isMuted ? 0f : 1f);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Buffering shows the spinner and stops auto-hide, so the overlays stay up while
                // loading.
                if (state == Player.STATE_BUFFERING) {
                    showLoading(true);
                    cancelAutoHide();
                } else if (state == Player.STATE_READY) {
                    showLoading(false);
                    hideError();
                    // Reaching READY resets the retry budget and clears any error, so an earlier
                    // failure does not linger once the stream plays.
                    retryCount = 0;

                    // Removing before posting makes sure only one ticker chain runs, even if READY
                    // is reached several times.
                    handler.removeCallbacks(updateProgressRunnable);
                    if (isActivityStarted && !isLive) {
                        handler.post(updateProgressRunnable);
                    }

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
                    overlaysVisible = true;
                    showOverlays(true);
                    scheduleAutoHide();

                } else if (state == Player.STATE_ENDED) {
                    showLoading(false);
                    cancelAutoHide();
                    overlaysVisible = true;
                    showOverlays(true);
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // A pause or stall shows the overlays and keeps them up. Resuming play only rearms
                // the hide timer.
                updatePlayPauseIcon();
                if (isPlaying) scheduleAutoHide();
                else {
                    cancelAutoHide();
                    overlaysVisible = true;
                    showOverlays(true);
                }
            }

            @Override
            public void onTracksChanged(@NonNull Tracks tracks) {
                // Every track change rebuilds the option list and reapplies the saved mode without
                // re-preparing, so a HIGHEST or EXACT choice carries over to a rebuilt player or a
                // new server when matching tracks exist. An empty list, as for a stream with no
                // video tracks, leaves the selection alone.
                cachedVideoOptions = buildVideoOptionsFromTracks(tracks);
                Log.d(TAG, "Video qualities found: " + cachedVideoOptions.size());

                if (!cachedVideoOptions.isEmpty()) {
                    reapplySavedQualitySelection(false);
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                showLoading(false);
                cancelAutoHide();

                Throwable cause = error.getCause();
                Log.e(TAG, "onPlayerError: " + error.getMessage(), error);

                if (cause != null) {
                    Log.e(TAG, "Cause type: " + cause.getClass().getName() + ", cause=" + cause.getMessage(), cause);
                }

                int httpCode = -1;
                String msg = "Playback failed.";

                // The DRM case outranks the HTTP cause. InvalidResponseCodeException is tested
                // before its parent HttpDataSourceException, so a status code is reported when
                // there is one.
                if (requiresDrm(lastPreparedUrl) && isEmpty(licenseUrl)) {
                    msg = "DRM protected stream. License missing.";
                } else if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    HttpDataSource.InvalidResponseCodeException e = (HttpDataSource.InvalidResponseCodeException) cause;
                    httpCode = e.responseCode;

                    if (httpCode == 404) msg = "Link expired / Not found (404).";
                    else if (httpCode == 403) msg = "Access denied (403).";
                    else if (httpCode == 401) msg = "Unauthorized (401).";
                    else msg = "HTTP error: " + httpCode;
                } else if (cause instanceof HttpDataSource.HttpDataSourceException) {
                    msg = "Network timeout / server error.";
                } else if (cause instanceof UnrecognizedInputFormatException) {
                    msg = "Unsupported or wrong stream type.";
                }

                // If the probe saw an HTML or JSON body, that message overrides any earlier one.
                if ("text/html".equalsIgnoreCase(detectedMimeType) || "text/html".equalsIgnoreCase(detectedContentType)) {
                    msg = "Server returned HTML instead of video stream.";
                } else if ("application/json".equalsIgnoreCase(detectedMimeType) || "application/json".equalsIgnoreCase(detectedContentType)) {
                    msg = "Server returned JSON instead of playable media.";
                }

                showError(msg);
                overlaysVisible = true;
                showOverlays(true);

                // With HIGHEST on a fresh server, the first error switches to AUTO and re-prepares
                // after 900 ms with retryCount at 1. A second error skips both fallbacks and gets
                // one plain retry, and a third moves to the next server.
                if (qualityMode == QualityMode.HIGHEST && retryCount == 0 && player != null) {
                    qualityMode = QualityMode.AUTO;
                    selectedQualityLabel = "Auto";
                    exactQualityKey = null;

                    applyAutoQualityInternal(false);

                    showGestureOverlay("Highest failed, switched to Auto");
                    hideGestureOverlayDelayed();

                    retryCount++;
                    // The delayed lambda re-checks the player because it may have been released by
                    // then. prepare on the same player retries the media item already set.
                    handler.postDelayed(() -> {
                        if (player != null) {
                            showLoading(true);
                            player.prepare();
                            player.play();
                        }
                    }, 900);
                    return;
                }

                // EXACT falls back to HIGHEST, which pins the top cached option.
                // selectedQualityLabel keeps the old exact label.
                if (qualityMode == QualityMode.EXACT && retryCount == 0 && player != null) {
                    qualityMode = QualityMode.HIGHEST;

                    applyHighestQualityInternal(false);

                    showGestureOverlay("Selected quality failed, trying Highest");
                    hideGestureOverlayDelayed();

                    retryCount++;
                    handler.postDelayed(() -> {
                        if (player != null) {
                            showLoading(true);
                            player.prepare();
                            player.play();
                        }
                    }, 900);
                    return;
                }

                // With a DRM-looking URL and no license, the error stays on screen and no retry or
                // server switch follows.
                if (requiresDrm(lastPreparedUrl) && isEmpty(licenseUrl)) return;

                // A 404, or a format the player cannot recognise, moves straight to the next
                // server without plain retries of this one.
                if (httpCode == 404) {
                    tryNextServerOrGiveUp("Trying next server...");
                    return;
                }

                if (cause instanceof UnrecognizedInputFormatException) {
                    tryNextServerOrGiveUp("Trying next server...");
                    return;
                }

                if (retryCount < MAX_RETRY) {
                    retryCount++;
                    handler.postDelayed(() -> {
                        if (player != null) {
                            showLoading(true);
                            player.prepare();
                            player.play();
                        }
                    }, 1200);
                    return;
                }

                tryNextServerOrGiveUp("Switching server...");
            }
        });
    }

    /**
     * Hands one URL to the current player, with the MIME type chosen from the probe and, when a
     * license URL exists, a Widevine DRM configuration. lastPreparedUrl is set only after the DRM
     * check passes, so onStart and onPlayerError see the URL actually prepared.
     */
    private void playNow(@NonNull String finalUrl) {
        if (player == null) return;

        if (requiresDrm(finalUrl) && isEmpty(licenseUrl)) {
            showLoading(false);
            showError("Protected DASH stream. License URL missing.");
            return;
        }

        showLoading(true);
        lastPreparedUrl = finalUrl;

        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
                .setUri(Uri.parse(finalUrl));

        String mimeToUse = chooseMimeType(finalUrl, detectedContentType, detectedMimeType);
        if (mimeToUse != null) {
            mediaItemBuilder.setMimeType(mimeToUse);
        }

        Log.d(TAG, "playNow url = " + finalUrl);
        Log.d(TAG, "playNow chosen mime = " + mimeToUse);

        // A license URL makes this server's stream use Widevine. drmToken, when set, is sent as
        // the Authorization header of license requests only.
        if (!isEmpty(licenseUrl)) {
            MediaItem.DrmConfiguration.Builder drmBuilder =
                    new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                            .setLicenseUri(licenseUrl.trim());

            if (!isEmpty(drmToken)) {
                Map<String, String> lHeaders = new HashMap<>();
                lHeaders.put("Authorization", drmToken.trim());
                drmBuilder.setLicenseRequestHeaders(lHeaders);
            }

            mediaItemBuilder.setDrmConfiguration(drmBuilder.build());
        }

        // stop and clearMediaItems drop any previous item before the new one is set and prepared.
        // play only asks for playback, which begins when the player reaches READY.
        player.stop();
        player.clearMediaItems();
        player.setMediaItem(mediaItemBuilder.build());
        player.prepare();
        player.play();

        // Reapplying the screen mode keeps the chosen resize mode and scale on the freshly
        // attached player.
        applyScreenMode(screenMode);
        updatePlayPauseIcon();
    }

    /**
     * Maps the probe results to one of the player's MIME constants, or returns null so the player
     * infers the type from the URI. For each format, the sniffed type, URL and header are checked
     * together in the order HLS, DASH, MP4, WebM, MP3, AAC, and the first format with any clue
     * wins: a URL ending in .mp4 whose body sniffed as an HLS playlist plays as HLS.
     */
    @Nullable
    private String chooseMimeType(@NonNull String finalUrl, @Nullable String contentType, @Nullable String sniffedMimeType) {
        String uLower = safeLower(finalUrl);
        String ctLower = safeLower(contentType);
        String sniffedLower = safeLower(sniffedMimeType);

        if (MimeTypes.APPLICATION_M3U8.equalsIgnoreCase(sniffedLower)
                || uLower.contains(".m3u8")
                || ctLower.contains("application/vnd.apple.mpegurl")
                || ctLower.contains("application/x-mpegurl")) {
            return MimeTypes.APPLICATION_M3U8;
        }

        if (MimeTypes.APPLICATION_MPD.equals(sniffedLower)
                || uLower.contains(".mpd")
                || ctLower.contains("application/dash+xml")) {
            return MimeTypes.APPLICATION_MPD;
        }

        if (MimeTypes.VIDEO_MP4.equals(sniffedLower)
                || uLower.contains(".mp4")
                || ctLower.contains("video/mp4")) {
            return MimeTypes.VIDEO_MP4;
        }

        if (MimeTypes.VIDEO_WEBM.equals(sniffedLower)
                || uLower.contains(".webm")
                || ctLower.contains("video/webm")) {
            return MimeTypes.VIDEO_WEBM;
        }

        if (MimeTypes.AUDIO_MPEG.equals(sniffedLower)
                || uLower.contains(".mp3")
                || ctLower.contains("audio/mpeg")) {
            return MimeTypes.AUDIO_MPEG;
        }

        if (MimeTypes.AUDIO_AAC.equals(sniffedLower)
                || uLower.contains(".aac")
                || ctLower.contains("audio/aac")) {
            return MimeTypes.AUDIO_AAC;
        }

        return null;
    }

    /**
     * Moves forward only, and never wraps around to server 0. With three servers and the index at
     * 2, it shows "No more servers" and leaves the current error on screen.
     */
    private void tryNextServerOrGiveUp(@NonNull String overlayMsg) {
        if (serverList == null || serverList.isEmpty()) return;

        int next = currentServerIndex + 1;
        if (next >= serverList.size()) {
            showGestureOverlay("No more servers");
            hideGestureOverlayDelayed();
            return;
        }

        showGestureOverlay(overlayMsg);
        hideGestureOverlayDelayed();

        currentServerIndex = next;
        serverAdapter.setSelected(currentServerIndex);
        applyServerAndPlay(serverList.get(currentServerIndex));
    }

    /**
     * Can be called when no player exists. The ticker is removed first so it cannot read a
     * released player, and the cached options go with the player whose track groups they
     * reference.
     */
    private void releasePlayer() {
        handler.removeCallbacks(updateProgressRunnable);

        cachedVideoOptions.clear();

        if (player != null) {
            player.release();
            player = null;
        }

        trackSelector = null;
    }

    /**
     * One selectable video track. group and trackIndex identify it for a TrackSelectionOverride.
     * key combines size, bitrate and index, for example "1920x1080_5000000_0", and is how an EXACT
     * choice is found again after the tracks change.
     */
    private static class VideoOption {
        final Tracks.Group group;
        final int trackIndex;
        final int width;
        final int height;
        final int bitrate;
        final String label;
        final String key;

        VideoOption(Tracks.Group group, int trackIndex, int width, int height, int bitrate, String label) {
            this.group = group;
            this.trackIndex = trackIndex;
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.label = label;
            this.key = width + "x" + height + "_" + bitrate + "_" + trackIndex;
        }
    }

    /**
     * Collects the supported video tracks that have a known width or height, labels them, sorts
     * them and removes duplicates. Index 0, when present, is the highest by height, then width,
     * then bitrate.
     */
    @NonNull
    private List<VideoOption> buildVideoOptionsFromTracks(@Nullable Tracks tracks) {
        List<VideoOption> options = new ArrayList<>();
        if (tracks == null) return options;

        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;

            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;

                Format format = group.getTrackFormat(i);
                if (format == null) continue;

                int width = format.width;
                int height = format.height;
                int bitrate = format.bitrate;

                if (height <= 0 && width <= 0) continue;

                String res;
                // A 1920x1080 track at 5,000,000 bps gives "1920 x 1080, 5.00 Mbps". A track with
                // only a height of 720 gives "720p", one with only a width gives "Unknown", and an
                // unknown bitrate adds no suffix.
                if (width > 0 && height > 0) res = width + " x " + height;
                else if (height > 0) res = height + "p";
                else res = "Unknown";

                String bps = "";
                if (bitrate > 0) bps = String.format(Locale.US, "%.2f Mbps", bitrate / 1_000_000f);

                String label = res + (bps.isEmpty() ? "" : ", " + bps);

                options.add(new VideoOption(group, i, width, height, bitrate, label));
            }
        }

        // Sorts descending by height, then width, then bitrate.
        Collections.sort(options, new Comparator<VideoOption>() {
            @Override
            public int compare(VideoOption a, VideoOption b) {
                return a.height != b.height ? (b.height - a.height)
                        : (a.width != b.width ? (b.width - a.width) : (b.bitrate - a.bitrate));
            }
        });

        // Tracks with equal height, width and bitrate count as one even when they sit in different
        // groups or at different indexes. The first of them in sorted order is kept.
        List<VideoOption> unique = new ArrayList<>();
        for (VideoOption o : options) {
            boolean duplicate = false;

            for (VideoOption added : unique) {
                if (added.key.equals(o.key)
                        || (added.height == o.height
                        && added.width == o.width
                        && added.bitrate == o.bitrate)) {
                    duplicate = true;
                    break;
                }
            }

            if (!duplicate) unique.add(o);
        }

        return unique;
    }

    /**
     * Rows 0 and 1 are Auto and Highest, followed by one row per option, so row i+2 maps to option
     * i. The current mode is pre-checked, and an EXACT key missing from the list leaves Auto
     * checked. The choice is applied only on OK.
     */
    private void showQualityDialog() {
        if (player == null) return;

        List<VideoOption> options = !cachedVideoOptions.isEmpty()
                ? cachedVideoOptions
                : buildVideoOptionsFromTracks(player.getCurrentTracks());

        if (options.isEmpty()) {
            showError("No quality options found.");
            return;
        }

        String[] items = new String[options.size() + 2];
        items[0] = "Auto";
        items[1] = "Highest";

        for (int i = 0; i < options.size(); i++) {
            items[i + 2] = options.get(i).label;
        }

        int checked = 0;
        if (qualityMode == QualityMode.HIGHEST) {
            checked = 1;
        } else if (qualityMode == QualityMode.EXACT && exactQualityKey != null) {
            for (int i = 0; i < options.size(); i++) {
                if (exactQualityKey.equals(options.get(i).key)) {
                    checked = i + 2;
                    break;
                }
            }
        }

        // A single-element array lets the click lambda record the checked row, because captured
        // locals must be effectively final.
        int[] selected = new int[]{checked};

        new AlertDialog.Builder(this)
                .setTitle("VIDEO QUALITY")
                .setSingleChoiceItems(items, checked, (dialog, which) -> selected[0] = which)
                .setNegativeButton("CANCEL", (dialog, which) -> scheduleAutoHide())
                .setPositiveButton("OK", (dialog, which) -> {
                    applySelectedQuality(selected[0], options);
                    scheduleAutoHide();
                })
                .setOnDismissListener(d -> scheduleAutoHide())
                .show();
    }

    /**
     * Maps a dialog row back to a mode: 0 is Auto, 1 is Highest (labelled with the top option's
     * label so the menu shows a resolution), and any other row is option row-2. Every path
     * re-prepares with the position kept and briefly shows the choice.
     */
    private void applySelectedQuality(int selectedIndex, @NonNull List<VideoOption> options) {
        if (player == null) return;

        if (selectedIndex == 0) {
            qualityMode = QualityMode.AUTO;
            selectedQualityLabel = "Auto";
            exactQualityKey = null;

            applyAutoQualityInternal(true);
            return;
        }

        if (selectedIndex == 1) {
            qualityMode = QualityMode.HIGHEST;
            exactQualityKey = null;
            selectedQualityLabel = !options.isEmpty() ? options.get(0).label : "Highest";

            applyHighestQualityInternal(true);
            return;
        }

        // Rows from 2 on index into the same list the dialog was built from, so this offset must
        // match the dialog's two fixed rows.
        VideoOption selectedOption = options.get(selectedIndex - 2);

        qualityMode = QualityMode.EXACT;
        selectedQualityLabel = selectedOption.label;
        exactQualityKey = selectedOption.key;

        applyExactQualityInternal(selectedOption, true);
    }

    /**
     * Reapplies the stored mode to the current tracks. When the saved exact key is gone from the
     * new list, as after a server change, the mode falls back to HIGHEST, or to AUTO if there are
     * no options.
     */
    private void reapplySavedQualitySelection(boolean rePrepare) {
        if (player == null) return;

        if (qualityMode == QualityMode.AUTO) {
            applyAutoQualityInternal(rePrepare);
            return;
        }

        if (qualityMode == QualityMode.HIGHEST) {
            applyHighestQualityInternal(rePrepare);
            return;
        }

        if (qualityMode == QualityMode.EXACT) {
            VideoOption option = findVideoOptionByKey(exactQualityKey);

            if (option != null) {
                applyExactQualityInternal(option, rePrepare);
            } else if (!cachedVideoOptions.isEmpty()) {
                qualityMode = QualityMode.HIGHEST;
                selectedQualityLabel = cachedVideoOptions.get(0).label;
                exactQualityKey = null;
                applyHighestQualityInternal(rePrepare);
            } else {
                qualityMode = QualityMode.AUTO;
                selectedQualityLabel = "Auto";
                exactQualityKey = null;
                applyAutoQualityInternal(rePrepare);
            }
        }
    }

    @Nullable
    private VideoOption findVideoOptionByKey(@Nullable String key) {
        if (key == null || cachedVideoOptions == null || cachedVideoOptions.isEmpty()) return null;

        for (VideoOption option : cachedVideoOptions) {
            if (key.equals(option.key)) return option;
        }

        return null;
    }

    /**
     * Clears both forced-bitrate flags and every video override, and lifts any size cap, handing
     * selection back to the adaptive selector.
     */
    private void applyAutoQualityInternal(boolean rePrepare) {
        if (player == null) return;

        if (trackSelector != null) {
            trackSelector.setParameters(
                    trackSelector.buildUponParameters()
                            .setForceHighestSupportedBitrate(false)
                            .setForceLowestBitrate(false)
            );
        }

        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
        builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO);
        builder.setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE);
        player.setTrackSelectionParameters(builder.build());

        if (rePrepare) {
            rePrepareKeepingState();
            showGestureOverlay("Quality: Auto");
            hideGestureOverlayDelayed();
        }
    }

    /**
     * Forces the highest supported bitrate on the selector and pins the first cached option, which
     * sorting makes the highest. With no cached options only the forced flag applies.
     */
    private void applyHighestQualityInternal(boolean rePrepare) {
        if (player == null) return;

        if (trackSelector != null) {
            trackSelector.setParameters(
                    trackSelector.buildUponParameters()
                            .setForceHighestSupportedBitrate(true)
                            .setForceLowestBitrate(false)
            );
        }

        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
        // Earlier video overrides are cleared first, so only one pinned track is in force.
        builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO);

        VideoOption highest = null;
        if (!cachedVideoOptions.isEmpty()) highest = cachedVideoOptions.get(0);

        if (highest != null) {
            builder.addOverride(new TrackSelectionOverride(
                    highest.group.getMediaTrackGroup(),
                    Collections.singletonList(highest.trackIndex)
            ));
        }

        player.setTrackSelectionParameters(builder.build());

        if (rePrepare) {
            rePrepareKeepingState();
            showGestureOverlay("Quality: Highest");
            hideGestureOverlayDelayed();
        }
    }

    /**
     * Pins exactly one track and clears the forced flags, so the selector does not bend the choice
     * toward either bitrate extreme.
     */
    private void applyExactQualityInternal(@NonNull VideoOption option, boolean rePrepare) {
        if (player == null) return;

        if (trackSelector != null) {
            trackSelector.setParameters(
                    trackSelector.buildUponParameters()
                            .setForceHighestSupportedBitrate(false)
                            .setForceLowestBitrate(false)
            );
        }

        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
        builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO);
        builder.addOverride(new TrackSelectionOverride(
                option.group.getMediaTrackGroup(),
                Collections.singletonList(option.trackIndex)
        ));
        player.setTrackSelectionParameters(builder.build());

        if (rePrepare) {
            rePrepareKeepingState();
            showGestureOverlay("Quality: " + option.label);
            hideGestureOverlayDelayed();
        }
    }

    /**
     * Position and play state are read before prepare, so the seek and resume use the values from
     * before. A negative position is treated as 0.
     */
    private void rePrepareKeepingState() {
        if (player == null) return;

        long pos = Math.max(0, player.getCurrentPosition());
        boolean wasPlaying = player.isPlaying();

        player.prepare();
        player.seekTo(pos);

        if (wasPlaying) player.play();
    }

    private void adjustBrightnessBy(float deltaPercent) {
        // The factor 1.2 means a drag over about 83% of the height covers the whole range.
        // Starting from 0.5 with deltaPercent 0.3 gives 0.86, shown as 86%, and the value never
        // drops below 2%.
        float b = clamp(startBrightness + (deltaPercent * 1.2f), 0.02f, 1f);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = b;
        getWindow().setAttributes(lp);

        showGestureOverlay("Brightness " + (int) (b * 100) + "%");
    }

    private void adjustVolumeBy(float deltaPercent) {
        if (audioManager == null) return;

        int max = maxVol > 0 ? maxVol : audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The factor 1.4 and the truncating cast decide the step. With max 15, start 5 and
        // deltaPercent 0.3, delta is (int)6.3 = 6, the new volume is 11 and 73% is shown. A drag
        // of -0.03 gives (int)-0.63 = 0, so small moves change nothing.
        int delta = (int) (deltaPercent * max * 1.4f);

        int newVol = clampInt(startVolume + delta, 0, max);
        // Flag 0 shows no system volume panel; the gesture overlay reports the level instead.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0);

        showGestureOverlay("Volume " + (int) (newVol * 100f / Math.max(1, max)) + "%");
    }

    private float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private int clampInt(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Clamps the target to the media. With a 60 s duration at 50 s, +15 s lands on 60 s; at 3 s,
     * -5 s lands on 0. An unknown duration clamps only at 0.
     */
    private void seekBy(long deltaMs) {
        if (player == null || isLive) return;

        long cur = Math.max(0, player.getCurrentPosition());
        long dur = player.getDuration();
        long next = cur + deltaMs;

        if (dur != C.TIME_UNSET && dur > 0) {
            next = Math.max(0, Math.min(dur, next));
        } else {
            next = Math.max(0, next);
        }

        player.seekTo(next);
    }

    /**
     * Mutes the player's own volume, not the system stream, and keeps isMuted so the next player
     * built starts muted too.
     */
    private void toggleMute() {
        isMuted = !isMuted;

        if (player != null) {
            player.setVolume(isMuted ? 0f : 1f);
        }

        if (btnSound != null) {
            btnSound.setImageResource(isMuted ? R.drawable.ic_volume_off : R.drawable.ic_volume);
        }

        showGestureOverlay(isMuted ? "Muted" : "Sound On");
        hideGestureOverlayDelayed();
    }

    /**
     * Needs API 26, so earlier versions return at once. Any exception from the platform call is
     * dropped, and the button then does nothing.
     */
    private void enterPip() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        try {
            PictureInPictureParams params = new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(16, 9))
                    .build();
            enterPictureInPictureMode(params);
        } catch (Exception ignored) {
        }
    }

    private void showLoading(boolean show) {
        if (progressBar != null) progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The error text stays visible until hideError runs, which happens on a new server or when
     * playback reaches READY.
     */
    private void showError(@NonNull String msg) {
        if (tvError != null) {
            tvError.setText(msg);
            tvError.setVisibility(View.VISIBLE);
        }
    }

    private void hideError() {
        if (tvError != null) tvError.setVisibility(View.GONE);
    }

    /**
     * Cancelling a running fade first lets rapid taps restart it at full opacity. The end action
     * restores alpha so the next show starts visible.
     */
    private void showSeekOverlay(@NonNull String text) {
        if (tvSeekOverlay == null) return;

        tvSeekOverlay.setText(text);
        tvSeekOverlay.setAlpha(1f);
        tvSeekOverlay.setVisibility(View.VISIBLE);
        tvSeekOverlay.animate().cancel();
        tvSeekOverlay.animate().alpha(0f).setDuration(650).withEndAction(() -> {
            tvSeekOverlay.setVisibility(View.GONE);
            tvSeekOverlay.setAlpha(1f);
        }).start();
    }

    private void updatePlayPauseIcon() {
        if (btnPlayPause == null) return;
        if (player != null && player.isPlaying()) btnPlayPause.setImageResource(R.drawable.ic_pause);
        else btnPlayPause.setImageResource(R.drawable.ic_play);
    }

    /**
     * Hiding also cancels the pending timer, so a later showOverlays(true) starts a fresh
     * countdown.
     */
    private void toggleOverlays() {
        overlaysVisible = !overlaysVisible;
        showOverlays(overlaysVisible);
        if (overlaysVisible) scheduleAutoHide();
        else cancelAutoHide();
    }

    /**
     * Showing also starts the auto-hide timer, which reads overlaysVisible, so callers set that
     * flag first. While locked, only the top bar shows (updateLockUi hides its other buttons).
     */
    private void showOverlays(boolean show) {
        if (topBar != null) topBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (rvServers != null) rvServers.setVisibility(show && !isLocked ? View.VISIBLE : View.GONE);
        if (bottomBar != null) bottomBar.setVisibility(show && !isLocked ? View.VISIBLE : View.GONE);
        if (centerControls != null) centerControls.setVisibility(show && !isLocked ? View.VISIBLE : View.GONE);
        if (btnSound != null) btnSound.setVisibility(show && !isLocked ? View.VISIBLE : View.GONE);

        if (show) scheduleAutoHide();
        else cancelAutoHide();
    }

    /**
     * Locked leaves only the top bar, showing just back and lock. Unlocking restores the top-bar
     * buttons, then sets the other bars from overlaysVisible.
     */
    private void updateLockUi() {
        if (btnLock != null) {
            btnLock.setImageResource(isLocked ? R.drawable.ic_lock : R.drawable.ic_lock_open);
        }

        if (isLocked) {
            cancelAutoHide();

            if (centerControls != null) centerControls.setVisibility(View.GONE);
            if (bottomBar != null) bottomBar.setVisibility(View.GONE);
            if (rvServers != null) rvServers.setVisibility(View.GONE);
            if (btnSound != null) btnSound.setVisibility(View.GONE);

            if (btnSettings != null) btnSettings.setVisibility(View.GONE);
            if (btnFullscreen != null) btnFullscreen.setVisibility(View.GONE);
            if (btnPip != null) btnPip.setVisibility(View.GONE);
            if (tvTitle != null) tvTitle.setVisibility(View.GONE);

            if (topBar != null) topBar.setVisibility(View.VISIBLE);
            return;
        }

        if (btnSettings != null) btnSettings.setVisibility(View.VISIBLE);
        if (btnFullscreen != null) btnFullscreen.setVisibility(View.VISIBLE);
        if (btnPip != null) btnPip.setVisibility(View.VISIBLE);
        if (tvTitle != null) tvTitle.setVisibility(View.VISIBLE);

        showOverlays(overlaysVisible);
        scheduleAutoHide();
    }

    private enum ScreenMode { FILL, FIT, MINI }

    /**
     * FILL stretches the picture to the view regardless of aspect ratio. FIT letterboxes it. MINI
     * is FIT scaled to 82%, and each change animates over 180 ms. Immersive mode is reapplied on
     * every change.
     */
    private void applyScreenMode(@NonNull ScreenMode mode) {
        if (playerView == null) return;

        enterFullscreen();

        // Cancelling first lets a new mode take over mid-animation, starting from the current
        // scale.
        playerView.animate().cancel();

        switch (mode) {
            case FILL:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                playerView.animate().scaleX(1f).scaleY(1f).setDuration(SCALE_ANIM_MS)
                        .setInterpolator(new DecelerateInterpolator()).start();
                break;

            case FIT:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                playerView.animate().scaleX(1f).scaleY(1f).setDuration(SCALE_ANIM_MS)
                        .setInterpolator(new DecelerateInterpolator()).start();
                break;

            case MINI:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                playerView.animate().scaleX(MINI_SCALE).scaleY(MINI_SCALE).setDuration(SCALE_ANIM_MS)
                        .setInterpolator(new DecelerateInterpolator()).start();
                break;
        }

        updateScreenModeIcon();
    }

    /**
     * Sets the same icon for every mode.
     */
    private void updateScreenModeIcon() {
        if (btnFullscreen == null) return;
        btnFullscreen.setImageResource(R.drawable.ic_fullscreen);
    }

    /**
     * API 30 and later use the insets controller, and older versions use the legacy flags. In both
     * cases a swipe from an edge shows the bars briefly before they hide again. It is called from
     * several lifecycle points because the system can bring the bars back.
     */
    private void enterFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    /**
     * Shows the text fully opaque and cancels any pending fade, so it stays up until
     * hideGestureOverlayDelayed runs. Swipe updates call only this method, and the fade starts
     * when the finger lifts.
     */
    private void showGestureOverlay(@NonNull String text) {
        if (tvGestureOverlay == null) return;

        tvGestureOverlay.setText(text);
        tvGestureOverlay.setAlpha(1f);
        tvGestureOverlay.setVisibility(View.VISIBLE);
        tvGestureOverlay.animate().cancel();
    }

    /**
     * Waits 650 ms, then fades over 450 ms, about 1.1 s in all. The end action resets alpha so the
     * next show starts visible.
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
                })
                .start();
    }

    /**
     * Negative input counts as 0. 65,000 ms gives "01:05" and 3,725,000 ms gives "1:02:05"; hours
     * appear only from one hour up and are not zero-padded.
     */
    @NonNull
    private String formatTime(long ms) {
        long sec = Math.max(0, ms) / 1000;
        long s = sec % 60;
        long m = (sec / 60) % 60;
        long h = sec / 3600;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%02d:%02d", m, s);
    }
}
