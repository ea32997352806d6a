/*
 * Exposes the chosen city to WebView JavaScript from the "selected_city" preference, with a fixed
 * default when prefs is null or the key is absent.
 */
package app.capture;

public final class CityJsBridge {
    public final online.obletro.lite.MainActivity activity;
    public CityJsBridge(online.obletro.lite.MainActivity activity) { this.activity = activity; }
    @android.webkit.JavascriptInterface public String getSelectedCity() { return activity.prefs != null ? activity.prefs.getString("selected_city", "București") : "București"; }
}
