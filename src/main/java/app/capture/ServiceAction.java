/*
 * Packs three behaviours into one runnable, chosen by kind, with two Object slots, a text and a
 * boolean whose meaning depends on kind. Kind 0 runs after an offer overlay is shown and starts a
 * new thread running a kind-1 instance. Kind 1 records and reports the offer and schedules two
 * delayed stage logs on the handler. The activity constructor sets kind 2, which applies a license
 * check result: it saves the license when active, or clears it and stops capture when not.
 */
package app.capture;

import android.content.ContextWrapper;
import android.os.Handler;

import app.heatmap.HeatmapStore;
import online.obletro.lite.MainActivity;
import online.obletro.lite.ObleTroCaptureService;
import online.obletro.lite.ObleTroDeviceReporter;

import org.json.JSONObject;

/**
 * One runnable with several behaviours selected by the {@code kind} field.
 */
public final class ServiceAction implements Runnable {
    private final Object primary;
    private final Object secondary;
    private final String text;
    private final int kind;
    private final boolean testMode;
    private final ContextWrapper context;

    /** License check result shown in the activity. */
    public ServiceAction(MainActivity activity, boolean licenseActive, String license, String message, JSONObject response) {
        // In this form testMode holds whether the license is active, text holds the license,
        // primary the message and secondary the server response.
        kind = 2;
        context = activity;
        testMode = licenseActive;
        this.text = license;
        primary = message;
        secondary = response;
    }

    /** Work that follows a shown offer overlay. */
    public ServiceAction(ObleTroCaptureService service, boolean testVideoMode, ScoredOffer result, CaptureStats session, String offerText, int phaseKind) {
        // In this form primary holds the score and secondary the session, and phaseKind picks the
        // branch in run.
        kind = phaseKind;
        context = service;
        primary = result;
        secondary = session;
        this.text = offerText;
        testMode = testVideoMode;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Overlay is already visible; the remaining work runs on a background thread.
                final ObleTroCaptureService svc = (ObleTroCaptureService) context;
                final boolean captureIsTestVideo = testMode;
                final ScoredOffer capturedResult = (ScoredOffer) primary;
                final CaptureStats capturedSession = (CaptureStats) secondary;
                // The new instance gets the same values with kind 1, so it takes the recording
                // branch. The text field is passed on unchanged.
                new Thread(new ServiceAction(svc, captureIsTestVideo, capturedResult, capturedSession, text, 1), "obletro-post-overlay-v226").start();
                break;
            }
            case 1: {
                final ObleTroCaptureService service = (ObleTroCaptureService) context;
                final ScoredOffer result = (ScoredOffer) primary;
                final CaptureStats session = (CaptureStats) secondary;
                final String seenText = text;
                // Any failure, such as a null result or session, is swallowed, and the rest of
                // this block is skipped.
                try {
                    // Test-video offers skip the heatmap and offer history and are reported with a
                    // distinct status, so they stay out of both stores.
                    if (!testMode) {
                        HeatmapStore.record(service, result.priceRon, result.totalKm, result.totalMin, result.ronPerHour, result.color, result.verdict);
                        OfferHistory.add(service, service.deviceId, session.platform, seenText, session.source, result.priceRon, result.totalMin, result.totalKm, result.ronPerHour, result.verdict, session.parseWarning);
                        service.reportOfferResult("ok", seenText, session, result);
                    } else {
                        service.reportOfferResult("test_only_no_heatmap", seenText, session, result);
                    }
                    service.onCaptureEvent("after_offer");
                    Handler handler = service.handler;
                    if (handler != null) {
                        // The two stage logs fire 8 s and 20 s after this point, using codes 2 and
                        // 3 of DelayedAction.
                        handler.postDelayed(new DelayedAction(service, 2), 8000L);
                        service.handler.postDelayed(new DelayedAction(service, 3), 20000L);
                    }
                    JSONObject delivered = new JSONObject();
                    delivered.put("platform", session.platform);
                    delivered.put("source", session.source);
                    delivered.put("price", result.priceRon);
                    delivered.put("minutes", result.totalMin);
                    delivered.put("km", result.totalKm);
                    delivered.put("lei_hour", result.ronPerHour);
                    delivered.put("overlay_first", true);
                    delivered.put("test_video_mode", testMode);
                } catch (Throwable ignored) {
                }
                break;
            }
            default: {
                final MainActivity capturedActivity = (MainActivity) context;
                final String renewMessage = (String) primary;
                final JSONObject renewPayload = (JSONObject) secondary;
                if (testMode) {
                    // An active result saves the license and shows the message. It also shows an
                    // error when a pending update is loaded and the payload marks it required.
                    capturedActivity.saveLicense(text);
                    capturedActivity.setStatus(renewMessage);
                    if (capturedActivity.loadPendingUpdate() && MainActivity.isRequiredUpdate(renewPayload)) {
                        capturedActivity.showLicenseError(renewMessage + " · update obligatoriu disponibil.");
                    }
                } else {
                    // An inactive result clears the license, marks setup as not completed, stops
                    // capture, reports the block and shows the renew dialog.
                    capturedActivity.clearLicense(false);
                    capturedActivity.prefs.edit().putBoolean("setup_completed", false).apply();
                    capturedActivity.stopCaptureServices();
                    ObleTroDeviceReporter.report(capturedActivity, "license_expired_blocked");
                    capturedActivity.showRenewDialog(renewMessage, renewPayload);
                }
                break;
            }
        }
    }
}
