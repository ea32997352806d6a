/*
 * Pulls an offer price in RON and minutes-and-km route segments out of multi-line text, and cuts
 * such text down to the offer block. The entry points pass text through normalize, which folds
 * Romanian diacritics to ASCII and turns carriage returns into newlines. They then work line by
 * line and skip lines that isGeneratedObleTroLine flags, so the app's own summaries are not read
 * back as offers. Matched numbers go through parseIntToken, parseDoubleToken or parseMoneyToken.
 * Segment values then go through repairSuspiciousMinute and repairSuspiciousKm, minutes first.
 * Apart from the precompiled patterns the object holds no state, so its functions can be called in
 * any order.
 */
package online.obletro.lite

import app.capture.RouteSegment
import java.util.Locale
import java.util.regex.Pattern

/**
 * Text parsing helpers for offer prices and min/km route segments.
 */
object ObleTroParseUtils {
    /**
     * Group 1 is the amount: up to five digit-like characters with an optional one- or two-digit
     * decimal part, placed before ron, lei or roni. The start-or-non-alphanumeric anchor keeps the
     * amount from starting mid-word, so "23,50 lei" gives "23,50".
     */
    private val moneyAfter = Pattern.compile(
        "(?i)(?:^|[^a-z0-9])([0-9lLiI|zZsS]{1,5}(?:[\\.,][0-9]{1,2})?)\\s*(ron|lei|roni)\\b"
    )

    /**
     * Currency-first form with the amount in group 2, so "RON 18" gives "18".
     */
    private val moneyBefore = Pattern.compile(
        "(?i)\\b(ron|lei|roni)\\s*([0-9lLiI|zZsS]{1,5}(?:[\\.,][0-9]{1,2})?)\\b"
    )

    /**
     * Group 1 is minutes and group 2 is km, and the km part accepts real digits only. A bracket,
     * bullet, dash, bar or colon may sit between them, so "12 min (4,3 km)" and "12 min · 4,3 km"
     * both give "12" and "4,3".
     */
    private val segmentMinKm = Pattern.compile(
        "(?i)([0-9lLiI|]{1,4})\\s*(?:min|mins|minute|minutes|min\\.)\\s*\\.?\\s*(?:\\(|[•·\\-–—|:]\\s*)?\\s*([0-9]+(?:[\\.,][0-9]+)?)\\s*km\\)?"
    )

    /**
     * Groups are hours, minutes and km; the minute word is optional, so "1h 20 35 km" also
     * matches.
     */
    private val segmentHourMinKm = Pattern.compile(
        "(?i)([0-9lLiI|]{1,3})\\s*(?:h|hr|hour|ore|ora)\\s*([0-9lLiI|]{1,3})\\s*(?:min|mins|minute|minutes|min\\.)?\\s*\\.?\\s*(?:\\(|[•·\\-–—|:]\\s*)?\\s*([0-9]+(?:[\\.,][0-9]+)?)\\s*km\\)?"
    )

    private fun isNonOfferMoneyLine(s: String): Boolean {
        // && binds tighter than ||, so the last clause means "km" together with "obletro" or
        // "lei/". Matching is case-sensitive, so callers pass lowercased text.
        return s.trim().startsWith("+") ||
            s.contains("pentru preluare") ||
            s.contains("preluare") ||
            s.contains("pickup bonus") ||
            s.contains("bonus") ||
            s.contains("boost") ||
            s.contains("pro perk") ||
            s.contains("cost cursa") ||
            s.contains("cost cursă") ||
            s.contains("pret") ||
            s.contains("pre\u021b") ||
            s.contains("drop:") ||
            s.contains("timp") ||
            s.contains("km") && (s.contains("obletro") || s.contains("lei/"))
    }

    private fun priceScore(lowerLine: String, amount: Double): Int {
        // Example: "castig net 32 lei" scores 60 for the currency, 40 for the earnings words and
        // 10 for the range, 110 in total. "32 lei strada x" gives 60 - 40 + 10 = 30, so
        // extractPriceRon prefers the first.
        var score = 0
        if (isNonOfferMoneyLine(lowerLine)) return -999
        // Any amount outside 8..250 scores -999, whatever the line says.
        if (lowerLine.trim().startsWith("+") || lowerLine.contains("pentru preluare") || lowerLine.contains("preluare") || amount < 8.0 || amount > 250.0) return -999

        if (lowerLine.contains("ron") || lowerLine.contains("lei")) score += 60
        if (lowerLine.contains("castig") || lowerLine.contains("c\u00e2\u0219tig") || lowerLine.contains("net") || lowerLine.contains("taxe incluse") || lowerLine.contains("tax included") || lowerLine.contains("service fee")) score += 40
        if (lowerLine.contains("uber") || lowerLine.contains("bolt") || lowerLine.contains("exclusiv") || lowerLine.contains("exclusive")) score += 10
        // A 200-point penalty still leaves the score above -999, so such an amount is taken when
        // nothing scores better.
        if (lowerLine.contains("profit") || lowerLine.contains("cost estimat") || lowerLine.contains("ron/ora") || lowerLine.contains("ron/h") || lowerLine.contains("ron/km")) score -= 200
        if (lowerLine.contains("strada") || lowerLine.contains("soseaua") || lowerLine.contains("bulevard") || lowerLine.contains("calea")) score -= 40
        if (amount in 8.0..250.0) score += 10
        return score
    }

    /**
     * Example: "12,50 lei" and "RON 9" count, while "12 km" does not.
     */
    private fun hasCurrency(s: String): Boolean {
        // Accepts plain digits only, unlike the money patterns, which also accept letters that
        // look like digits.
        return Pattern.compile("(?i)(?:\\d{1,4}(?:[\\.,]\\d{1,2})?\\s*(?:ron|lei)|(?:ron|lei)\\s*\\d{1,4}(?:[\\.,]\\d{1,2})?)")
            .matcher(normalize(s).lowercase(Locale.US))
            .find()
    }

    /**
     * Only the minute form is checked; hour-form lines are not counted as segments.
     */
    private fun hasSegment(s: String): Boolean = segmentMinKm.matcher(normalize(s)).find()

    /**
     * Substring tests that mark where an offer starts in stripObleTroOverlay; callers pass lowAt
     * output, which is already normalized, lowercased and trimmed.
     */
    private fun isStrongAnchor(s: String): Boolean {
        return s.contains("uberx") ||
            s.contains("uber comfort") ||
            s.contains("uber black") ||
            s.contains("uber green") ||
            s.contains("exclusive") ||
            s.contains("exclusiva") ||
            s.contains("net of service fee") ||
            s.contains("castig net") ||
            s.contains("c\u00e2\u0219tig net") ||
            s.contains("pro perk") ||
            s.contains("bolt") ||
            s.contains("net, taxe") ||
            s.contains("net, tax") ||
            s.contains("taxe incluse") ||
            s.contains("tax included") ||
            s.contains("match") ||
            s.contains("potrivire")
    }

    /**
     * Out-of-range indexes read as an empty string.
     */
    private fun lowAt(list: List<String>, i: Int): String =
        normalize(if (i in list.indices) list[i] else "").lowercase(Locale.US).trim()

    /**
     * Example: 12 minutes at 4.30 km and 12 minutes at 4.31 km merge, while 4.30 and 4.32 km stay
     * separate.
     */
    private fun uniqueSegments(list: List<RouteSegment>): List<RouteSegment> {
        val seen = ArrayList<RouteSegment>()
        for (segment in list) {
            var dup = false
            for (old in seen) {
                // Same minutes and km within 0.011 count as one segment; the first occurrence is
                // kept and order is preserved.
                if (old.minutes == segment.minutes && Math.abs(old.km - segment.km) < 0.011) {
                    dup = true
                    break
                }
            }
            if (!dup) seen.add(segment)
        }
        return seen
    }

    @JvmStatic
    fun allSegments(raw: String?): List<RouteSegment> {
        // Each line gives at most one segment, the first one firstSegmentInLine finds, and lines
        // shorter than three characters are skipped.
        val result = ArrayList<RouteSegment>()
        for (line in normalize(raw).split("\\n+".toRegex())) {
            val lowerLine = line.lowercase(Locale.US).trim()
            if (lowerLine.length < 3) continue
            if (lowerLine.contains("mers pe jos") || lowerLine.contains("walking") || lowerLine.contains("walk ")) continue
            if (isGeneratedObleTroLine(lowerLine)) continue
            // The line passed on is normalized but keeps its case; the segment patterns are
            // case-insensitive, and the trimmed line becomes the segment's source text.
            val segment = firstSegmentInLine(line) ?: continue
            // Segments above 300 km or 240 minutes are dropped before deduplication.
            if (segment.km <= 300.0 && segment.minutes <= 240) result.add(segment)
        }
        return uniqueSegments(result)
    }

    @JvmStatic
    fun extractPriceRon(raw: String?): Double {
        // Every match of both money patterns on every kept line is scored, and the best-scoring
        // amount is returned rounded to two decimals. Example: with "25 lei" (score 70) and
        // "castig net 31,40 lei" (score 110), the result is 31.4.
        var best = 0.0
        // Rejected amounts (score -999) are never taken, so text without an accepted amount gives
        // 0; on equal scores the larger value wins.
        var bestScore = -1000
        fun consider(line: String, rawToken: String?) {
            val token = rawToken?.trim().orEmpty()
            // Tokens starting with z or s and lacking a decimal separator are ignored here, so
            // parseMoneyToken's prefix stripping only applies to values like "z4,50".
            if ((token.startsWith("z", ignoreCase = true) || token.startsWith("s", ignoreCase = true)) && !token.contains('.') && !token.contains(',')) return
            val amount = parseMoneyToken(token)
            val score = priceScore(line, amount)
            if (score <= -999) return
            if (score > bestScore || (score == bestScore && amount > best)) {
                bestScore = score
                best = amount
            }
        }
        for (line in normalize(raw).split("\\n+".toRegex())) {
            val lowerLine = line.lowercase(Locale.US)
            // Whole lines are dropped before matching, so no amount on a line containing "pret" is
            // ever considered.
            if (isGeneratedObleTroLine(lowerLine) || isNonOfferMoneyLine(lowerLine)) continue
            val amountFirst = moneyAfter.matcher(line)
            // Both patterns can match the same amount; scoring it twice gives an equal score and
            // amount, so the result does not change.
            while (amountFirst.find()) consider(lowerLine, amountFirst.group(1))
            val currencyFirst = moneyBefore.matcher(line)
            while (currencyFirst.find()) consider(lowerLine, currencyFirst.group(2))
        }
        return round2(best)
    }

    /**
     * prefixRegex is joined in front of the segment pattern, so groups 1 and 2 are minutes and km
     * only if prefixRegex has no capturing groups of its own.
     */
    fun firstSegmentAfter(raw: String?, prefixRegex: String, withinAfterRegex: String? = null): RouteSegment? {
        // The pattern is compiled on every call from the caller's prefix and the shared segment
        // pattern.
        val p = if (withinAfterRegex == null) {
            // UNICODE_CASE extends case-insensitive matching to non-ASCII letters in the prefix.
            Pattern.compile(prefixRegex + segmentMinKm.pattern(), Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
        } else {
            // withinAfterRegex must occur within 45 characters after "km" on the same line, or the
            // whole match fails.
            Pattern.compile(prefixRegex + segmentMinKm.pattern() + "[^\\n]{0,45}" + withinAfterRegex, Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
        }
        // Matches the text as given, without normalize(), so a prefix written with ASCII letters
        // will not match diacritic spellings.
        val m = p.matcher(raw ?: "")
        if (!m.find()) return null
        val kmRaw = m.group(2)
        var minutes = parseIntToken(m.group(1))
        var km = parseDoubleToken(kmRaw)
        // Minutes are repaired first using the km as read; the km repair then uses the repaired
        // minutes.
        minutes = repairSuspiciousMinute(minutes, km)
        km = repairSuspiciousKm(minutes, km, kmRaw)
        // The source text is the whole match, prefix included, unlike firstSegmentInLine, which
        // stores the whole line.
        return if (minutes > 0 && km >= 0.0) RouteSegment(minutes, km, m.group(0) ?: "") else null
    }

    @JvmStatic
    fun firstSegmentInLine(raw: String?): RouteSegment? {
        if (raw.isNullOrBlank()) return null
        val hourMatcher = segmentHourMinKm.matcher(raw)
        if (hourMatcher.find()) {
            val h = parseIntToken(hourMatcher.group(1))
            val min = parseIntToken(hourMatcher.group(2))
            val km = parseDoubleToken(hourMatcher.group(3))
            // The hour form wins over the minute form and skips the repairs: "1h 20 min 35 km"
            // gives 80 minutes.
            val minutes = h * 60 + min
            // With zero total minutes, as in "0h 0 min 5 km", the hour result is dropped and the
            // minute form is tried.
            if (minutes > 0 && km >= 0.0) return RouteSegment(minutes, km, raw.trim())
        }
        // Example: "95 min 3 km" becomes 5 minutes and 3 km, and "10 min 65 km" keeps 10 minutes
        // and becomes 6.5 km.
        val m = segmentMinKm.matcher(raw)
        if (!m.find()) return null
        val kmRaw = m.group(2)
        var minutes = parseIntToken(m.group(1))
        var km = parseDoubleToken(kmRaw)
        minutes = repairSuspiciousMinute(minutes, km)
        km = repairSuspiciousKm(minutes, km, kmRaw)
        return if (minutes > 0 && km >= 0.0) RouteSegment(minutes, km, raw.trim()) else null
    }

    fun isGeneratedObleTroLine(lineRaw: String?): Boolean {
        // Null gives false, and the text is lowercased here, so callers may pass any case. All
        // tests are plain substrings, so a fragment inside a longer word, such as one of the short
        // rating words, marks the whole line as generated.
        val s = lineRaw?.lowercase(Locale.US) ?: return false
        return s.contains("obletro") ||
            s.contains("ron/ora") || s.contains("ron/oră") || s.contains("ron/h") || s.contains("ron/km") || s.contains("ron/min") ||
            s.contains("lei/h") || s.contains("lei/km") || s.contains("lei/min") ||
            s.contains("profit:") || s.contains("cost estimat") || s.contains("fallback") || s.contains("valori citite") ||
            s.contains("client la") || s.contains("google routes") || s.contains("tomtom route") || s.contains("tomtom live") ||
            s.contains("profitabila") || s.contains("neprofitabila") || s.contains("slaba") || s.contains("buna") || s.contains("medie") ||
            s.contains("p>90") || s.contains("tura activa") || s.contains("tura activă") ||
            s.contains("total ron") || s.contains("real ron") ||
            s.contains("app-debug.apk") || s.contains("test mode") || s.contains("porne\u015fte tura") || s.contains("porneste tura") ||
            s.contains("timp ramas") || s.contains("timp rămas") || s.contains("mini-map") ||
            s.contains("cartier/zona") || s.contains("ring:") || s.contains("tinta ") || s.contains("\u021bint\u0103 ") || s.contains("event centrul") ||
            s.startsWith("retur ") || s.contains("start pauza stop") || s.contains("stsart") || s.contains("mod afisare") || s.contains("mod afi\u0219are")
    }

    /**
     * Over an hour yet under 10 km is treated as suspect.
     */
    fun isSuspiciousPickupMinuteCandidate(minutes: Int, km: Double): Boolean {
        // Example: 75 minutes at 6 km is suspect, but 75 minutes at 0 km or at 12 km is not.
        return minutes > 60 && km > 0.0 && km < 10.0
    }

    fun minuteNormalizationSelfTest(): Boolean {
        // True only when every look-alike letter and the bar map to 1 in parseIntToken.
        return parseIntToken("l") == 1 &&
            parseIntToken("I") == 1 &&
            parseIntToken("1l") == 11 &&
            parseIntToken("1I") == 11 &&
            parseIntToken("l8") == 18 &&
            parseIntToken("1|") == 11
    }

    /**
     * Both comma-below and cedilla forms map to ASCII. "\r" becomes "\n", so CRLF gives an empty
     * line, which splitting on "\n+" absorbs.
     */
    @JvmStatic
    fun normalize(value: String?): String {
        // Null or empty gives an empty string; characters other than those listed pass through
        // unchanged.
        if (value.isNullOrEmpty()) return ""
        return value
            .replace('\r', '\n')
            .replace('\u0103', 'a').replace('\u0102', 'A')
            .replace('\u00e2', 'a').replace('\u00c2', 'A')
            .replace('\u00ee', 'i').replace('\u00ce', 'I')
            .replace('\u0219', 's').replace('\u0218', 'S')
            .replace('\u015f', 's').replace('\u015e', 'S')
            .replace('\u021b', 't').replace('\u021a', 'T')
            .replace('\u0163', 't').replace('\u0162', 'T')
    }

    fun parseDoubleToken(raw: String?): Double {
        if (raw.isNullOrBlank()) return 0.0
        // Letters are not mapped to digits here. Malformed input such as "1.2.3" yields 0.0.
        return raw.trim().replace(',', '.').replace("[^0-9.]".toRegex(), "").toDoubleOrNull() ?: 0.0
    }

    @JvmStatic
    fun parseIntToken(raw: String?): Int {
        if (raw.isNullOrBlank()) return 0
        // Letters are mapped before non-digits are stripped, so only the captured number should be
        // passed: "12 min" would become 121, since the i in min turns into 1.
        val fixed = raw.trim()
            .replace('l', '1')
            .replace('L', '1')
            .replace('I', '1')
            .replace('i', '1')
            .replace('|', '1')
            .replace("[^0-9]".toRegex(), "")
        // Values that overflow Int yield 0, the same as empty input.
        return fixed.toIntOrNull() ?: 0
    }

    fun parseMoneyToken(raw: String?): Double {
        if (raw.isNullOrBlank()) return 0.0
        var fixed = raw.trim().replace(',', '.')
        // A leading z/Z/s/S is dropped only when the token has at least three characters, e.g.
        // "S25" becomes "25".
        if (fixed.isNotEmpty() && (fixed[0] == 'z' || fixed[0] == 'Z' || fixed[0] == 's' || fixed[0] == 'S') && fixed.length >= 3) fixed = fixed.substring(1)
        fixed = fixed.replace('l', '1').replace('L', '1').replace('I', '1').replace('i', '1').replace('|', '1')
        fixed = fixed.replace("[^0-9.]".toRegex(), "")
        // A token that still does not parse, such as "1.2.3", gives 0.0, which priceScore then
        // rejects as under 8.
        var value = fixed.toDoubleOrNull() ?: 0.0
        // A four-digit token above 300 with no separator gets a decimal point after two digits,
        // e.g. "2450" becomes 24.50.
        if (!fixed.contains('.') && fixed.length == 4 && value > 300.0) {
            fixed = fixed.substring(0, 2) + "." + fixed.substring(2)
            value = fixed.toDoubleOrNull() ?: value
        }
        return value
    }

    fun repairSuspiciousKm(minutes: Int, km: Double, raw: String?): Double {
        // A km value read with a separator is returned as it was read.
        if (minutes <= 0 || km <= 0.0) return km
        // A null raw counts as having no separator.
        val compact = raw?.trim().orEmpty()
        if (compact.contains('.') || compact.contains(',')) return km
        // Only integer km 50..99 with at most 30 minutes are changed. At 10 min and 65 km the
        // speed is 390 km/h; 6.5 km gives 39 km/h, so 6.5 is returned. At 30 min and 50 km (100
        // km/h) nothing changes.
        if (km in 50.0..99.0 && minutes <= 30) {
            val hours = minutes / 60.0
            val fixed = km / 10.0
            val kmh = fixed / hours
            // Example: at 1 minute and 60 km, the corrected 6 km would still be 360 km/h, outside
            // 3..160, so 60 is returned unchanged.
            if (km / hours > 180.0 && kmh in 3.0..160.0) return round2(fixed)
        }
        return km
    }

    @JvmStatic
    fun repairSuspiciousMinute(minutes: Int, km: Double): Int {
        // 90..99 minutes with at most 15 km keep only the last digit (95 becomes 5). 101..159 with
        // at most 45 km drop the hundreds (125 becomes 25). 100 stays unchanged because its
        // remainder is 0.
        if (minutes in 90..99) {
            val fixed = minutes % 10
            if (fixed in 1..9 && km >= 0.0 && km <= 15.0) return fixed
        }
        if (minutes in 101..159) {
            val fixed = minutes % 100
            if (fixed in 1..59 && km >= 0.0 && km <= 45.0) return fixed
        }
        return minutes
    }

    @JvmStatic
    fun roleLooksPickup(line: String): Boolean {
        // Lowercased but neither normalized nor trimmed, so diacritic spellings are matched as
        // written and "la " counts only at the very start of the line.
        val s = line.lowercase(Locale.US)
        return s.contains("distanta") || s.contains("distan\u021b\u0103") || s.contains("away") || s.contains("pickup") || s.startsWith("la ")
    }

    @JvmStatic
    fun roleLooksTrip(line: String): Boolean {
        // Lowercased only, which is why both the plain and the diacritic spelling of cursa are
        // listed.
        val s = line.lowercase(Locale.US)
        return s.contains("cursa") || s.contains("cursă") || s.contains("trip") || s.contains("ride") || s.contains("destination") || s.contains("destinatie")
    }

    /**
     * Math.rint rounds halves to even, so 12.5 cents becomes 12.
     */
    fun round2(v: Double): Double = Math.rint(v * 100.0) / 100.0

    @JvmStatic
    fun stripObleTroOverlay(raw: String?): String {
        if (raw.isNullOrEmpty()) return ""
        // Splits on LF or CRLF itself, so output lines keep their original spelling while lowAt
        // normalizes copies for the tests.
        val lines = raw.split("\\r?\\n".toRegex())
        if (lines.isEmpty()) return ""
        var start = -1
        for (i in lines.indices) {
            // The first line with a strong anchor wins.
            if (isStrongAnchor(lowAt(lines, i))) {
                start = i
                break
            }
        }
        // Fallback start is a currency line followed within 14 lines, itself included, by at least
        // two segment lines and a route word.
        if (start < 0) {
            for (i in lines.indices) {
                if (!hasCurrency(lines[i])) continue
                var segments = 0
                var route = false
                var j = i
                val end = Math.min(lines.size, i + 14)
                while (j < end) {
                    val l = lowAt(lines, j)
                    if (hasSegment(lines[j])) segments++
                    if (l.contains("away") || l.contains("trip") || l.contains("cursa") || l.contains("distanta") || l.contains("accept") || l.contains("decline")) route = true
                    j++
                }
                if (segments >= 2 && route) {
                    start = i
                    break
                }
            }
        }
        // With no start found, only generated lines are removed and the other lines are returned
        // as they were.
        if (start < 0) {
            val out = ArrayList<String>()
            for (line in lines) if (!isGeneratedObleTroLine(normalize(line).lowercase(Locale.US))) out.add(line)
            return out.joinToString("\n")
        }

        // Move back (up to 5 lines) to the earliest line that carries the offer price.
        var priceLineIndex = start
        val lookBackStart = Math.max(0, start - 5)
        if (lookBackStart <= start) {
            var i = start
            while (i >= lookBackStart) {
                val l = lowAt(lines, i)
                if (hasCurrency(lines[i]) && !isGeneratedObleTroLine(l) && !isNonOfferMoneyLine(l)) priceLineIndex = i
                i--
            }
        }
        start = priceLineIndex
        // A strong anchor directly above the price line is kept with it.
        if (start > 0 && isStrongAnchor(lowAt(lines, start - 1))) start--

        val out = ArrayList<String>()
        var segmentCount = 0
        var lastUsefulIndex = start
        // At most 30 lines from the start are examined.
        val end = Math.min(lines.size, start + 30)
        // Example of the stop: with two segments seen and the last useful line at output index 3,
        // the line that reaches index 9 is kept and the loop ends.
        for (i in start until end) {
            val line = lines[i]
            val l = lowAt(lines, i)
            if (l.isBlank()) continue
            if (isGeneratedObleTroLine(l)) continue
            // Money lines are skipped unless they show net earnings.
            if (isNonOfferMoneyLine(l) && !l.contains("castig net") && !l.contains("c\u00e2\u0219tig net") && !l.contains("net of service fee")) continue
            if (hasSegment(line)) segmentCount++
            out.add(line)
            if (hasSegment(line) || hasCurrency(line) || isStrongAnchor(l) || l.contains("away") || l.contains("trip") || l.contains("cursa") || l.contains("distanta") || l.contains("accept") || l.contains("decline")) {
                lastUsefulIndex = out.size - 1
            }
            // Stops once two segments are seen and more than five kept lines follow the last
            // useful one. The line that triggers the stop is already kept.
            if (segmentCount >= 2 && out.size - 1 > lastUsefulIndex + 5) break
        }
        // The joined result is trimmed, unlike the no-start path above, which returns its lines
        // untouched.
        return out.joinToString("\n").trim()
    }

    @JvmStatic
    fun uberRoPickupSegment(raw: String?): RouteSegment? {
        // Normalized so that "pana la", "distanta" and "cursa" also match their diacritic
        // spellings.
        val text = normalize(raw)

        // Pickup segment introduced by "la" / "pana la"; matches mentioning the trip, earnings or payment are skipped.
        val bestExplicit = listOf(
            Pattern.compile("(?is)\\b(?:la|pana\\s+la)\\s+([0-9lLiI|]{1,4})\\s*(?:min|minute|min\\.)\\s*\\.?\\s*(?:\\(|[•·\\-–—|:]\\s*)?\\s*([0-9]+(?:[\\.,][0-9]+)?)\\s*km\\)?[\\s\\S]{0,80}?\\b(?:distanta|departe)\\b"),
            Pattern.compile("(?is)\\b(?:la|pana\\s+la)\\s+([0-9lLiI|]{1,4})\\s*(?:min|minute|min\\.)\\s*\\.?\\s*(?:\\(|[•·\\-–—|:]\\s*)?\\s*([0-9]+(?:[\\.,][0-9]+)?)\\s*km\\)?")
        )
        // The pattern requiring "distanta" or "departe" within 80 characters is tried first. The
        // first acceptable match is returned.
        for (pattern in bestExplicit) {
            val m = pattern.matcher(text)
            while (m.find()) {
                val whole = m.group(0) ?: ""
                val lower = whole.lowercase(Locale.US)
                // The exclusions apply to the whole match, including the 80-character tail of the
                // first pattern.
                if ((lower.contains("la ") || lower.startsWith("la")) && !lower.contains("cursa") && !lower.contains("castig") && !lower.contains("plata")) {
                    // Example: "la 3 min (1,2 km) distanta" gives 3 minutes and 1.2 km, with the
                    // same repairs as the other segment readers.
                    val kmRaw = m.group(2)
                    var minutes = parseIntToken(m.group(1))
                    var km = parseDoubleToken(kmRaw)
                    minutes = repairSuspiciousMinute(minutes, km)
                    km = repairSuspiciousKm(minutes, km, kmRaw)
                    if (minutes > 0 && km >= 0.0) return RouteSegment(minutes, km, whole.trim())
                }
            }
        }
        return null
    }

    @JvmStatic
    fun uberRoTripSegment(raw: String?): RouteSegment? {
        // Normalized first, so the diacritic spelling of cursa matches the plain pattern.
        val text = normalize(raw)
        // Only the first match is tried; if it is invalid, null is returned even when a later
        // match would pass.
        val m = Pattern.compile("(?is)\\b(?:cursa|curs[aei]?)\\s*:?\\s*([0-9lLiI|]{1,4})\\s*(?:min|minute|min\\.)\\s*\\.?\\s*(?:\\(|[•·\\-–—|:]\\s*)?\\s*([0-9]+(?:[\\.,][0-9]+)?)\\s*km\\)?").matcher(text)
        if (!m.find()) return null
        val kmRaw = m.group(2)
        var minutes = parseIntToken(m.group(1))
        var km = parseDoubleToken(kmRaw)
        minutes = repairSuspiciousMinute(minutes, km)
        km = repairSuspiciousKm(minutes, km, kmRaw)
        return if (minutes > 0 && km >= 0.0) RouteSegment(minutes, km, m.group(0) ?: "") else null
    }
}
