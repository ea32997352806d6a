package app.license;

import android.content.Context;

import core.AppServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds signed_at and a SHA-256 digest of the request's fields. The digest uses no secret key.
 */
public final class LicenseSigner {

    private LicenseSigner() {
    }

    /**
     * signed_at is put first, so it is one of the sorted key=value pairs that the signature
     * covers; the pairs are joined with '&'.
     */
    public static void sign(Context context, JSONObject json) throws JSONException {
        json.put("signed_at", System.currentTimeMillis());
        List<String> keys = new ArrayList<>();
        Iterator<String> it = json.keys();
        while (it.hasNext()) keys.add(it.next());
        Collections.sort(keys);
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            if (text.length() > 0) text.append('&');
            text.append(key).append('=').append(json.opt(key));
        }
        json.put("signature", AppServices.sha256(text.toString()));
    }
}
