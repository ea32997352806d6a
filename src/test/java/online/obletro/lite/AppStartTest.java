/*
 * Runs MainActivity under Robolectric and checks two effects of startup. A first launch shows the
 * licence screen with its key and email fields. The application also sends a push-token
 * registration to StubServers, and the "obletro" preferences then record it. find is a shared
 * depth-first text search that LicenceAccountTest imports.
 */
package online.obletro.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.device.DeviceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.StubServers;

/** The app starts as Android starts it, and registers its push token. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Returns the first TextView, in depth-first order, whose text starts with the given prefix,
     * or null. Matching a prefix lets a test name a label whose text goes on.
     */
    static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void freshInstallStartsOnTheLicenceScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains work posted during setup so the first screen is fully built before it is
        // searched.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getApplication() instanceof ObleTroApp);
        View root = activity.getWindow().getDecorView();
        assertNotNull(find(root, "Licență ObleTro"));
        assertNotNull(find(root, "Verifică"));
        assertNotNull(activity.licenseKeyInput);
        assertNotNull(activity.emailInput);
    }

    @Test
    public void pushTokenIsRegisteredAtAppStart() throws Exception {
        StubServers.start();
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("obletro", Context.MODE_PRIVATE);
        String deviceId = DeviceUtils.getDeviceId(app);
        // The token task's result reaches ObleTroApp's listener on the main looper.
        JSONObject registration = null;
        // Polls for up to 15 s, idling each pass, because the registration runs on real background
        // threads.
        long until = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < until && !prefs.getBoolean("fcm_token_registered_ok", false)) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Keeps the last recorded request whose device_id is this device's; index 2 of each entry
        // holds its JSON body.
        for (String[] kept : StubServers.pushTokens) {
            JSONObject body = new JSONObject(kept[2]);
            if (deviceId.equals(body.optString("device_id"))) registration = body;
        }
        assertNotNull(registration);
        assertEquals("init", registration.getString("reason"));
        assertTrue(registration.getString("token").length() > 0);
        // After a successful send the preferences hold the status, a 64-character hash and the
        // topic subscription flag.
        assertEquals("registered", prefs.getString("fcm_token_register_status", ""));
        assertEquals(64, prefs.getString("fcm_token_hash", "").length());
        assertTrue(prefs.getBoolean("fcm_topic_updates_subscribed", false));
    }
}
