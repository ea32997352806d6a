/*
 * Maps an action code fixed at construction to one MainActivity call for a button tap. The calls
 * cover screen and setup navigation, metric, vehicle and layout choices, license checks, support,
 * feedback and stopping capture. Code 3 asks for logout confirmation and hands the positive button
 * to DialogActionListener code 4. Code 11 builds a full-screen WebView with a bundled heatmap page
 * inside the activity's navigation wrapper. Several codes lead to the same call, so the code
 * passed at construction defines each button's behaviour.
 */
package app.capture;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import online.obletro.lite.MainActivity;

public final class MainActivityClickListener implements View.OnClickListener {

    public final int action;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        switch (this.action) {
            case 0:
                activity.showSetupStep(4);
                return;
            case 1:
                activity.showAccountScreen();
                return;
            case 2:
                activity.showFeedbackDialog(false);
                return;
            case 3:
                // Cancel has no listener and only closes the dialog; only the positive button
                // clears the license through DialogActionListener.
                new AlertDialog.Builder(activity).setTitle("Deconectare")
                        .setMessage("Sigur vrei să te deconectezi din TripPilot?")
                        .setNegativeButton("Anulează", null)
                        .setPositiveButton("Deconectează", new DialogActionListener(activity, 4)).show();
                return;
            case 4:
                activity.validateLicense(false, true);
                return;
            case 5:
                activity.showSupportChat();
                return;
            case 6:
                activity.showSupportChat();
                return;
            case 7:
                activity.showSupportChat();
                return;
            case 8:
                // Saves first, so validation runs after the new settings are stored.
                activity.saveSettings();
                activity.validateLicense(false, true);
                return;
            case 9:
                activity.showHomeScreen();
                return;
            case 10:
                activity.showSetupStep(4);
                return;
            case 11:
                FrameLayout frameLayout = new FrameLayout(activity);
                // Both the container and the WebView use the app background colour, so the area
                // matches the app while the page loads.
                frameLayout.setBackgroundColor(activity.colorBackground);
                WebView webView = new WebView(activity);
                webView.setBackgroundColor(activity.colorBackground);
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);
                webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                WebSettings settings = webView.getSettings();
                // The page script needs JavaScript to call the bridge registered below; DOM
                // storage lets the page use web storage.
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                // A wide viewport with overview mode fits the page to the screen width, and every
                // form of zoom is turned off.
                settings.setLoadWithOverviewMode(true);
                settings.setUseWideViewPort(true);
                settings.setBuiltInZoomControls(false);
                settings.setDisplayZoomControls(false);
                settings.setSupportZoom(false);
                settings.setAllowFileAccess(true);
                settings.setAllowContentAccess(true);
                settings.setAllowUniversalAccessFromFileURLs(true);
                // With a WebViewClient set, links load inside this WebView instead of opening in a
                // browser.
                webView.setWebViewClient(new WebViewClient());
                webView.setWebChromeClient(new WebChromeClient());
                // The page is loaded from app assets by file URL. It reaches the app through this
                // bridge, whose name "ObleTroSettings" the page script must use verbatim.
                webView.addJavascriptInterface(new CityJsBridge(activity), "ObleTroSettings");
                webView.loadUrl("file:///android_asset/obletro_heatmap.html");
                frameLayout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Replaces the activity's content, so the heatmap is shown as one of its screens
                // inside the nav bar under the "heatmap" tab.
                activity.setContentView(activity.wrapWithNavBar(frameLayout, "heatmap"));
                return;
            case 12:
                activity.showAccountScreen();
                return;
            case 13:
                activity.showPermissionsScreen();
                return;
            case 14:
                activity.showToolsScreen();
                return;
            case 15:
                activity.showSetupStep(4);
                return;
            case 16:
                activity.showStatsScreen();
                return;
            case 17:
                // Metric codes: 17 selects ron_km, 24 ron_h and 25 ron_min.
                activity.setMetricMode("ron_km");
                return;
            case 18:
                activity.showHistoryScreen();
                return;
            case 19:
                activity.showSupportChat();
                return;
            case 20:
                activity.showFeedbackDialog(false);
                return;
            case 21:
                activity.stopCaptureServices();
                return;
            case 22:
                activity.runVerification();
                return;
            case 23:
                activity.showPhoneInstructions();
                return;
            case 24:
                activity.setMetricMode("ron_h");
                return;
            case 25:
                activity.setMetricMode("ron_min");
                return;
            case 26:
                // Each vehicle choice (26 ice, 27 ev, 28 manual) saves the type and then returns
                // to setup step 4.
                activity.setVehicleType("ice");
                activity.showSetupStep(4);
                return;
            case 27:
                activity.setVehicleType("ev");
                activity.showSetupStep(4);
                return;
            case 28:
                activity.setVehicleType("manual");
                activity.showSetupStep(4);
                return;
            default:
                // Any code not listed above, including 29 or higher, lands here and selects the
                // phone layout.
                activity.setLayoutMode("phone");
                return;
        }
    }
}
