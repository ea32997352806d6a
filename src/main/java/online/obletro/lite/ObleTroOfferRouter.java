/*
 * Turns one ride offer card's text into a LicenseInfo with price, platform, and pickup and trip
 * distance and time. It prefers the Romanian Uber leg patterns and falls back to role-word
 * matching over all segments; warning records which path was taken.
 */
package online.obletro.lite;

import java.util.List;
import java.util.Locale;

import app.capture.LicenseInfo;
import app.capture.RouteSegment;

/**
 * Structured offer parser: price, pickup and trip legs of one driver-app card.
 */
public final class ObleTroOfferRouter {

    /**
     * Null for null or blank text. The Romanian Uber "la … distanță" / "Cursă:" legs are taken when
     * both are found; otherwise the card's segments by their role words, and the first unlabelled
     * segment is the pickup, the next the trip.
     */
    public static LicenseInfo parse(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        String card = ObleTroParseUtils.stripObleTroOverlay(text);
        LicenseInfo info = new LicenseInfo();
        info.price = ObleTroParseUtils.extractPriceRon(card);
        // Lowercasing with Locale.US keeps the platform check case-insensitive whatever the device
        // locale.
        String words = ObleTroParseUtils.normalize(card).toLowerCase(Locale.US);
        // "bolt" is checked first, so a card mentioning both names counts as bolt; a card
        // mentioning neither gives an empty string.
        info.platform = words.contains("bolt") ? "bolt" : (words.contains("uber") ? "uber" : "");
        RouteSegment pickup = ObleTroParseUtils.uberRoPickupSegment(card);
        RouteSegment trip = ObleTroParseUtils.uberRoTripSegment(card);
        info.warning = "kotlin_parser_uber_ro";
        // Both Uber legs must match; a lone match is discarded so that both legs always come from
        // the same path.
        if (pickup == null || trip == null) {
            pickup = null;
            trip = null;
            info.warning = "kotlin_parser_segments";
            List<RouteSegment> segments = ObleTroParseUtils.allSegments(card);
            // First pass: the first segment with a pickup role word wins. Because of the else, a
            // segment that matches both roles can only become the pickup.
            for (RouteSegment segment : segments) {
                if (pickup == null && ObleTroParseUtils.roleLooksPickup(segment.line)) pickup = segment;
                else if (trip == null && ObleTroParseUtils.roleLooksTrip(segment.line)) trip = segment;
            }
            // Second pass fills any slot still empty, in card order, from segments with no role
            // word at all.
            for (RouteSegment segment : segments) {
                if (ObleTroParseUtils.roleLooksPickup(segment.line) || ObleTroParseUtils.roleLooksTrip(segment.line)) continue;
                if (pickup == null) pickup = segment;
                else if (trip == null) trip = segment;
            }
        }
        if (pickup != null) {
            info.pickupKm = pickup.km;
            info.pickupMin = pickup.minutes;
        }
        if (trip != null) {
            info.tripKm = trip.km;
            info.tripMin = trip.minutes;
        }
        // A missing leg adds whatever initial values LicenseInfo gives its fields. For example, a
        // 2.5 km pickup and a 10 km trip give a totalKm of 12.5.
        info.totalKm = info.pickupKm + info.tripKm;
        info.totalMin = info.pickupMin + info.tripMin;
        return info;
    }
}
