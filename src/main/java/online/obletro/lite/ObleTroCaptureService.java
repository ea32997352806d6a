/*
 * Runs a started foreground service that mirrors the screen through a MediaProjection virtual
 * display into an ImageReader, reads ride offers from the frames with ML Kit text recognition, and
 * shows a scored verdict by sending intents to ObleTroOverlayService. Text flows recognizeBitmap →
 * runOcrPasses → collectOcrCandidates → finishBurst → handleOcrResult → processOfferText, which
 * filters non-offer screens, dedupes, parses with parseOffer and hands accepted offers to an
 * OfferTask thread. Watchdog Runnables on the main-looper handler check frame age and rebuild or
 * rebind the capture surface. Shared state lives in plain fields plus stateLock-guarded last offer
 * and score. publishStatus mirrors that state into the "obletro" SharedPreferences. CAPTURE_START
 * must carry the projection grant before anything else can run.
 */
package online.obletro.lite;

import compat.ForegroundNotifier;

import app.background.tasks.MultiTask;

import text.StringFormatter;

import app.feedback.FeedbackSupport;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.location.Location;
import android.location.LocationManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.widget.Toast;


import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import ocr.OcrFailureListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import app.capture.FareQuote;
import app.capture.DelayedAction;
import app.capture.OfferTask;
import app.capture.OcrResultListener;
import app.capture.FrameListener;
import app.capture.JobAction;
import app.capture.ScreenshotSaver;
import app.capture.RecoveryTimeout;
import app.capture.ServiceWorker;
import app.capture.CaptureWatchdogTask;
import app.capture.OcrTask;
import app.capture.ProjectionStopCallback;
import app.capture.LastLocationListener;
import app.capture.PendingFrame;
import app.capture.ResultHolder;
import app.capture.CaptureStats;
import app.capture.ScoredOffer;
import app.capture.LicenseInfo;

import shots.InvalidOfferShotTask;

public class ObleTroCaptureService extends Service {

    public final boolean initialized = true;
    /**
     * Single-slot memory for shouldLogOnce: the key is kind, reason and text hash, and a repeat
     * inside the window is skipped.
     */
    public String lastEventKey = "";
    public long lastEventAt = 0L;
    /**
     * Key and time of the last invalid-offer screenshot, so the same failure reason on the same
     * text hash starts at most one screenshot thread per 60 seconds.
     */
    public String lastProblemKey = "";
    public long lastProblemAt = 0L;
    /**
     * Created lazily by recognizeBitmap on first use and closed in onDestroy. onCreate leaves it
     * null, so a failed ML Kit client creation is retried on the next frame.
     */
    public TextRecognizer textRecognizer;
    /**
     * Main-looper handler. The ImageReader listener, projection stop callback, watchdog tasks,
     * delayed OCR retries and overlay posts all run on it, so most field updates happen on the
     * main thread.
     */
    public Handler handler;
    public MediaProjection projection;
    public VirtualDisplay virtualDisplay;
    /**
     * Single background thread for the first OCR step of each frame. Tasks run one at a time in
     * submit order; onDestroy calls shutdownNow on it.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public ImageReader imageReader;
    /**
     * Filled from the display metrics in setupVirtualDisplay. The same values size the
     * ImageReader, the virtual display and the crop in imageToBitmap, so they must not change
     * between those calls.
     */
    public int screenWidth = 0;
    public int screenHeight = 0;
    public int screenDensity = 0;

    /**
     * Cleared on every path that ends the handling of a frame, and when the pipeline is rebuilt or
     * rebound, so a new frame can be accepted.
     */
    public boolean busy = false;
    /**
     * Raised once per recognizeBitmap call and once per soft recovery. finishBurst drops a burst
     * whose sequence no longer equals this counter, so only the newest frame's result reaches the
     * parser.
     */
    public int frameCounter = 0;
    /**
     * Fare and offer-key signature of the last shown offer with its time; dedupeUntil is the end
     * of a 10 second window in which the same signature is not shown again.
     */
    public String lastSignature = "";
    public long lastSignatureAt = 0L;
    public long dedupeUntil = 0L;
    /**
     * Counts frames with no usable offer in a row. At 5 or more, once the dedupe window has ended,
     * the overlay is hidden and the signature is cleared.
     */
    public int consecutiveMisses = 0;
    public int pendingCount = 0;

    /**
     * Used only by verifyLicense; CAPTURE_START replaces it with the intent's license_key, or ""
     * when absent.
     */
    public String licenseKey = "";
    public String licenseBlockReason = "";
    public boolean running = false;
    public String deviceId = "android-unknown";
    /**
     * Running cost and profit targets used by scoreOffer. CAPTURE_START resets each one to these
     * defaults when its extra is missing, while CAPTURE_UPDATE_SETTINGS keeps the current value
     * instead.
     */
    public double costPerKm = 0.63;
    public double costPerMin = 0.00;
    public String metricMode = "ron_km";
    public String displayMode = "phone";
    public double minLeiHour = 80.0;
    public double minLeiMin = 1.3;
    public double minLeiKm = 3.0;
    /**
     * The location listener is reused across requests; locationRequestedAt limits new requests to
     * one per 120 seconds while the listener exists.
     */
    public Location lastLocation = null;
    public LastLocationListener locationTracker = null;
    public long locationRequestedAt = 0L;
    /**
     * Partial wake lock, not reference counted, held with an 8 minute timeout and renewed by
     * acquireWakeLock; wakeLockAcquiredAt records the last renewal.
     */
    public PowerManager.WakeLock wakeLock;
    public int captureFrameCount = 0;
    public String lastReadSource = "ocr";
    public long lastOfferSeenAt = 0L;
    public long lastReaderEventAt = 0L;
    /**
     * Counts successful restartPipeline rebuilds; it is only reported in the debug snapshot.
     */
    public int watchdogRestartCount = 0;
    public String lastException = "";
    /**
     * Result of the last setupVirtualDisplay call in restartPipeline; watchdogCheck clears it at
     * the start of each check.
     */
    public boolean virtualDisplayReady = false;
    public String serviceStoppedReason = "";
    /**
     * Timestamps of the last health probe and the last display rebuild or surface swap.
     * trySoftRecovery refuses a new swap within 30 seconds of lastDisplayRecoveryAt.
     */
    public long lastRecoveryAt = 0L;
    public long lastProbeAt = 0L;
    public long lastDisplayRecoveryAt = 0L;
    public int suppressedRecoveryCount = 0;
    /**
     * Set when the projection stop callback is registered and cleared on teardown; trySoftRecovery
     * and watchdogCheck require it before swapping the surface.
     */
    public boolean projectionCallbackAlive = false;
    /**
     * Times of recent soft recoveries; trySoftRecovery drops entries older than 5 minutes and
     * refuses a new one when 3 remain.
     */
    public final ArrayList<Long> recoveryTimestamps = new ArrayList<Long>();
    public long lastWatchdogLogAt = 0L;
    /**
     * Hash and time of the last OCR text that passed; the same hash within 2.8 seconds is dropped
     * as a repeated frame.
     */
    public String lastFrameHash = "";
    public long lastFrameHashAt = 0L;
    /**
     * lastFrameAt is the basis of every frame-age figure (status, watchdog, logs); 0 means no
     * frame yet and yields an age of -1.
     */
    public boolean captureStarted = false;
    public long captureStartedAt = 0L;
    public long lastFrameAt = 0L;
    /**
     * Rebuilds done by restartPipeline since the last CAPTURE_START; it stops trying after 2.
     */
    public int pipelineRestartAttempts = 0;
    public int consecutiveNullImages = 0;
    public long pipelineStartedAt = 0L;
    public String lastTag = "";
    /**
     * Soft recovery bookkeeping: the pending flag and start time are set by trySoftRecovery and
     * published to preferences; a RecoveryTimeout is posted with the same start time.
     */
    public boolean softRecoveryPending = false;
    public long softRecoveryStartedAt = 0L;
    public int softRecoveryAttempts = 0;
    public int softRecoverySuccesses = 0;
    /**
     * Short state label written to preferences as runtime_recovery_state, such as "starting",
     * "soft_recovery_started" or "stopped".
     */
    public String runtimeState = "idle";
    public long wakeLockAcquiredAt = 0L;
    /**
     * Guards lastScore, lastOffer and lastOfferAt. Readers take copies under the lock and work on
     * the copies outside it.
     */
    public final Object stateLock = new Object();
    public ScoredOffer lastScore = null;
    public CaptureStats lastOffer = null;
    public long lastOfferAt = 0L;
    public final String tomtomRequest = "";
    public final String tomtomResponse = "";

    /**
     * One Runnable instance per check, so removeCallbacks before postDelayed keeps at most one
     * pending copy of each. stopCapture removes all five.
     */
    public final CaptureWatchdogTask frameWatchdog = new CaptureWatchdogTask(this, 0);
    public final CaptureWatchdogTask pipelineCheck = new CaptureWatchdogTask(this, 1);
    public final CaptureWatchdogTask periodicCheck = new CaptureWatchdogTask(this, 2);
    public final CaptureWatchdogTask startupCheck = new CaptureWatchdogTask(this, 3);
    public final CaptureWatchdogTask heartbeat = new CaptureWatchdogTask(this, 4);

    @Override
    public final IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is driven only through startService
        // intents.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // The handler is created here, before any onStartCommand call uses it.
        handler = new Handler(Looper.getMainLooper());
        textRecognizer = null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the platform passes when it re-creates a START_STICKY service.
        // Only the notification and the wake lock are restored; no projection is created on this
        // path.
        if (intent == null) {
            try { startForegroundNotification(); } catch (Throwable t) {}
            acquireWakeLock();
            return START_STICKY;
        }
        String action = intent.getAction();
        try {
            JSONObject _cr = new JSONObject();
            _cr.put("action", action == null ? "" : action);
            _cr.put("flags", flags);
            _cr.put("start_id", startId);
        } catch (Exception ignored) {}

        // Stop tears down capture and then the service; NOT_STICKY keeps the platform from
        // restarting it.
        if ("online.obletro.lite.CAPTURE_STOP".equals(action)) {
            stopCapture();
            stopSelf();
            return START_NOT_STICKY;
        }

        if ("online.obletro.lite.CAPTURE_UPDATE_SETTINGS".equals(action)) {
            // Every extra falls back to the current value, so a partial update changes only what
            // it carries. Metric and display modes change only for non-blank strings.
            costPerKm = intent.getDoubleExtra("cost_per_km", costPerKm);
            costPerMin = intent.getDoubleExtra("cost_per_min", costPerMin);
            String metricExtra = intent.getStringExtra("metric_mode");
            if (metricExtra != null && metricExtra.trim().length() > 0) metricMode = metricExtra;
            String costMode = intent.getStringExtra("cost_mode"); if(costMode != null) costMode.trim();
            String displayExtra = intent.getStringExtra("display_mode"); if (displayExtra != null && displayExtra.trim().length() > 0) displayMode = displayExtra;
            minLeiHour = intent.getDoubleExtra("min_lei_hour", minLeiHour);
            minLeiMin = intent.getDoubleExtra("min_lei_min", minLeiMin);
            minLeiKm = intent.getDoubleExtra("min_lei_km", minLeiKm);
            ObleTroDeviceReporter.report(this, "capture_settings_update");

            String reason = intent.getStringExtra("reason");
            try {
                // Copies are taken under stateLock so rescoring cannot race with showOverlay
                // storing a new offer.
                ScoredOffer currentScore = null; CaptureStats currentOffer = null; long currentOfferAt = 0L;
                synchronized(stateLock) {
                    if (lastScore != null) currentScore = copyScore(lastScore);
                    currentOffer = copyOffer(lastOffer);
                    currentOfferAt = lastOfferAt;
                }
                // The card is scored again with the new costs and targets; its route text stays.
                if (currentScore != null && currentOffer != null) {
                    String details = currentScore.routeDetails;
                    currentScore = flagSuspiciousScore(currentOffer, scoreOffer(currentOffer));
                    currentScore.routeDetails = details;
                }
                // The card is re-shown only when it is no more than 20 minutes (1,200,000 ms) old.
                // appendNote adds the reason note once, so repeated updates with the same reason
                // do not stack it.
                if (currentScore != null && System.currentTimeMillis() - currentOfferAt <= 20 * 60 * 1000L) {
                    if (reason == null) reason = "settings_changed";
                    currentScore.routeDetails = appendNote(currentScore.routeDetails, "Card updated live: " + reason);
                    final ScoredOffer finalScore = currentScore;
                    final CaptureStats finalOffer = currentOffer;
                    // Posted with an 80 ms delay on the main handler; showOverlay then stores the
                    // rescored copies as the current offer.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            showOverlay(finalOffer, finalScore);
                        }
                    }, 80L);
                }
            } catch (Exception ignored) {}
            return START_STICKY;
        }

        // Any other action, including a null one, is ignored but keeps the service sticky.
        if (!"online.obletro.lite.CAPTURE_START".equals(action)) {
            return START_STICKY;
        }

        intent.getStringExtra("base_url");
        // Unlike the settings update, missing start extras reset values to the built-in defaults
        // rather than keeping earlier values.
        String key = intent.getStringExtra("license_key");
        licenseKey = key == null ? "" : key;
        String incomingDeviceId = intent.getStringExtra("device_id"); deviceId = incomingDeviceId == null ? "" : incomingDeviceId;
        costPerKm = intent.getDoubleExtra("cost_per_km", 0.63);
        costPerMin = intent.getDoubleExtra("cost_per_min", 0.00);
        String startMetricMode = intent.getStringExtra("metric_mode"); metricMode = startMetricMode == null ? "ron_km" : startMetricMode;
        String startCostMode = intent.getStringExtra("cost_mode"); if(startCostMode != null) startCostMode.trim();
        String startDisplayMode = intent.getStringExtra("display_mode"); displayMode = startDisplayMode == null ? "phone" : startDisplayMode;
        minLeiHour = intent.getDoubleExtra("min_lei_hour", 80.0);
        minLeiMin = intent.getDoubleExtra("min_lei_min", 1.3);
        minLeiKm = intent.getDoubleExtra("min_lei_km", 3.0);

        // A second start while projection, display, reader and first frame are all present changes
        // nothing but the status; the new grant in this intent is not used.
        if (running && projection != null && virtualDisplay != null && imageReader != null && captureStarted) {
            lastException = "capture_start_ignored_already_live";
            try {
                JSONObject _live = new JSONObject();
                _live.put("projection_alive", true);
                _live.put("virtual_display_alive", true);
                _live.put("image_reader_alive", true);
                _live.put("last_frame_age_ms", lastFrameAt > 0 ? Math.max(0L, System.currentTimeMillis() - lastFrameAt) : -1L);
            } catch (Throwable ignored) {}
            publishStatus(true);
            ObleTroDeviceReporter.report(this, "capture_already_active");
            Toast.makeText(this, "ObleTro este deja activ.", Toast.LENGTH_SHORT).show();
            return START_STICKY;
        }

        // Reset the recovery state on every fresh start.
        captureStarted = false;
        pipelineRestartAttempts = 0;
        consecutiveNullImages = 0;
        captureStartedAt = System.currentTimeMillis();
        lastFrameAt = 0L;
        projectionCallbackAlive = false; softRecoveryPending = false; softRecoveryStartedAt = 0L; softRecoveryAttempts = 0; softRecoverySuccesses = 0; runtimeState = "starting"; recoveryTimestamps.clear();
        lastWatchdogLogAt = 0L;
        lastFrameHash = "";
        lastFrameHashAt = 0L;
        lastException = "capture_start_attempt";

        ObleTroDeviceReporter.report(this, "capture_start_attempt");
        // The grant is accepted below only when the result code is non-zero and the data intent is
        // present; otherwise the projection branch is skipped and startup fails.
        int resultCode = intent.getIntExtra("result_code", 0);
        Intent permissionData = intent.getParcelableExtra("result_data");
        try {
            JSONObject _sa = new JSONObject();
            _sa.put("result_code", resultCode);
            _sa.put("has_result_data", permissionData != null);
            _sa.put("accessibility_connected", ObleTroHybridAccessibilityService.isServiceConnected());
        } catch (Exception ignored) {}
        try {
            // The foreground notification is started before the projection is requested, since
            // recent Android versions refuse getMediaProjection without a running foreground
            // service.
            boolean foregroundStarted = startForegroundNotification();
            if (!foregroundStarted) {
                ObleTroDeviceReporter.report(this, "capture_start_foreground_failed");
                Toast.makeText(this, "ObleTro nu poate afi\u0219a notificarea de pornire. Verific\u0103 permisiunile aplica\u021biei.", Toast.LENGTH_LONG).show();
                stopCapture();
                stopSelf();
                return START_NOT_STICKY;
            }

            if (resultCode != 0 && permissionData != null) {
                boolean projectionReady = false;
                try {
                    MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                    if (projectionManager != null) {
                        // getMediaProjection may throw or return null; either leaves
                        // projectionReady false and the catch clears the projection and callback
                        // flag.
                        projection = projectionManager.getMediaProjection(resultCode, permissionData);
                        if (projection != null) {
                            projectionCallbackAlive = true;
                            // The stop callback runs on the main handler, the same thread as the
                            // watchdog tasks that read projection state.
                            projection.registerCallback(new ProjectionStopCallback(this), handler);
                            projectionReady = true;
                        }
                    }
                } catch (Exception ignored) {
                    projection = null;
                    projectionCallbackAlive = false;
                }
                if (projectionReady) {
                    // setupVirtualDisplay needs the projection assigned just above; on failure
                    // everything is torn down and the service stops.
                    if (!setupVirtualDisplay()) {
                        ObleTroDeviceReporter.report(this, "capture_virtual_display_failed");
                        Toast.makeText(this, "ObleTro nu poate ini\u021bializa citirea ecranului. Reporne\u0219te aplica\u021bia.", Toast.LENGTH_LONG).show();
                        stopCapture();
                        stopSelf();
                        return START_NOT_STICKY;
                    }
                    // running is set before publishStatus so the published status reports the
                    // service as active and live.
                    startLocationUpdates();
                    running = true;
                    acquireWakeLock();
                    publishStatus(true);
                    lastException = "virtual_display_created";
                    ObleTroDeviceReporter.report(this, "virtual_display_created");
                    try {
                        JSONObject _vd = new JSONObject();
                        _vd.put("width", screenWidth);
                        _vd.put("height", screenHeight);
                        _vd.put("density", screenDensity);
                    } catch (Exception ignored) {}
                    // Check schedule after start: frame watchdog at 5 s, pipeline check at 0.9 s,
                    // startup check at 4.5 s on Samsung API 36 and 12 s elsewhere, periodic check
                    // at 120 s and heartbeat at 60 s.
                    handler.removeCallbacks(frameWatchdog);
                    handler.postDelayed(frameWatchdog, 5000L);
                    ObleTroDeviceReporter.report(this, "capture_active");
                    Toast.makeText(this, "ObleTro activ: deschide Uber/Bolt.", Toast.LENGTH_LONG).show();
                    handler.removeCallbacks(pipelineCheck);
                    handler.postDelayed(pipelineCheck, 900L);
                    handler.removeCallbacks(startupCheck);
                    handler.postDelayed(startupCheck, isSamsungApi36() ? 4500L : 12000L);
                    // A new DelayedAction is built on each start and posted once at 15 seconds.
                    handler.postDelayed(new DelayedAction(this,4), 15000L);
                    handler.removeCallbacks(periodicCheck);
                    handler.postDelayed(periodicCheck, 120000L);
                    handler.removeCallbacks(heartbeat);
                    handler.postDelayed(heartbeat, 60000L);
                    return START_STICKY;
                }
            }
            // Reached when the grant was missing or the projection could not be created.
            ObleTroDeviceReporter.report(this, "capture_projection_failed");
            Toast.makeText(this, "ObleTro nu poate porni captura. \u00cenchide aplica\u021bia complet \u0219i apas\u0103 Start din nou.", Toast.LENGTH_LONG).show();
            stopCapture();
            stopSelf();
            return START_NOT_STICKY;
        } catch (Throwable startupFailure) {
            Toast.makeText(this, "ObleTro s-a oprit la pornirea capturii: " + startupFailure.getClass().getSimpleName(), Toast.LENGTH_LONG).show();
            stopCapture();
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        try {
            // Only while capture runs: an alarm 1.5 s later sends a new start intent to this
            // service through a PendingIntent with request code 7610; FLAG_IMMUTABLE is required
            // for PendingIntents on Android 12 and later.
            if (running) {
                Intent restart = new Intent(getApplicationContext(), ObleTroCaptureService.class);
                PendingIntent restartIntent = PendingIntent.getService(getApplicationContext(), 7610, restart, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE); if (alarmManager != null) alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1500L, restartIntent);
            }
        } catch (Throwable t) {
        }
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public final void onDestroy() {
        // Capture teardown comes first so the display and reader are released before the
        // recognizer and the OCR thread go away.
        stopCapture();
        ObleTroDeviceReporter.report(this, "capture_service_destroyed");
        try {
            if (textRecognizer != null) textRecognizer.close();
        } catch (Exception ignored) {}
        // shutdownNow drops queued OCR tasks and interrupts the running one.
        try { worker.shutdownNow(); } catch (Exception ignored) {}
        super.onDestroy();
    }

    public final boolean setupVirtualDisplay() {
        try {
            // Width, height and density are clamped to at least 1, so a null projection is the
            // remaining reason for the early false return.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            screenWidth = Math.max(1, metrics.widthPixels);
            screenHeight = Math.max(1, metrics.heightPixels);
            screenDensity = Math.max(1, metrics.densityDpi);
            if (screenWidth <= 0 || screenHeight <= 0 || screenDensity <= 0 || projection == null) return false;
            // The reader is created first because its surface is the target the virtual display
            // renders into.
            imageReader = createImageReader();
            if (imageReader == null) return false;

            // AUTO_MIRROR makes the virtual display mirror the default display at full screen
            // size; display callbacks go to the main handler.
            virtualDisplay = projection.createVirtualDisplay(
                    "ObleTroScreen",
                    screenWidth,
                    screenHeight,
                    screenDensity,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    imageReader.getSurface(),
                    null,
                    handler
            );

            return virtualDisplay != null;
        } catch (Exception ignored) {
            try {
                if (imageReader != null) imageReader.close();
            } catch (Exception ignoredClose) {}
            imageReader = null;
            virtualDisplay = null;
            return false;
        }
    }

    public static boolean isSamsungApi36() {
        try {
            String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.US);
            String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
            int api = Build.VERSION.SDK_INT;
            // True only on API level 36 or higher with "samsung" in the brand or manufacturer,
            // checked case-insensitively.
            return api >= 36 && (brand.contains("samsung") || manufacturer.contains("samsung"));
        } catch (Exception ignored) {
            return false;
        }
    }

    public final void restartPipeline(String reason) {
        // Without a running capture and a projection there is nothing to rebuild, and only the
        // reason is recorded.
        if (!running || projection == null) {
            lastException = "pipeline_recovery_unavailable:" + reason;
            return;
        }
        // Once a first frame has arrived (captureStarted), the display is not rebuilt here; the
        // request is only recorded as a suppressed rebuild.
        if (captureStarted) {
            boolean recreateDisplay = virtualDisplay == null || imageReader == null;
            recordSuppressedRebuild(reason, recreateDisplay, false);
            return;
        }
        // At most 2 rebuilds per start: the third request records a failure and publishes status
        // without touching the display.
        if (pipelineRestartAttempts >= 2) {
            lastException = "pipeline_auto_restart_failed:" + reason;
            ObleTroDeviceReporter.report(this, "pipeline_auto_restart_failed");
            try {
                new JSONObject().put("reason", reason);
            } catch (Exception ignored) {}
            publishStatus(true);
            return;
        }
        pipelineRestartAttempts += 1;
        ObleTroDeviceReporter.report(this, "pipeline_auto_restart");
        try {
            JSONObject start = new JSONObject();
            start.put("reason", reason);
            start.put("startup", true);
            start.put("attempt", pipelineRestartAttempts);
        } catch (Exception ignored) {}

        // The old display is released and the reader's listener is removed before closing it, so
        // no callback runs against a closed reader.
        try { if (virtualDisplay != null) virtualDisplay.release(); } catch (Exception ignored) {}
        try {
            if (imageReader != null) {
                imageReader.setOnImageAvailableListener(null, null);
                imageReader.close();
            }
        } catch (Exception ignored) {}
        virtualDisplay = null;
        imageReader = null;
        // busy, the null-image streak and captureStarted are reset so the new reader starts from a
        // clean frame state.
        busy = false;
        consecutiveNullImages = 0;
        captureStarted = false;
        virtualDisplayReady = setupVirtualDisplay();
        lastDisplayRecoveryAt = System.currentTimeMillis();
        if (virtualDisplayReady) {
            watchdogRestartCount += 1;
            lastException = "pipeline_auto_restart_success:" + reason;
            ObleTroDeviceReporter.report(this, "pipeline_auto_restart_success");
            // On success the pipeline check is rescheduled sooner (500 ms) and the frame watchdog
            // again at 5 seconds.
            handler.removeCallbacks(pipelineCheck);
            handler.postDelayed(pipelineCheck, 500L);
            handler.removeCallbacks(frameWatchdog);
            handler.postDelayed(frameWatchdog, 5000L);
        } else {
            lastException = "pipeline_auto_restart_failed:" + reason;
            ObleTroDeviceReporter.report(this, "pipeline_auto_restart_failed");
        }
        publishStatus(true);
    }

    public final String readerPipelineState() {
        try {
            // Checks run in order from the service outward: running, projection, display and
            // reader, then the foreground driver app reported by the accessibility service.
            if (!running) return "stopped";
            if (projection == null) return "media_projection_missing";
            if (virtualDisplay == null || imageReader == null) return "virtual_display_missing";
            String fg = ObleTroHybridAccessibilityService.getTrustedDriverPackage(8000L);
            boolean uber = "com.ubercab.driver".equals(fg);
            boolean bolt = "ee.mtakso.driver".equals(fg);
            if (bolt) {
                // For Bolt the state depends on whether the accessibility service has recent Bolt
                // text; empty text means the OCR fallback is in use.
                String boltText = ObleTroHybridAccessibilityService.getRecentBoltText(2200L);
                return boltText.length() > 0 ? "bolt_accessibility_ready" : "bolt_accessibility_waiting_ocr_fallback";
            }
            if (uber) return "uber_ocr_original_gray_ready";
            if (isVideoTestMode()) return "test_video_ocr_original_gray_ready";
            return "driver_app_not_foreground";
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    public final void watchdogCheck(String reason) {
        try {
            long now = System.currentTimeMillis();
            // The flag is cleared first and is set again only by restartPipeline.
            virtualDisplayReady = false;
            // displayMissing means a projection exists but the display or reader is gone;
            // readerStale means frames had started but the last one is more than 45 seconds old.
            boolean displayMissing = running && projection != null && (virtualDisplay == null || imageReader == null);
            long frameAge = lastFrameAt > 0 ? Math.max(0L, now - lastFrameAt) : -1L;
            boolean readerStale = running && projection != null && captureStarted && frameAge > 45000L;
            String fg = ObleTroHybridAccessibilityService.getTrustedDriverPackage(8000L);
            // Only the Uber driver package or video test mode counts as foreground here; Bolt in
            // front is treated like any other app.
            boolean driverForeground = "com.ubercab.driver".equals(fg) || isVideoTestMode();
            // A running service without a projection cannot recover on its own, so the state asks
            // for permission instead of rebuilding.
            if (running && projection == null) {
                runtimeState = "permission_required";
                lastException = "media_permission_required:" + reason;
                publishStatus(true);
                ObleTroDeviceReporter.report(this, "media_permission_required");
                return;
            }
            // Before the first frame a missing display is rebuilt; after it, restartPipeline would
            // only record a suppression.
            if (!captureStarted && displayMissing) { restartPipeline(reason); return; }
            if (!driverForeground) {
                runtimeState = "obletro_alive_no_offer";
                // The no-driver-app state is written on every check, while the log object is built
                // at most once per 60 seconds.
                if (now - lastWatchdogLogAt >= 60000L) {
                    lastWatchdogLogAt = now;
                    JSONObject _sp=new JSONObject(); _sp.put("watchdog_reason", reason); _sp.put("foreground_package", fg); _sp.put("frame_age_ms", frameAge); _sp.put("components_missing", displayMissing);
                }
                publishStatus(true);
                return;
            }
            // A stale reader with a live display and projection callback first gets a surface
            // swap; if that is refused, the stale state is recorded as a suppressed rebuild.
            if (readerStale && virtualDisplay != null && projectionCallbackAlive && trySoftRecovery("watchdog_" + reason)) return;
            if (displayMissing || readerStale) recordSuppressedRebuild(reason, displayMissing, readerStale);
        } catch (Throwable t) {
            lastException = "watchdog_exception:" + t.getClass().getSimpleName();
        }
    }

    public final ImageReader createImageReader() {
        try {
            // RGBA_8888 at screen size with up to 3 buffered images; imageToBitmap relies on this
            // pixel layout.
            ImageReader reader = ImageReader.newInstance(
                    screenWidth,
                    screenHeight,
                    PixelFormat.RGBA_8888, 3
            );
            // Frames are delivered to FrameListener on the main handler.
            reader.setOnImageAvailableListener(new FrameListener(this), handler);
            return reader;
        } catch (Throwable t) {
            lastException = "image_reader_create:" + t.getClass().getSimpleName();
            return null;
        }
    }

    public final void startLocationUpdates() {
        try {
            // Requires fine or coarse location; without either, no request is made.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            long now = System.currentTimeMillis();
            // An existing listener is re-registered at most once every 120 seconds.
            if (locationTracker != null && now - locationRequestedAt < 120000L) return;

            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (lm == null) return;
            if (locationTracker == null) locationTracker = new LastLocationListener(this);
            locationRequestedAt = now;

            // Network and GPS failures are ignored one by one; a failure of the passive request
            // ends the method through the outer catch.
            try { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000L, 3f, locationTracker, Looper.getMainLooper()); } catch (Exception ignored) {}
            try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 3f, locationTracker, Looper.getMainLooper()); } catch (Exception ignored) {}
            lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 3000L, 5f, locationTracker, Looper.getMainLooper());
        } catch (Exception ignored) {
        }
    }

    /**
     * Takes raw text and the frame bitmap; rawText and readSource must not be null. Each path
     * either recycles the bitmap and clears busy, or passes the bitmap on to a screenshot or
     * OfferTask thread and leaves it alone.
     */
    public final void processOfferText(String rawText, Bitmap sourceBitmap, String readSource) {
        try { JSONObject _pt = new JSONObject(); _pt.put("source", readSource); _pt.put("text_len", rawText.length()); _pt.put("excerpt", rawText.substring(0, Math.min(1500, rawText.length()))); } catch (Exception ignored) {}
        // Sources containing "ocr_test_video" relax the gallery and download filters below.
        boolean videoTestMode = readSource.toLowerCase(Locale.US).contains("ocr_test_video");
        String nonLive = "";
        if (rawText.trim().isEmpty()) {
            nonLive = "OCR_EMPTY";
        } else {
            String noD = stripDiacritics(rawText).toLowerCase(Locale.US);
            // Price needs a 1–4 digit amount with 1–2 decimals next to ron or lei in either order,
            // such as "23,50 lei" or "ron 23.50"; a whole "23 lei" does not count.
            boolean price = noD.matches("(?s).*\\b(\\d{1,4}[\\.,]\\d{1,2})\\s*(ron|lei)\\b.*") || noD.matches("(?s).*\\b(ron|lei)\\s*(\\d{1,4}[\\.,]\\d{1,2})\\b.*");
            // Legs need minutes then km or km then minutes, such as "5 min (1,2 km)"; the (?s)
            // flag lets the pair span line breaks.
            boolean legs = noD.matches("(?s).*\\b\\d{1,3}\\s*(min\\.?|mins|minute)\\b.*\\b\\d{1,3}([\\.,]\\d{1,2})?\\s*km\\b.*") || noD.matches("(?s).*\\b\\d{1,3}([\\.,]\\d{1,2})?\\s*km\\b.*\\b\\d{1,3}\\s*(min\\.?|mins|minute)\\b.*");
            boolean taskWords = noD.contains("accept") || noD.contains("match") || noD.contains("accepta") || noD.contains("accept\u0103") || noD.contains("exclusive") || noD.contains("net of service fee");
            // Offer-like text needs a price, a minutes/km pair and either an action word or a
            // platform name.
            boolean offerLike = price && legs && (taskWords || noD.contains("uberx") || noD.contains("bolt"));
            nonLive = nonLiveOcrReason(noD);
            // Test videos with both price and legs skip the gallery and download-page verdicts so
            // recorded offers still reach the parser.
            if (nonLive.length() > 0 && videoTestMode && price && legs && ("NON_LIVE_OCR_GALLERY".equals(nonLive) || "NON_LIVE_OCR_DOWNLOAD_PAGE".equals(nonLive))) {
                // Test videos with a full price and legs go on to the offer parser.
                nonLive = "";
            }
            // Non-offer screens are named only when the text is not offer-like; the checks run in
            // the written order and the first match wins. When none match, nonLive stays "" and
            // the text still goes on to parsing.
            if (nonLive.length() == 0 && !offerLike) {
                nonLive = (noD.contains("allow") && (noD.contains("record") || noD.contains("screen") || noD.contains("project")) ) || (noD.contains("permite") && (noD.contains("ecran") || noD.contains("inregistr") || noD.contains("proiect")) ) ? "ANDROID_CAPTURE_POPUP"
                        : (noD.contains("pret incarcare") || noD.contains("opreste obletro") || noD.contains("status: obletro") || noD.contains("cost efectiv folosit")) ? "OBLETRO_APP_SCREEN"
                        : ((noD.contains("youtube") || noD.contains("photos") || noD.contains("studio") || noD.contains("tools") || noD.contains("work & finance") || noD.contains("temu")) && !(price && legs)) ? "HOME_SCREEN"
                        : ((noD.contains("you're online") || noD.contains("finding trips") || noD.contains("unlock gold") || noD.contains("you're offline")) && !price && !legs) ? "UBER_WAITING_SCREEN"
                        : ((noD.contains("search") || noD.contains("ago") || noD.contains("hils") || noD.contains("teslita")) && !price && !legs) ? "MAP_OR_OTHER_SCREEN"
                        : nonLive;
            }
        }
        if (nonLive.length() > 0) {
            consecutiveMisses++;
            // The overlay is hidden only after 5 misses in a row and outside the 10 second window
            // that follows a shown offer.
            if (System.currentTimeMillis() >= dedupeUntil && consecutiveMisses >= 5) {
                try { startService(new Intent(this, ObleTroOverlayService.class).setAction("online.obletro.lite.HIDE")); } catch (Exception ignored) {}
                lastSignature = "";
            }
            // The snapshot is written at most once per 30 seconds for the same reason and text
            // hash.
            if (shouldLogOnce(30000L, "ignored_screen", nonLive, rawText)) writeDebugSnapshot(nonLive, rawText, null, null);
            if (sourceBitmap != null) try { sourceBitmap.recycle(); } catch (Exception ignored) {}
            busy = false; return;
        }
        String cleanText = cleanOfferText(rawText);
        String srcL = readSource.toLowerCase(Locale.US);
        // Only OCR sources use the frame-text hash; accessibility text is not deduped here.
        if (srcL.startsWith("ocr")) {
            long nowFrame = System.currentTimeMillis();
            String frameHash = textHash(cleanText);
            // The same text within 0 to 2,800 ms of the last accepted hash is dropped; a negative
            // age, from a clock going back, lets the frame through.
            if (frameHash.length() > 0 && frameHash.equals(lastFrameHash) && nowFrame - lastFrameHashAt >= 0 && nowFrame - lastFrameHashAt <= 2800L) {
                try {
                    JSONObject _dup = new JSONObject();
                    _dup.put("ocr_frame_hash", frameHash); _dup.put("age_ms", nowFrame - lastFrameHashAt); _dup.put("source", srcL);
                } catch (Throwable ignored) {}
                if (sourceBitmap != null) try { sourceBitmap.recycle(); } catch (Exception ignored) {}
                busy = false; return;
            }
            lastFrameHash = frameHash; lastFrameHashAt = nowFrame;
        }

        // Parsed text is the cleaned text; the read source is stored on the result before platform
        // and warnings are set.
        CaptureStats stats = parseOffer(cleanText);
        stats.source = readSource;
        String srcLower = readSource.toLowerCase(Locale.US);
        String cleanLower = stripDiacritics(cleanText).toLowerCase(Locale.US);
        // The read source decides the platform over the parser's guess, and a tag such as
        // "uber_package_forced" is appended to the warning once.
        if (srcLower.contains("ocr_uber") || srcLower.contains("accessibility_uber")) {
            stats.platform = "uber";
            String warn = stats.parseWarning == null ? "" : stats.parseWarning; if (!warn.contains("uber_package_forced")) stats.parseWarning = warn.length() == 0 ? "uber_package_forced" : warn + "_uber_package_forced";
        } else if (srcLower.contains("accessibility_bolt") || srcLower.contains("ocr_bolt_fallback")) {
            stats.platform = "bolt";
            String warn = stats.parseWarning == null ? "" : stats.parseWarning; if (!warn.contains("bolt_package_forced")) stats.parseWarning = warn.length() == 0 ? "bolt_package_forced" : warn + "_bolt_package_forced";
        } else if (srcLower.contains("ocr_test_video")) {
            // For test videos the platform comes from the text itself, with Uber markers checked
            // before Bolt.
            boolean looksUber = cleanLower.contains("uberx") || cleanLower.contains("uber green") || cleanLower.contains("net of service fee") || cleanLower.contains("castig net") || cleanLower.contains("c\u00e2\u0219tig net") || cleanLower.contains("exclusiva") || cleanLower.contains("exclusiv\u0103");
            boolean looksBolt = looksLikeBoltOffer(cleanLower);
            if (looksUber) stats.platform = "uber"; else if (looksBolt) stats.platform = "bolt";
            String warn = stats.parseWarning == null ? "" : stats.parseWarning; if (!warn.contains("test_video_mode")) stats.parseWarning = warn.length() == 0 ? "test_video_mode" : warn + "_test_video_mode";
        }

        if (!isUsableOffer(stats)) {
            if (shouldLogOnce(15000L, "offer_parse_invalid", failureReason(stats), cleanText)) {
                try { JSONObject _pi = new JSONObject(); _pi.put("source", readSource); _pi.put("reason", failureReason(stats)); _pi.put("screen_hash", textHash(cleanText)); _pi.put("raw_text", cleanText.substring(0, Math.min(16000, cleanText.length()))); } catch (Exception ignored) {}
            }
            // An offer-looking screen that failed to parse is saved at most once per 60 seconds
            // for the same reason and text hash.
            if (sourceBitmap != null && looksLikeOffer(rawText)) {
                String failReason = failureReason(stats);
                long nf = System.currentTimeMillis();
                String problemKey = failReason + "|" + textHash(cleanText);
                if (!(problemKey.equals(lastProblemKey) && nf - lastProblemAt < 60000L)) {
                    lastProblemKey = problemKey; lastProblemAt = nf;
                    // sourceBitmap is nulled after handing it to the screenshot thread, so the
                    // recycle calls below skip it.
                    String finalReason = failureReason(stats); String finalText = cleanText; Bitmap shotBitmap = sourceBitmap; String finalSrc = readSource; sourceBitmap = null;
                    new Thread(new InvalidOfferShotTask(this, finalReason, finalText, shotBitmap, finalSrc), "obletro-invalid-shot").start();
                }
            }
            consecutiveMisses++;
            // Inside the dedupe window, or before 5 misses, the overlay is left as it is.
            if (System.currentTimeMillis() < dedupeUntil || consecutiveMisses < 5) {
                if (shouldLogOnce(30000L, "miss_keep_overlay", failureReason(stats), cleanText)) writeDebugSnapshot(failureReason(stats), cleanText, stats, null);
                if (sourceBitmap != null) try { sourceBitmap.recycle(); } catch (Exception ignored) {}
                busy = false; return;
            }
            try {
                startService(new Intent(this, ObleTroOverlayService.class).setAction("online.obletro.lite.HIDE"));
            } catch (Exception ignored) {}
            lastSignature = "";
            if (shouldLogOnce(30000L, "no_offer_hide_overlay", failureReason(stats), cleanText)) writeDebugSnapshot(failureReason(stats), cleanText, stats, null);
            if (sourceBitmap != null) try { sourceBitmap.recycle(); } catch (Exception ignored) {}
            busy = false; return;
        }

        if (isUsableOffer(stats)) {
            consecutiveMisses = 0;
            // Signature is the fare in hundredths plus offerKey; a fare of 23.5 contributes
            // "2350".
            String dedupeSig = Math.round(stats.fare * 100.0) + "|" + offerKey(stats); long now = System.currentTimeMillis();
            CaptureStats currentOffer = null; long currentOfferAt = 0L;
            synchronized(stateLock) { currentOffer = copyOffer(lastOffer); currentOfferAt = lastOfferAt; }
            boolean suppressed = false;
            boolean matchedCurrent = false;
            if (currentOffer != null) {
                long age = now - currentOfferAt;
                // A reading within 14 seconds of the shown offer is compared against it. Prices
                // match within max(0.85, 4.5% of the larger fare): 40.00 and 41.50 have tolerance
                // 1.8675, so they match.
                if (age >= 0 && age <= 14000L) {
                    String shownPlatform = currentOffer.platform == null ? "" : currentOffer.platform.toLowerCase(Locale.US);
                    String newPlatform = stats.platform == null ? "" : stats.platform.toLowerCase(Locale.US);
                    boolean samePlatformLike = shownPlatform.length() <= 0 || newPlatform.length() <= 0 || shownPlatform.equals(newPlatform);
                    boolean samePrice = Math.abs(currentOffer.fare - stats.fare) <= Math.max(0.85, Math.max(currentOffer.fare, stats.fare) * 0.045);
                    if (samePlatformLike && samePrice) {
                        // Same trip means total minutes within 5 and total km within max(1.2, 10%
                        // of the larger distance), or equal non-empty offer keys.
                        boolean sameTrip = Math.abs(currentOffer.durationMin - stats.durationMin) <= 5.0 && Math.abs(currentOffer.distanceKm - stats.distanceKm) <= Math.max(1.2, Math.max(currentOffer.distanceKm, stats.distanceKm) * 0.10);
                        String shownKey = offerKey(currentOffer), newKey = offerKey(stats);
                        if (sameTrip || (shownKey.length() > 0 && shownKey.equals(newKey))) {
                            int shownTrust = offerTrustScore(currentOffer);
                            int newTrust = offerTrustScore(stats);
                            // A matching reading is dropped unless it comes from a more trusted
                            // source or differs by 5+ minutes or 2+ km. A Bolt accessibility
                            // reading (trust 100) replaces a shown OCR one (70) and restarts the
                            // 10 second window.
                            if (newTrust <= shownTrust && !(Math.abs(currentOffer.durationMin - stats.durationMin) >= 5.0) && !(Math.abs(currentOffer.distanceKm - stats.distanceKm) >= 2.0)) {
                                suppressed = true;
                            } else {
                                lastSignature = dedupeSig; lastSignatureAt = now; dedupeUntil = now + 10000L;
                            }
                            matchedCurrent = true;
                        }
                    }
                }
            }
            if (!matchedCurrent) {
                // Unrelated readings are dropped when they repeat the last signature within the 10
                // second window or within 25 seconds of it.
                if (dedupeSig.equals(lastSignature) && (now < dedupeUntil || now - lastSignatureAt < 25000L)) {
                    suppressed = true;
                } else {
                    lastSignature = dedupeSig;
                    lastSignatureAt = now;
                    dedupeUntil = now + 10000L;
                }
            }
            if (!suppressed) {
                AtomicBoolean bitmapHandedOff = new AtomicBoolean(false);
                // Not suppressed: the offer, text and bitmap go to an OfferTask thread, and this
                // method returns without recycling the bitmap or clearing busy.
                new Thread(new OfferTask(this, stats, cleanText, sourceBitmap, bitmapHandedOff, videoTestMode)).start();
                return;
            }
        } else {
            consecutiveMisses++;
        }

        // Suppressed repeats end here: a throttled snapshot, the bitmap recycled and busy cleared.
        if (shouldLogOnce(30000L, "same_offer_suppressed", "stable_lock", cleanText)) writeDebugSnapshot("stable_lock", cleanText, stats, null);
        if (sourceBitmap != null) {
            try { sourceBitmap.recycle(); } catch (Exception ignored) {}
        }
        busy = false;
    }

    public final void handleOcrResult(String ocrText, Bitmap sourceBitmap, String readSource) {
        // A null source counts as generic screen OCR.
        if (readSource == null) readSource = "ocr_mediaprojection";
        // The Bolt check applies only to generic OCR sources, not to Uber or test-video readings.
        if(readSource.toLowerCase(Locale.US).startsWith("ocr") && !readSource.toLowerCase(Locale.US).contains("ocr_uber") && !readSource.toLowerCase(Locale.US).contains("ocr_test_video")) {
            String fg = ObleTroHybridAccessibilityService.getTrustedDriverPackage(8000L);
            boolean currentlyBolt = "ee.mtakso.driver".equals(fg);
            if (currentlyBolt && ObleTroHybridAccessibilityService.isServiceConnected()) {
                String ocrNoD = stripDiacritics(ocrText).toLowerCase(Locale.US);
                // Bolt-looking OCR text with no Uber markers is replaced by the accessibility text
                // when recent text is available and looks like an offer.
                if (looksLikeBoltOffer(ocrNoD) && !ocrNoD.contains("uberx") && !ocrNoD.contains("net of service fee") && !ocrNoD.contains("castig net") && !(ocrNoD.contains("cursa") && ocrNoD.contains("distanta")) && !(ocrNoD.contains("away") && ocrNoD.contains("trip"))) {
                    String accessText = ObleTroHybridAccessibilityService.getRecentBoltText(3200L);
                    if (accessText.length() > 0 && looksLikeOffer(accessText)) {
                        try { JSONObject _ba=new JSONObject(); _ba.put("ocr_len", ocrText.length()); _ba.put("access_len", accessText.length()); } catch(Throwable ignored) {}
                        processOfferText(accessText, sourceBitmap, "accessibility_bolt");
                        return;
                    }
                    try { JSONObject _bw=new JSONObject(); _bw.put("wait_ms", 1250L); _bw.put("ocr_excerpt", ocrText.substring(0, Math.min(900, ocrText.length()))); } catch(Throwable ignored) {}
                    final String bufferedOcr = ocrText; final Bitmap bufferedBitmap = sourceBitmap;
                    // Without usable accessibility text the frame is retried through OcrTask mode
                    // 11 after 1,250 ms instead of parsing the OCR text now.
                    handler.postDelayed(new OcrTask(this, bufferedBitmap, bufferedOcr, 11), 1250L);
                    return;
                }
            }
        }
        processOfferText(ocrText, sourceBitmap, readSource);
    }

    /**
     * Test mode is read from the "obletro" preferences on every call, and any failure counts as
     * off.
     */
    public final boolean isVideoTestMode() {
        try { return getSharedPreferences("obletro", MODE_PRIVATE).getBoolean("ocr_video_test_mode", false); } catch (Throwable t) { return false; }
    }


public final boolean isAcceptableOffer(String ocrText, CaptureStats stats, ScoredOffer scored) {
    // A null score rejects; an exception, such as a null stats source, also returns false.
    if (scored == null) return false;
    try {
        // Hard bounds: fare above 0 and at most 350, total 1–240 minutes and 1–250 km, at most 350
        // lei per hour and 30 per km.
        boolean finiteValues = stats.fare > 0 && scored.totalMin > 0 && scored.totalKm > 0
                && scored.totalMin <= 240 && scored.totalKm <= 250;
        boolean realisticDriverOffer = finiteValues
                && stats.fare <= 350
                && scored.ronPerHour <= 350
                && scored.ronPerKm <= 30;
        if (!realisticDriverOffer) return false;
        // Average speed must be at most 155 km/h; 30 km in 10 minutes gives 180 km/h and is
        // rejected.
        boolean speedLooksPlausible = (scored.totalKm / Math.max(1.0, scored.totalMin) * 60.0) <= 155;
        if (!speedLooksPlausible) return false;
        // Text that matches any non-live screen marker rejects the offer.
        boolean hasForbidden = nonLiveOcrReason(stripDiacritics(ocrText == null ? "" : ocrText).toLowerCase(Locale.US)).length() > 0;
        if (hasForbidden) return false;
        // Bolt accessibility readings pass once the bounds hold; other sources face the stricter
        // check below.
        boolean bolt = stats.source.contains("accessibility_bolt");
        if (bolt) return true;
        if (!bolt) {
            SharedPreferences sp = getSharedPreferences("obletro", MODE_PRIVATE);
            int agreement = sp.getInt("mlkit_agreement_count", 0);
            int selectedScore = sp.getInt("mlkit_selected_score", 0);
            // A large reading (fare above 120, above 220 per hour, above 150 minutes or above 120
            // km) needs at least 2 agreeing candidates and a selected score of 75 from the last
            // stored burst.
            boolean suspicious = stats.fare > 120 || scored.ronPerHour > 220
                    || scored.totalMin > 150 || scored.totalKm > 120;
            if (suspicious && (agreement < 2 || selectedScore < 75)) return false;
        }
        return true;
    } catch (Throwable ignored) {
        return false;
    }
}

    public final void acquireWakeLock() {
        try {
            long now = System.currentTimeMillis();
            // Created once per service life; not reference counted, so one release frees it
            // whatever the number of acquires.
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":ObleTroCapture");
                if (wakeLock != null) wakeLock.setReferenceCounted(false);
            }
            // Re-acquire the bounded wake lock when it is released or older than six minutes.
            if (wakeLock != null && (!wakeLock.isHeld() || now - wakeLockAcquiredAt > 6 * 60 * 1000L)) {
                // Renewal is a release followed by a fresh 8 minute acquire, so a lock taken at 0
                // and renewed at minute 7 now runs to minute 15.
                if (wakeLock.isHeld()) {
                    try { wakeLock.release(); } catch (Throwable ignored) {}
                }
                wakeLock.acquire(8 * 60 * 1000L);
                wakeLockAcquiredAt = now;
            }
        } catch (Throwable t) {
        }
    }

    public final void recognizeBitmap(Bitmap liveBitmap, String readSource) {
        if (textRecognizer == null) {
            // The client is created on first use; if that fails, the frame is dropped and a test
            // overlay reports the problem.
            try { textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS); } catch (Throwable t) { textRecognizer = null; }
            if (textRecognizer == null) { if (liveBitmap != null) try { liveBitmap.recycle(); } catch (Exception ignored) {} busy = false; showTestOverlay("Citire indisponibil\u0103", "Reporne\u0219te RideGo sau reinstaleaz\u0103 aplica\u021bia."); return; }
        }
        // The new frame id makes any earlier unfinished burst stale for finishBurst.
        int frameId = ++frameCounter;
        Bitmap burstBitmap = null;
        if (liveBitmap != null) {
            try {
                // An immutable ARGB_8888 copy stays with the burst for the screenshot, while the
                // original goes to recognition and can be recycled there.
                if (!liveBitmap.isRecycled()) burstBitmap = liveBitmap.copy(Bitmap.Config.ARGB_8888, false);
            } catch (Throwable ignored) {}
        }
        PendingFrame burst = new PendingFrame(frameId, burstBitmap, readSource);
        // JobAction mode 1 is posted 1,100 ms after the frame.
        handler.postDelayed(new JobAction(this, burst, 1), 1100L);


        // With no bitmap the burst is queued at once; otherwise OCR starts on the single worker
        // thread.
        if (liveBitmap == null) enqueueBurst(burst);
        else worker.execute(new OcrTask(this, liveBitmap, burst, 10));
    }

    public final void enqueueBurst(PendingFrame burst) {
        boolean process;
        // The count is raised under the burst's lock and is at least 1 afterwards, so each call
        // posts JobAction mode 0.
        synchronized (burst) { burst.count++; process = burst.count >= 1; }
        if (process) handler.post(new JobAction(this, burst, 0));
    }

    public final void runOcrPasses(PendingFrame burst, Bitmap source) {
        // Three result slots, of which only the first has an image; the pending counter starts at
        // 3 so the empty slots count down at once.
        Bitmap[] sources = new Bitmap[] { source, null, null };
        String[] texts = new String[] { "", "", "" };
        AtomicInteger pending = new AtomicInteger(sources.length);
        for (int i = 0; i < sources.length; i++) {
            final int index = i; Bitmap variant = sources[i];
            // Whichever decrement reaches zero, from an empty slot, a listener or a failure, calls
            // collectOcrCandidates exactly once.
            if (variant == null) { if (pending.decrementAndGet() == 0) collectOcrCandidates(burst, texts); continue; }
            try {
                InputImage image = InputImage.fromBitmap(variant, 0);
                textRecognizer.process(image)
                    .addOnSuccessListener(new OcrResultListener(this, texts, index, variant, pending, burst))
                    .addOnFailureListener(new OcrFailureListener(this, variant, pending, burst, texts));
            } catch (Throwable t) {
                // A throw before the task starts recycles that image and counts the slot as done.
                try { variant.recycle(); } catch (Throwable ignored) {}
                if (pending.decrementAndGet() == 0) collectOcrCandidates(burst, texts);
            }
        }
    }

    public final void collectOcrCandidates(PendingFrame burst, String[] texts) {
        // Missing or null slots are read as empty text, so short arrays are accepted.
        String rawText = texts.length > 0 && texts[0] != null ? texts[0].trim() : "";
        String enhancedText = texts.length > 1 && texts[1] != null ? texts[1].trim() : "";
        String denseText = texts.length > 2 && texts[2] != null ? texts[2].trim() : "";
        ArrayList<String> uniqueLines = new ArrayList<String>();
        ArrayList<String> lineIndex = new ArrayList<String>();
        addUniqueLines(uniqueLines, lineIndex, rawText);
        String rawStripped = stripDiacritics(rawText).toLowerCase(Locale.US);
        // The price check here also accepts whole amounts such as "23 lei", unlike the filter in
        // processOfferText.
        boolean rawHasPriceLine = Pattern.compile("(?i)(?:\\d{1,4}(?:[\\.,]\\d{1,2})?\\s*(?:ron|lei)|(?:ron|lei)\\s*\\d{1,4}(?:[\\.,]\\d{1,2})?)").matcher(rawStripped).find();
        int rawLegHints = 0;
        if(!rawText.isEmpty()) { Matcher m = Pattern.compile("(?i)[0-9lLiI|]{1,4}\\s*(?:min|mins|minute|minutes|min\\.)[\\s\\S]{0,24}?[0-9]+(?:[\\.,][0-9]+)?\\s*km").matcher(rawText); while(m.find() && rawLegHints < 4) rawLegHints++; }
        // Raw lines come first; enhanced text is added only when raw lacks a price line, and dense
        // text only when raw has fewer than 2 leg hints.
        if(!rawHasPriceLine) addUniqueLines(uniqueLines, lineIndex, enhancedText);
        if(rawLegHints < 2) addUniqueLines(uniqueLines, lineIndex, denseText);
        // When every added source was empty, both extra passes are merged as a last resort.
        if(uniqueLines.isEmpty()) { addUniqueLines(uniqueLines, lineIndex, enhancedText); addUniqueLines(uniqueLines, lineIndex, denseText); }
        StringBuilder merged = new StringBuilder();
        for (String line : uniqueLines) { if(merged.length() > 0) merged.append('\n'); merged.append(line); }
        String selectedText = merged.toString().trim();
        synchronized (burst) {
            // The merged text becomes a candidate only while the burst is still open and the text
            // is not empty.
            if (!burst.ready && selectedText.length() > 0) burst.items.add(new ResultHolder(selectedText));
        }
        enqueueBurst(burst);
    }


    public final void finishBurst(PendingFrame burst, boolean timeout) {
        // The ready flag under the burst's lock lets only the first caller finish the burst.
        synchronized (burst) { if (burst.ready) return; burst.ready = true; }
        // A burst from an older frame is dropped and its copy recycled, so only the latest frame
        // is parsed.
        if (burst.sequence != frameCounter) {
            try { if (burst.bitmap != null) burst.bitmap.recycle(); } catch (Throwable ignored) {}
            burst.bitmap = null;
            busy = false;
            return;
        }
        ResultHolder best = null; ResultHolder rawChoice = null;
        for (ResultHolder item : burst.items) {
            item.stats = parseOffer(cleanOfferText(item.text));
            String noD = stripDiacritics(item.text).toLowerCase(Locale.US);
            // Example: a usable candidate at 25 lei, 20 minutes, 8 km, with " lei", " km" and "
            // min" scores 68+8+7+7+5+3+3 = 101, plus 2 and up to 18 for agreement from other
            // candidates.
            int score = 0;
            if (isUsableOffer(item.stats)) score += 68;
            if (item.stats.fare >= 5 && item.stats.fare <= 300) score += 8; else if(item.stats.fare > 300) score -= 25;
            if (item.stats.durationMin >= 2 && item.stats.durationMin <= 180) score += 7;
            if (item.stats.distanceKm >= 0.2 && item.stats.distanceKm <= 160) score += 7;
            if (item.stats.durationMin > 0 && item.stats.distanceKm > 0) {
                double sp = item.stats.distanceKm / (item.stats.durationMin / 60.0);
                if(sp <= 180) score += 5; else score -= 30;
            }
            if (noD.contains(" ron") || noD.contains(" lei")) score += 3;
            if (noD.contains(" km") && noD.contains(" min")) score += 3;
            if (noD.contains("curs") || noD.contains("trip") || noD.contains("away") || noD.contains("pickup")) score += 3;
            if (noD.contains("cost cursa") || noD.contains("cost curs\u0103") || noD.contains("obletro") || noD.contains("tomtom route")) score -= 12;
            if (item.stats.parseWarning != null) {
                String warning = item.stats.parseWarning.toLowerCase(Locale.US);
                if(warning.contains("suspect") || warning.contains("review") || warning.contains("anti_false")) score -= 12;
            }
            int support = Math.min(18, countAgreeingCandidates(item, burst.items) * 6);
            item.score = support + score + 2;
            if (rawChoice == null) rawChoice = item;
            if (best == null || item.score > best.score) best = item;
        }
        // Fall back to the first (raw) candidate unless the best one is clearly stronger.
        if (rawChoice != null) {
            // The first candidate is kept unless the best scores at least 68 and at least 4 more;
            // raw 70 and best 73 keeps raw, best 74 replaces it.
            if (best == null || best.score < 68 || best.score < rawChoice.score + 4) best = rawChoice;
        }
        if (best == null || best.text.trim().isEmpty()) {
            try { if(burst.bitmap!=null) burst.bitmap.recycle(); } catch(Throwable ignored) {}
            burst.bitmap = null;
            busy = false;
            lastException = timeout ? "ocr_burst_timeout_empty" : "ocr_burst_empty";
            return;
        }
        int agreement = countAgreeingCandidates(best, burst.items);
        // Burst metrics are stored for isAcceptableOffer and the debug snapshot; they describe the
        // most recent burst only.
        getSharedPreferences("obletro", MODE_PRIVATE).edit()
                .putString("mlkit_selected_pass", "original")
                .putInt("mlkit_selected_score", best.score)
                .putInt("mlkit_legacy_score", rawChoice == null ? 0 : rawChoice.score)
                .putInt("mlkit_pass_count", burst.items.size())
                .putInt("mlkit_agreement_count", agreement)
                .putBoolean("mlkit_burst_timeout", timeout)
                .putLong("mlkit_selected_at", System.currentTimeMillis())
                .apply();
        lastReaderEventAt = System.currentTimeMillis();
        Bitmap selectedBitmap = burst.bitmap; burst.bitmap = null;
        // The burst's package picks the read-source tag, which later drives platform forcing and
        // the trust score.
        String readSource = "ee.mtakso.driver".equals(burst.source) ? "ocr_bolt_fallback_original_burst" : ("obletro.video.test".equals(burst.source) ? "ocr_test_video_original_burst" : "ocr_uber_original_burst");
        handleOcrResult(best.text, selectedBitmap, readSource);
    }

    /**
     * A single slot of memory: it returns false only when the same kind, key and text hash repeat
     * within the window, so two alternating events both log; an error returns true.
     */
    public final boolean shouldLogOnce(long windowMs,String kind,String key,String rawText){ try { long now=System.currentTimeMillis(); String eventKey=kind+"|"+key+"|"+textHash(rawText); if(eventKey.equals(lastEventKey) && now-lastEventAt<windowMs) return false; lastEventKey=eventKey; lastEventAt=now; } catch(Throwable ignored) {} return true; }
    /**
     * Hash of the text with diacritics stripped, lowercased and whitespace collapsed, cut to 900
     * characters, so "A  b" and "a b" share a hash; "" on error.
     */
    public static String textHash(String s){ try{String x=stripDiacritics(s==null?"":s).toLowerCase(Locale.US).replaceAll("\\s+"," ").trim(); if(x.length()>900)x=x.substring(0,900); return Integer.toHexString(x.hashCode());}catch(Throwable t){return "";} }

    /**
     * afterOfferMs is only logged as after_offer_ms; decisions use frameAge. The null-image streak
     * is reset on every call.
     */
    public final void onFrameHealthCheck(long afterOfferMs, long frameAge) {
        try {
            long now = System.currentTimeMillis();
            // The null-image streak and probe time are reset before any decision.
            consecutiveNullImages = 0;
            lastProbeAt = now;
            String fg = ObleTroHybridAccessibilityService.getTrustedDriverPackage(8000L);
            boolean driverForeground = "com.ubercab.driver".equals(fg) || isVideoTestMode();
            // No Uber or test video in front means idle, not broken, so nothing is rebuilt.
            if (!driverForeground) {
                runtimeState = "obletro_alive_no_offer";
                lastException = "obletro_alive_no_offer";
                if (now - lastWatchdogLogAt >= 60000L) {
                    lastWatchdogLogAt = now;
                    JSONObject _ho = new JSONObject(); _ho.put("foreground_package", fg); _ho.put("frame_age_ms", frameAge); _ho.put("after_offer_ms", afterOfferMs); _ho.put("projection_alive", projection != null); _ho.put("virtual_display_alive", virtualDisplay != null); _ho.put("image_reader_alive", imageReader != null); _ho.put("policy", "foreground_aware_soft_surface_rebind_v230");
                }
                publishStatus(true);
                return;
            }
            // A frame within 45 seconds means the pipeline is healthy and a null image is expected
            // between offers.
            if (frameAge >= 0 && frameAge <= 45000L) {
                runtimeState = "uber_foreground_waiting_offer";
                lastException = "null_is_normal_recent_frame";
                if (now - lastWatchdogLogAt >= 60000L) {
                    lastWatchdogLogAt = now;
                    JSONObject _ho = new JSONObject(); _ho.put("foreground_package", fg); _ho.put("frame_age_ms", frameAge); _ho.put("after_offer_ms", afterOfferMs);
                }
                publishStatus(true);
                return;
            }
            // Reached only when no frame is known or the last is 45 seconds old or more; a refused
            // soft recovery is counted as suppressed.
            if ((frameAge < 0 || frameAge >= 45000L) && trySoftRecovery("null_image_streak")) return;
            suppressedRecoveryCount++;
            runtimeState = "soft_recovery_not_started";
            lastException = "runtime_recovery_suppressed:soft_recovery_not_eligible";
            JSONObject _ho = new JSONObject(); _ho.put("reason", "soft_recovery_not_eligible"); _ho.put("foreground_package", fg); _ho.put("frame_age_ms", frameAge); _ho.put("after_offer_ms", afterOfferMs); _ho.put("projection_alive", projection != null); _ho.put("projection_callback_alive", projectionCallbackAlive); _ho.put("virtual_display_alive", virtualDisplay != null); _ho.put("image_reader_alive", imageReader != null); _ho.put("suppressed_count", suppressedRecoveryCount); _ho.put("policy", "foreground_aware_soft_surface_rebind_v230");
            publishStatus(true);
        } catch (Throwable t) {}
    }

    public final boolean trySoftRecovery(String reason) {
        long now = System.currentTimeMillis();
        String fg = ObleTroHybridAccessibilityService.getTrustedDriverPackage(8000L);
        boolean driverFg = "com.ubercab.driver".equals(fg) || isVideoTestMode();
        // Soft recovery needs a running capture with projection, display and live stop callback,
        // and Uber or test video in the foreground.
        if (!running || projection == null || virtualDisplay == null || !projectionCallbackAlive || !driverFg) return false;
        if (now - lastDisplayRecoveryAt < 30000L) return false;
        // Entries older than 5 minutes are dropped first; with entries at 0, 2 and 4 minutes and
        // now at 5.5, the first is 330 s old and removed, leaving room.
        for (int i = recoveryTimestamps.size() - 1; i >= 0; i--) if (now - recoveryTimestamps.get(i) > 300000L) recoveryTimestamps.remove(i);
        if (recoveryTimestamps.size() >= 3) { runtimeState = "soft_recovery_rate_limited"; lastException = "media_soft_recovery_rate_limited"; return false; }
        ImageReader newReader = null;
        boolean installed = false;
        try {
            newReader = createImageReader();
            if (newReader == null) return false;
            ImageReader old = imageReader;
            // The display switches to the new surface before the field changes and before the old
            // reader closes, so the display never renders into a closed reader.
            virtualDisplay.setSurface(newReader.getSurface());
            imageReader = newReader;
            installed = true;
            if (old != null) { try { old.setOnImageAvailableListener(null, null); old.close(); } catch (Throwable ignored) {} }
            // Raising frameCounter makes bursts still in flight from the old reader stale.
            busy = false; frameCounter++; consecutiveNullImages = 0; lastDisplayRecoveryAt = now; lastProbeAt = now; softRecoveryStartedAt = now; softRecoveryPending = true; softRecoveryAttempts++; runtimeState = "soft_recovery_started"; lastException = "media_soft_recovery_started:" + reason; recoveryTimestamps.add(now);
            JSONObject ev = new JSONObject(); ev.put("reason", reason); ev.put("foreground_package", fg); ev.put("attempt", softRecoveryAttempts); ev.put("window_attempts", recoveryTimestamps.size()); ev.put("policy", "foreground_aware_soft_surface_rebind_v230");
            ObleTroDeviceReporter.report(this, "media_soft_recovery_started");
            // RecoveryTimeout receives the start time and runs 10 seconds later on the main
            // handler.
            handler.postDelayed(new RecoveryTimeout(this, now, reason), 10000L);
            publishStatus(true);
            return true;
        } catch (Throwable t) {
            // A reader that was created but never installed is closed; once installed it is owned
            // by the field.
            if (newReader != null && !installed) try { newReader.close(); } catch (Throwable ignored) {}
            runtimeState = "soft_recovery_failed";
            lastException = "media_soft_recovery_failed:" + t.getClass().getSimpleName();
            return false;
        }
    }

    public final void recordSuppressedRebuild(String reason, boolean missing, boolean stale) {
        try {
            long now = System.currentTimeMillis();
            long age = lastFrameAt > 0 ? Math.max(0L, now - lastFrameAt) : -1L;
            // Offer age is Long.MAX_VALUE when no offer was ever seen, and frame age is -1 with no
            // frame.
            long offerAge = lastOfferSeenAt > 0 ? Math.max(0L, now - lastOfferSeenAt) : Long.MAX_VALUE;
            lastProbeAt = now;
            // Nothing is rebuilt: the counter, null streak, busy flag and last exception change,
            // and status is published.
            suppressedRecoveryCount++;
            consecutiveNullImages = 0;
            busy = false;
            lastException = "runtime_display_rebuild_suppressed:" + reason;
            JSONObject ev = new JSONObject();
            ev.put("reason", reason); ev.put("components_missing", missing); ev.put("reader_stale", stale);
            ev.put("frame_age_ms", age); ev.put("after_offer_ms", offerAge);
            ev.put("suppressed_count", suppressedRecoveryCount);
            ev.put("policy", "foreground_aware_soft_surface_rebind_v230");
            publishStatus(true); ObleTroDeviceReporter.report(this, "media_runtime_rebuild_suppressed");
        } catch (Throwable ignored) {}
    }

    public final void logPipelineStage(String stage) {
        try {
            long now = System.currentTimeMillis();
            // Frame age is -1 when no frame has arrived yet.
            long frameAge = lastFrameAt > 0L ? Math.max(0L, now - lastFrameAt) : -1L;
            new JSONObject().put("stage", stage).put("projection_alive", projection != null)
                    .put("virtual_display_alive", virtualDisplay != null).put("image_reader_alive", imageReader != null)
                    .put("frame_age_ms", frameAge).put("consecutive_null_images", consecutiveNullImages)
                    .put("runtime_recovery_suppressed_count", suppressedRecoveryCount)
                    .put("policy", "foreground_aware_soft_surface_rebind_v230");
            publishStatus(true);
        } catch (Throwable ignored) {}
    }

    public final void onCaptureEvent(String tag) {
        // The tag is stored and status published with the capture marked active.
        lastTag = tag;
        publishStatus(true);
    }

    /**
     * Keeps the last offer's status and time. Only "ok" goes on to the heatmap report, with the
     * parse warning as its confidence flag.
     */
    public final void reportOfferResult(String status, String text, CaptureStats stats, ScoredOffer score) {
        // The status and its time are stored for any result.
        getSharedPreferences("obletro", MODE_PRIVATE).edit().putString("last_offer_status", status).putLong("last_offer_status_at", System.currentTimeMillis()).apply();
        // Only "ok" results are sent to HeatmapReporter, with the platform, source, text, price,
        // totals, rates and parse warning.
        if ("ok".equals(status)) app.capture.HeatmapReporter.reportHeatmap(this, deviceId, stats.platform, stats.source, text, score.priceRon, score.totalMin, score.totalKm, score.ronPerHour, score.ronPerKm, stats.parseWarning);
    }

    /**
     * stopCapture passes active false, and all other callers pass true.
     */
    public final void publishStatus(boolean active) {
        try {
            // alive needs an active call and all three capture objects; frameOk also needs a frame
            // within 15 seconds.
            boolean alive = active && projection != null && virtualDisplay != null && imageReader != null;
            boolean obletroActive = active && running;
            long ageMs = lastFrameAt > 0 ? Math.max(0L, System.currentTimeMillis() - lastFrameAt) : -1L;
            boolean frameOk = alive && ageMs >= 0 && ageMs <= 15000L;
            boolean permissionRequired = active && running && projection == null;
            // Example: active with all objects and a last frame 20 seconds ago gives alive true,
            // frameOk false and "waiting_frame"; a running service with no projection gives
            // "permission_required".
            String semantic = alive ? (frameOk ? "live" : "waiting_frame") : (permissionRequired ? "permission_required" : (active ? "not_live" : "stopped"));
            SharedPreferences sp = getSharedPreferences("obletro", MODE_PRIVATE);
            sp.edit()
                .putBoolean("obletro_running", active)
                .putBoolean("media_projection_alive", alive)
                .putBoolean("media_pipeline_frame_ok", frameOk)
                .putBoolean("media_permission_required", permissionRequired)
                .putLong("media_last_frame_age_ms", ageMs)
                .putString("media_status_semantic", semantic)
                .putBoolean("foreground_service_alive", obletroActive)
                .putBoolean("accessibility_connected", ObleTroHybridAccessibilityService.isServiceConnected())
                .putString("reader_pipeline_state", active ? readerPipelineState() : "stopped")
                .putString("media_recovery_policy", "foreground_aware_soft_surface_rebind_v230")
                .putInt("runtime_recovery_suppressed_count", suppressedRecoveryCount)
                .putBoolean("projection_callback_alive", projectionCallbackAlive)
                .putString("runtime_recovery_state", runtimeState)
                .putInt("runtime_soft_recovery_attempts", softRecoveryAttempts)
                .putInt("runtime_soft_recovery_successes", softRecoverySuccesses)
                .putBoolean("runtime_soft_recovery_pending", softRecoveryPending)
                .putLong("last_soft_probe_at", lastProbeAt)
                .putLong("last_display_recovery_at", lastDisplayRecoveryAt)
                .putLong("last_operational_heartbeat_ms", System.currentTimeMillis())
                .apply();
        } catch (Throwable ignored) {}
    }

    public final void showOverlay(CaptureStats stats, ScoredOffer score) {
        // The offer and score copies with their time become the shown card that settings updates
        // rescore and new readings are compared against.
        if (score != null) { synchronized(stateLock) { lastScore = copyScore(score); lastOffer = copyOffer(stats); lastOfferAt = System.currentTimeMillis(); } }
        Intent show = new Intent(this, ObleTroOverlayService.class).setAction("online.obletro.lite.SHOW");
        show.putExtra("verdict", score.verdict);
        // Numbers go through formatKm, so the overlay shows two decimals with a comma, such as
        // "12,40".
        show.putExtra("price", formatKm(score.priceRon));
        show.putExtra("meta", formatKm(score.totalKm) + " km \u00b7 " + Math.round(score.totalMin) + " min"); show.putExtra("total_km", formatKm(score.totalKm)); show.putExtra("google_min", String.valueOf(Math.round(score.totalMin)));
        // Leg fields fall back to the parsed offer's pickup km, pickup minutes and trip km.
        double overlayPickupKm = score.pickupKm > 0 ? score.pickupKm : (stats == null ? 0.0 : stats.pickupKm);
        double overlayPickupMin = score.pickupMin > 0 ? score.pickupMin : (stats == null ? 0.0 : stats.pickupMin);
        double overlayTripKm = score.tripKm > 0 ? score.tripKm : (stats == null ? 0.0 : stats.tripKm);
        // A missing trip distance is total minus pickup: total 12.4 km and pickup 2.1 km gives
        // 10.3 km.
        if(overlayTripKm <= 0 && score.totalKm > 0 && overlayPickupKm > 0) overlayTripKm = Math.max(0.0, score.totalKm - overlayPickupKm);
        show.putExtra("pickup_km", overlayPickupKm > 0 ? formatKm(overlayPickupKm) : "");
        show.putExtra("pickup_min", overlayPickupMin > 0 ? String.valueOf(Math.round(overlayPickupMin)) : "");
        show.putExtra("trip_km", overlayTripKm > 0 ? formatKm(overlayTripKm) : "");
        show.putExtra("lei_km", formatKm(score.ronPerKm));
        show.putExtra("lei_hour", "" + Math.round(score.ronPerHour));
        show.putExtra("lei_min", formatKm(score.ronPerMin));
        // An empty score source shows "Stable Core".
        show.putExtra("route_source", score.source.trim().isEmpty() ? "Stable Core" : score.source); show.putExtra("color", score.color);
        show.putExtra("profit", formatKm(score.profitRon)); show.putExtra("cost", formatKm(score.costRon)); show.putExtra("net_info", "Cost " + formatKm(score.costRon) + " lei \u00b7 Net " + formatKm(score.profitRon) + " lei"); show.putExtra("profit_km", formatKm(score.profitPerKm) + " lei/km net");
        show.putExtra("route_details", score.routeDetails == null ? "" : score.routeDetails);
        show.putExtra("metric_mode", metricMode);
        show.putExtra("display_mode", displayMode);
        show.putExtra("tomtom_status", "not_started");
        show.putExtra("tomtom_decision", "not_available");
        { final Intent st = show; handler.post(new MultiTask(16, ObleTroCaptureService.this, st)); }
    }

    public final void showTestOverlay(String text, String meta) {
        Intent show = new Intent(this, ObleTroOverlayService.class).setAction("online.obletro.lite.SHOW");
        show.putExtra("verdict", "TEST");
        show.putExtra("price", text);
        show.putExtra("meta", meta);
        show.putExtra("lei_km", "ObleTro");
        show.putExtra("lei_hour", "verific\u0103");
        show.putExtra("lei_min", "-");
        show.putExtra("route_source", "TEST");
        show.putExtra("color", "red");
        // Unlike showOverlay, this starts the overlay service directly.
        startService(show);
    }

    public final void stopCapture() {
        // The first stop reason sticks; later calls keep it.
        if (serviceStoppedReason == null || serviceStoppedReason.length() == 0) serviceStoppedReason = "stopEverything_called";
        // running goes false first so checks already queued see a stopped service.
        running = false;
        try { if(wakeLock!=null && wakeLock.isHeld()) wakeLock.release(); } catch (Throwable ignored) {}
        wakeLock = null;
        try {
            LocationManager lm=(LocationManager)getSystemService(LOCATION_SERVICE);
            if(lm!=null && locationTracker!=null) lm.removeUpdates(locationTracker);
        } catch(Exception ignored) {}
        locationTracker = null;
        if (handler != null) {
            handler.removeCallbacks(pipelineCheck);
            handler.removeCallbacks(periodicCheck);
            handler.removeCallbacks(startupCheck);
            handler.removeCallbacks(heartbeat);
            handler.removeCallbacks(frameWatchdog);
        }
        // Release order is display, then reader without its listener, then projection.
        try {
            if (virtualDisplay != null) virtualDisplay.release();
        } catch (Exception ignored) {}
        try {
            if (imageReader != null) {
                imageReader.setOnImageAvailableListener(null, null);
                imageReader.close();
            }
        } catch (Exception ignored) {}
        try {
            if (projection != null) projection.stop();
        } catch (Exception ignored) {}
        virtualDisplay = null;
        imageReader = null;
        projection = null;
        busy = false;
        pipelineStartedAt = 0L;
        lastTag = "";
        // Recovery state and the frame hash are cleared; pipelineRestartAttempts is reset by the
        // next CAPTURE_START instead.
        projectionCallbackAlive = false; softRecoveryPending = false; softRecoveryStartedAt = 0L; runtimeState = "stopped"; recoveryTimestamps.clear();
        lastFrameHash = "";
        lastFrameHashAt = 0L;
        captureStarted = false;
        consecutiveNullImages = 0;
        lastRecoveryAt = 0L;
        // Published as inactive, so preferences show "stopped", before the notification is
        // removed.
        publishStatus(false);
        try { stopForeground(true); } catch (Exception ignored) {}
    }

    public final boolean startForegroundNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Channel "obletro_capture" at low importance; creating it again with the same id is
            // harmless.
            NotificationChannel channel = new NotificationChannel(
                    "obletro_capture",
                    "ObleTro",
                    NotificationManager.IMPORTANCE_LOW
            );
            if (nm != null) nm.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(this, "obletro_capture")
                    .setContentTitle("ObleTro activ")
                    .setContentText("ObleTro cite\u0219te automat ofertele Uber/Bolt.")
                    .setSmallIcon(R.drawable.ic_stat_obletro)
                    .setOngoing(true).setCategory(Notification.CATEGORY_SERVICE).setVisibility(Notification.VISIBILITY_PUBLIC)
                    .build();
            // From Android Q the notification goes through ForegroundNotifier.show; older versions
            // call startForeground with id 202.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ForegroundNotifier.show(this, notification);
            else startForeground(202, notification);
            return true;
        } catch (Exception ignored) {
            // A false return makes CAPTURE_START stop the service.
            return false;
        }
    }

    public final void verifyLicense() {
        String key = (licenseKey == null ? "" : licenseKey).trim();
        // A blank key starts no check; otherwise ServiceWorker mode 0 runs on a new thread with
        // the trimmed key.
        if (key.length() == 0) return;
        new Thread(new ServiceWorker(this, key, 0)).start();
    }

    public final Bitmap imageToBitmap(Image image) {
        Image.Plane[] planes = image.getPlanes();
        if (planes == null || planes.length == 0) return null;
        ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // Rows may be padded: width 1080 with pixel stride 4 and row stride 4352 gives 32 bytes,
        // or 8 extra pixels per row.
        int rowPadding = rowStride - pixelStride * screenWidth;
        // The bitmap is made wide enough to take the padded rows as they are, then cropped to the
        // screen width; the wide copy is recycled and the caller owns the result.
        Bitmap full = Bitmap.createBitmap(
                screenWidth + rowPadding / pixelStride,
                screenHeight,
                Bitmap.Config.ARGB_8888
        );
        full.copyPixelsFromBuffer(buffer);
        Bitmap cropped = Bitmap.createBitmap(full, 0, 0, screenWidth, screenHeight);
        full.recycle();
        return cropped;
    }

    public final void writeDebugSnapshot(String reason, String rawText, CaptureStats stats, ScoredOffer score) {
        try {
            JSONObject object = new JSONObject();
            object.put("reason", reason);
            // Raw text is cut to 16,000 characters; without stats the read source falls back to
            // lastReadSource.
            object.put("raw_text", rawText == null ? "" : rawText.substring(0, Math.min(16000, rawText.length())));
            object.put("read_source", stats == null ? lastReadSource : stats.source);
            String platform;
            if (stats == null || (platform = stats.platform) == null) {
                platform = "";
            }
            object.put("platform_guess", platform);
            object.put("debug_version", "0.12.96-private-stability-tools-quick-dock");
            object.put("learning_mode_version", "v230_stability_soft_recovery_ocr_dedupe_quick_dock");
            object.put("screen_width", screenWidth);
            object.put("screen_height", screenHeight);
            object.put("density_dpi", screenDensity);
            object.put("capture_frame_count", captureFrameCount);
            object.put("busy", busy);
            object.put("auto_scan", running);
            object.put("service_stopped_reason", serviceStoppedReason == null ? "" : serviceStoppedReason);
            object.put("last_exception", lastException == null ? "" : lastException);
            object.put("last_read_source", lastReadSource == null ? "" : lastReadSource);
            object.put("last_offer_seen_at", lastOfferSeenAt);
            object.put("last_reader_event_at", lastReaderEventAt);
            object.put("watchdog_restart_count", watchdogRestartCount);
            object.put("reader_pipeline_state", readerPipelineState());
            object.put("tomtom_request", tomtomRequest == null ? "" : tomtomRequest);
            object.put("tomtom_response", tomtomResponse == null ? "" : tomtomResponse.substring(0, Math.min(12000, tomtomResponse.length())));
            if (stats != null) {
                JSONObject offerJson = new JSONObject();
                offerJson.put("price_ron", stats.fare);
                offerJson.put("pickup_min", stats.pickupMin);
                offerJson.put("pickup_km", stats.pickupKm);
                offerJson.put("trip_min", stats.tripMin);
                offerJson.put("trip_km", stats.tripKm);
                offerJson.put("total_min", stats.durationMin);
                offerJson.put("total_km", stats.distanceKm);
                offerJson.put("pickup_address", stats.pickupAddress == null ? "" : stats.pickupAddress);
                offerJson.put("destination_address", stats.destinationAddress == null ? "" : stats.destinationAddress);
                offerJson.put("read_source", stats.source);
                offerJson.put("platform", stats.platform == null ? "" : stats.platform);
                offerJson.put("parse_warning", stats.parseWarning == null ? "" : stats.parseWarning);
                offerJson.put("screenshot_id", stats.screenshotId == null ? "" : stats.screenshotId);
                offerJson.put("screenshot_upload_ok", stats.screenshotUploadOk);
                offerJson.put("screenshot_upload_error", stats.screenshotUploadError == null ? "" : stats.screenshotUploadError);
                object.put("offer", offerJson);
            }
            if (score != null) {
                JSONObject scoreJson = new JSONObject();
                scoreJson.put("price_ron", score.priceRon);
                scoreJson.put("total_min", score.totalMin);
                scoreJson.put("total_km", score.totalKm);
                scoreJson.put("ron_hour", score.ronPerHour);
                scoreJson.put("ron_km", score.ronPerKm);
                scoreJson.put("ron_min", score.ronPerMin);
                scoreJson.put("cost_ron", score.costRon);
                scoreJson.put("profit_ron", score.profitRon);
                scoreJson.put("verdict", score.verdict);
                scoreJson.put("source", score.source);
                scoreJson.put("tomtom_status", "not_started");
                scoreJson.put("tomtom_decision", "not_available");
                scoreJson.put("tomtom_warning", "");
                scoreJson.put("tomtom_min", 0.0);
                scoreJson.put("tomtom_km", 0.0);
                scoreJson.put("route_details", score.routeDetails == null ? "" : score.routeDetails);
                object.put("score", scoreJson);
            }
            SharedPreferences sp = getSharedPreferences("obletro", MODE_PRIVATE);
            object.put("mlkit_selected_pass", sp.getString("mlkit_selected_pass", ""));
            object.put("mlkit_selected_score", sp.getInt("mlkit_selected_score", 0));
            object.put("mlkit_legacy_score", sp.getInt("mlkit_legacy_score", 0));
            object.put("mlkit_pass_count", sp.getInt("mlkit_pass_count", 0));
            object.put("mlkit_agreement_count", sp.getInt("mlkit_agreement_count", 0));
        } catch (Throwable t) {
        }
    }

    public final void saveOfferScreenshot(Bitmap bitmap, CaptureStats stats, ScoredOffer score, String text, String label, String details) {
        if (bitmap != null && !bitmap.isRecycled()) {
            String existing = stats.screenshotId;
            // An existing screenshot id is reused, otherwise FeedbackSupport.buildDeviceKey makes
            // one; it is written back to stats so later saves of the same offer share it.
            String shotId = stats.screenshotId = existing != null && !existing.trim().isEmpty() ? stats.screenshotId : FeedbackSupport.buildDeviceKey(deviceId, stats);
            // The bitmap is passed to the ScreenshotSaver thread and not recycled here.
            new Thread(new ScreenshotSaver(this, stats, score, text, bitmap, shotId, label, details), "obletro-offer-shot").start();
        }
    }

    public final ScoredOffer scoreOffer(CaptureStats stats) {
        // Any source containing "accessibility" is labelled as the Bolt accessibility route.
        String source = stats.source.contains("accessibility") ? "Accessibility Bolt + Stable Core"
                : "OCR MediaProjection + Stable Core";
        double price = stats.fare;
        double km = stats.distanceKm;
        double minutes = stats.durationMin;
        ScoredOffer score = new ScoredOffer();
        score.priceRon = price;
        score.totalKm = km;
        score.totalMin = minutes;
        double perKm = km > 0.0 ? price / km : 0.0;
        score.ronPerKm = perKm;
        double perMin = minutes > 0.0 ? price / minutes : 0.0;
        score.ronPerMin = perMin;
        double perHour = minutes > 0.0 ? price / (minutes / 60.0) : 0.0;
        score.ronPerHour = perHour;
        // A first verdict from fixed thresholds; the target block below replaces it unless it
        // throws.
        if (perKm >= 2.2 && perHour >= 75.0) {
            score.verdict = "PROFITABIL\u0102";
            score.color = "green";
        } else if (perKm >= 1.75 && perHour >= 55.0) {
            score.verdict = "A\u0218A \u0218I A\u0218A";
            score.color = "warn";
        } else {
            score.verdict = "NEPROFITABIL\u0102";
            score.color = "red";
        }
        score.source = source;
        try {
            // Non-positive targets fall back to 80 per hour, 1.3 per minute and 3.0 per km.
            double hourTarget = minLeiHour;
            if (!(hourTarget > 0.0)) hourTarget = 80.0;
            double minuteTarget = minLeiMin;
            if (!(minuteTarget > 0.0)) minuteTarget = 1.3;
            double kmTarget = minLeiKm;
            if (!(kmTarget > 0.0)) kmTarget = 3.0;
            boolean meetsTargets = perHour >= hourTarget && perMin >= minuteTarget && perKm >= kmTarget;
            // Near targets means 75% of the hour and minute targets and 70% of the km target, with
            // floors of 55, 0.9 and 1.75. With defaults that is 60, 0.975 and 2.1, so 20 lei over
            // 10 km and 18 minutes (2.0 per km) is red.
            boolean nearTargets = perHour >= Math.max(55.0, hourTarget * 0.75) && score.ronPerMin >= Math.max(0.9, minuteTarget * 0.75)
                    && score.ronPerKm >= Math.max(1.75, kmTarget * 0.7);
            if (meetsTargets) {
                score.verdict = "PROFITABIL\u0102";
                score.color = "green";
            } else if (nearTargets) {
                score.verdict = "A\u0218A \u0218I A\u0218A";
                score.color = "warn";
            } else {
                score.verdict = "NEPROFITABIL\u0102";
                score.color = "red";
            }
        } catch (Exception ignored) {}
        score.pickupKm = stats.pickupKm;
        score.pickupMin = stats.pickupMin;
        score.tripKm = stats.tripKm;
        // Example: 30 lei, 10 km, 20 minutes gives 3.0 per km and 90 per hour, green; at 0.63 per
        // km the cost is 6.30, profit 23.70 and 2.37 per km.
        double kmCost = Math.max(0.0, costPerKm) * score.totalKm;
        double cost = score.costRon = Math.max(0.0, Math.max(0.0, costPerMin) * score.totalMin + kmCost);
        double profit = score.profitRon = score.priceRon - cost;
        score.profitPerKm = score.totalKm > 0.0 ? profit / score.totalKm : 0.0;
        return score;
    }

    public static boolean isUsableOffer(CaptureStats stats) {
        if (stats == null) return false;
        if (stats.fare <= 0.0) return false;
        // Fare must be positive and the pickup distance may be 0; every other leg and both totals
        // must be positive.
        return !(stats.pickupKm < 0.0) && !(stats.pickupMin <= 0.0) && !(stats.tripKm <= 0.0) && !(stats.tripMin <= 0.0)
                && !(stats.distanceKm <= 0.0) && !(stats.durationMin <= 0.0);
    }

    public static boolean isDriverPackage(String packageName) {
        if (packageName == null) return false;
        // Trimmed and lowercased first, so " COM.UBERCAB.DRIVER " matches.
        String normalized = packageName.trim().toLowerCase(Locale.US);
        return "com.ubercab.driver".equals(normalized) || "ee.mtakso.driver".equals(normalized);
    }

    public static String nonLiveOcrReason(String text) {
        // Expects diacritic-free lowercase text; checks run in order and the first match names the
        // screen, "" meaning a live screen.
        if (text == null || text.length() == 0) return "";
        if (text.contains("pictures") || text.contains("magic text") || text.contains("screenshots")
                || text.contains("com.hihonor.photos") || text.contains("gallery") || text.contains("galerie")) {
            return "NON_LIVE_OCR_GALLERY";
        }
        if (text.contains("app-release.apk") || text.contains("download") || text.contains("descarca")
                || text.contains("descarc\u0103")) {
            return "NON_LIVE_OCR_DOWNLOAD_PAGE";
        }
        String[] selfMarkers = {"obletro", "cost cursa", "cost curs\u0103", "tomtom route", "ron/ora", "ron/or\u0103",
                "profitabila", "profitabil\u0103", "neprofitabila", "neprofitabil\u0103", "mod afisare",
                "mod afi\u0219are", "pas 5 din 5", "start obletro", "heatmap", "soferi online",
                "\u0219oferi online", "oferte / 10 min", "mediana ro", "calculator", "permisiuni",
                "+30 min", "+60 min"};
        int hits = 0;
        for (String selfMarker : selfMarkers) {
            if (text.contains(selfMarker)) hits++;
        }
        // Heatmap plus one of its stat labels is named before the general marker count.
        if (text.contains("heatmap") && (text.contains("soferi online") || text.contains("\u0219oferi online")
                || text.contains("mediana ro") || text.contains("oferte / 10 min"))) {
            return "NON_LIVE_OCR_OBLETRO_SELF_HEATMAP";
        }
        if (text.contains("calculator") && text.contains("permisiuni") && text.contains("cont")) {
            return "NON_LIVE_OCR_OBLETRO_SELF_NAV";
        }
        // Two marker hits are enough; "obletro" with "heatmap" alone gives
        // NON_LIVE_OCR_OBLETRO_SELF.
        if (hits >= 2) return "NON_LIVE_OCR_OBLETRO_SELF";
        if (text.contains("pas 5 din 5") || text.contains("pasul 5 din 5")) return "NON_LIVE_OCR_SETUP_STEP";
        if (text.contains("start ramane") || text.contains("start ramine")) return "NON_LIVE_OCR_START_INSTRUCTIONS";
        return "";
    }

    public static boolean looksLikeBoltOffer(String text) {
        if (text == null) return false;
        // Expects diacritic-free lowercase text; any one Bolt wording, an accept with a decline
        // pair, or comfort with lei, km and min counts.
        return text.contains("bolt") || text.contains("taxe incluse") || text.contains("tax included") || text.contains("net, tax")
                || text.contains("net, taxe") || text.contains("rata de acceptare")
                || ((text.contains("accept") || text.contains("accepta")) && (text.contains("decline") || text.contains("respinge")))
                || (text.contains("comfort") && text.contains("lei") && text.contains(" km") && text.contains(" min"));
    }

    public static int countAgreeingCandidates(ResultHolder candidate, ArrayList<ResultHolder> candidates) {
        CaptureStats stats = candidate.stats;
        // Only a usable candidate can have supporters.
        if (stats == null || !isUsableOffer(stats)) return 0;
        int count = 0;
        for (ResultHolder other : candidates) {
            if (other == candidate) continue;
            // Other candidates are parsed on demand and the result is cached on them.
            if (other.stats == null) other.stats = parseOffer(cleanOfferText(other.text));
            if (!isUsableOffer(other.stats)) continue;
            // Tolerances follow the candidate: price within max(0.75, 4% of its fare), minutes
            // within 3, km within max(0.8, 8%). For 50.00 against 51.90 the tolerance is 2.00, so
            // they agree.
            boolean samePrice = Math.abs(candidate.stats.fare - other.stats.fare) <= Math.max(0.75, candidate.stats.fare * 0.04);
            boolean sameMinutes = Math.abs(candidate.stats.durationMin - other.stats.durationMin) <= 3.0;
            boolean sameKm = Math.abs(candidate.stats.distanceKm - other.stats.distanceKm) <= Math.max(0.8, candidate.stats.distanceKm * 0.08);
            if (samePrice && sameMinutes && sameKm) count++;
        }
        return count;
    }

    public static int offerTrustScore(CaptureStats stats) {
        String source = stats.source.toLowerCase(Locale.US);
        String warning = stats.parseWarning == null ? "" : stats.parseWarning.toLowerCase(Locale.US);
        int score;
        // Bolt accessibility 100, Bolt OCR fallback 55, anything else 70.
        if (source.contains("accessibility_bolt")) {
            score = 100;
        } else if (source.contains("ocr_bolt_fallback")) {
            score = 55;
        } else {
            score = 70;
        }
        if (warning.contains("suspect") || warning.contains("review") || warning.contains("impossible")) score -= 35;
        // Warnings naming a suspect, review or impossible value cost 35; explicit or uber_ro_net
        // values add 8. An OCR reading with "explicit_labeled_segments_override" scores 78.
        return warning.contains("explicit") || warning.contains("uber_ro_net") ? score + 8 : score;
    }

    public static String cleanOfferText(String text) {
        // Self-overlay text is cut first; a null result gives "".
        String stripped = stripSelfOverlay(text);
        if (stripped == null) return "";
        StringBuilder builder = new StringBuilder();
        for (String line : stripped.split("\\r?\\n")) {
            String trimmed = line == null ? "" : line.trim();
            if (trimmed.length() == 0) continue;
            String normalized = stripDiacritics(trimmed).toLowerCase(Locale.US);
            if (!isSelfOverlayLine(normalized) && !normalized.contains("soferi online") && !normalized.contains("\u0219oferi online")
                    && !normalized.contains("mediana ro") && !normalized.contains("oferte / 10 min") && !normalized.contains("calculator")
                    && !normalized.contains("permisiuni") && !normalized.contains("heatmap") && !normalized.contains("proti")
                    && !normalized.contains("profit") && !normalized.contains("neprofit")
                    && !normalized.matches(".*\\(?\\d{1,3}[\\.,]\\d{1,2}\\s*/\\s*km\\)?.*")
                    && (!normalized.contains("cursa") && !normalized.contains("curs\u0103") || !normalized.contains("ron") && !normalized.contains("lei"))
                    && !normalized.contains("cost estimat")) {
                builder.append(trimmed);
                builder.append("\n");
            }
        }
        // Kept lines are joined with a newline after each, so the result ends with one.
        return builder.toString();
    }

    public static String offerKey(CaptureStats stats) {
        // Lowercased and stripped to a–z and 0–9, so letters with diacritics vanish rather than
        // being mapped.
        String pickup = stats.pickupAddress == null ? "" : stats.pickupAddress.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
        String destination = stats.destinationAddress == null ? "" : stats.destinationAddress.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
        String pickupShort = pickup.length() > 18 ? pickup.substring(0, 18) : pickup;
        // Combines the destination and pickup prefixes (18 characters each) with legs rounded to
        // tenths of a km and whole minutes, so 2.34 km gives 23.
        return StringFormatter.appendWithSeparator("|", destination.length() > 18 ? destination.substring(0, 18) : destination,
                new StringBuilder().append(Math.round(stats.pickupKm * 10.0)).append("|").append(Math.round(stats.pickupMin)).append("|")
                .append(Math.round(stats.tripKm * 10.0)).append("|").append(Math.round(stats.tripMin)).append("|").append(pickupShort));
    }

    public static int priceLineScore(String line, double amount) {
        // Expects a normalized line. Amounts outside 8–250, "+" bonus lines and pickup or perk
        // lines score -999, which the caller never picks.
        if (amount < 8.0 || amount > 250.0 || line.trim().startsWith("+") || line.contains("pentru preluare")
                || line.contains("preluare") || line.contains("pro perk")) {
            return -999;
        }
        int score;
        // Net or tax wording raises the base from 10 to 90: "45,20 lei net" scores 90+40 = 130.
        if (!line.contains("net") && !line.contains("tax included") && !line.contains("tax")) {
            score = 10;
        } else {
            score = 90;
        }
        if (line.contains("declining") || line.contains("acceptance")) score += 60;
        if (line.contains("lei") || line.contains("ron")) score += 40;
        if (line.contains("bolt") || line.contains("uber")) score += 10;
        // Cost, profit and "cursa:" lines lose 200 and street names lose 40, so fee summaries and
        // addresses rarely win.
        if (line.contains("profit") || line.contains("cost") || line.contains("cursa:")) score -= 200;
        return line.contains("strada") || line.contains("soseaua") || line.contains("bulevardul") || line.contains("piata")
                ? score - 40 : score;
    }

    public static void applyLabeledSegments(String text, CaptureStats stats) {
        try {
            // Commas become dots so "1,2 km" parses as 1.2.
            String dotted = stripDiacritics(text).replace(',', '.');
            Pattern pickupPattern = Pattern.compile("(?is)(?:^|\\n)[^\\n]{0,10}\\bla\\s+((?:[lLiI|]|[lLiI|]?\\d{1,3}))\\s*(?:min\\.?|minute)\\s*\\.?\\s*\\(\\s*(\\d{1,3}(?:[.]\\d{1,2})?)\\s*km\\s*\\)\\s*(?:distanta|departe)?");
            Pattern tripPattern = Pattern.compile("(?is)(?:^|\\n)[^\\n]{0,10}\\bcursa\\s*:?\\s*((?:[lLiI|]|[lLiI|]?\\d{1,3}))\\s*(?:min\\.?|minute)\\s*\\.?\\s*\\(\\s*(\\d{1,3}(?:[.]\\d{1,2})?)\\s*km\\s*\\)");
            Matcher pickupMatcher = pickupPattern.matcher(dotted);
            Matcher tripMatcher = tripPattern.matcher(dotted);
            // Both labelled lines must match, otherwise the stats are left as they are.
            if (pickupMatcher.find() && tripMatcher.find()) {
                // Minutes pass through ObleTroParseUtils.repairSuspiciousMinute with that leg's
                // km.
                int pickupMin = ObleTroParseUtils.repairSuspiciousMinute(parseMinute(pickupMatcher.group(1)),
                        parseNumber(pickupMatcher.group(2)));
                double pickupKm = parseNumber(pickupMatcher.group(2));
                int tripMin = ObleTroParseUtils.repairSuspiciousMinute(parseMinute(tripMatcher.group(1)),
                        parseNumber(tripMatcher.group(2)));
                double tripKm = parseNumber(tripMatcher.group(2));
                // Accepted legs need positive minutes up to 180, pickup km 0–250 and trip km above
                // 0 up to 250.
                if (pickupMin > 0 && !(pickupKm < 0.0) && tripMin > 0 && !(tripKm <= 0.0)
                        && pickupMin <= 180 && tripMin <= 180 && !(pickupKm > 250.0) && !(tripKm > 250.0)) {
                    // Same values (km within 0.05 and equal rounded minutes) add no warning, so a
                    // second call on the same text does not tag it again.
                    boolean unchanged = !(Math.abs(stats.pickupKm - pickupKm) > 0.05) && !(Math.abs(stats.tripKm - tripKm) > 0.05)
                            && Math.round(stats.pickupMin) == pickupMin && Math.round(stats.tripMin) == tripMin;
                    stats.pickupMin = pickupMin;
                    stats.pickupKm = pickupKm;
                    stats.tripMin = tripMin;
                    stats.tripKm = tripKm;
                    // Totals are rebuilt: pickup 4 min/1.2 km and trip 18 min/9.5 km give 22 min
                    // and 10.7 km.
                    stats.distanceKm = Math.round((pickupKm + tripKm) * 100.0) / 100.0;
                    stats.durationMin = pickupMin + tripMin;
                    if (!unchanged) {
                        String warning = stats.parseWarning == null ? "" : stats.parseWarning;
                        stats.parseWarning = warning.length() == 0 ? "explicit_labeled_segments_override"
                                : warning.concat("_explicit_labeled_segments_override");
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    public static ScoredOffer flagSuspiciousScore(CaptureStats stats, ScoredOffer score) {
        try {
            String reason = "";
            double pickupMin = stats.pickupMin;
            double pickupKm;
            double pickupSpeed;
            if (pickupMin > 0.0 && (pickupKm = stats.pickupKm) > 0.0) {
                // Pickup speed uses at least 1 minute; 6 km in 3 minutes is 120 km/h.
                pickupSpeed = pickupKm / Math.max(1.0, pickupMin) * 60.0;
            } else {
                pickupSpeed = 0.0;
            }
            double price = stats.fare;
            boolean flagged = true;
            // The first matching check names the reason; fares above 80 or below 10 are flagged
            // for review, as is a pickup above 95 km/h.
            if (price > 300.0) {
                reason = "pre\u021b citit suspect";
            } else if (price < 10.0 && price > 0.0 || price > 80.0) {
                reason = "pre\u021b citit suspect / review";
            } else if (pickupSpeed > 95.0) {
                reason = "distan\u021b\u0103/timp suspect";
            } else if (score.ronPerHour > 180.0 && stats.pickupKm > 8.0 && stats.pickupMin < 10.0) {
                reason = "scor suspect";
            } else {
                flagged = false;
            }
            if (!flagged) return score;
            // A flagged score is changed in place to the review verdict and warn color, with
            // "Review <reason>" added once to the route details.
            score.verdict = "VERIFIC\u0102";
            score.color = "warn";
            score.routeDetails = appendNote(score.routeDetails, "Review ".concat(reason));
        } catch (Exception ignored) {}
        return score;
    }

    public static String buildRouteDetails(CaptureStats stats, String routeSource, double routeMin, double routeKm) {
        String legs;
        // Leg text appears when any leg value is positive, for example "Client 1,20 km · 4 min ·
        // Cursă 9,50 km · 18 min".
        if (!(stats.pickupKm > 0.0) && !(stats.pickupMin > 0.0) && !(stats.tripKm > 0.0) && !(stats.tripMin > 0.0)) {
            legs = "";
        } else {
            legs = "Client " + formatKm(stats.pickupKm) + " km \u00b7 " + Math.round(stats.pickupMin) + " min \u00b7 Curs\u0103 " + formatKm(stats.tripKm)
                    + " km \u00b7 " + Math.round(stats.tripMin) + " min";
        }
        String details;
        // Sources containing "google" show route minutes and km; anything else shows the Stable
        // Core note.
        if (routeSource.toLowerCase(Locale.US).contains("google")) {
            details = "Google LIVE: " + Math.round(routeMin) + " min \u00b7 total " + formatKm(routeKm) + " km";
            if (!legs.isEmpty()) details = legs + " \u00b7 " + details;
        } else {
            details = legs.isEmpty() ? "Stable Core: valori citite direct din oferta Uber/Bolt"
                    : legs.concat(" \u00b7 Stable Core: valori citite direct din oferta Uber/Bolt");
        }
        return details;
    }

    public static CaptureStats copyOffer(CaptureStats source) {
        // Null stays null here, while copyScore returns an empty score for null.
        if (source == null) return null;
        CaptureStats copy = new CaptureStats();
        copy.fare = source.fare;
        copy.distanceKm = source.distanceKm;
        copy.durationMin = source.durationMin;
        copy.pickupKm = source.pickupKm;
        copy.pickupMin = source.pickupMin;
        copy.tripKm = source.tripKm;
        copy.tripMin = source.tripMin;
        copy.pickupAddress = source.pickupAddress;
        copy.destinationAddress = source.destinationAddress;
        copy.source = source.source;
        copy.platform = source.platform;
        copy.parseWarning = source.parseWarning;
        copy.screenshotId = source.screenshotId;
        copy.screenshotUploadOk = source.screenshotUploadOk;
        copy.screenshotUploadError = source.screenshotUploadError;
        return copy;
    }

    public static ScoredOffer copyScore(ScoredOffer source) {
        ScoredOffer copy = new ScoredOffer();
        // A null source gives a new empty ScoredOffer rather than null.
        if (source == null) return copy;
        copy.priceRon = source.priceRon;
        copy.totalKm = source.totalKm;
        copy.totalMin = source.totalMin;
        copy.pickupKm = source.pickupKm;
        copy.pickupMin = source.pickupMin;
        copy.tripKm = source.tripKm;
        copy.ronPerKm = source.ronPerKm;
        copy.ronPerHour = source.ronPerHour;
        copy.ronPerMin = source.ronPerMin;
        copy.costRon = source.costRon;
        copy.profitRon = source.profitRon;
        copy.profitPerKm = source.profitPerKm;
        copy.verdict = source.verdict;
        copy.color = source.color;
        copy.source = source.source;
        copy.routeDetails = source.routeDetails;
        return copy;
    }

    public static String stripSelfOverlay(String text) {
        // Null or blank text gives "".
        if (text == null || text.trim().isEmpty()) return "";
        String normalized = stripDiacritics(text).toLowerCase(Locale.US);
        // Text without any overlay marker is returned unchanged, and short words such as "buna",
        // "medie" or "slaba" also count as markers.
        if (!normalized.contains("obletro") && !normalized.contains("ron/ora") && !normalized.contains("ron/ora") && !normalized.contains("ron/ora")
                && !normalized.contains("fallback oferta") && !normalized.contains("fallback") && !normalized.contains("profit:")
                && !normalized.contains("slaba") && !normalized.contains("buna") && !normalized.contains("medie")) {
            return text;
        }
        String[] lines = text.split("\\r?\\n");
        // Find the first line that looks like the start of the driver app's offer card.
        int offerStart = 0;
        while (true) {
            if (offerStart >= lines.length) {
                offerStart = -1;
                break;
            }
            String line = lines[offerStart];
            String lineNormalized = stripDiacritics(line == null ? "" : line.trim()).toLowerCase(Locale.US);
            boolean platformLine = lineNormalized.contains("uberx") || lineNormalized.contains("uber comfort") || lineNormalized.contains("uber black")
                    || lineNormalized.contains("uber green") || lineNormalized.contains("uber pet") || lineNormalized.contains("exclusive")
                    || lineNormalized.contains("net of service fee") || lineNormalized.contains("bolt") || lineNormalized.contains("comfort")
                    || lineNormalized.contains("economy");
            boolean priceLine = lineNormalized.matches(".*\\b\\d{1,4}[\\.,]\\d{1,2}\\s*(ron|lei)\\b.*")
                    || lineNormalized.matches(".*\\b(ron|lei)\\s*\\d{1,4}[\\.,]\\d{1,2}\\b.*");
            // A platform line may start the card at any index; a price line only after the first
            // line. With lines "ObleTro 3,1 ron/km", "UberX", "25,40 lei" the card starts at
            // "UberX".
            if (platformLine || priceLine && offerStart > 0) break;
            offerStart++;
        }
        // With no card start found, overlay lines are filtered out of the whole text.
        if (offerStart < 0) {
            StringBuilder builder = new StringBuilder();
            for (String line : lines) {
                String lineNormalized = stripDiacritics(line == null ? "" : line).toLowerCase(Locale.US);
                if (!isSelfOverlayLine(lineNormalized) && !lineNormalized.contains("ron/ora") && !lineNormalized.contains("ron/min")
                        && !lineNormalized.contains("profit:") && !lineNormalized.contains("fallback") && !lineNormalized.contains("valori citite")) {
                    builder.append(line);
                    builder.append("\n");
                }
            }
            return builder.toString();
        }
        StringBuilder builder = new StringBuilder();
        // From the card start on, overlay, rate, profit and estimate lines are removed and the
        // rest kept in order.
        for (; offerStart < lines.length; offerStart++) {
            String line = lines[offerStart];
            if (line == null) line = "";
            String lineNormalized = stripDiacritics(line).toLowerCase(Locale.US);
            if (!isSelfOverlayLine(lineNormalized) && !lineNormalized.contains("ron/ora") && !lineNormalized.contains("ron/min")
                    && !lineNormalized.contains("ron/km") && !lineNormalized.contains("fallback") && !lineNormalized.contains("valori citite")
                    && !lineNormalized.contains("profit:") && !lineNormalized.contains("cost estimat")) {
                builder.append(line);
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    public static double findFallbackPrice(String text) {
        try {
            // Case-insensitive and per line: an amount with exactly two decimals followed by ron
            // or lei, at most 18 non-plus characters from the line start.
            Matcher matcher = Pattern.compile("(?im)(^|\\n)\\s*[^+\\n]{0,18}?(\\d{1,3}[,.]\\d{2})\\s*(?:RON|lei)\\b")
                    .matcher(stripDiacritics(text));
            double price = 0.0;
            while (matcher.find()) {
                String match = matcher.group(0) == null ? "" : matcher.group(0).toLowerCase();
                if (!match.contains("preluare") && !match.trim().startsWith("+")) {
                    double amount = parseNumber(matcher.group(2));
                    // The largest amount in 8–300 wins, so "45,50 lei" counts while "1250 lei"
                    // never matches.
                    if (amount >= 8.0 && amount <= 300.0) price = Math.max(price, amount);
                }
            }
            return price;
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    public static double parseNumber(String text) {
        try {
            // A comma decimal is read as a dot; null or unreadable text gives 0.0.
            return Double.parseDouble(text.replace(',', '.'));
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    public static void splitCumulativeLegs(CaptureStats stats) {
        // All four leg values must be positive.
        if (stats.pickupKm <= 0.0 || stats.tripKm <= 0.0 || stats.pickupMin <= 0.0 || stats.tripMin <= 0.0) return;
        String warning = stats.parseWarning == null ? "" : stats.parseWarning.toLowerCase(Locale.US);
        // Values from the router or explicit labels are trusted and left as read.
        if (warning.contains("kotlin_parser") || warning.contains("explicit") || warning.contains("uber_") || warning.contains("bolt_")) return;
        double pickupKmRead = stats.pickupKm;
        double tripKm = stats.tripKm;
        // When the pickup leg already contains the trip, keep only the difference.
        if (pickupKmRead > tripKm && stats.pickupMin > stats.tripMin) {
            double pickupKm = Math.round((pickupKmRead - tripKm) * 100.0) / 100.0;
            int pickupMin = (int) Math.round(Math.max(0.0, stats.pickupMin - stats.tripMin));
            // The split is kept only for a pickup above 0.05 up to 40 km and 1–90 minutes, with a
            // 5% excess in km or minutes.
            boolean plausible = pickupKm > 0.05 && pickupKm <= 40.0 && pickupMin > 0 && pickupMin <= 90;
            boolean cumulative = stats.pickupKm >= tripKm * 1.05 || stats.pickupMin >= stats.tripMin * 1.05;
            if (plausible && cumulative) {
                stats.pickupKm = pickupKm;
                stats.pickupMin = pickupMin;
                stats.distanceKm = Math.round((pickupKm + tripKm) * 100.0) / 100.0;
                stats.durationMin = stats.pickupMin + stats.tripMin;
            }
        }
    }

    public static String formatKm(double value) {
        // Two decimals with a comma: 3.456 gives "3,46" and -1.2 gives "-1,20".
        return String.format(Locale.US, "%.2f", value).replace('.', ',');
    }

    public static boolean isSelfOverlayLine(String line) {
        // Expects normalized lowercase text; "proti" and "client la" also count as overlay lines.
        if (line == null) return false;
        return line.contains("obletro") || line.contains("profitabila") || line.contains("neprofitabila") || line.contains("proti")
                || line.contains("ron/km") || line.contains("ron/min") || line.contains("ron/ora") || line.contains("lei/km")
                || line.contains("lei/min") || line.contains("lei/h") || line.contains("profit:") || line.contains("cost estimat")
                || line.contains("client la") || line.contains("google segments") || line.contains("google routes")
                || line.contains("heatmap") || line.contains("soferi online") || line.contains("\u0219oferi online")
                || line.contains("mediana ro") || line.contains("oferte / 10 min");
    }

    public static boolean looksLikeOffer(String text) {
        String normalized = stripDiacritics(text).toLowerCase(Locale.US);
        int score;
        // Platform words give 2 points, currency 2, and " km", " min", trip words and pickup words
        // 1 each; 4 passes, so "uberx 23,50 lei" is enough.
        if (!normalized.contains("uber") && !normalized.contains("bolt") && !normalized.contains("uberx") && !normalized.contains("exclusive")) {
            score = 0;
        } else {
            score = 2;
        }
        if (normalized.contains("ron") || normalized.contains("lei")) score += 2;
        if (normalized.contains(" km")) score++;
        if (normalized.contains(" min")) score++;
        if (normalized.contains("cursa") || normalized.contains("curs\u0103") || normalized.contains("trip") || normalized.contains("ride")
                || normalized.contains("match")) {
            score++;
        }
        if (normalized.contains("distanta") || normalized.contains("distan\u021b\u0103") || normalized.contains("away")
                || normalized.contains("pickup")) {
            score++;
        }
        return score >= 4;
    }

    public static String stripDiacritics(String text) {
        // Maps Romanian letters with comma or cedilla below, and the breve and circumflex vowels,
        // to ASCII in both cases; it does not lowercase, and null text throws.
        return text.replace('\u0103', 'a').replace('\u00e2', 'a').replace('\u00ee', 'i').replace('\u0219', 's')
                .replace('\u015f', 's').replace('\u021b', 't').replace('\u0163', 't').replace('\u0102', 'A')
                .replace('\u00c2', 'A').replace('\u00ce', 'I').replace('\u0218', 'S').replace('\u015e', 'S')
                .replace('\u021a', 'T').replace('\u0162', 'T');
    }

    public static String failureReason(CaptureStats stats) {
        // A missing price is reported first.
        if (stats.fare <= 0.0) return "PRICE_MISSING";
        // Positive totals with a failed check mean a leg value is missing, such as a zero trip km,
        // and give the generic reason.
        if (!(stats.distanceKm <= 0.0) && !(stats.durationMin <= 0.0)) return "UNKNOWN_PARSE_FAIL";
        return "LEGS_MISSING";
    }

    public static int parseMinute(String text) {
        if (text == null) return 0;
        String trimmed = text.trim();
        if (trimmed.length() >= 1) {
            // OCR often reads a leading 1 as l, L, I, i or |.
            char first = trimmed.charAt(0);
            // A leading l, L, I, i or | is read as 1: "l2" gives 12 and "|" alone gives 1.
            if (first == 'l' || first == 'L' || first == 'I' || first == 'i' || first == '|') {
                trimmed = trimmed.length() == 1 ? "1" : "1" + trimmed.substring(1);
            }
        }
        // Every non-digit is dropped, so "5 min" gives 5, "1.5" gives 15, and text with no digits
        // gives 0.
        String digits = trimmed.replaceAll("[^0-9]", "");
        try {
            return Integer.parseInt(digits);
        } catch (Exception ignored) {
            return 0;
        }
    }

    public static CaptureStats parseOffer(String text) {
        CaptureStats stats = new CaptureStats();
        // Null text gives empty stats; stages below mostly fill only values still missing.
        if (text == null) return stats;
        // ObleTroOfferRouter.parse on the full text is tried first; a valid result fills fare,
        // legs, totals, warning and platform.
        LicenseInfo routed = ObleTroOfferRouter.parse(text);
        if (routed != null && routed.isValid()) {
            stats.fare = routed.price;
            stats.pickupKm = routed.pickupKm;
            stats.pickupMin = routed.pickupMin;
            stats.tripKm = routed.tripKm;
            stats.tripMin = routed.tripMin;
            stats.distanceKm = routed.totalKm;
            stats.durationMin = routed.totalMin;
            stats.parseWarning = routed.warning;
            stats.platform = routed.platform;
        }
        // stripSelfOverlay returns "" for null or blank text, so later stages work on a string.
        String cleaned = stripSelfOverlay(text);
        if (stats.fare <= 0.0) {
            double price;
            if (cleaned == null) {
                price = 0.0;
            } else {
                // Price fallbacks in order: ObleTroParseUtils.extractPriceRon, then the
                // best-scoring amount on any line, then a single lone two-decimal amount.
                price = ObleTroParseUtils.extractPriceRon(cleaned);
                if (!(price > 0.0)) {
                    String[] lines = cleaned.split("\\r?\\n");
                    Pattern currencyFirst = Pattern.compile("(?i)\\b(lei|ron|roni)\\s*(\\d{1,4}(?:[.,]\\d{1,2})?)\\b");
                    Pattern amountFirst = Pattern.compile("(?i)\\b(\\d{1,4}(?:[.,]\\d{1,2})?)\\s*(lei|ron|roni)\\b");
                    int bestScore = -999;
                    price = 0.0;
                    for (String line : lines) {
                        String trimmed = line == null ? "" : line.trim();
                        if (trimmed.length() < 3) continue;
                        String normalized = stripDiacritics(trimmed).toLowerCase(Locale.US);
                        if (isSelfOverlayLine(normalized)) continue;
                        String dotted = trimmed.replace(',', '.');
                        Matcher currencyMatcher = currencyFirst.matcher(dotted);
                        while (currencyMatcher.find()) {
                            double amount = parseNumber(currencyMatcher.group(2));
                            int lineScore = priceLineScore(normalized, amount);
                            // Only a score above the best so far wins; starting at -999 keeps
                            // rejected amounts out, and a tie keeps the earlier match.
                            if (lineScore > bestScore) {
                                price = amount;
                                bestScore = lineScore;
                            }
                        }
                        Matcher amountMatcher = amountFirst.matcher(dotted);
                        while (amountMatcher.find()) {
                            double amount = parseNumber(amountMatcher.group(1));
                            int lineScore = priceLineScore(normalized, amount);
                            if (lineScore > bestScore) {
                                bestScore = lineScore;
                                price = amount;
                            }
                        }
                    }
                    if (!(price > 0.0)) {
                        ArrayList<Double> amounts = new ArrayList<Double>();
                        for (String line : lines) {
                            String trimmed = line == null ? "" : line.trim();
                            if (isSelfOverlayLine(stripDiacritics(trimmed).toLowerCase(Locale.US))) continue;
                            Matcher matcher = Pattern.compile("(?i)(?:^|\\s)(\\d{1,3}[.,]\\d{2})(?:\\s|$)").matcher(trimmed);
                            while (matcher.find()) {
                                double amount = parseNumber(matcher.group(1).replace(',', '.'));
                                if (amount >= 8.0 && amount <= 250.0) amounts.add(amount);
                            }
                        }
                        // Exactly one lone amount in 8–250 is taken: "23,50" with "1,20" gives
                        // 23.5, while two such amounts give 0.
                        price = amounts.size() == 1 ? amounts.get(0) : 0.0;
                    }
                }
            }
            stats.fare = price;
        }
        // Line-based legs run only when the offer is not usable yet and a total is missing.
        if (!isUsableOffer(stats) && (stats.distanceKm <= 0.0 || stats.durationMin <= 0.0) && cleaned != null) {
            String[] lines = cleaned.split("\\r?\\n");
            Pattern minutesFirst = Pattern.compile("(?i)\\b((?:[lLiI|]|[lLiI|]?\\d{1,3}))\\s*(?:min\\.?|mins|minute)\\b[^0-9]{0,48}(?:\\()?\\s*(\\d{1,3}(?:[\\.,]\\d{1,2})?)\\s*km\\b");
            Pattern kmFirst = Pattern.compile("(?i)\\b(\\d{1,3}(?:[\\.,]\\d{1,2})?)\\s*km\\b[^0-9]{0,48}((?:[lLiI|]|[lLiI|]?\\d{1,3}))\\s*(?:min\\.?|mins|minute)\\b");
            ArrayList<double[]> unlabeled = new ArrayList<double[]>();
            for (String line : lines) {
                String trimmed = line == null ? "" : line.trim();
                if (trimmed.length() < 4) continue;
                String normalized = stripDiacritics(trimmed).toLowerCase(Locale.US);
                String dotted = trimmed.replace(',', '.');
                // Walking, overlay, fee, rating and currency lines are skipped so their minutes
                // and km are not taken as legs.
                if (normalized.contains("timp ramas") || normalized.contains("mers pe jos") || normalized.contains("walking")
                        || normalized.contains("walk ") || normalized.contains("obletro") || normalized.contains("profitabila")
                        || normalized.contains("neprofitabila") || normalized.contains("slaba") || normalized.contains("ron/km")
                        || normalized.contains("ron/min") || normalized.contains("ron/ora") || normalized.contains("lei/km")
                        || normalized.contains("lei/min") || normalized.contains("lei/h") || normalized.contains("profit:")
                        || normalized.contains("cost estimat") || normalized.contains("google") || normalized.contains("fallback")
                        || normalized.contains("client la") || normalized.contains("accepta") || normalized.contains("schimba pretul")
                        || normalized.contains("potrivire") || normalized.contains("bonusul") || normalized.contains("castig net")
                        || normalized.contains("comision") || normalized.contains("taxe incluse") || normalized.contains("net,")
                        || normalized.contains(" ron") || normalized.contains(" lei") || normalized.contains("\u2605")
                        || normalized.contains("rating")) {
                    continue;
                }
                Matcher minutesMatcher = minutesFirst.matcher(dotted);
                Matcher kmMatcher = kmFirst.matcher(dotted);
                double minutes;
                double km;
                // A minutes-then-km match is preferred; km-then-minutes is tried only when it
                // fails.
                if (minutesMatcher.find()) {
                    minutes = ObleTroParseUtils.parseIntToken(minutesMatcher.group(1));
                    km = parseNumber(minutesMatcher.group(2));
                } else if (kmMatcher.find()) {
                    km = parseNumber(kmMatcher.group(1));
                    minutes = ObleTroParseUtils.parseIntToken(kmMatcher.group(2));
                } else {
                    minutes = 0.0;
                    km = 0.0;
                }
                if (minutes > 0.0 && km >= 0.0 && km <= 300.0) {
                    int repaired = ObleTroParseUtils.repairSuspiciousMinute((int) Math.round(minutes),
                            km);
                    if (repaired != (int) Math.round(minutes)) {
                        // A repaired minute value replaces the warning with one naming old and new
                        // minutes and the km.
                        stats.parseWarning = "repaired_suspicious_min_" + Math.round(minutes) + "_to_" + repaired
                                + "_for_" + formatKm(km) + "km";
                        minutes = repaired;
                    }
                    if (minutes > 0.0 && minutes <= 180.0) {
                        // Trip wording wins over pickup wording when a line has both.
                        boolean tripLine = normalized.contains("cursa") || normalized.contains("trip") || normalized.contains("ride")
                                || normalized.contains("destinatie") || normalized.contains("destination");
                        boolean pickupLine = normalized.contains("distanta") || normalized.contains("distant") || normalized.contains("pickup")
                                || normalized.contains("client") || normalized.startsWith("la ");
                        if (tripLine) {
                            stats.tripMin = minutes;
                            stats.tripKm = km;
                        } else if (pickupLine) {
                            stats.pickupMin = minutes;
                            stats.pickupKm = km;
                        } else {
                            unlabeled.add(new double[]{minutes, km});
                        }
                    }
                }
            }
            // Unlabelled pairs fill only empty legs: the first becomes pickup and the second the
            // trip.
            if (stats.pickupMin <= 0.0 && unlabeled.size() >= 1) {
                stats.pickupMin = unlabeled.get(0)[0];
                stats.pickupKm = unlabeled.get(0)[1];
            }
            if (stats.tripKm <= 0.0 && unlabeled.size() >= 2) {
                stats.tripMin = unlabeled.get(1)[0];
                stats.tripKm = unlabeled.get(1)[1];
            }
        }
        splitCumulativeLegs(stats);
        if (!isUsableOffer(stats)) {
            // The router is tried again on the cleaned text; FareQuote's result is used only when
            // valid with positive totals.
            LicenseInfo fallback = ObleTroOfferRouter.parse(cleaned);
            FareQuote quote;
            if (fallback != null && fallback.isValid()) {
                quote = new FareQuote(true, fallback.platform, fallback.price, fallback.pickupKm, fallback.pickupMin, fallback.tripKm, fallback.tripMin);
            } else {
                double extractedPrice = ObleTroParseUtils.extractPriceRon(cleaned);
                quote = new FareQuote(false, "unknown", extractedPrice, 0.0, 0, 0.0, 0);
            }
            if (quote.valid && quote.totalKm > 0.0 && quote.totalMin > 0) {
                // The quote's price fills the fare only when none was found; its legs replace the
                // current ones.
                if (stats.fare <= 0.0 && quote.price > 0.0) stats.fare = quote.price;
                stats.pickupKm = quote.pickupKm;
                stats.pickupMin = quote.pickupMin;
                stats.tripKm = quote.tripKm;
                stats.tripMin = quote.tripMin;
                stats.distanceKm = quote.totalKm;
                stats.durationMin = quote.totalMin;
                if (stats.parseWarning == null || stats.parseWarning.length() == 0) stats.parseWarning = "java_universal_fallback";
                if (stats.platform == null || stats.platform.length() == 0) stats.platform = quote.platform;
            }
        }
        splitCumulativeLegs(stats);
        // Complete legs rebuild the totals; pickup km may be 0.
        if (stats.pickupKm >= 0.0 && stats.pickupMin > 0.0 && stats.tripKm > 0.0 && stats.tripMin > 0.0) {
            stats.distanceKm = stats.pickupKm + stats.tripKm;
            stats.durationMin = stats.pickupMin + stats.tripMin;
        }
        StringBuilder flat = new StringBuilder();
        for (String line : cleaned.split("\\r?\\n")) {
            String trimmed = line == null ? "" : line.trim();
            if (trimmed.length() >= 2 && !isSelfOverlayLine(stripDiacritics(trimmed).toLowerCase(Locale.US))) {
                flat.append(trimmed);
                flat.append("\n");
            }
        }
        // Line text is flattened to one line with dots for commas and quotes turned into spaces.
        String flatText = flat.toString().replace('\n', ' ').replace('\r', ' ').replace(',', '.').replace('\u201e', ' ')
                .replace('\u201d', ' ').replace("'", " ").replaceAll("\\s+", " ").trim();
        // With a total still missing, the first two km values (0–120) and first two minute values
        // (1–180) in order give pickup then trip: "5 min 1.2 km 18 min 9.4 km" gives pickup 5/1.2
        // and trip 18/9.4.
        if (stats.distanceKm <= 0.0 || stats.durationMin <= 0.0) {
            Matcher kmMatcher = Pattern.compile("(?i)(\\d{1,3}(?:[.]\\d{1,2})?)\\s*km").matcher(flatText);
            ArrayList<Double> kms = new ArrayList<Double>();
            while (kmMatcher.find()) {
                double km = parseNumber(kmMatcher.group(1));
                if (km >= 0.0 && km <= 120.0) kms.add(km);
                if (kms.size() >= 2) break;
            }
            Matcher minutesMatcher = Pattern.compile("(?i)(\\d{1,3})\\s*(?:min\\.?|mins|minute)").matcher(flatText);
            ArrayList<Double> minutesList = new ArrayList<Double>();
            while (minutesMatcher.find()) {
                double minutes = parseNumber(minutesMatcher.group(1));
                if (minutes > 0.0 && minutes <= 180.0) minutesList.add(minutes);
                if (minutesList.size() >= 2) break;
            }
            if (kms.size() >= 2 && minutesList.size() >= 2) {
                stats.pickupKm = kms.get(0);
                stats.tripKm = kms.get(1);
                stats.pickupMin = minutesList.get(0);
                double tripMinutes = stats.tripMin = minutesList.get(1);
                stats.distanceKm = stats.pickupKm + stats.tripKm;
                stats.durationMin = stats.pickupMin + tripMinutes;
            }
        }
        ArrayList<String> addresses = new ArrayList<String>();
        String[] rawLines = cleaned.split("\r?\n");
        boolean expectAddress = false;
        int segmentCount = 0;
        for (String line : rawLines) {
            String trimmed = line == null ? "" : line.trim();
            if (trimmed.length() == 0) continue;
            // A line with a segment, as ObleTroParseUtils.firstSegmentInLine finds, opens an
            // address slot only for the first two segments.
            if (ObleTroParseUtils.firstSegmentInLine(trimmed) != null) {
                expectAddress = ++segmentCount <= 2;
            } else if (expectAddress) {
                String candidate = trimmed.trim();
                if (candidate.length() < 5) continue;
                String normalized = stripDiacritics(candidate).toLowerCase(Locale.US);
                if (!isSelfOverlayLine(normalized) && !normalized.contains("lei") && !normalized.contains("ron") && !normalized.contains("min")
                        && !normalized.contains("km") && !normalized.contains("accept") && !normalized.contains("respinge")
                        && !normalized.contains("respingerea") && !normalized.contains("rata de acceptare")
                        && !normalized.contains("numerar") && !normalized.contains("cash") && !normalized.contains("prioritate")
                        && !normalized.contains("cerere mare") && !normalized.contains("taxe incluse") && !normalized.contains("net,")
                        && !normalized.contains("\u2605") && !normalized.contains("rating")
                        && !normalized.matches(".*\\b[0-5][\\.,][0-9]\\b.*") && !normalized.equals("brasov")
                        && !normalized.equals("bucuresti") && !normalized.equals("cluj") && !normalized.equals("iasi")
                        && !normalized.equals("timisoara") && !normalized.matches("^[xz]?[0-9]{1,3}\\s+.*")
                        && (candidate.contains(",") || normalized.contains("strada") || normalized.contains("calea")
                        || normalized.contains("bulevard") || normalized.contains("soseaua") || normalized.contains("piata")
                        || normalized.contains("drumul") || normalized.contains("splaiul") || normalized.contains("aleea")
                        || normalized.contains("airport") || normalized.contains("aeroport") || normalized.contains("park")
                        || normalized.contains("mall"))) {
                    String collapsed = trimmed.replaceAll("\\s+", " ").trim();
                    // The first two distinct address lines become pickup and destination; a found
                    // address closes its slot.
                    if (!addresses.contains(collapsed)) addresses.add(collapsed);
                    if (addresses.size() >= 2) break;
                    expectAddress = false;
                }
            }
        }
        boolean priceRepaired = false;
        // With fewer than two, street- or city-like lines are tried; both fields are set only when
        // two distinct lines are found.
        if (addresses.size() < 2) {
            ArrayList<String> fallbackAddresses = new ArrayList<String>();
            for (String line : cleaned.split("\\r?\\n")) {
                String trimmed = line == null ? "" : line.trim();
                if (trimmed.length() < 8) continue;
                String normalized = stripDiacritics(trimmed).toLowerCase(Locale.US);
                if (isSelfOverlayLine(normalized) || normalized.contains("lei") || normalized.contains("ron") || normalized.contains("uber")
                        || normalized.contains("bolt") || normalized.contains("accept") || normalized.contains("refuz")
                        || normalized.contains("cash") || normalized.contains("tip") || normalized.contains("min") || normalized.contains("km")
                        || normalized.contains("rating") || normalized.contains("exclusiv") || normalized.contains("castig")
                        || normalized.contains("comision") || normalized.contains("declining")) {
                    continue;
                }
                boolean streetLike = trimmed.contains(",") || normalized.contains("strada") || normalized.contains("soseaua")
                        || normalized.contains("bulevardul") || normalized.contains("piata") || normalized.contains("intrarea")
                        || normalized.contains("calea") || normalized.contains("drumul") || normalized.contains("splaiul")
                        || normalized.contains("aleea");
                boolean cityLike = normalized.contains("bucuresti") || normalized.contains("ilfov") || normalized.contains("otopeni")
                        || normalized.contains("voluntari") || normalized.contains("popesti") || normalized.contains("iasi")
                        || normalized.contains("cluj") || normalized.contains("timisoara") || normalized.contains("brasov")
                        || normalized.contains("constanta") || normalized.contains("craiova") || normalized.contains("oradea")
                        || normalized.contains("sibiu") || normalized.contains("galati") || normalized.contains("ploiesti")
                        || normalized.contains("pitesti") || normalized.contains("arad") || normalized.contains("bacau")
                        || normalized.contains("suceava") || normalized.contains("targu") || normalized.contains("mures");
                if (streetLike || cityLike) {
                    String collapsed = trimmed.replaceAll("\\s+", " ").trim();
                    if (!fallbackAddresses.contains(collapsed)) fallbackAddresses.add(collapsed);
                    if (fallbackAddresses.size() >= 2) break;
                }
            }
            if (fallbackAddresses.size() >= 2) {
                stats.pickupAddress = fallbackAddresses.get(0);
                stats.destinationAddress = fallbackAddresses.get(1);
            }
        } else {
            stats.pickupAddress = addresses.get(0);
            stats.destinationAddress = addresses.get(1);
        }
        splitCumulativeLegs(stats);
        // Labelled pickup and trip lines override earlier legs; the second call repeats it on the
        // same text.
        applyLabeledSegments(cleaned, stats);
        try {
            // A fare above 300 is replaced by a smaller two-decimal currency amount when one
            // exists.
            if (stats.fare > 300.0) {
                double fallbackPrice = findFallbackPrice(cleaned);
                if (fallbackPrice > 0.0 && fallbackPrice < stats.fare) {
                    stats.fare = fallbackPrice;
                    priceRepaired = true;
                }
            }
            applyLabeledSegments(cleaned, stats);
            String normalizedAll = stripDiacritics(cleaned).toLowerCase(Locale.US);
            String reviewTag = "price_high_review";
            // A four-digit amount next to ron or lei anywhere adds a review warning once.
            if (normalizedAll.matches("(?s).*\\b[0-9]{4}\\s*(ron|lei)\\b.*")) {
                String warning = stats.parseWarning == null ? "" : stats.parseWarning;
                if (!warning.contains("price_high_review") && !warning.contains("price_repaired")) {
                    stats.parseWarning = warning.length() == 0 ? "price_repaired_or_review" : warning.concat("_price_repaired_or_review");
                }
            }
            // "98 min" or "99 min" with an 8 or 9 minute leg adds a minute warning once.
            if ((normalizedAll.contains("98 min") || normalizedAll.contains("99 min")) && (Math.round(stats.pickupMin) == 8L || Math.round(stats.pickupMin) == 9L
                    || Math.round(stats.tripMin) == 8L || Math.round(stats.tripMin) == 9L)) {
                String warning = stats.parseWarning == null ? "" : stats.parseWarning;
                if (!warning.contains("minute_repaired")) {
                    stats.parseWarning = warning.length() != 0 ? warning.concat("_minute_repaired") : "minute_repaired";
                }
            }
            double pickupSpeed;
            if (stats.pickupMin > 0.0 && stats.pickupKm > 0.0) {
                pickupSpeed = 60.0 * (stats.pickupKm / Math.max(1.0, stats.pickupMin));
            } else {
                pickupSpeed = 0.0;
            }
            // A pickup above 95 km/h, such as 10 km in 5 minutes (120 km/h), or a fare still above
            // 300 appends a review tag.
            if (pickupSpeed > 95.0 || stats.fare > 300.0) {
                String warning = stats.parseWarning == null ? "" : stats.parseWarning;
                if (pickupSpeed > 95.0) reviewTag = "review_pickup_speed_impossible";
                stats.parseWarning = warning.length() != 0 ? warning + "_" + reviewTag : reviewTag;
            }
            if (stats.pickupMin > 0.0 && stats.tripMin > 0.0) {
                // Totals end rounded: minutes to whole numbers and km to two decimals.
                stats.durationMin = Math.round(stats.pickupMin + stats.tripMin);
            }
            if (stats.pickupKm >= 0.0 && stats.tripKm > 0.0) {
                stats.distanceKm = Math.round((stats.pickupKm + stats.tripKm) * 100.0) / 100.0;
            }
            if (priceRepaired) {
                String warning = stats.parseWarning == null ? "" : stats.parseWarning;
                stats.parseWarning = warning.length() == 0 ? "anti_false_price_fix" : warning.concat("_anti_false_price_fix");
            }
        } catch (Exception ignored) {}
        return stats;
    }

    public static String appendNote(String text, String note) {
        String base = text == null ? "" : text.trim();
        String addition = note == null ? "" : note.trim();
        // Inputs are trimmed; an empty note returns the base unchanged.
        if (addition.length() == 0) return base;
        // A note already present, ignoring case, is not added again: "Review x" with "review X"
        // stays "Review x".
        if (base.toLowerCase(Locale.US).contains(addition.toLowerCase(Locale.US))) return base;
        // Parts join with " · ": "A" and "b" give "A · b".
        return base.length() != 0 ? base + " \u00b7 " + addition : addition;
    }

    public static void addUniqueLines(ArrayList<String> lines, ArrayList<String> seen, String text) {
        if (text == null || text.trim().isEmpty()) return;
        for (String line : text.split("\\r?\\n")) {
            String trimmed = line == null ? "" : line.trim();
            if (trimmed.isEmpty()) continue;
            // Lines are compared after diacritic stripping, lowercasing and whitespace collapse,
            // while the stored line keeps its original trimmed form.
            String normalized = stripDiacritics(trimmed).toLowerCase(Locale.US).replaceAll("\\s+", " ").trim();
            // The first occurrence wins, so raw lines added first keep their place ahead of
            // repeats from later passes.
            if (!normalized.isEmpty() && !seen.contains(normalized)) {
                seen.add(normalized);
                lines.add(trimmed);
            }
        }
    }
}
