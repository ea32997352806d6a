/*
 * Draws a ride summary card. bind() turns raw strings into display fields, and onDraw() paints
 * them in a fixed 650x590 design space that is scaled to the view. Values are kept as
 * comma-decimal strings, and parseNumber turns them back into doubles where arithmetic is needed,
 * such as for profit. The route text is scanned with substring and regex helpers to choose the
 * route badge, the live estimate line and the drop-off address. bind calls invalidate, so the next
 * draw uses the new state, and onMeasure keeps the design aspect ratio so the scaling does not
 * stretch.
 */
package app.capture;

import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import formatting.CurrencyFormatter;
import ridetextformatter.StringFormatter;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RideCardView extends View {
    /**
     * Shared by all shape drawing, so each block sets style and colour before drawing, and blocks
     * that switch to STROKE set FILL back afterwards so the next block starts filled.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reset at the start of every drawText and measureText call, so no size, colour or alignment
     * carries over from one text run to the next.
     */
    public final FlaggedPaint textPaint = new FlaggedPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Every coordinate in onDraw is in these units, and onMeasure derives the view height from
     * their ratio.
     */
    private static final float BASE_W = 650f;
    private static final float BASE_H = 590f;

    public RideCardView(ContextWrapper context) {
        super(context);
        Color.rgb(11, 14, 24);
        Color.rgb(239, 181, 33);
        // The outer card shadow in onDraw comes from setShadowLayer on a shape, which older
        // hardware-accelerated canvases draw only for text, so the view renders in a software
        // layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * These sample values let the card render before bind is called, and bind falls back to the
     * same defaults when its input is blank; decimals use a comma.
     */
    public String totalKm = "8,0";
    public String minutes = "19";
    public String kmRate = "2,45";
    public String hourRate = "98,40";
    public String minRate = "6,90";
    public String profitStatus = "PROFITABILĂ";
    public String revenue = "25,42";
    public String expenses = "10,68";
    public String routeSource = "TomTom";
    public String routeText = "";
    /**
     * After bind this holds exactly one of "ron_h", "ron_km" or "ron_min", and it decides both the
     * large headline rate and which two rates fill the stat cards.
     */
    public String rateMode = "ron_h";

    public final int backgroundColor = Color.rgb(20, 22, 33);
    public final int borderColor = Color.rgb(92, 93, 111);
    public final int dividerColor = Color.rgb(47, 52, 68);
    public final int accentColor = Color.rgb(70, 138, 255);
    public final int highlightColor = Color.rgb(254, 195, 33);
    public final int textColor = Color.rgb(235, 235, 238);
    public final int mutedColor = Color.rgb(158, 158, 166);
    public final int gridColor = Color.rgb(56, 58, 72);
    public final int cardColor = Color.rgb(22, 27, 39);
    public final int positiveColor = Color.rgb(28, 168, 80);
    public final int negativeColor = Color.rgb(224, 65, 65);
    public final int warningColor = Color.rgb(255, 178, 67);
    public final int whiteColor = Color.rgb(255, 255, 255);
    public final int darkTextColor = Color.rgb(25, 23, 33);

    public void bind(
            String totalKm,
            String minutes,
            String kmRate,
            String hourRate,
            String minRate,
            String profitStatus,
            String tollCost,
            String standTime,
            String revenue,
            String expenses,
            String baseFare,
            String routeSource,
            String metricMode,
            String routeText
    ) {
        this.totalKm = cleanValue(totalKm, "8,0");
        this.minutes = cleanValue(minutes, "19");
        this.kmRate = cleanValue(kmRate, "2,45");
        this.hourRate = cleanValue(hourRate, "98,40");
        this.minRate = cleanValue(minRate, "6,90");

        // The free-text status collapses to one of three fixed labels, and the loss words are
        // checked first; for example "refuzat" becomes "REFUZAT", which contains REFUZ and gives
        // "NEPROFITABILĂ", while "ok" gives "AȘA ȘI AȘA", and anything else, including blank,
        // stays "PROFITABILĂ".
        String status = "PROFITABILĂ";
        if (profitStatus != null && !profitStatus.trim().isEmpty()) {
            String up = profitStatus.trim().toUpperCase();
            if (up.contains("NEPROFIT") || up.contains("REFUZ") || up.contains("SLAB")) status = "NEPROFITABILĂ";
            else if (up.contains("AȘA") || up.contains("ASA") || up.contains("OK") || up.contains("MEDIU")) status = "AȘA ȘI AȘA";
        }
        this.profitStatus = status;

        cleanValue(tollCost, "3,2");
        cleanValue(standTime, "5");
        this.revenue = cleanValue(revenue, "25,42");
        this.expenses = cleanValue(expenses, "10,68");
        cleanValue(baseFare, "8,0");
        // A blank or null source becomes "TomTom"; onDraw later maps this value to a provider
        // label.
        this.routeSource = routeSource == null || routeSource.trim().isEmpty() ? "TomTom" : routeSource.trim();
        this.routeText = routeText == null ? "" : routeText.trim();

        // Spaces are removed and "/" or "-" become "_" before the match, so "RON / km" becomes
        // "ron_km" and "min-ron" becomes "min_ron", which maps to "ron_min"; null or any unknown
        // text ends as "ron_h".
        String mode = metricMode == null ? "ron_h" : metricMode.trim().toLowerCase(Locale.US)
                .replace(" ", "")
                .replace("/", "_")
                .replace("-", "_");
        if (mode.equals("ron_km") || mode.equals("ronkm") || mode.equals("km_ron") || mode.equals("kmron")) mode = "ron_km";
        else if (mode.equals("ron_min") || mode.equals("ronmin") || mode.equals("min_ron") || mode.equals("minron") || mode.equals("ron_m") || mode.equals("ronm")) mode = "ron_min";
        else mode = "ron_h";
        this.rateMode = mode;
        // Schedules a redraw so onDraw reads the new fields.
        invalidate();
    }

    /**
     * Unit words are removed anywhere in the string, and the longer forms come first, so "lei/km"
     * goes as a whole instead of leaving a stray "/" behind once "lei" and "km" are removed. For
     * example "12.5 lei/km" becomes "12.5" and then "12,5". Input that is blank, or that is made
     * only of unit words, returns the fallback.
     */
    public static String cleanValue(String value, String fallback) {
        if (value == null || value.trim().isEmpty()) return fallback;
        String clean = value.replace("lei/km", "").replace("lei/h", "").replace("lei/min", "").replace("lei", "").replace("RON", "").replace("ron", "").replace("km", "").replace("min", "").trim();
        return clean.isEmpty() ? fallback : clean.replace('.', ',');
    }

    /**
     * The dash placeholder gets a fixed "— RON" string; every other value goes through
     * CurrencyFormatter.concat with the " RON" suffix.
     */
    public static String formatRon(String value) {
        if ("—".equals(value)) return "— RON";
        return CurrencyFormatter.concat(value, " RON");
    }

    /**
     * Both strings go through parseNumber, and if either cannot be parsed the result is "—". A
     * loss is clamped to zero, so "25,42" minus "10,68" gives "14,74", while expenses above
     * revenue give "0,00".
     */
    public String computeProfit() {
        double rev = parseNumber(revenue);
        double exp = parseNumber(expenses);
        if (Double.isNaN(rev) || Double.isNaN(exp)) return "—";
        double profit = Math.max(0.0, rev - exp);
        return String.format(Locale.US, "%.2f", profit).replace('.', ',');
    }

    /**
     * The lower-cased route text must mention "tomtom" and must contain none of the searching or
     * failure words. So "TomTom 19 min · 8 km" counts as active, while "TomTom searching" does
     * not.
     */
    public boolean isTomTomActive() {
        String r = routeText == null ? "" : routeText.toLowerCase(Locale.US);
        if (!r.contains("tomtom")) return false;
        return !(r.contains("searching") || r.contains("cauta") || r.contains("caută") || r.contains("gps lipsa") || r.contains("no route") || r.contains("not ok") || r.contains("exception"));
    }

    /**
     * Only these exact phrases match, so "TomTom: searching", with a colon, is not treated as
     * searching. Each phrase holds a word that isTomTomActive rejects, so the two checks are never
     * true together.
     */
    public boolean isTomTomSearching() {
        String r = routeText == null ? "" : routeText.toLowerCase(Locale.US);
        return r.contains("tomtom searching") || r.contains("tomtom cauta") || r.contains("tomtom caută");
    }

    public void ensureTotalKm() {
        double km = findNumberAfter("min", "km");
        if (Double.isNaN(km)) km = findNumberAfter("tomtom", "km");
        if (!Double.isNaN(km)) {
            return;
        }
        parseNumber(totalKm);
    }

    // Finds the first "<number> <unit>" in the route text from the anchor on (or from the start if the anchor is missing).
    public double findNumberAfter(String anchor, String unit) {
        try {
            String r = routeText == null ? "" : routeText;
            String lower = r.toLowerCase(Locale.US);
            int start = lower.indexOf(anchor.toLowerCase(Locale.US));
            String part = start >= 0 ? r.substring(start) : r;
            // Pattern.quote makes the unit match as literal text even if it holds regex
            // characters.
            Pattern p = Pattern.compile("([0-9]+(?:[,.][0-9]+)?)\\s*" + Pattern.quote(unit), Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(part);
            if (m.find()) return parseNumber(m.group(1));
        } catch (Exception ignored) {
        }
        return Double.NaN;
    }

    /**
     * A comma becomes a dot and units are removed before parsing, so "98,40" gives 98.4 but
     * "1.234,5" becomes "1.234.5" and gives NaN. Null input, "—" and any other text that does not
     * parse also give NaN, because every exception is caught.
     */
    public static double parseNumber(String in) {
        try {
            String s = in.replace(',', '.').replace("RON", "").replace("km", "").replace("min", "").trim();
            return Double.parseDouble(s);
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    // Returns the value after " · key " or "key:" up to the next " · " separator.
    public static String extractField(String text, String key) {
        try {
            String lower = text.toLowerCase(Locale.US);
            int start = lower.indexOf(" · " + key.toLowerCase(Locale.US) + " ");
            if (start >= 0) start = start + 3;
            if (start < 0) start = lower.indexOf(key.toLowerCase(Locale.US) + ":");
            if (start < 0) return "";
            String rest = text.substring(start).replaceFirst("(?i)^" + key + "[: ]+", "").trim();
            int end = rest.indexOf(" · ");
            if (end > 0) rest = rest.substring(0, end).trim();
            return rest.trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Every text style property is set again on each call, because textPaint is shared with
     * measureText and reset first.
     */
    public void drawText(Canvas canvas, String text, float x, float y, float size, int color, boolean bold, Paint.Align align) {
        textPaint.reset();
        textPaint.setAntiAlias(true);
        textPaint.setColor(color);
        textPaint.setTextSize(size);
        textPaint.setTextAlign(align);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL));
        canvas.drawText(text, x, y, textPaint);
    }

    /**
     * Text is always measured in bold, so the widths match text drawn with bold set to true, which
     * covers every measured string in onDraw.
     */
    public float measureText(String text, float size) {
        textPaint.reset();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(size);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        return textPaint.measureText(text);
    }

    /**
     * The size drops by 1.5 until the text fits or the size is 15 or less. Starting at 26, the
     * steps are 24.5, 23 and so on down to 15.5 and then 14, so the text can still overflow
     * maxWidth at the smallest size. Null is drawn as "".
     */
    public void drawFittedText(Canvas canvas, String text, float x, float y, float maxSize, int color, Paint.Align align, float maxWidth) {
        String safe = text == null ? "" : text;
        float size = maxSize;
        while (size > 15f && measureText(safe, size) > maxWidth) {
            size -= 1.5f;
        }
        drawText(canvas, safe, x, y, size, color, true, align);
    }

    /**
     * The divider spans x 42 to 608 in design units, and the style returns to FILL for whichever
     * drawing comes next.
     */
    public void drawDivider(Canvas canvas, float y) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(gridColor);
        canvas.drawLine(42, y, 608, y, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Every stat card sits on the same row at y 244 with a fixed 176x78 size, so the callers at x
     * 46, 237 and 428 leave 15-unit gaps. The card is filled first and then outlined in
     * translucent white, with the value fitted to 158 units.
     */
    public void drawStatCard(Canvas canvas, float x, String label, String value) {
        float w = 176f;
        float h = 78f;
        float y = 244f;
        RectF r = new RectF(x, y, x + w, y + h);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(cardColor);
        canvas.drawRoundRect(r, 18f, 18f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.argb(90, 255, 255, 255));
        canvas.drawRoundRect(r, 18f, 18f, paint);
        paint.setStyle(Paint.Style.FILL);

        drawText(canvas, label, x + w / 2f, y + 27f, 16f, mutedColor, true, Paint.Align.CENTER);
        drawFittedText(canvas, value, x + w / 2f, y + 58f, 26f, textColor, Paint.Align.CENTER, w - 18f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Everything is laid out in a fixed 650x590 design space and scaled to the view.
        float sx = getWidth() / BASE_W;
        float sy = getHeight() / BASE_H;
        // Paired with restore at the end of onDraw, so the scale does not leak into whatever draws
        // after this view.
        canvas.save();
        canvas.scale(sx, sy);

        RectF outer = new RectF(8f, 8f, BASE_W - 8f, BASE_H - 8f);
        RectF inner = new RectF(15f, 15f, BASE_W - 15f, BASE_H - 15f);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        // The shadow is cleared right after the outer fill, or every later shape drawn with this
        // paint would also cast it.
        paint.setShadowLayer(18f, 0f, 0f, Color.argb(150, 0, 0, 0));
        canvas.drawRoundRect(outer, 34f, 34f, paint);
        paint.clearShadowLayer();

        // The gradient runs diagonally across the whole design space with its darkest stop at 58%,
        // and the shader is cleared before the flat-coloured shapes.
        LinearGradient bg = new LinearGradient(0f, 0f, BASE_W, BASE_H,
                new int[]{Color.rgb(15, 17, 27), Color.rgb(9, 13, 22), Color.rgb(18, 21, 33)},
                new float[]{0f, 0.58f, 1f}, Shader.TileMode.CLAMP);
        paint.setShader(bg);
        canvas.drawRoundRect(inner, 30f, 30f, paint);
        paint.setShader(null);

        // Faint blue strips are drawn just inside the left and right edges of the inner frame.
        paint.setColor(Color.argb(36, 70, 138, 255));
        canvas.drawRoundRect(new RectF(17f, 20f, 24f, BASE_H - 22f), 8f, 8f, paint);
        paint.setColor(Color.argb(28, 70, 138, 255));
        canvas.drawRoundRect(new RectF(BASE_W - 24f, 20f, BASE_W - 17f, BASE_H - 22f), 8f, 8f, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.1f);
        paint.setColor(borderColor);
        canvas.drawRoundRect(outer, 34f, 34f, paint);
        paint.setStrokeWidth(1.2f);
        paint.setColor(Color.argb(125, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)));
        canvas.drawRoundRect(new RectF(11f, 11f, BASE_W - 11f, BASE_H - 11f), 32f, 32f, paint);
        paint.setStrokeWidth(0.9f);
        paint.setColor(dividerColor);
        canvas.drawRoundRect(inner, 30f, 30f, paint);
        paint.setStyle(Paint.Style.FILL);

        // The hour rate goes through formatHourRate and is rounded to a whole number, while the km
        // and min rates are shown exactly as stored.
        String mainRate;
        String mainUnit;
        if ("ron_km".equals(rateMode)) {
            parseNumber(revenue);
            ensureTotalKm();
            mainRate = kmRate;
            mainUnit = "RON/km";
        } else if ("ron_min".equals(rateMode)) {
            parseNumber(revenue);
            if (Double.isNaN(findNumberAfter("tomtom", "min"))) parseNumber(minutes);
            mainRate = minRate;
            mainUnit = "RON/min";
        } else {
            mainRate = formatHourRate();
            mainUnit = "RON/h";
        }
        // Shorter rates get a larger font: "98" is drawn at 70, a 6-character value such as
        // "12,345" at 62, and 7 or more characters at 58. The unit follows 9 units after the
        // measured width.
        float mainSize = mainRate.length() > 6 ? 58f : (mainRate.length() > 5 ? 62f : 70f);
        drawText(canvas, mainRate, 42, 103, mainSize, highlightColor, true, Paint.Align.LEFT);
        float valW = measureText(mainRate, mainSize);
        drawText(canvas, mainUnit, 42 + valW + 9, 103, mainUnit.length() > 6 ? 31f : 34f, highlightColor, true, Paint.Align.LEFT);
        String modeName = "ron_km".equals(rateMode) ? "RON/km" : ("ron_min".equals(rateMode) ? "RON/min" : "RON/h");
        drawText(canvas, "Mod afișare: " + modeName, 46, 129, 15f, mutedColor, true, Paint.Align.LEFT);

        // The stored status maps to a short chip label by the same keyword test bind uses, so
        // "NEPROFITABILĂ" becomes SLABĂ, "AȘA ȘI AȘA" becomes MEDIE, and anything else becomes
        // PROFITABILĂ.
        String chip = profitStatus.toUpperCase();
        String chipText;
        if (chip.contains("NEPROFIT") || chip.contains("REFUZ") || chip.contains("SLAB")) chipText = "SLABĂ";
        else if (chip.contains("AȘA") || chip.contains("ASA") || chip.contains("OK") || chip.contains("MEDIU")) chipText = "MEDIE";
        else chipText = "PROFITABILĂ";
        // "PROFITABILĂ" has 11 characters and gets size 16, while SLABĂ and MEDIE get 20. The chip
        // width is at least 206 for the PROFIT label or 154 for the others, grows with the text
        // plus 82 up to 258, and extends leftward from a fixed right edge at 604.
        float chipSize = chipText.length() > 10 ? 16f : (chipText.length() > 8 ? 17f : 20f);
        float chipW = Math.max(chipText.contains("PROFIT") ? 206f : 154f, Math.min(258f, measureText(chipText, chipSize) + 82f));
        RectF chipRect = new RectF(BASE_W - 46f - chipW, 62f, BASE_W - 46f, 102f);
        paint.setStyle(Paint.Style.FILL);
        String chipUp = profitStatus.toUpperCase();
        // Fill colour, symbol and label all come from the same three-way keyword test: red with ×,
        // amber with !, or green with ✓.
        paint.setColor(chipUp.contains("NEPROFIT") || chipUp.contains("REFUZ") || chipUp.contains("SLAB") ? negativeColor : (chipUp.contains("AȘA") || chipUp.contains("ASA") || chipUp.contains("OK") || chipUp.contains("MEDIU") ? warningColor : positiveColor));
        canvas.drawRoundRect(chipRect, 21f, 21f, paint);
        paint.setColor(Color.argb(220, 255, 255, 255));
        canvas.drawCircle(chipRect.left + 24f, 82f, 12.5f, paint);
        String chipSymbol = chipUp.contains("NEPROFIT") || chipUp.contains("REFUZ") || chipUp.contains("SLAB") ? "×" : (chipUp.contains("AȘA") || chipUp.contains("ASA") || chipUp.contains("OK") || chipUp.contains("MEDIU") ? "!" : "✓");
        drawText(canvas, chipSymbol, chipRect.left + 24f, 89, 17f, darkTextColor, true, Paint.Align.CENTER);
        drawFittedText(canvas, chipText, chipRect.left + 44f, 90, chipSize, whiteColor, Paint.Align.LEFT, chipRect.width() - 54f);

        // The ride row shows revenue and then the km and min rates, separated by grey bars; each
        // rate is fitted to its own slot width of 145 or 168 units.
        drawText(canvas, "Cursă", 46, 151, 22f, mutedColor, true, Paint.Align.LEFT);
        drawText(canvas, formatRon(revenue), 120, 151, 25f, textColor, true, Paint.Align.LEFT);
        drawText(canvas, "|", 246, 151, 20f, gridColor, false, Paint.Align.CENTER);
        StringBuilder kmBuilder = new StringBuilder();
        parseNumber(revenue);
        ensureTotalKm();
        drawFittedText(canvas, StringFormatter.concat(kmRate, " RON/km", kmBuilder), 266, 151, 22f, textColor, Paint.Align.LEFT, 145f);
        drawText(canvas, "|", 418, 151, 20f, gridColor, false, Paint.Align.CENTER);
        StringBuilder minBuilder = new StringBuilder();
        parseNumber(revenue);
        if (Double.isNaN(findNumberAfter("tomtom", "min"))) parseNumber(minutes);
        drawFittedText(canvas, StringFormatter.concat(minRate, " RON/min", minBuilder), 438, 151, 22f, textColor, Paint.Align.LEFT, 168f);

        drawDivider(canvas, 178);

        // The route source is reduced to one of three fixed provider labels by keyword, and null
        // or unmatched text gets "ObleTro".
        String providerLabel = routeSource == null ? "ObleTro" : routeSource;
        String providerLower = providerLabel.toLowerCase(Locale.US);
        if (providerLower.contains("bolt") || providerLower.contains("accessibility")) providerLabel = "Bolt";
        else if (providerLower.contains("uber") || providerLower.contains("media") || providerLower.contains("ocr")) providerLabel = "Uber";
        else providerLabel = "ObleTro";
        boolean tomtomLive = isTomTomActive();
        boolean searching = isTomTomSearching();
        drawText(canvas, providerLabel, 46, 220, 24f, textColor, true, Paint.Align.LEFT);
        // The badge appears only while the route is live or searching, and it is placed after the
        // measured widths of the provider name and "TomTom".
        if (tomtomLive || searching) {
            float nameW = measureText(providerLabel, 24f);
            drawText(canvas, "TomTom", 46 + nameW + 24f, 220, 20f, mutedColor, true, Paint.Align.LEFT);
            float px = 46 + nameW + 24f + measureText("TomTom", 20f) + 10f;
            if (tomtomLive) {
                RectF pill = new RectF(px, 194f, px + 70f, 226f);
                paint.setColor(positiveColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(pill, 16f, 16f, paint);
                drawText(canvas, "Live", pill.centerX(), 217, 18f, whiteColor, true, Paint.Align.CENTER);
            } else {
                RectF pill = new RectF(px, 196f, px + 60f, 224f);
                paint.setColor(Color.rgb(29, 34, 48));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(pill, 14f, 14f, paint);
                // Three-dot "searching" animation, one step every 260 ms.
                int phase = (int) ((System.currentTimeMillis() / 260) % 3);
                for (int i = 0; i < 3; i++) {
                    paint.setColor(i == phase ? highlightColor : Color.argb(110, 255, 255, 255));
                    canvas.drawCircle(pill.left + 18f + i * 13f, pill.centerY(), i == phase ? 4.6f : 3.6f, paint);
                }
                // The view redraws every 260 ms while searching, which advances the dots; this
                // stops once the route text no longer matches a searching phrase.
                postInvalidateDelayed(260);
            }
        }

        // The two side cards always show the two rates that are not the headline rate, in hour,
        // km, min order.
        String[] labels;
        if ("ron_km".equals(rateMode)) {
            labels = new String[]{"RON/h", "RON/min"};
        } else if ("ron_min".equals(rateMode)) {
            labels = new String[]{"RON/h", "RON/km"};
        } else {
            labels = new String[]{"RON/km", "RON/min"};
        }

        String[] values;
        if ("ron_km".equals(rateMode)) {
            String hourValue = formatHourRate();
            parseNumber(revenue);
            if (Double.isNaN(findNumberAfter("tomtom", "min"))) parseNumber(minutes);
            values = new String[]{hourValue, minRate};
        } else if ("ron_min".equals(rateMode)) {
            String hourValue = formatHourRate();
            parseNumber(revenue);
            ensureTotalKm();
            values = new String[]{hourValue, kmRate};
        } else {
            parseNumber(revenue);
            ensureTotalKm();
            String kmValue = kmRate;
            parseNumber(revenue);
            if (Double.isNaN(findNumberAfter("tomtom", "min"))) parseNumber(minutes);
            values = new String[]{kmValue, minRate};
        }

        // The total km card is always first, and the dash placeholder keeps a " km" suffix so the
        // card never shows a bare dash.
        drawStatCard(canvas, 46, "TOTAL KM", "—".equals(totalKm) ? "— km" : CurrencyFormatter.concat(totalKm, " km"));
        drawStatCard(canvas, 237, labels[0], values[0]);
        drawStatCard(canvas, 428, labels[1], values[1]);

        // A live line reads, for example, "TomTom Live: 19 min estimat · 8,2 km". Minutes are
        // rounded, km keep one comma decimal, and km are searched after the first "min" before
        // falling back to "tomtom". No line is drawn when the route is neither live nor searching.
        String live = "";
        if (isTomTomSearching()) live = "TomTom: se verifică...";
        else if (isTomTomActive()) {
            double mins = findNumberAfter("tomtom", "min");
            double kmv = findNumberAfter("min", "km");
            if (Double.isNaN(kmv)) kmv = findNumberAfter("tomtom", "km");
            live = "TomTom Live";
            if (!Double.isNaN(mins)) live += ": " + Math.round(mins) + " min estimat";
            if (!Double.isNaN(kmv)) live += " · " + String.format(Locale.US, "%.1f", kmv).replace('.', ',') + " km";
        }
        if (live.length() > 0) drawFittedText(canvas, live, 46, 342, 18f, mutedColor, Paint.Align.LEFT, 560f);
        drawDivider(canvas, 354);

        // The cost and profit cards are 268 units wide each with a 22-unit gap, filled first and
        // then outlined like the stat cards.
        RectF costCard = new RectF(46, 371, 314, 435);
        RectF profitCard = new RectF(336, 371, 604, 435);
        paint.setColor(cardColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(costCard, 16f, 16f, paint);
        canvas.drawRoundRect(profitCard, 16f, 16f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.argb(70, 255, 255, 255));
        canvas.drawRoundRect(costCard, 16f, 16f, paint);
        canvas.drawRoundRect(profitCard, 16f, 16f, paint);
        paint.setStyle(Paint.Style.FILL);

        drawText(canvas, "Cost cursă", 72, 396, 17f, mutedColor, true, Paint.Align.LEFT);
        String costValue = expenses;
        parseNumber(costValue);
        parseNumber(totalKm);
        ensureTotalKm();
        drawFittedText(canvas, formatRon(costValue), 72, 423, 25f, textColor, Paint.Align.LEFT, 220f);

        drawText(canvas, "Profit", 362, 396, 17f, mutedColor, true, Paint.Align.LEFT);
        // The profit is revenue minus cost, clamped at zero and written with a comma, so 25,42 and
        // 10,68 give "14,74 RON".
        double revenueNumber = parseNumber(revenue);
        parseNumber(computeProfit());
        parseNumber(totalKm);
        ensureTotalKm();
        double costNumber = parseNumber(expenses);
        String profitDisplay;
        if (revenueNumber >= 0 && costNumber >= 0) {
            profitDisplay = String.format(Locale.US, "%.2f", Math.max(0.0, revenueNumber - costNumber)).replace('.', ',');
        } else {
            profitDisplay = expenses;
        }
        drawFittedText(canvas, formatRon(profitDisplay), 362, 423, 25f, highlightColor, Paint.Align.LEFT, 220f);

        drawDivider(canvas, 462);

        // "drop" is looked up first and then "destinatie". Text over 38 characters is cut to 37
        // plus an ellipsis, and an empty result shows "—".
        String dropText = "";
        String safeRoute = routeText == null ? "" : routeText;
        String extracted = extractField(safeRoute, "drop");
        if (extracted.length() == 0) {
            extracted = extractField(safeRoute, "destinatie");
        }
        if (extracted != null) {
            dropText = extracted.trim();
            if (dropText.length() > 38) dropText = dropText.substring(0, 37).trim() + "…";
        }
        if (dropText.length() == 0) dropText = "—";
        drawText(canvas, "Drop:", 46, 523, 22f, mutedColor, true, Paint.Align.LEFT);
        drawFittedText(canvas, dropText, 122, 523, 24f, textColor, Paint.Align.LEFT, 480f);

        canvas.restore();
    }

    public String formatHourRate() {
        parseNumber(revenue);
        if (Double.isNaN(findNumberAfter("tomtom", "min"))) {
            parseNumber(minutes);
        }
        String rate = hourRate;
        double value = parseNumber(rate);
        // The rate is rounded to a whole number, so "98,40" shows as "98" and .5 rounds up.
        // Unparsable text is returned unchanged.
        return !Double.isNaN(value) ? String.valueOf(Math.round(value)) : rate;
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel; at density 2.75, 4 dp gives 11.0
     * and then 11.
     */
    public int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * The width is the available size minus 4 dp, or 414 dp when the spec reports 0, clamped to
     * 350..430 dp, and the height keeps the 590/650 ratio. At density 1 with 1080 available, the
     * width is clamped to 430 and the height is round(390.3), which is 390.
     */
    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int max = MeasureSpec.getSize(widthMeasureSpec);
        int maxW = max > 0 ? max - dp(4) : dp(414);
        int finalW = Math.max(dp(350), Math.min(maxW, dp(430)));
        int finalH = Math.round(finalW * BASE_H / BASE_W);
        setMeasuredDimension(finalW, finalH);
    }
}
