/*
 * Sends a JSON object by HTTP POST and returns the server's reply as a JSONObject, always adding
 * the status code under http_status so callers can tell success from failure even when the body is
 * empty or not JSON. The body is encoded once up front so its exact byte length can fix the
 * streaming mode. The connection is disconnected in the finally block on every path, including
 * thrown IOExceptions.
 */
package online.obletro.lite;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON over HTTP. Network errors are thrown to the caller.
 */
public final class Net {

    private Net() {
    }

    /**
     * Posts the object as UTF-8 JSON and returns the reply parsed as an object with http_status
     * added. A reply that is not a JSON object gives {} with http_status.
     */
    public static JSONObject postJson(String url, JSONObject json) throws IOException, JSONException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Timeouts are in milliseconds: 12 s to connect and 15 s for each read.
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            // The fixed length must be the byte count, not the character count; with multibyte
            // UTF-8 text the two differ.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            // Codes 200 to 399 are read from the normal stream and the rest from the error stream,
            // because getInputStream throws for error codes. getErrorStream can return null when
            // there is no body, which the null check below handles.
            InputStream stream = status >= 200 && status < 400 ? connection.getInputStream() : connection.getErrorStream();
            StringBuilder text = new StringBuilder();
            if (stream != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line terminators, so '\n' keeps lines apart; the trim
                        // below removes the trailing one.
                        text.append(line).append('\n');
                    }
                }
            }
            JSONObject reply;
            try {
                // Empty text, such as from a null stream, also throws here and so yields {}, as
                // does a JSON array.
                reply = new JSONObject(text.toString().trim());
            } catch (JSONException notJson) {
                reply = new JSONObject();
            }
            // Overwrites any http_status field the server itself sent.
            reply.put("http_status", status);
            return reply;
        } finally {
            connection.disconnect();
        }
    }
}
