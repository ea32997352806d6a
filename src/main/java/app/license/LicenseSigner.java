package app.license;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
    public static void sign(Context context, JSONObject json) throws JSONException, NoSuchAlgorithmException {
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
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b));
        json.put("signature", hex.toString());
    }
}
