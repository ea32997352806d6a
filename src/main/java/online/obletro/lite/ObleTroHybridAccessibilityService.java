/*
 * Watches accessibility events to decide which of two driver apps is in front, then walks the
 * active window's node tree to collect its visible text and content descriptions. When that text
 * looks like an offer (a lei/ron amount plus "km" and "min"), it is stored with a timestamp in
 * static fields guarded by LOCK. For the BOLT package it also derives an overlay Y position just
 * below a close/decline control near the top of the screen, kept both in memory and in
 * SharedPreferences. The static getters forward to Companion, which returns stored values only
 * while their timestamps are within the allowed age, and an empty string (or -1 for the overlay Y)
 * otherwise.
 */
package online.obletro.lite;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * All captured state is static, so readers in other components see it through Companion without
 * holding a service instance; every read and write of that state synchronizes on LOCK.
 */
public final class ObleTroHybridAccessibilityService extends AccessibilityService {
    public static final Companion Companion = new Companion();
    private static final String UBER_DRIVER_PACKAGE = "com.ubercab.driver";
    private static final String BOLT_DRIVER_PACKAGE = "ee.mtakso.driver";
    /**
     * How long a driver package stays trusted after the last event that confirmed it;
     * onAccessibilityEvent and the per-app text getters both use this window.
     */
    private static final long DRIVER_FOREGROUND_HOLD_MS = 8000L;
    private static final String PREFS = "obletro_overlay_position";
    private static final Object LOCK = new Object();
    private static boolean serviceConnected = false;
    private static String latestBoltText = "";
    private static long latestBoltAt = 0L;
    private static String latestUberText = "";
    private static long latestUberAt = 0L;
    private static String latestAnyOfferText = "";
    private static long latestAnyOfferAt = 0L;
    /**
     * -1 means no position has been captured; getRecommendedOverlayY accepts the in-memory value
     * only when it is above 0 and younger than 180000 ms.
     */
    private static int latestSafeOverlayY = -1;
    private static long latestSafeOverlayAt = 0L;
    /**
     * An empty string means no driver app is trusted; latestTrustedDriverAt is also stamped when
     * trust is cleared.
     */
    private static String latestTrustedDriverPackage = "";
    private static long latestTrustedDriverAt = 0L;
    private static String latestEventPackage = "";
    private static String latestRootPackage = "";
    private static String latestPackageDetectionReason = "";

    public static final String getLastEventPackage() {
        return Companion.getLastEventPackage();
    }

    public static final String getLastRootPackage() {
        return Companion.getLastRootPackage();
    }

    public static final String getPackageDetectionReason() {
        return Companion.getPackageDetectionReason();
    }

    public static final String getRecentAnyOfferText(long maxAgeMs) {
        return Companion.getRecentAnyOfferText(maxAgeMs);
    }

    public static final String getRecentBoltText(long maxAgeMs) {
        return Companion.getRecentBoltText(maxAgeMs);
    }

    public static final String getRecentUberText(long maxAgeMs) {
        return Companion.getRecentUberText(maxAgeMs);
    }

    public static final int getRecommendedOverlayY(Context context, int screenHeightPx) {
        return Companion.getRecommendedOverlayY(context, screenHeightPx);
    }

    public static final String getTrustedDriverPackage(long maxAgeMs) {
        return Companion.getTrustedDriverPackage(maxAgeMs);
    }

    public static final boolean isServiceConnected() {
        return Companion.isServiceConnected();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) {
            return;
        } else {
            try {
                CharSequence eventName = event.getPackageName();
                String eventPackage = eventName != null ? eventName.toString().toLowerCase(Locale.US) : "";
                // The root can belong to a different package than the event, for example when the
                // event comes from the system UI over a driver app, which is why both names are
                // passed on.
                AccessibilityNodeInfo rootNode = this.getRootInActiveWindow();
                CharSequence rootName = rootNode != null ? rootNode.getPackageName() : null;
                String rootPackage = rootName != null ? rootName.toString().toLowerCase(Locale.US) : "";
                this.updateTrustedDriverPackage(eventPackage, rootPackage);
                // Read after the update, so this event's own classification counts; an event that
                // neither sets nor clears trust leaves an earlier driver trusted until the 8000 ms
                // hold runs out.
                String trusted = Companion.getTrustedDriverPackage(DRIVER_FOREGROUND_HOLD_MS);
                if (!UBER_DRIVER_PACKAGE.equals(trusted) && !BOLT_DRIVER_PACKAGE.equals(trusted)) {
                    // Nodes from getRootInActiveWindow are recycled on every path that has one.
                    if (rootNode != null) rootNode.recycle();
                    return;
                }

                // Trust can come from the event package alone while the root is missing; with no
                // tree there is no text to collect.
                if (rootNode == null) {
                    return;
                }

                StringBuilder sb = new StringBuilder(4096);
                // One-element arrays act as mutable counters shared by every level of the
                // recursive collectText call.
                int[] nodeBudget = new int[]{0};
                // -1 means no close or decline control was seen in the top band, so the overlay
                // branch below needs a value above 0.
                int[] closeBottom = new int[]{-1};
                this.collectText(rootNode, sb, 0, nodeBudget, closeBottom);
                rootNode.recycle();
                String text = StringsKt.trim(sb.toString()).toString();
                // Very short text is dropped before it can overwrite a stored offer.
                if (text.length() < 10) {
                    return;
                }

                String normalized = ObleTroParseUtils.normalize(text);
                String lower = normalized.toLowerCase(Locale.US);
                // An offer screen shows a price (lei/ron), a distance and a duration
                boolean hasOffer = (lower.contains("lei") || lower.contains("ron")) && lower.contains("km") && lower.contains("min");
                boolean isBolt = BOLT_DRIVER_PACKAGE.equals(trusted);
                boolean isUber = UBER_DRIVER_PACKAGE.equals(trusted);
                if (isBolt && hasOffer && closeBottom[0] > 0) {
                    // Places the overlay 12 dp below the control, capped at 22% of the screen
                    // height and never above 68 dp. Example at density 2.0 on a 2400 px screen:
                    // bottom 300 gives 324, inside 136..528 so kept; bottom 600 gives 624, cut to
                    // 528.
                    int safeY = closeBottom[0] + this.dp(12);
                    int maxY = (int)(this.getResources().getDisplayMetrics().heightPixels * 0.22F);
                    safeY = Math.max(this.dp(68), Math.min(safeY, maxY));
                    synchronized(LOCK) {
                        latestSafeOverlayY = safeY;
                        latestSafeOverlayAt = SystemClock.elapsedRealtime();
                    }

                    try {
                        SharedPreferences positionPrefs = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                        // The display height fills the key's second slot, so
                        // getRecommendedOverlayY only finds this entry when its screenHeightPx equals
                        // that height.
                        String key = Companion.screenKey(this, this.getResources().getDisplayMetrics().heightPixels);
                        positionPrefs.edit().putInt(key, safeY).apply();
                    } catch (Throwable ignored) {
                    }
                }

                if (hasOffer && (isUber || isBolt)) {
                    synchronized(LOCK) {
                        // Stored text is capped at 5000 characters; collectText checks its limit
                        // before appending, so the collected text can run past 5000.
                        latestAnyOfferText = text.length() > 5000 ? text.substring(0, 5000) : text;
                        latestAnyOfferAt = SystemClock.elapsedRealtime();
                    }
                }

                if (isUber && hasOffer) {
                    synchronized(LOCK) {
                        latestUberText = text.length() > 5000 ? text.substring(0, 5000) : text;
                        latestUberAt = SystemClock.elapsedRealtime();
                    }
                }

                if (isBolt && hasOffer) {
                    synchronized(LOCK) {
                        latestBoltText = text.length() > 5000 ? text.substring(0, 5000) : text;
                        latestBoltAt = SystemClock.elapsedRealtime();
                        return;
                    }
                }

                return;
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        synchronized(LOCK) {
            // Readers use isServiceConnected to know whether events are being received at all.
            serviceConnected = true;
        }
    }

    @Override
    public void onDestroy() {
        synchronized(LOCK) {
            // The flag is cleared before super.onDestroy; the stored offer texts and positions
            // stay in place.
            serviceConnected = false;
        }

        super.onDestroy();
    }

    /**
     * Pre-order walk that appends each node's text, then its content description, then recurses
     * into children. Depth runs 0 to 18 and the budget is checked before it is incremented, so at
     * most 161 nodes are visited. Close detection runs on each visited node, so the limits also
     * bound where a close control can be found.
     */
    private final void collectText(AccessibilityNodeInfo node, StringBuilder sb, int depth, int[] nodeBudget, int[] closeBottom) {
        if (node != null && depth <= 18 && nodeBudget[0] <= 160 && sb.length() <= 5000) {
            nodeBudget[0]++;
            this.detectCloseOrDecline(node, closeBottom);
            this.append(node.getText(), sb);
            this.append(node.getContentDescription(), sb);
            int count = node.getChildCount();

            for(int i = 0; i < count; ++i) {
                AccessibilityNodeInfo child = null;

                try {
                    // A child that throws on fetch is skipped and the loop goes on with its
                    // siblings.
                    child = node.getChild(i);
                } catch (Throwable ignored) {
                }

                if (child != null) {
                    this.collectText(child, sb, depth + 1, nodeBudget, closeBottom);

                    try {
                        // Each child is recycled only after its whole subtree has been walked; the
                        // root is recycled by the caller.
                        child.recycle();
                    } catch (Throwable ignored) {
                    }
                }
            }

        }
    }

    // Remembers the lowest bottom edge of a close/decline control in the top part of the screen
    private final void detectCloseOrDecline(AccessibilityNodeInfo node, int[] closeBottom) {
        CharSequence nodeText = node.getText();
        String text = nodeText != null ? nodeText.toString() : null;
        CharSequence description = node.getContentDescription();
        String descriptionText = description != null ? description.toString() : null;
        // Text and description are joined with a space, and null parts are dropped, so a node that
        // has either one can match.
        String raw = StringsKt.trim(CollectionsKt.joinToString(CollectionsKt.listOfNotNull(new String[]{text, descriptionText}), " ", "", "", -1, "...", null)).toString();
        String low = raw.toLowerCase(Locale.US);
        if (low.length() != 0) {
            // "x" and the multiplication sign must match exactly; the word forms only need to
            // appear anywhere in the joined string.
            if (low.equals("x") || low.equals("\u00d7") || low.contains("decline") || low.contains("close") || low.contains("\u00eenchide") || low.contains("inchide") || low.contains("respinge")) {
                Rect bounds = new Rect();

                try {
                    node.getBoundsInScreen(bounds);
                } catch (Throwable ignored) {
                    return;
                }

                // Zero-size bounds, such as those of nodes not laid out on screen, are ignored.
                if (bounds.width() > 0 && bounds.height() > 0) {
                    int screenH = this.getResources().getDisplayMetrics().heightPixels;
                    // Only controls starting in the top 32% count; on a 2400 px screen that is a
                    // top below 768. The largest bottom among matches wins.
                    if (bounds.top < screenH * 0.32F) {
                        closeBottom[0] = Math.max(closeBottom[0], bounds.bottom);
                    }
                }

            }
        }
    }

    /**
     * Values are trimmed, empty ones are skipped, and entries are separated by a newline, with
     * none before the first.
     */
    private final void append(CharSequence text, StringBuilder sb) {
        if (text != null) {
            String value = StringsKt.trim(text.toString()).toString();
            if (value.length() != 0) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }

                sb.append(value);
            }
        }
    }

    private final int dp(int value) {
        // Rounds to the nearest pixel; 12 dp at density 2.625 gives 31.5 + 0.5, truncated to 32.
        return (int)((float)value * this.getResources().getDisplayMetrics().density + 0.5F);
    }

    private final String exactDriverPackage(String packageName) {
        // Matches only the two exact package names and returns "" for anything else, so callers
        // test the result's length.
        return UBER_DRIVER_PACKAGE.equals(packageName) ? UBER_DRIVER_PACKAGE : (BOLT_DRIVER_PACKAGE.equals(packageName) ? BOLT_DRIVER_PACKAGE : "");
    }

    private final boolean isTransientPackage(String packageName) {
        // Empty, system UI and this app's own package are treated as overlays that do not show
        // which app is really in front.
        return packageName.length() == 0 || "com.android.systemui".equals(packageName) || "online.obletro.lite".equals(packageName);
    }

    private final boolean shouldClearTrustedDriver(String rootPackage) {
        // Trust is dropped only when the root clearly belongs to some other real app; an empty or
        // transient root keeps it.
        return rootPackage.length() > 0 && !this.isTransientPackage(rootPackage) && this.exactDriverPackage(rootPackage).length() == 0;
    }

    private final void updateTrustedDriverPackage(String eventPackage, String rootPackage) {
        String eventDriver = this.exactDriverPackage(eventPackage);
        String rootDriver = this.exactDriverPackage(rootPackage);
        long now = SystemClock.elapsedRealtime();
        String reason;
        String trusted;
        // Branches are tried in order; the reason string records which one fired and can be read
        // back through getPackageDetectionReason.
        if (eventDriver.length() > 0 && eventDriver.equals(rootDriver)) {
            trusted = eventDriver;
            reason = "event_root_exact";
        } else if (eventDriver.length() > 0 && (rootPackage.length() == 0 || this.isTransientPackage(rootPackage))) {
            trusted = eventDriver;
            reason = "event_exact_root_transient";
        } else if (rootDriver.length() > 0 && (eventPackage.length() == 0 || this.isTransientPackage(eventPackage))) {
            trusted = rootDriver;
            reason = "root_exact_event_transient";
        } else if (rootDriver.length() > 0 && eventDriver.length() == 0) {
            trusted = rootDriver;
            reason = "root_exact_event_other";
        } else if (eventDriver.length() > 0 && rootDriver.length() > 0 && !eventDriver.equals(rootDriver)) {
            trusted = "";
            reason = "driver_package_conflict";
        } else {
            trusted = "";
            reason = "non_driver_ignored";
        }

        synchronized(LOCK) {
            latestEventPackage = eventPackage;
            latestRootPackage = rootPackage;
            latestPackageDetectionReason = reason;
            // A match refreshes the timestamp. With no match, earlier trust is kept and keeps
            // aging unless the root shows another app.
            if (trusted.length() > 0) {
                latestTrustedDriverPackage = trusted;
                latestTrustedDriverAt = now;
            } else if (this.shouldClearTrustedDriver(rootPackage)) {
                latestTrustedDriverPackage = "";
                latestTrustedDriverAt = now;
                // Overrides the branch reason, so the reason shows that trust was cleared rather
                // than only not matched.
                latestPackageDetectionReason = "foreground_left_driver_app";
            }

        }
    }

   public static final class Companion {
      private Companion() {
      }

      /**
       * Returns the BOLT text only when BOLT is the trusted package, trust is at most 8000 ms old,
       * the text is not empty and its age is within maxAgeMs; a negative age also yields "".
       * Example: maxAgeMs 3000 with text captured 4000 ms ago returns "" even while trust is
       * fresh.
       */
      public final String getRecentBoltText(long maxAgeMs) {
         synchronized(ObleTroHybridAccessibilityService.LOCK) {
            long now = SystemClock.elapsedRealtime();
            long boltAge = now - ObleTroHybridAccessibilityService.latestBoltAt;
            long trustedAge = now - ObleTroHybridAccessibilityService.latestTrustedDriverAt;
            if (BOLT_DRIVER_PACKAGE.equals(ObleTroHybridAccessibilityService.latestTrustedDriverPackage)) {
               if (trustedAge >= 0L && trustedAge <= DRIVER_FOREGROUND_HOLD_MS) {
                  if (ObleTroHybridAccessibilityService.latestBoltText.length() != 0) {
                     if (boltAge >= 0L && boltAge <= maxAgeMs) {
                        return ObleTroHybridAccessibilityService.latestBoltText;
                     }
                  }

                  return "";
               } else {
                  return "";
               }
            } else {
               return "";
            }
         }
      }

      /**
       * Same rules as getRecentBoltText, applied to the UBER package and its own text and
       * timestamp.
       */
      public final String getRecentUberText(long maxAgeMs) {
         synchronized(ObleTroHybridAccessibilityService.LOCK) {
            long now = SystemClock.elapsedRealtime();
            long uberAge = now - ObleTroHybridAccessibilityService.latestUberAt;
            long trustedAge = now - ObleTroHybridAccessibilityService.latestTrustedDriverAt;
            if (UBER_DRIVER_PACKAGE.equals(ObleTroHybridAccessibilityService.latestTrustedDriverPackage)) {
               if (trustedAge >= 0L && trustedAge <= DRIVER_FOREGROUND_HOLD_MS) {
                  if (ObleTroHybridAccessibilityService.latestUberText.length() != 0) {
                     if (uberAge >= 0L && uberAge <= maxAgeMs) {
                        return ObleTroHybridAccessibilityService.latestUberText;
                     }
                  }

                  return "";
               } else {
                  return "";
               }
            } else {
               return "";
            }
         }
      }

      public final String getLastEventPackage() {
         synchronized(ObleTroHybridAccessibilityService.LOCK) {
            return ObleTroHybridAccessibilityService.latestEventPackage;
         }
      }

      public final String getLastRootPackage() {
         synchronized(ObleTroHybridAccessibilityService.LOCK) {
            return ObleTroHybridAccessibilityService.latestRootPackage;
         }
      }

      public final String getPackageDetectionReason() {
         synchronized(ObleTroHybridAccessibilityService.LOCK) {
            return ObleTroHybridAccessibilityService.latestPackageDetectionReason;
         }
      }

      /**
       * Unlike the per-app text getters, the hold period here comes from the caller.
       */
      public final String getTrustedDriverPackage(long maxAgeMs) {
         synchronized(ObleTroHybridAccessibilityService.LOCK) {
            long age = SystemClock.elapsedRealtime() - ObleTroHybridAccessibilityService.latestTrustedDriverAt;
            if (ObleTroHybridAccessibilityService.latestTrustedDriverPackage.length() != 0 && age >= 0L && age <= maxAgeMs) {
               return ObleTroHybridAccessibilityService.latestTrustedDriverPackage;
            } else {
               return "";
            }
         }
      }

      /**
       * Checks only the text's age, not current trust, so it can return offer text after the
       * driver app has left the foreground.
       */
      public final String getRecentAnyOfferText(long maxAgeMs) {
         synchronized(ObleTroHybridAccessibilityService.LOCK) {
            long age = SystemClock.elapsedRealtime() - ObleTroHybridAccessibilityService.latestAnyOfferAt;
            if (ObleTroHybridAccessibilityService.latestAnyOfferText.length() != 0 && age >= 0L && age <= maxAgeMs) {
               return ObleTroHybridAccessibilityService.latestAnyOfferText;
            } else {
               return "";
            }
         }
      }

      public final boolean isServiceConnected() {
         synchronized(ObleTroHybridAccessibilityService.LOCK) {
            return ObleTroHybridAccessibilityService.serviceConnected;
         }
      }

      /**
       * A position captured in memory within the last 180000 ms wins. Otherwise the persisted
       * value for this screen key is returned, and -1 when none is stored or anything throws.
       */
      public final int getRecommendedOverlayY(Context context, int screenHeightPx) {
         try {
            synchronized(ObleTroHybridAccessibilityService.LOCK) {
               long age = SystemClock.elapsedRealtime() - ObleTroHybridAccessibilityService.latestSafeOverlayAt;
               if (ObleTroHybridAccessibilityService.latestSafeOverlayY > 0 && age >= 0L && age <= 180000L) {
                  return ObleTroHybridAccessibilityService.latestSafeOverlayY;
               }
            }

            String key = this.screenKey(context, screenHeightPx);
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(key, -1);
         } catch (Throwable ignored) {
            return -1;
         }
      }

      private final String screenKey(Context ctx, int screenHeightPx) {
         DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
         // Width and dpi come from the context and height from the argument; width 1080, height
         // 2400 and dpi 420 give "safe_y_1080x2400_420".
         return "safe_y_" + dm.widthPixels + "x" + screenHeightPx + "_" + dm.densityDpi;
      }
   }
}
