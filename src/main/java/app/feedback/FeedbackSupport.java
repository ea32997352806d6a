/*
 * Builds feedback payloads from the "obletro" preferences and device data, sends them over up to
 * three HTTP transports, and keeps a capped queue of unsent items in the same preferences; the
 * class also holds separate conversion, rounding, text-layout, parsing and deserialization
 * helpers. buildFeedbackPayload produces the JSON. submitFeedback tries postForm against the form
 * API, then Net.postJson, then the public form, and combines earlier results into later ones
 * through mergeWith. buildFeedbackResult and parseFeedbackResponse turn each reply into a
 * FeedbackResult. enqueuePendingFeedback and flushPendingFeedback share the class lock and the
 * "feedback_pending_queue_v3" string. For each queued item, flush calls submitFeedback, then
 * saveTransportStatus, and then markFeedbackSubmitted when the item was confirmed.
 */
package app.feedback;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.icu.text.DecimalFormatSymbols;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.InputType;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.capture.CaptureStats;
import app.capture.FeedbackResult;
import app.device.DeviceUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.MapsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlin.text.CharsKt;
import kotlin.text.MatchGroup;
import kotlin.text.MatchGroupCollection;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

import online.obletro.lite.Net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.feedback.AppCompatTextView;
import stubs.feedback.BlockRunnable;
import stubs.feedback.ByteString;
import stubs.feedback.ColdFlow;
import stubs.feedback.CompletedExceptionally;
import stubs.feedback.CompletionStates;
import stubs.feedback.ContentUriTrigger;
import stubs.feedback.CoroutineStart;
import stubs.feedback.Descriptor;
import stubs.feedback.DeviceDetails;
import stubs.feedback.DispatchException;
import stubs.feedback.FlowBlock;
import stubs.feedback.Logger;
import stubs.feedback.MapBuilder;
import stubs.feedback.MediaType;
import stubs.feedback.MemoizingSupplier;
import stubs.feedback.MetadataList;
import stubs.feedback.NetworkRequestCompat;
import stubs.feedback.NonSerializableMemoizingSupplier;
import stubs.feedback.RegistryEntry;
import stubs.feedback.ScopeCoroutine;
import stubs.feedback.Supplier;
import stubs.feedback.TextMetricsParams;
import stubs.feedback.WorkDatabasePaths;

/**
 * Static helpers for building, sending and queueing feedback in the "obletro" preferences, plus
 * conversion, text-layout and parsing utilities. Abstract members are left to subclasses.
 */
public abstract class FeedbackSupport {

    /**
     * Records a confirmed submission. It stores the payload's version_code (245 when absent), its
     * status (empty when absent) and the current time, and writes an empty string over the last
     * stored error. apply() updates the in-memory preferences at once and writes to disk in the
     * background.
     */
    public static void markFeedbackSubmitted(Context context, JSONObject payload) {
        int version = payload.optInt("version_code", 245);
        context.getSharedPreferences("obletro", Context.MODE_PRIVATE)
                .edit()
                .putInt("feedback_submitted_version_code", version)
                .putString("feedback_last_status", payload.optString("status", ""))
                .putLong("feedback_last_submitted_at", System.currentTimeMillis())
                .putString("feedback_last_error_v3", "")
                .apply();
    }

    /**
     * Values that are already memoizing suppliers are returned as is, and Serializable values go
     * into MemoizingSupplier.
     * A null value reaches requireNonNull and throws NullPointerException.
     */
    public static Supplier wrapSerializable(Supplier value) {
        if (value instanceof NonSerializableMemoizingSupplier || value instanceof MemoizingSupplier) {
            return value;
        }
        if (value instanceof Serializable) {
            return new MemoizingSupplier(value);
        }
        // Any other value goes into a NonSerializableMemoizingSupplier, and its delegate field is
        // set directly.
        NonSerializableMemoizingSupplier wrapper = new NonSerializableMemoizingSupplier();
        Objects.requireNonNull(value);
        wrapper.delegate = value;
        return wrapper;
    }

    /**
     * Merges two strings one character at a time, starting with evenChars, so evenChars must be
     * the same length as oddChars or exactly one longer. Example: "ace" and "bd" give "abcde".
     * "ab" and "abc" throw, because the difference is -1.
     */
    public static String interleave(String evenChars, String oddChars) {
        int lengthCheck = evenChars.length() - oddChars.length();
        if (lengthCheck < 0 || lengthCheck > 1) {
            throw new IllegalArgumentException("Invalid input received");
        }
        StringBuilder sb = new StringBuilder(evenChars.length() + oddChars.length());
        int i = 0;
        while (i < evenChars.length()) {
            sb.append(evenChars.charAt(i));
            // This guards the last step when evenChars is one longer. For "ace" and "bd", i = 2
            // appends only 'e'.
            if (oddChars.length() > i) {
                sb.append(oddChars.charAt(i));
            }
            i++;
        }
        return sb.toString();
    }

    /**
     * Moves the database file and its companion files, one per suffix in
     * WorkDatabasePaths.EXTRA_FILES, from the database directory into the no-backup files
     * directory. The method returns at once when the database file does not exist.
     */
    public static final void migrateWorkDatabase(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        File newDb = context.getDatabasePath("androidx.work.workdb");
        Intrinsics.checkNotNullExpressionValue(newDb, "context.getDatabasePath(WORK_DATABASE_NAME)");
        if (!newDb.exists()) {
            return;
        }
        Logger.get().getClass();
        File oldDb = context.getDatabasePath("androidx.work.workdb");
        Intrinsics.checkNotNullExpressionValue(oldDb, "context.getDatabasePath(WORK_DATABASE_NAME)");
        File oldWorkDir = context.getNoBackupFilesDir();
        Intrinsics.checkNotNullExpressionValue(oldWorkDir, "context.noBackupFilesDir");
        File newDb2 = new File(oldWorkDir, "androidx.work.workdb");
        String[] extraSuffixes = WorkDatabasePaths.EXTRA_FILES;
        // The map is sized for the number of suffixes, with a floor of 16.
        int mapCapacity = MapsKt.mapCapacity(extraSuffixes.length);
        if (mapCapacity < 16) {
            mapCapacity = 16;
        }
        LinkedHashMap extraPaths = new LinkedHashMap(mapCapacity);
        for (String suffix : extraSuffixes) {
            extraPaths.put(new File(oldDb.getPath() + suffix), new File(newDb2.getPath() + suffix));
        }
        Map migrationPaths;
        // With no suffixes, a singleton map holds only the main file. Otherwise the main file is
        // put after the companions, so the LinkedHashMap renames the companions first, in suffix
        // order.
        if (extraPaths.isEmpty()) {
            migrationPaths = Collections.singletonMap(oldDb, newDb2);
        } else {
            migrationPaths = new LinkedHashMap(extraPaths);
            migrationPaths.put(oldDb, newDb2);
        }
        for (Map.Entry entry : (Set<Map.Entry>) migrationPaths.entrySet()) {
            File from = (File) entry.getKey();
            File to = (File) entry.getValue();
            // A missing source is skipped. An existing target does not stop the rename. The
            // renameTo result only chooses a branch, so a failed rename leaves that file in place
            // and the loop goes on to the next entry.
            if (from.exists()) {
                if (to.exists()) {
                    Logger logger = Logger.get();
                    to.toString();
                    logger.getClass();
                }
                if (from.renameTo(to)) {
                    from.toString();
                    to.toString();
                } else {
                    from.toString();
                    to.toString();
                }
                Logger logger = Logger.get();
                String[] suffixes = WorkDatabasePaths.EXTRA_FILES;
                logger.getClass();
            }
        }
    }

    /**
     * Decides confirmation from a server JSON object. A true ok or success flag, a status of ok,
     * success or saved (case-insensitive), or a feedback_id or saved_id key each count. All of
     * them still need http_status in the 2xx range, and it defaults to 200 when missing. Example:
     * {"saved_id":7,"http_status":201} is confirmed, but {"ok":true,"http_status":500} is not.
     */
    public static FeedbackResult parseFeedbackResponse(JSONObject server) {
        int status = server.optInt("http_status", 200);
        boolean ok = server.optBoolean("ok", false) || server.optBoolean("success", false);
        String result = server.optString("status", "");
        ok = ok || "ok".equalsIgnoreCase(result) || "success".equalsIgnoreCase(result) || "saved".equalsIgnoreCase(result);
        boolean saved = server.has("feedback_id") || server.has("saved_id");
        ok = (ok || saved) && status >= 200 && status < 300;
        // message takes precedence over error. When both are blank, a fixed Romanian text is
        // chosen according to ok.
        String msg = server.optString("message", server.optString("error", ""));
        if (msg.trim().isEmpty()) {
            msg = ok ? "Feedback trimis. Mulțumim!" : "Serverul nu a confirmat salvarea.";
        }
        // Tags are empty when confirmed. Otherwise they hold the error field, or
        // "server_not_confirmed" when it is absent. The mode returned here is always "json".
        return new FeedbackResult(ok, msg, status, ok ? "" : server.optString("error", "server_not_confirmed"), "json");
    }

    /**
     * Interprets a raw HTTP body for the given transport mode. A null or blank body is judged on
     * the status alone. A JSON body goes through parseFeedbackResponse with the real status and
     * mode. Any other text falls back to keyword matching.
     */
    public static FeedbackResult buildFeedbackResult(int status, String raw, String mode) {
        String body = raw == null ? "" : raw.trim();
        if (body.isEmpty()) {
            boolean ok = status >= 200 && status < 300;
            return new FeedbackResult(ok, ok ? "Feedback trimis. Mulțumim!" : "", status, ok ? "" : "empty_response", mode);
        }
        try {
            JSONObject parsed = new JSONObject(body);
            // http_status is overwritten with the real code so that parseFeedbackResponse applies
            // its 2xx check to it. The "json" mode in parsedResult is then replaced by the
            // caller's mode.
            parsed.put("http_status", status);
            FeedbackResult parsedResult = parseFeedbackResponse(parsed);
            return new FeedbackResult(parsedResult.confirmed, parsedResult.message, status, parsedResult.tags, mode);
        } catch (Throwable ignored) {
            String lowerBody = body.toLowerCase(Locale.US);
            // Only public_form accepts thank-you or sent style words. Every mode accepts success,
            // salvat, trimis or a body of exactly "ok", and all cases require a 2xx status.
            // Example: status 200 with "Thanks!" is confirmed for public_form but rejected for
            // api_form.
            boolean html = "public_form".equals(mode) && status >= 200 && status < 300
                    && (lowerBody.contains("thank") || lowerBody.contains("mulț") || lowerBody.contains("multum")
                    || lowerBody.contains("sent") || lowerBody.contains("trimis") || lowerBody.contains("salvat")
                    || lowerBody.contains("saved"));
            boolean ok = html || (status >= 200 && status < 300 && (lowerBody.contains("success") || lowerBody.contains("salvat")
                    || lowerBody.contains("trimis") || lowerBody.equals("ok")));
            return new FeedbackResult(ok, ok ? "Feedback trimis. Mulțumim!" : "", status, ok ? "" : "non_json_response", mode);
        }
    }

    /**
     * Sends the payload as a URL-encoded form. Each top-level key is sent with the String.valueOf
     * text of its value, and the whole payload follows as payload_json. Any throwable (bad URL,
     * timeout, I/O error) becomes an unconfirmed result with status -1 and tags
     * "mode:ExceptionSimpleName". The finally block disconnects whenever a connection was opened.
     */
    public static FeedbackResult postForm(String url, JSONObject payload, String mode) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            java.util.Iterator<String> keys = payload.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Nested objects and arrays are encoded as their JSON text through String.valueOf.
                Object value = payload.opt(key);
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
            }
            form.append("&payload_json=").append(URLEncoder.encode(payload.toString(), "UTF-8"));
            byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json, text/plain, */*");
            connection.setRequestProperty("User-Agent", "FeedbackClient/1.0.8 Android");
            connection.setRequestProperty("X-ObleTro-App", "lite");
            connection.setRequestProperty("X-ObleTro-Version", "1.0.8");
            connection.setRequestProperty("X-ObleTro-Package", "online.obletro.lite");
            // Fixed-length streaming needs the exact byte count, so the form is encoded to UTF-8
            // bytes before the length is taken.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            // 2xx and 3xx replies are read from the input stream and all others from the error
            // stream. The error stream may be null, and readStream turns that into an empty body.
            InputStream stream = (status >= 200 && status < 400) ? connection.getInputStream() : connection.getErrorStream();
            return buildFeedbackResult(status, readStream(stream), mode);
        } catch (Throwable t) {
            return new FeedbackResult(false, "", -1, mode + ":" + t.getClass().getSimpleName(), mode);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Works on a duplicate of the buffer, so the caller's position and byte order stay as they
     * were. It walks a big-endian directory of tables, finds the table whose id matches the first
     * constant, and then finds an entry in that table with either of two other ids. It returns a
     * MetadataList rooted at that entry and read little-endian. More than 100 directory records,
     * or no matching entry, throws IOException.
     */
    public static MetadataList readMetadata(MappedByteBuffer buffer) throws IOException {
        ByteBuffer copy = buffer.duplicate();
        copy.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) copy).position(copy.position() + 4);
        int length = copy.getShort() & 0xFFFF;

        if (length > 100) {
            throw new IOException("Cannot read metadata.");
        }

        ((Buffer) copy).position(copy.position() + 6);

        // Offset of the table with the metadata tag, or -1 when there is none.
        long metaOffset = -1L;

        // Each directory record is 16 bytes: an int id, 4 skipped bytes, an unsigned 32-bit offset
        // and 4 more skipped bytes.
        for (int i = 0; i < length; i++) {
            int id = copy.getInt();
            ((Buffer) copy).position(copy.position() + 4);
            long offset = copy.getInt() & 0xFFFFFFFFL;
            ((Buffer) copy).position(copy.position() + 4);

            if (1835365473 == id) {
                metaOffset = offset;
                break;
            }
        }

        if (metaOffset != -1L) {
            // Prepare for reading the metadata.
            ((Buffer) copy).position(copy.position() + (int) (metaOffset - copy.position()));
            ((Buffer) copy).position(copy.position() + 12);
            // After the 12-byte skip, this reads the unsigned entry count. Each entry is three
            // ints: an id, an offset relative to the table start, and an int that is read and
            // ignored.
            long vector = copy.getInt() & 0xFFFFFFFFL;

            for (int i = 0; i < vector; i++) {
                int id = copy.getInt();
                long vectorOffset = copy.getInt() & 0xFFFFFFFFL;
                copy.getInt();

                if (1164798569 == id || 1701669481 == id) {
                    ((Buffer) copy).position((int) (vectorOffset + metaOffset));
                    MetadataList metadata = new MetadataList();
                    copy.order(ByteOrder.LITTLE_ENDIAN);
                    // The int at the current position is a little-endian offset from that position
                    // to the root. Subtracting the root's own int from the root gives the vtable,
                    // whose first short is its size.
                    int root = copy.position() + copy.getInt(copy.position());
                    metadata.buffer = copy;
                    metadata.rootPosition = root;
                    int vtable = metadata.vtablePosition = root - copy.getInt(root);
                    metadata.vtableSize = metadata.buffer.getShort(vtable);
                    return metadata;
                }
            }
        }

        // Cannot find MetaData in the description vector.
        throw new IOException("Cannot read metadata.");
    }

    /**
     * Reads UTF-8 text line by line, joins the lines with '\n', trims the result and closes the
     * stream. A null stream gives an empty string. The 12000-character check runs before each
     * append, so the last line taken can push the result past 12000.
     */
    public static String readStream(InputStream input) throws IOException {
        if (input == null) return "";
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null && out.length() < 12000) {
                if (out.length() > 0) out.append('\n');
                out.append(line);
            }
        }
        return out.toString().trim();
    }

    /**
     * feedback_last_error_v3 is the same key that markFeedbackSubmitted clears. After a confirmed
     * item it therefore ends up empty.
     */
    public static void saveTransportStatus(Context context, FeedbackResult result) {
        context.getSharedPreferences("obletro", Context.MODE_PRIVATE)
                .edit()
                .putInt("feedback_last_http_status", result.httpStatus)
                .putString("feedback_last_transport", result.mode)
                .putString("feedback_last_error_v3", result.tags)
                .putLong("feedback_last_attempt_at", System.currentTimeMillis())
                .apply();
    }

    /**
     * Tries three transports in turn and returns as soon as one is confirmed: the form API, then a
     * JSON post through Net.postJson, then the public form page. Trailing slashes are stripped
     * from each base before the path is added.
     */
    public static FeedbackResult submitFeedback(JSONObject payload) {
        String api = "https://service.example/";
        while (api.endsWith("/")) api = api.substring(0, api.length() - 1);
        FeedbackResult first = postForm(api + "/api/feedback-submit.php", payload, "api_form");
        if (first.confirmed) return first;

        // diagnostics starts as the first result. The JSON attempt's outcome is then combined into
        // it, so the final result also reflects earlier attempts.
        FeedbackResult diagnostics = first;
        String jsonBase = "https://service.example/";
        while (jsonBase.endsWith("/")) jsonBase = jsonBase.substring(0, jsonBase.length() - 1);
        try {
            JSONObject json = Net.postJson(jsonBase + "/api/feedback-submit.php", payload);
            FeedbackResult parsed = parseFeedbackResponse(json);
            if (parsed.confirmed) return parsed.mergeWith(first);
            diagnostics = first.mergeWith(parsed);
        } catch (Throwable t) {
            // A thrown exception adds "json:ExceptionSimpleName" to the first result's tags,
            // separated by '|' when tags already exist. Example: "api_form:SocketTimeoutException"
            // becomes "api_form:SocketTimeoutException|json:IOException".
            String error = "json:".concat(t.getClass().getSimpleName());
            String tags = first.tags;
            if (!error.isEmpty()) {
                tags = tags + (tags.isEmpty() ? "" : "|") + error;
            }
            diagnostics = new FeedbackResult(first.confirmed, first.message, first.httpStatus, tags, first.mode);
        }

        String publicBase = "https://service.example/";
        while (publicBase.endsWith("/")) publicBase = publicBase.substring(0, publicBase.length() - 1);
        // The public form is reached only when neither earlier attempt was confirmed.
        FeedbackResult legacy = postForm(publicBase + "/feedback.php", payload, "public_form");
        if (legacy.confirmed) return legacy.mergeWith(diagnostics);
        return legacy.mergeWith(diagnostics);
    }

    /**
     * A negative height throws. On API 28 and later the platform method is used. Before that, top
     * padding is set to topHeight plus the negative top or ascent metric (top when font padding is
     * included). Example: ascent -20 and topHeight 28 give padding 8. When topHeight does not
     * exceed the metric's size, the padding is left unchanged.
     */
    public static void setFirstBaselineToTopHeight(TextView textView, int topHeight) {
        if (topHeight < 0) {
            throw new IllegalArgumentException();
        }
        if (Build.VERSION.SDK_INT >= 28) {
            textView.setFirstBaselineToTopHeight(topHeight);
        } else {
            Paint.FontMetricsInt fontMetrics = textView.getPaint().getFontMetricsInt();
            int fontMetricsTop = textView.getIncludeFontPadding() ? fontMetrics.top : fontMetrics.ascent;
            if (topHeight > Math.abs(fontMetricsTop)) {
                textView.setPadding(textView.getPaddingLeft(),
                        topHeight + fontMetricsTop,
                        textView.getPaddingRight(),
                        textView.getPaddingBottom());
            }
        }
    }

    /**
     * A negative height throws. Bottom padding becomes bottomHeight minus the descent, or minus
     * the bottom metric when font padding is included. Both metrics are positive. Example: descent
     * 6 and bottomHeight 10 give padding 4. This runs on every API level, and no change is made
     * when bottomHeight is not larger than the metric.
     */
    public static void setLastBaselineToBottomHeight(TextView textView, int bottomHeight) {
        if (bottomHeight < 0) {
            throw new IllegalArgumentException();
        }
        Paint.FontMetricsInt fontMetricsInt = textView.getPaint().getFontMetricsInt();
        int fontMetricsBottom = textView.getIncludeFontPadding()
                ? fontMetricsInt.bottom
                : fontMetricsInt.descent;
        if (bottomHeight > Math.abs(fontMetricsBottom)) {
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(),
                    textView.getPaddingRight(), bottomHeight - fontMetricsBottom);
        }
    }

    /**
     * Runs block with receiver and scope on the calling thread. It either returns the suspension
     * marker or hands the outcome to scope for completion and returns the unboxed value.
     */
    public static final Object runCoroutineOrReturn(ScopeCoroutine scope, ScopeCoroutine receiver, Function2 block) {
        Object result;
        // A dispatch failure is reported to the scope and then rethrown. Any other throwable becomes
        // a CompletedExceptionally result instead of propagating.
        try {
            TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2);
            result = block.invoke(receiver, scope);
        } catch (DispatchException dispatchFailure) {
            scope.makeCompleting(new CompletedExceptionally(dispatchFailure.failure, false));
            throw sneakyThrow(dispatchFailure.failure);
        } catch (Throwable th) {
            result = new CompletedExceptionally(th, false);
        }
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // A suspended block returns the marker unchanged. Otherwise the scope receives the result,
        // and a returned CompletedExceptionally causes its throwable to be rethrown.
        if (result != suspended) {
            Object completion = scope.makeCompletingOnce(result);
            // COMPLETING_WAITING_CHILDREN means the scope cannot finish yet, so the caller gets
            // the suspension marker instead of a value.
            if (completion != CompletionStates.COMPLETING_WAITING_CHILDREN) {
                scope.afterCompletionUndispatched();
                if (completion instanceof CompletedExceptionally) {
                    Throwable failure = ((CompletedExceptionally) completion).cause;
                    throw sneakyThrow(failure);
                }
                // unboxState unwraps the stored completion state into the plain value returned to
                // the caller.
                result = CompletionStates.unboxState(completion);
            } else {
                result = suspended;
            }
        }
        return result;
    }

    /**
     * Ordinals 0 to 5 map to themselves, and any other ordinal throws NoWhenBranchMatchedException.
     */
    public static final int mapState(int state) {
        // The state arrives as its ordinal plus one, with 0 standing for null.
        if (state == 0) {
            throw new NullPointerException("state");
        }
        int ordinal = state - 1;
        if (ordinal == 0) {
            return 0;
        }
        if (ordinal == 1) {
            return 1;
        }
        if (ordinal == 2) {
            return 2;
        }
        if (ordinal == 3) {
            return 3;
        }
        if (ordinal != 4) {
            if (ordinal != 5) {
                throw new NoWhenBranchMatchedException();
            }
            return 5;
        }
        return 4;
    }

    /**
     * A null name fails the Kotlin parameter check before any Descriptor is built.
     */
    public static final Descriptor createDescriptor(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        return new Descriptor(name);
    }

    /**
     * When mask has the bit with value 2 set, daemon is forced to false whatever was passed; the
     * other bits are ignored. The thread invokes block once and is started before this method
     * returns.
     */
    public static void startThread(boolean daemon, String name, Function0 block, int mask) {
        if ((mask & 2) != 0) {
            daemon = false;
        }
        Thread thread = new Thread(block::invoke);
        if (daemon) {
            thread.setDaemon(true);
        }
        thread.setName(name);
        thread.start();
    }

    /**
     * Reads data written with an object stream: an int count and that many transport ints, then an
     * int count and that many capability ints. Any throwable is rethrown unchecked through
     * sneakyThrow. This includes EOF on truncated input and a negative count failing array
     * creation.
     */
    public static final NetworkRequestCompat deserializeNetworkRequest(byte[] bytes) {
        try {
            Intrinsics.checkNotNullParameter(bytes, "bytes");
            // Below API 28, or for empty input, the result wraps null.
            if (Build.VERSION.SDK_INT < 28 || bytes.length == 0) {
                return new NetworkRequestCompat(null);
            }
            ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
            Throwable streamError = null;
            try {
                ObjectInputStream objectStream = new ObjectInputStream(byteStream);
                Throwable readError = null;
                try {
                    int transportsLength = objectStream.readInt();
                    int[] transports = new int[transportsLength];
                    for (int i = 0; i < transportsLength; i++) {
                        transports[i] = objectStream.readInt();
                    }
                    int capabilitiesLength = objectStream.readInt();
                    int[] capabilities = new int[capabilitiesLength];
                    for (int i = 0; i < capabilitiesLength; i++) {
                        capabilities[i] = objectStream.readInt();
                    }
                    // create receives the second array first.
                    return NetworkRequestCompat.create(capabilities, transports);
                } catch (Throwable th) {
                    readError = th;
                    throw th;
                } finally {
                    // closeFinally closes the stream. If a read error is pending, a failure while
                    // closing is added to it as suppressed rather than replacing it.
                    CloseableKt.closeFinally(objectStream, readError);
                }
            } catch (Throwable th) {
                streamError = th;
                throw th;
            } finally {
                CloseableKt.closeFinally(byteStream, streamError);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns an unconfirmed object with a constant error code. Passed to parseFeedbackResponse,
     * it would yield a failure whose message and tags are both that code.
     */
    public static JSONObject diagnosticUploadDisabled() {
        try {
            return new JSONObject().put("ok", false).put("error", "diagnostic_screenshot_uploads_disabled_v234");
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /**
     * The builder is marked read-only even when the shared empty instance is returned in its
     * place.
     */
    public static MapBuilder finishOrEmpty(MapBuilder builder) {
        builder.checkIsMutable();
        builder.isReadOnly = true;
        // An empty builder gives the shared MapBuilder.EMPTY in its place.
        return builder.size > 0 ? builder : MapBuilder.EMPTY;
    }

    /**
     * Each call draws a new random feedback_id, so a queued payload keeps its id through every
     * retry. Many keys repeat the same status, note or answer text.
     */
    public static JSONObject buildFeedbackPayload(Context c, String status, String note, JSONObject diag) throws JSONException {
        SharedPreferences p = c.getSharedPreferences("obletro", Context.MODE_PRIVATE);
        // An empty stored license_key is used as is. email is read only when license_key is
        // absent.
        String key = p.getString("license_key", p.getString("email", ""));
        if (key == null) key = "";
        JSONObject payload = new JSONObject();
        payload.put("feedback_id", UUID.randomUUID().toString());
        payload.put("source", "android_app");
        payload.put("event", "update_feedback");
        payload.put("status", status);
        payload.put("feedback_status", status);
        payload.put("note", note);
        payload.put("feedback_note", note);
        // status and note must be non-null, because trim here and length below would throw on
        // null.
        String normalized = status.trim().toLowerCase(Locale.US);
        // not_works, not_work and does_not_work map to not_work. slow and both only_ statuses map
        // to slow. Any other text, including an empty string, maps to works. Example: " SLOW "
        // gives slow and "The app is slow".
        String simple = "not_works".equals(normalized) || "not_work".equals(normalized) || "does_not_work".equals(normalized)
                ? "not_work"
                : ("slow".equals(normalized) || "only_uber".equals(normalized) || "only_bolt".equals(normalized) ? "slow" : "works");
        // Unlike simple, the answer gives each only_ status its own label.
        String answer = "not_works".equals(normalized) || "not_work".equals(normalized) || "does_not_work".equals(normalized)
                ? "The app does not work"
                : ("slow".equals(normalized) ? "The app is slow" : ("only_uber".equals(normalized) ? "Works only on Uber" : ("only_bolt".equals(normalized) ? "Works only on Bolt" : "The app works")));
        payload.put("answer", answer);
        payload.put("response", answer);
        payload.put("feedback", answer);
        payload.put("feedback_public_status", simple);
        payload.put("feedback_value", simple);
        payload.put("answer_key", simple);
        payload.put("answer_label", answer);
        payload.put("what_add", note);
        // The note is appended after " · " only when it is non-empty.
        payload.put("what_change", "Android app feedback: " + answer + (note.length() > 0 ? " · " + note : ""));
        payload.put("add", note);
        payload.put("change", "Android app feedback: " + answer);
        payload.put("message", note);
        payload.put("comments", note);
        payload.put("device_id", DeviceUtils.getDeviceId(c));
        payload.put("contact", key.trim());
        // When no email is stored, email falls back to the contact key before it is trimmed.
        payload.put("email", p.getString("email", key));
        payload.put("license_key", key.trim());
        payload.put("app_version", "1.0.8");
        payload.put("version_code", 245);
        payload.put("package", c.getPackageName());
        payload.put("platform", "android");
        payload.put("timestamp_ms", System.currentTimeMillis());
        DeviceDetails.addTo(c, payload);
        payload.put("diagnostic", diag);
        return payload;
    }

    /**
     * Empty input returns an empty set without opening any stream. Otherwise the input holds an
     * int count and then, per item, a UTF string parsed as a Uri followed by a boolean. Items are
     * added in read order. Throwables other than IOException are rethrown unchecked through
     * sneakyThrow.
     */
    public static final LinkedHashSet deserializeUris(byte[] bytes) {
        try {
            Intrinsics.checkNotNullParameter(bytes, "bytes");
            LinkedHashSet triggers = new LinkedHashSet();
            if (bytes.length == 0) {
                return triggers;
            }
            ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
            Throwable streamError = null;
            try {
                try {
                    ObjectInputStream objectStream = new ObjectInputStream(byteStream);
                    Throwable readError = null;
                    try {
                        int length = objectStream.readInt();
                        for (int i = 0; i < length; i++) {
                            Uri uri = Uri.parse(objectStream.readUTF());
                            boolean readBoolean = objectStream.readBoolean();
                            Intrinsics.checkNotNullExpressionValue(uri, "uri");
                            triggers.add(new ContentUriTrigger(uri, readBoolean));
                        }
                    } catch (Throwable th) {
                        readError = th;
                        throw th;
                    } finally {
                        CloseableKt.closeFinally(objectStream, readError);
                    }
                } catch (IOException e) {
                    // Keep whatever was read before the stream failed.
                    e.printStackTrace();
                }
            } catch (Throwable th) {
                streamError = th;
                throw th;
            } finally {
                CloseableKt.closeFinally(byteStream, streamError);
            }
            return triggers;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The format call runs only when the prefixed tag is loggable at DEBUG. The same 14-character
     * tag limit as in logError applies.
     */
    public static void logDebug(String tag, String format, Object arg) {
        if (Log.isLoggable("TRuntime.".concat(tag), Log.DEBUG)) {
            String.format(format, arg);
        }
    }

    /**
     * Handler.post always queues the task, so it runs later on the main thread, even when this is
     * called from the main thread.
     */
    public static void postToMainThread(FlowBlock task, boolean flag, String name) {
        new Handler(Looper.getMainLooper()).post(new BlockRunnable(1, task, name, flag));
    }

    /**
     * Divides n by d with the given rounding. Java's truncating division is taken first, and an
     * exact division returns early for every mode.
     */
    public static int divideRounded(int n, int d, RoundingMode roundingMode) {
        roundingMode.getClass();
        if (d == 0) {
            throw new ArithmeticException("/ by zero");
        }
        int quotient = n / d;
        int remainder = n - (d * quotient);
        if (remainder == 0) {
            return quotient;
        }
        // signum is +1 when n and d have the same sign and -1 otherwise, taken from the sign bit
        // of n ^ d. Example: n = -7 and d = 2 give quotient -3, remainder -1 and signum -1. FLOOR
        // then gives -4, CEILING -3 and UP -4.
        int signum = ((n ^ d) >> 31) | 1;
        switch (roundingMode) {
            // Exact results have already returned, so this case always throws.
            case UNNECESSARY:
                if (remainder != 0) {
                    throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
                }
                return quotient;
            case DOWN:
                return quotient;
            case FLOOR:
                return signum >= 0 ? quotient : quotient - 1;
            case UP:
                return quotient + signum;
            case CEILING:
                return signum <= 0 ? quotient : quotient + 1;
            case HALF_DOWN:
            case HALF_UP:
            case HALF_EVEN:
                int abs = Math.abs(remainder);
                // comparison weighs |remainder| against the distance to the next multiple of d.
                // Example: n = 7 and d = 2 give 1 - (2 - 1) = 0, a tie. HALF_UP then gives 4,
                // HALF_DOWN 3, and HALF_EVEN 4 because 3 is odd.
                int comparison = abs - (Math.abs(d) - abs);
                if (comparison == 0) {
                    if (roundingMode != RoundingMode.HALF_UP) {
                        return (roundingMode == RoundingMode.HALF_EVEN && (quotient & 1) != 0) ? quotient + signum : quotient;
                    }
                    return quotient + signum;
                }
                if (comparison <= 0) {
                    return quotient;
                }
                return quotient + signum;
            default:
                throw new AssertionError();
        }
    }

    public static void logError(String tag, String message, Exception exception) {
        String fullTag = "TRuntime.".concat(tag);
        // The "TRuntime." prefix is 9 chars. On API 23 and below, isLoggable throws for tags over
        // 23 chars, so tag must stay within 14.
        if (Log.isLoggable(fullTag, Log.ERROR)) {
            Log.e(fullTag, message, exception);
        }
    }

    /**
     * Keeps only the last 9 stored items and appends the new one, so after each call the queue
     * holds at most 10 and the oldest are dropped first. Example: with 12 stored, startIndex is 3,
     * and items 3 to 11 plus the new one are kept. Unreadable stored text starts an empty queue,
     * and entries that are not objects are dropped. The class lock is shared with
     * flushPendingFeedback.
     */
    public static synchronized void enqueuePendingFeedback(Context context, JSONObject feedbackPayload) {
        SharedPreferences preferences = context.getSharedPreferences("obletro", Context.MODE_PRIVATE);
        JSONArray pendingArray;
        try {
            pendingArray = new JSONArray(preferences.getString("feedback_pending_queue_v3", "[]"));
        } catch (Throwable ignored) {
            pendingArray = new JSONArray();
        }
        JSONArray updatedArray = new JSONArray();
        int startIndex = Math.max(0, pendingArray.length() - 9);
        for (int index = startIndex; index < pendingArray.length(); index++) {
            JSONObject item = pendingArray.optJSONObject(index);
            if (item != null) {
                updatedArray.put(item);
            }
        }
        updatedArray.put(feedbackPayload);
        preferences.edit()
                .putString("feedback_pending_queue_v3", updatedArray.toString())
                .putInt("feedback_queued_version_code", 245)
                .putLong("feedback_last_queued_at", System.currentTimeMillis())
                .apply();
    }

    /**
     * Builds a C-style escaped string. Common control characters, the double quote, the apostrophe
     * and the backslash get named escapes. Printable ASCII is copied as is, and every other byte
     * becomes a backslash with three octal digits.
     */
    public static String escapeBytes(ByteString byteString) {
        StringBuilder sb = new StringBuilder(byteString.size());
        for (int i = 0; i < byteString.size(); i++) {
            byte byteAt = byteString.byteAt(i);
            switch (byteAt) {
                case View.TEXT_DIRECTION_FIRST_STRONG_RTL:
                    sb.append("\\a");
                    break;
                case 8:
                    sb.append("\\b");
                    break;
                case 9:
                    sb.append("\\t");
                    break;
                case 10:
                    sb.append("\\n");
                    break;
                case 11:
                    sb.append("\\v");
                    break;
                case 12:
                    sb.append("\\f");
                    break;
                case 13:
                    sb.append("\\r");
                    break;
                case 34:
                    sb.append("\\\"");
                    break;
                case 39:
                    sb.append("\\'");
                    break;
                case 92:
                    sb.append("\\\\");
                    break;
                default:
                    // Bytes are signed, so values 128 to 255 arrive negative and fail the
                    // printable check. The masks keep only the low bits after >>>, so the octal
                    // digits still come out right. Example: byte 0xC8 (-56) gives \310.
                    if (byteAt < 32 || byteAt > 126) {
                        sb.append('\\');
                        sb.append((char) (((byteAt >>> 6) & 3) + 48));
                        sb.append((char) (((byteAt >>> 3) & 7) + 48));
                        sb.append((char) ((byteAt & 7) + 48));
                    } else {
                        sb.append((char) byteAt);
                    }
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Performs network calls on the calling thread, so it must not run on the main thread. It
     * holds the class lock, so feedback queued meanwhile waits and is not overwritten.
     * Confirmed items leave the queue; unconfirmed ones stay in their original order. The
     * transport status is saved after every attempt, so the stored values reflect the last item
     * tried.
     */
    public static synchronized void flushPendingFeedback(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("obletro", Context.MODE_PRIVATE);
        JSONArray pendingArray;
        try {
            pendingArray = new JSONArray(preferences.getString("feedback_pending_queue_v3", "[]"));
        } catch (Throwable ignored) {
            pendingArray = new JSONArray();
        }
        // An empty or unreadable queue returns without rewriting the preferences.
        if (pendingArray.length() == 0) return;
        JSONArray stillPending = new JSONArray();
        for (int index = 0; index < pendingArray.length(); index++) {
            JSONObject item = pendingArray.optJSONObject(index);
            // Entries that are not objects are skipped, so they are absent from the rewritten
            // queue.
            if (item == null) continue;
            FeedbackResult result = submitFeedback(item);
            saveTransportStatus(context, result);
            if (result.confirmed) {
                markFeedbackSubmitted(context, item);
            } else {
                stillPending.put(item);
            }
        }
        // The whole stored queue is replaced by the unconfirmed items. When every item was
        // confirmed, it becomes "[]".
        preferences.edit().putString("feedback_pending_queue_v3", stillPending.toString()).apply();
    }

    /**
     * Matches type/subtype at the start with MediaType.TYPE_SUBTYPE and lowercases both with
     * Locale.ROOT. It then matches MediaType.PARAMETER repeatedly, each time from the end of the
     * previous match, until the string is used up. Parameters are collected as a flat name, value
     * array. Any remainder that does not match throws. Parameter names keep their original case.
     */
    public static MediaType parseMediaType(String mediaType) {
        Intrinsics.checkNotNullParameter(mediaType, "<this>");
        MatchResult matchResult = MediaType.TYPE_SUBTYPE.matchAt(mediaType, 0);
        if (matchResult == null) {
            throw new IllegalArgumentException("No subtype found for: \"" + mediaType + '\"');
        }
        String group = matchResult.getGroupValues().get(1);
        Locale locale = Locale.ROOT;
        String type = group.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(type, "toLowerCase(...)");
        String subtype = matchResult.getGroupValues().get(2).toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(subtype, "toLowerCase(...)");
        ArrayList parameters = new ArrayList();
        int end = matchResult.getRange().getLast() + 1;
        while (end < mediaType.length()) {
            MatchResult parameterMatch = MediaType.PARAMETER.matchAt(mediaType, end);
            if (parameterMatch == null) {
                String substring = mediaType.substring(end);
                Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                throw new IllegalArgumentException(("Parameter is not formatted correctly: \"" + substring + "\" for: \"" + mediaType + '\"').toString());
            }
            MatchGroupCollection groups = parameterMatch.getGroups();
            MatchGroup nameGroup = groups.get(1);
            String name = nameGroup != null ? nameGroup.getValue() : null;
            // A match without a name group is stepped over without adding a parameter.
            if (name == null) {
                end = parameterMatch.getRange().getLast() + 1;
            } else {
                MatchGroup valueGroup = groups.get(2);
                String value = valueGroup != null ? valueGroup.getValue() : null;
                // Group 2 is tried first. When it is absent, group 3 is required to be present.
                if (value == null) {
                    MatchGroup tokenGroup = groups.get(3);
                    Intrinsics.checkNotNull(tokenGroup);
                    value = tokenGroup.getValue();
                } else if (value.length() > 0 && CharsKt.equals(value.charAt(0), '\'', false) && value.length() > 0 && CharsKt.equals(value.charAt(StringsKt.getLastIndex(value)), '\'', false) && value.length() > 2) {
                    value = value.substring(1, value.length() - 1);
                    Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                }
                parameters.add(name);
                parameters.add(value);
                end = parameterMatch.getRange().getLast() + 1;
            }
        }
        return new MediaType(mediaType, type, subtype, (String[]) parameters.toArray(new String[0]));
    }

    /**
     * An empty list throws NoSuchElementException. Otherwise the element at size - 1 is returned.
     */
    public static Object lastElement(List list) {
        if (list instanceof List) {
            if (list.isEmpty()) {
                throw new NoSuchElementException();
            }
            return list.get(list.size() - 1);
        }
        java.util.Iterator it = list.iterator();
        Object last;
        do {
            last = it.next();
        } while (it.hasNext());
        return last;
    }

    /**
     * Uses the application context when there is one and falls back to the given context
     * otherwise.
     */
    public static SharedPreferences getMessagingPreferences(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            context = appContext;
        }
        return context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    /**
     * On API 28 and later, this wraps the view's own params. Below that, it copies the view's
     * paint, breaks and hyphenation. Password fields force LTR. Otherwise the view's text
     * direction setting picks the heuristic, which starts as FIRSTSTRONG_LTR.
     */
    public static TextMetricsParams createTextParamsCompat(AppCompatTextView textView) {
        int breakStrategy;
        int hyphenationFrequency;
        if (Build.VERSION.SDK_INT >= 28) {
            return new TextMetricsParams(textView.getTextMetricsParams());
        }
        TextPaint textPaint = new TextPaint(textView.getPaint());
        TextDirectionHeuristic textDir = TextDirectionHeuristics.FIRSTSTRONG_LTR;
        breakStrategy = textView.getBreakStrategy();
        hyphenationFrequency = textView.getHyphenationFrequency();
        if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
            textDir = TextDirectionHeuristics.LTR;
        } else if (Build.VERSION.SDK_INT >= 28 && (textView.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE) {
            byte directionality = Character.getDirectionality(DecimalFormatSymbols.getInstance(textView.getTextLocale()).getDigitStrings()[0].codePointAt(0));
            textDir = (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR;
        } else {
            boolean isRtl = textView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            switch (textView.getTextDirection()) {
                case View.TEXT_DIRECTION_ANY_RTL:
                    textDir = TextDirectionHeuristics.ANYRTL_LTR;
                    break;
                case View.TEXT_DIRECTION_LTR:
                    textDir = TextDirectionHeuristics.LTR;
                    break;
                case View.TEXT_DIRECTION_RTL:
                    textDir = TextDirectionHeuristics.RTL;
                    break;
                case View.TEXT_DIRECTION_LOCALE:
                    textDir = TextDirectionHeuristics.LOCALE;
                    break;
                case View.TEXT_DIRECTION_FIRST_STRONG_LTR:
                    break;
                case View.TEXT_DIRECTION_FIRST_STRONG_RTL:
                    textDir = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    break;
                // FIRST_STRONG_LTR keeps FIRSTSTRONG_LTR. Unlisted values switch to FIRSTSTRONG_RTL only
                // when the layout direction is RTL.
                default:
                    if (isRtl) textDir = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    break;
            }
        }
        return new TextMetricsParams(textPaint, textDir, breakStrategy, hyphenationFrequency);
    }

    /**
     * Converts stored codes: 0 maps to 1 and 1 maps to 2. Any other value throws.
     */
    public static final int toBackoffPolicy(int value) {
        if (value == 0) {
            return 1;
        }
        if (value == 1) {
            return 2;
        }
        throw new IllegalArgumentException("Could not convert " + value + " to BackoffPolicy");
    }

    /**
     * 0 to 4 map to 1 to 5. 5 maps to 6 only on API 30 and later and throws on older releases, as
     * does any other value.
     */
    public static final int toNetworkType(int value) {
        if (value == 0) {
            return 1;
        }
        if (value == 1) {
            return 2;
        }
        if (value == 2) {
            return 3;
        }
        if (value == 3) {
            return 4;
        }
        if (value != 4) {
            if (Build.VERSION.SDK_INT >= 30 && value == 5) {
                return 6;
            }
            throw new IllegalArgumentException("Could not convert " + value + " to NetworkType");
        }
        return 5;
    }

    /**
     * 0 maps to 1 and 1 maps to 2. Any other value throws.
     */
    public static final int toOutOfQuotaPolicy(int value) {
        if (value == 0) {
            return 1;
        }
        if (value == 1) {
            return 2;
        }
        throw new IllegalArgumentException("Could not convert " + value + " to OutOfQuotaPolicy");
    }

    /**
     * Shifts codes 0 to 5 up by one, giving 1 to 6. Any other value throws.
     */
    public static final int toWorkState(int value) {
        if (value == 0) {
            return 1;
        }
        if (value == 1) {
            return 2;
        }
        if (value == 2) {
            return 3;
        }
        if (value == 3) {
            return 4;
        }
        if (value == 4) {
            return 5;
        }
        if (value == 5) {
            return 6;
        }
        throw new IllegalArgumentException("Could not convert " + value + " to State");
    }

    public static ColdFlow collectFlow(CoroutineContext context, Function2 block) {
        CoroutineStart defaultStart = CoroutineStart.DEFAULT;
        Intrinsics.checkNotNullParameter(context, "context");
        return new ColdFlow(new FlowBlock(context, defaultStart, block));
    }

    /**
     * The returned list is immutable with exactly one element, and it may hold null.
     */
    public static List singletonListOf(Object value) {
        List singletonList = Collections.singletonList(value);
        Intrinsics.checkNotNullExpressionValue(singletonList, "singletonList(...)");
        return singletonList;
    }

    /**
     * Base-2 logarithm of a positive x with rounding. DOWN and FLOOR take the index of the highest
     * set bit. UP and CEILING take the highest set bit of x - 1, plus one. Example: x = 5 gives 2
     * for FLOOR and 3 for CEILING. x = 1 gives 0 for both.
     */
    public static int log2Rounded(int x, RoundingMode roundingMode) {
        if (x <= 0) {
            throw new IllegalArgumentException(new StringBuilder(27).append("x (").append(x).append(") must be > 0").toString());
        }
        switch (roundingMode) {
            case UNNECESSARY:
                if (!((x > 0) & ((x - 1 & x) == 0))) {
                    throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
                }
                // An exact power of two rounds like DOWN.
            case DOWN:
            case FLOOR:
                return 31 - Integer.numberOfLeadingZeros(x);
            case UP:
            case CEILING:
                return 32 - Integer.numberOfLeadingZeros(x - 1);
            case HALF_DOWN:
            case HALF_UP:
            case HALF_EVEN:
                int leadingZeros = Integer.numberOfLeadingZeros(x);
                // The half modes add one to the floor result when the difference between the
                // shifted constant and x is negative, as read from its sign bit through >>> 31.
                return (31 - leadingZeros) + (~(~((-1257966797 >>> leadingZeros) - x)) >>> 31);
            default:
                throw new AssertionError();
        }
    }

    public static String buildDeviceKey(String deviceId, CaptureStats stats) {
        // Characters outside [a-zA-Z0-9._-] become '-'. A null id becomes "device" and a null
        // platform "unknown". "ab:cd" with "a b" gives "ab-cd-a-b-245-<millis>".
        String safeDeviceId = deviceId == null ? "device" : deviceId.replaceAll("[^a-zA-Z0-9._-]", "-");
        // stats must be non-null. Only its platform field may be null.
        String safePlatform = stats.platform == null ? "unknown" : stats.platform.replaceAll("[^a-zA-Z0-9._-]", "-");
        return safeDeviceId + "-" + safePlatform + "-245-" + System.currentTimeMillis();
    }

    public abstract void setMuted(boolean muted);

    public abstract List getValues(String key, List defaultValues);

    public abstract void attachEntries(RegistryEntry entry, Set availableEntries);

    public abstract int getIndex(RegistryEntry entry);

    public abstract void setDismissed(boolean dismissed);

    public abstract InputFilter[] filterInputs(InputFilter[] inputFilterArr);

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable propagates with its real type. Callers
        // write throw sneakyThrow(...) only so the compiler sees that control ends there.
        throw (T) thrown;
    }
}
