/*
 * Shows and removes floating windows over other apps in response to started intents.
 * onStartCommand hands SHOW to showCard. showCard turns the intent extras into either a plain
 * stacked-text card from buildLiteCard or a bound RideCardView, picks a position from preferences
 * or from ObleTroHybridAccessibilityService, and attaches or refreshes the single FrameLayout held
 * in cardRoot. In tablet mode, onTouch moves that root through the shared cardParams and writes
 * the drop point to the same preference keys that showCard reads. A green non-test offer adds a
 * second, full-screen AnimatedSplashView window, which the main-looper handler removes after
 * SPLASH_MS unless hideSplash runs first.
 */
package online.obletro.lite;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.capture.AnimatedSplashView;
import app.capture.RideCardView;

/**
 * The floating offer card. SHOW puts one card window over the driver app, or refills the one
 * already there; HIDE or a tap on the card removes it. A green offer also plays the celebration
 * once in a window of its own.
 */
public final class ObleTroOverlayService extends Service implements View.OnTouchListener {
    /**
     * Delay in milliseconds between adding the splash window and the scheduled hideSplash call.
     */
    public static final long SPLASH_MS = 2450L;

    public WindowManager windowManager;
    public Handler handler;
    /**
     * Non-null exactly while a card window is attached; showCard and hideCard use it to choose
     * between adding, updating and doing nothing.
     */
    public FrameLayout cardRoot;
    /**
     * The params last given to the window manager; while dragging, onTouch changes x and y in
     * place and passes the same object back.
     */
    public WindowManager.LayoutParams cardParams;
    public AnimatedSplashView splashView;
    /**
     * Recomputed on every showCard; a touch can turn into a drag only when this is true.
     */
    public boolean tabletMode = false;
    public boolean dragging = false;
    /**
     * Raw screen coordinates at ACTION_DOWN, together with the window position at that moment,
     * form the base for drag offsets.
     */
    public float downX = 0f;
    public float downY = 0f;
    public int startX = 0;
    public int startY = 0;

    /**
     * One shared instance, so hideSplash can cancel the pending delayed post with removeCallbacks
     * before a new splash schedules its own.
     */
    public final Runnable removeSplash = new Runnable() {
        public void run() {
            hideSplash();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // No binding; the service is driven only through started intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Bound to the main looper, so the delayed splash removal touches the window on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through both branches and changes nothing.
        String action = intent == null ? null : intent.getAction();
        if ("online.obletro.lite.HIDE".equals(action)) hideCard();
        else if ("online.obletro.lite.SHOW".equals(action)) showCard(intent);
        // If the process is killed the service is not recreated, so a lost card is not restored.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Both hides return early when their window is absent, so this works whether or not
        // anything is shown.
        hideCard();
        hideSplash();
        super.onDestroy();
    }

    public void showCard(Intent intent) {
        // Without the overlay permission the window manager would refuse the window.
        if (!Settings.canDrawOverlays(this)) return;
        // The same preference file that onTouch writes the tablet position into.
        SharedPreferences prefs = getSharedPreferences("obletro", MODE_PRIVATE);
        String verdict = intent.getStringExtra("verdict");
        String price = intent.getStringExtra("price");
        // A TEST verdict always gets the lite layout and never triggers the splash.
        boolean test = "TEST".equals(verdict);
        View content;
        // The lite layout is opt-in through the overlay_lite_card flag, which reads as false when
        // unset.
        if (test || prefs.getBoolean("overlay_lite_card", false)) {
            content = buildLiteCard(intent, test);
        } else {
            RideCardView card = new RideCardView(this);
            // The card knows only its three statuses: an amber offer (such as one flagged for
            // review) takes the middle one.
            if ("warn".equals(intent.getStringExtra("color"))) verdict = "AȘA ȘI AȘA";
            card.bind(intent.getStringExtra("total_km"), intent.getStringExtra("google_min"),
                    intent.getStringExtra("lei_km"), intent.getStringExtra("lei_hour"), intent.getStringExtra("lei_min"),
                    verdict, null, null, price, intent.getStringExtra("cost"), null,
                    intent.getStringExtra("route_source"), intent.getStringExtra("metric_mode"), intent.getStringExtra("route_details"));
            content = card;
        }

        // The intent's display_mode overrides the stored one; any value other than tablet,
        // including a missing preference, gives the phone layout.
        String mode = intent.getStringExtra("display_mode");
        if (mode == null) mode = prefs.getString("display_mode", "phone");
        tabletMode = "tablet".equals(mode);
        // Sized to its content and never focusable, so key input and the back button stay with the
        // app underneath; TRANSLUCENT lets the rounded corners show through.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        if (tabletMode) {
            // The tablet card stays where the driver last dragged it.
            lp.gravity = Gravity.TOP | Gravity.START;
            // These 24 dp and 80 dp offsets from the top-left apply until a drag has been saved.
            lp.x = prefs.getInt("overlay_tablet_x", dp(24));
            lp.y = prefs.getInt("overlay_tablet_y", dp(80));
        } else {
            // The display height is the key under which the accessibility service stores the
            // safe position below the driver app's own controls.
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            int safeY = ObleTroHybridAccessibilityService.getRecommendedOverlayY(this, getResources().getDisplayMetrics().heightPixels);
            // A negative result counts as no stored position and falls back to 68 dp from the top.
            lp.y = safeY >= 0 ? safeY : dp(68);
        }
        // Stored before the window is added or updated, so onTouch drags from this position.
        cardParams = lp;
        // The root and its listeners are created once; later SHOWs swap its only child and
        // relayout it, so there is never more than one card window.
        if (cardRoot == null) {
            cardRoot = new FrameLayout(this);
            cardRoot.setOnTouchListener(this);
            // Reached through performClick in onTouch when a gesture ends without a drag.
            cardRoot.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    hideCard();
                }
            });
            cardRoot.addView(content);
            windowManager.addView(cardRoot, lp);
        } else {
            cardRoot.removeAllViews();
            cardRoot.addView(content);
            windowManager.updateViewLayout(cardRoot, lp);
        }
        // showSplash first removes any current splash, so back-to-back green offers restart the
        // celebration instead of stacking windows.
        if (!test && "green".equals(intent.getStringExtra("color"))) showSplash(price);
    }

    /**
     * Price, verdict, the rate of the chosen metric and the meta line on the offer's colour. A
     * TEST card shows its text and meta only.
     */
    public View buildLiteCard(Intent intent, boolean test) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(18), dp(12), dp(18), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(offerColor(intent.getStringExtra("color")));
        bg.setCornerRadius(dp(18));
        box.setBackground(bg);
        String price = intent.getStringExtra("price");
        // A TEST card shows the price extra as given; otherwise the price goes through formatRon.
        addLine(box, test ? price : RideCardView.formatRon(price), 26, true);
        addLine(box, intent.getStringExtra("verdict"), 16, true);
        if (!test) {
            String metric = intent.getStringExtra("metric_mode");
            String rate;
            // Any other metric_mode, null included, shows the hourly rate.
            if ("ron_km".equals(metric)) rate = intent.getStringExtra("lei_km") + " RON/km";
            else if ("ron_min".equals(metric)) rate = intent.getStringExtra("lei_min") + " RON/min";
            else rate = intent.getStringExtra("lei_hour") + " RON/h";
            addLine(box, rate, 22, true);
        }
        // Always added, so a missing meta extra still leaves an empty last line.
        addLine(box, intent.getStringExtra("meta"), 14, false);
        return box;
    }

    /**
     * setTextSize with one argument takes scaled pixels, so sizeSp follows the user's font scale;
     * null text becomes an empty line.
     */
    public void addLine(LinearLayout box, String text, int sizeSp, boolean bold) {
        TextView line = new TextView(this);
        line.setText(text == null ? "" : text);
        line.setTextSize(sizeSp);
        line.setTextColor(Color.WHITE);
        line.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        box.addView(line);
    }

    // The same green, amber and red as the full card's verdict chip.
    public static int offerColor(String color) {
        if ("green".equals(color)) return Color.rgb(28, 168, 80);
        if ("warn".equals(color)) return Color.rgb(255, 178, 67);
        // Any other value, null included, falls through to red.
        return Color.rgb(224, 65, 65);
    }

    public void showSplash(String price) {
        // Removing first keeps at most one splash window and one pending removal.
        hideSplash();
        AnimatedSplashView splash = new AnimatedSplashView(this);
        splash.title = RideCardView.formatRon(price);
        // The uptime clock is the same one Handler.postDelayed counts in.
        splash.startTime = SystemClock.uptimeMillis();
        splash.running = true;
        // Full screen, but touches pass through to the driver app.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(splash, lp);
        splashView = splash;
        handler.postDelayed(removeSplash, SPLASH_MS);
    }

    public void hideSplash() {
        // Cancels any pending removal even when no splash is attached.
        handler.removeCallbacks(removeSplash);
        if (splashView == null) return;
        splashView.running = false;
        windowManager.removeView(splashView);
        splashView = null;
    }

    public void hideCard() {
        // Returns early when no card is attached, so repeated HIDE intents, taps and onDestroy
        // never call removeView twice.
        if (cardRoot == null) return;
        windowManager.removeView(cardRoot);
        cardRoot = null;
        // Clears any drag cut short by the removal, so the next card starts idle.
        dragging = false;
    }

    /**
     * A tap hides the card. On a tablet the card can also be dragged; where it is let go is saved
     * for the next card.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            dragging = false;
            downX = event.getRawX();
            downY = event.getRawY();
            // Offsets are measured in raw screen coordinates against this snapshot, so moving the
            // window during the drag does not shift the reference point.
            startX = cardParams.x;
            startY = cardParams.y;
        } else if (action == MotionEvent.ACTION_MOVE) {
            float dx = event.getRawX() - downX;
            float dy = event.getRawY() - downY;
            // A 6 dp slop keeps a tap from counting as a drag.
            if (tabletMode && !dragging && (Math.abs(dx) > dp(6) || Math.abs(dy) > dp(6))) dragging = true;
            if (dragging) {
                cardParams.x = startX + (int) dx;
                cardParams.y = startY + (int) dy;
                windowManager.updateViewLayout(cardRoot, cardParams);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (dragging) {
                // The saved x and y become the starting position of the next tablet card in
                // showCard.
                getSharedPreferences("obletro", MODE_PRIVATE).edit()
                        .putInt("overlay_tablet_x", cardParams.x)
                        .putInt("overlay_tablet_y", cardParams.y)
                        .apply();
                dragging = false;
            } else if (action == MotionEvent.ACTION_UP) {
                view.performClick();
            }
        }
        // Because every event is consumed, the click listener fires only through performClick on a
        // tap.
        return true;
    }

    public int dp(int value) {
        // Rounds to the nearest pixel: at density 2.625, dp(6) is 15.75 + 0.5, truncated to 16.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
