/*
 * Draws a one-shot timed splash: a radial glow with rays, falling price tags and spinning coins, a
 * jagged burst shape, a title that turns in with a 3D rotation, and a confetti burst. The
 * constructor lays out every particle once. onDraw derives a progress value from startTime and
 * ObleTroOverlayService.SPLASH_MS and computes each layer's position from it, so no per-frame
 * state is kept. Nothing is drawn until running is true and startTime is above zero, and onDraw
 * then schedules further frames until progress reaches 1. The two Paints, the Camera and the
 * Matrix are shared by all layers, so each layer sets its own style, colour and shader before
 * drawing.
 */
package app.capture;

import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.Random;

import online.obletro.lite.ObleTroOverlayService;

public final class AnimatedSplashView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint txtP = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Particle coordinates are fractions of the view size, which onDraw multiplies by width and
     * height, so the layout scales with the view.
     */
    public final Particle[] coins = new Particle[20];
    public final Particle[] tags = new Particle[5];
    public final Particle[] confetti = new Particle[22];
    /**
     * Scratch objects for the title's Y-axis turn, reused on every frame to avoid allocating them
     * in onDraw.
     */
    public final Camera camera = new Camera();
    public final Matrix matrix = new Matrix();
    /**
     * An uptimeMillis timestamp that progress is measured from; at 0 or below, onDraw draws
     * nothing and requests no further frames.
     */
    public long startTime = 0;
    public boolean running = false;
    /**
     * A title longer than 5 characters is drawn with the smaller of the two text-size rules in
     * onDraw.
     */
    public String title = "CURSĂ TOP!";
    // Fixed seed so the particles are laid out the same way every time.
    public final Random random = new Random(1001000L);

    public AnimatedSplashView(ObleTroOverlayService service) {
        super(service);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        setWillNotDraw(false);
        // The three loops consume the fixed-seed sequence in the order coins, tags, confetti, so
        // reordering them or adding a random call changes every layout.
        Random random = this.random;
        for (int i = 0; i < coins.length; i++) {
            Particle particle = new Particle();
            // Coins start across 8–92% of the width and between 6% above the top and 24% down,
            // fall 16–50% of the height, are 12–30 dp wide, spin up to ±55, and wait up to 34% of
            // the run before appearing.
            particle.baseX = random.nextFloat() * 0.84f + 0.08f;
            particle.baseY = random.nextFloat() * 0.3f + -0.06f;
            particle.driftX = (random.nextFloat() - 0.5f) * 0.2f;
            particle.travel = random.nextFloat() * 0.34f + 0.16f;
            particle.size = random.nextFloat() * 18.0f + 12.0f;
            particle.spin = random.nextFloat() * 110.0f + -55.0f;
            particle.delay = random.nextFloat() * 0.34f;
            // The variant cycles 0, 1, 2 and offsets the phase of the squash in onDraw so that
            // neighbouring coins do not flip in step.
            particle.variant = i % 3;
            particle.phase = random.nextFloat() * 1.5f + 0.6f;
            coins[i] = particle;
        }
        for (int i = 0; i < tags.length; i++) {
            Particle particle = new Particle();
            particle.baseX = random.nextFloat() * 0.76f + 0.12f;
            particle.baseY = random.nextFloat() * 0.24f + -0.1f;
            particle.driftX = (random.nextFloat() - 0.5f) * 0.17f;
            particle.travel = random.nextFloat() * 0.22f + 0.13f;
            particle.size = random.nextFloat() * 20.0f + 26.0f;
            particle.spin = random.nextFloat() * 56.0f + -28.0f;
            particle.delay = random.nextFloat() * 0.45f + 0.04f;
            // Variant 0 tags show "100" and variant 1 tags show "50".
            particle.variant = i % 2;
            particle.phase = random.nextFloat() * 1.8f + 0.7f;
            tags[i] = particle;
        }
        for (int i = 0; i < confetti.length; i++) {
            Particle particle = new Particle();
            // Each confetti piece starts at the horizontal centre, 23–31% down, and moves along a
            // random direction 0.1–0.36 long, shifted 0.1 downward, so the pieces spread out
            // radially and sag.
            float angle = (float) (random.nextFloat() * Math.PI * 2.0d);
            float radius = random.nextFloat() * 0.26f + 0.1f;
            particle.baseX = 0.5f;
            particle.baseY = random.nextFloat() * 0.08f + 0.23f;
            particle.driftX = (float) Math.cos(angle) * radius;
            particle.travel = (float) Math.sin(angle) * radius + 0.1f;
            particle.size = random.nextFloat() * 6.0f + 3.0f;
            particle.spin = 0.0f;
            particle.delay = random.nextFloat() * 0.25f;
            // In onDraw, variant 0 draws a star and the others draw circles, while variant % 2
            // picks between a yellow and a white tone.
            particle.variant = i % 4;
            particle.phase = 1.0f;
            confetti[i] = particle;
        }
    }

    /**
     * Clamps t to [0,1] and returns (t-1)^3 + 1, which is fast early and flat at the end; for
     * example, t=0.5 gives u=-0.5 and a result of 0.875.
     */
    public static float easeOutCubic(float t) {
        float u = Math.max(0.0f, Math.min(1.0f, t)) - 1.0f;
        return u * u * u + 1.0f;
    }

    /**
     * Clamps t and returns 3x² - 2x³, which has zero slope at both ends; for example, 0.25 maps to
     * 2.5 × 0.0625 = 0.15625.
     */
    public static float smoothStep(float t) {
        float x = Math.max(0.0f, Math.min(1.0f, t));
        return (3.0f - x * 2.0f) * (x * x);
    }

    /**
     * Converts dp to pixels and rounds half up; at density 2.75, dp(2) gives 5.5 + 0.5, which
     * truncates to 6.
     */
    public final int dp(int v) {
        return (int) (((float) v) * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.running) {
            long start = this.startTime;
            if (start > 0) {
                // This is the fraction of SPLASH_MS elapsed, capped at 1, and every layer below is
                // positioned from it.
                float progress = Math.min(1.0f, ((float) (SystemClock.uptimeMillis() - start)) / ObleTroOverlayService.SPLASH_MS);
                float alpha = 1.0f;
                // Fades in over the first 10% and out over the last 18%; for example, progress
                // 0.91 gives smoothStep(0.5) = 0.5 and an alpha of 0.5.
                if (progress < 0.1f) {
                    alpha = smoothStep(progress / 0.1f);
                } else if (progress > 0.82f) {
                    alpha = Math.max(0.0f, 1.0f - smoothStep((progress - 0.82f) / 0.18f));
                }
                // Near-transparent frames skip all drawing but still fall through to the frame
                // request at the end.
                if (alpha > 0.01f) {
                    int width = getWidth();
                    int height = getHeight();
                    if (width > 0 && height > 0) {
                        canvas.save();
                        // Paired with the restore at the end of this block, so the per-particle
                        // save/restore calls inside stay balanced.
                        canvas.clipRect(0, 0, width, height);
                        float w = (float) width;
                        float h = (float) height;
                        float centerX = w * 0.5f;
                        // The glow is centred 30% down with a radius of 52% of the longer side,
                        // and its last colour stop is fully transparent, so the edges stay clear.
                        paint.setShader(new RadialGradient(centerX, h * 0.3f, Math.max(width, height) * 0.52f, new int[]{Color.argb((int) (100.0f * alpha), 255, 220, 38), Color.argb((int) (34.0f * alpha), 255, 130, 0), 0}, new float[]{0.0f, 0.42f, 1.0f}, Shader.TileMode.CLAMP));
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawRect(0.0f, 0.0f, w, h, paint);
                        paint.setShader(null);
                        paint.setColor(Color.argb((int) (42.0f * alpha), 255, 230, 50));
                        paint.setStrokeWidth(dp(2));
                        float rayY = h * 0.32f;
                        // Eight rays run from the glow point to endpoints spread from 5% to 96% of
                        // the width, with heights cycling 6, 15, 24 and 33% of the height.
                        for (int i = 0; i < 8; i++) {
                            canvas.drawLine(centerX, rayY, (i * 0.13f + 0.05f) * w, ((i % 4) * 0.09f + 0.06f) * h, paint);
                        }
                        paint.setStyle(Paint.Style.FILL);
                        for (Particle particle : this.tags) {
                            float delay = particle.delay;
                            // Rescales progress to the particle's own clock, which starts at its
                            // delay and ends at 1 when progress is 1; for example, delay 0.2 at
                            // progress 0.6 gives 0.5.
                            float rel = (progress - delay) / (1.0f - delay);
                            if (!(rel <= 0.0f) && !(rel > 1.12f)) {
                                float t = Math.min(1.0f, rel);
                                float wobble = ((float) Math.sin((((t * 4.0f) + particle.phase) * Math.PI))) * 0.03f;
                                float x = (particle.driftX * t + particle.baseX + wobble) * w;
                                // The fall blends 28% linear motion with 72% eased motion, so the
                                // tag keeps moving slightly at the end instead of stopping dead,
                                // and at t=1 it has fallen exactly travel.
                                float y = (((0.28f * t) + (easeOutCubic(t) * 0.72f)) * particle.travel + particle.baseY) * h;
                                float tagW = (float) dp((int) (particle.size * 1.55f));
                                float tagH = (float) dp((int) (particle.size * 0.68f));
                                // Fully opaque until t=0.9, then falling linearly to 0 at t=1,
                                // scaled by the global alpha; for example, t=0.95 gives 0.5 ×
                                // alpha.
                                float fade = Math.max(0.0f, Math.min(1.0f, (1.0f - (Math.max(0.0f, t - 0.9f) / 0.1f)) * alpha));
                                canvas.save();
                                canvas.translate(x, y);
                                canvas.rotate(particle.spin * t * 1.8f);
                                // The rectangle is centred on the origin, so the translate and
                                // rotate above place and turn it around its own centre.
                                RectF rectF = new RectF(-tagW / 2.0f, (-tagH) / 2.0f, tagW / 2.0f, tagH / 2.0f);
                                paint.setStyle(Paint.Style.FILL);
                                int fillAlpha = (int) (190.0f * fade);
                                paint.setColor(Color.argb(fillAlpha, 245, 234, 177));
                                canvas.drawRoundRect(rectF, dp(4), dp(4), paint);
                                paint.setColor(Color.argb((int) (175.0f * fade), 221, 161, 65));
                                paint.setStyle(Paint.Style.STROKE);
                                paint.setStrokeWidth(dp(2));
                                canvas.drawRoundRect(rectF, dp(4), dp(4), paint);
                                paint.setStyle(Paint.Style.FILL);
                                paint.setColor(Color.argb((int) (fade * 130.0f), 77, 160, 112));
                                canvas.drawCircle((-tagW) * 0.23f, 0.0f, 0.22f * tagH, paint);
                                txtP.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                                txtP.setTextAlign(Paint.Align.CENTER);
                                txtP.setTextSize(tagH * 0.48f);
                                txtP.setColor(Color.argb(fillAlpha, 117, 50, 83));
                                // The baseline sits 16% of the tag height below the centre, which
                                // roughly centres the bold digits vertically, and the text sits
                                // right of the dot at 0.2 of the width.
                                canvas.drawText(particle.variant == 0 ? "100" : "50", tagW * 0.2f, tagH * 0.16f, txtP);
                                canvas.restore();
                            }
                        }
                        for (Particle coin : this.coins) {
                            float delay = coin.delay;
                            float rel = (progress - delay) / (1.0f - delay);
                            if (!(rel <= 0.0f) && !(rel > 1.12f)) {
                                float t = Math.min(1.0f, rel);
                                // Same easing blend and delayed clock as the tags, but with a
                                // faster wobble and a rotation of up to twice the spin.
                                float fall = (t * 0.28f) + (easeOutCubic(t) * 0.72f);
                                float wobble = ((float) Math.sin((((t * 5.2f) + coin.phase) * Math.PI))) * 0.035f;
                                float x = (coin.driftX * t + coin.baseX + wobble) * w;
                                float y = (coin.travel * fall + coin.baseY) * h;
                                float size = (float) dp((int) coin.size);
                                float fade = Math.max(0.0f, Math.min(1.0f, (1.0f - (Math.max(0.0f, t - 0.9f) / 0.1f)) * alpha));
                                canvas.save();
                                canvas.translate(x, y);
                                // The scale below squashes the height to between 0.34 and 0.90 of
                                // the width, three times over the coin's life.
                                canvas.rotate(coin.spin * t * 2.0f);
                                // Squash vertically to fake the coin spinning.
                                canvas.scale(1.0f, ((float) Math.sin((t * Math.PI * 3.0d) + coin.variant)) * 0.28f + 0.62f);
                                RectF rectF2 = new RectF((-size) * 0.5f, (-size) * 0.5f, size * 0.5f, size * 0.5f);
                                paint.setStyle(Paint.Style.FILL);
                                int coinAlpha = (int) (255.0f * fade);
                                // The gradient centre sits above the middle, so the light
                                // highlight falls at the top of the coin.
                                paint.setShader(new RadialGradient(0.0f, (-size) * 0.18f, size * 0.55f, new int[]{Color.argb(coinAlpha, 255, 252, 166), Color.argb(coinAlpha, 255, 196, 25), Color.argb(coinAlpha, 163, 105, 0)}, new float[]{0.0f, 0.48f, 1.0f}, Shader.TileMode.CLAMP));
                                canvas.drawOval(rectF2, paint);
                                paint.setShader(null);
                                paint.setStyle(Paint.Style.STROKE);
                                paint.setStrokeWidth(Math.max(2.0f, size * 0.06f));
                                paint.setColor(Color.argb((int) (fade * 230.0f), 255, 235, 90));
                                canvas.drawOval(new RectF((-size) * 0.37f, (-size) * 0.37f, 0.37f * size, 0.37f * size), paint);
                                paint.setStyle(Paint.Style.FILL);
                                txtP.setTextAlign(Paint.Align.CENTER);
                                txtP.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                                txtP.setTextSize(size * 0.5f);
                                txtP.setColor(Color.argb((int) (fade * 220.0f), 122, 76, 0));
                                canvas.drawText("R", 0.0f, size * 0.18f, txtP);
                                canvas.restore();
                            }
                        }
                        float burstY = h * 0.34f;
                        float minSide = Math.min(width, height);
                        // The burst's outer radius grows from 35% to 38% of the shorter side over
                        // the first 24% of the run, and the inner radius stays at 58% of it.
                        float outer = (smoothStep(Math.min(1.0f, progress / 0.24f)) * 0.03f + 0.35f) * minSide;
                        float inner = 0.58f * outer;
                        Path path = new Path();
                        double radians = Math.toRadians(-7.0f);
                        // Forty vertices, 9° apart and rotated by -7°, alternate between outer
                        // (even) and inner (odd) radii; multipliers varying with i % 5 and i % 3
                        // make the points uneven, and the 0.56 factor on y flattens the star into
                        // an ellipse.
                        for (int i = 0; i < 40; i++) {
                            float radius = i % 2 == 0 ? (i % 5 * 0.025f + 0.88f) * outer : (i % 3 * 0.06f + 0.86f) * inner;
                            double angle = i * Math.PI / 20 + radians;
                            float px = ((float) Math.cos(angle)) * radius + centerX;
                            float py = ((float) Math.sin(angle)) * radius * 0.56f + burstY;
                            if (i == 0) {
                                path.moveTo(px, py);
                            } else {
                                path.lineTo(px, py);
                            }
                        }
                        path.close();
                        paint.setStyle(Paint.Style.FILL);
                        // One fill and two strokes: the 5 dp dark stroke goes first and the 2 dp
                        // white stroke goes over it, leaving a white line with a dark border.
                        paint.setColor(Color.argb((int) (248.0f * alpha), 255, 222, 28));
                        canvas.drawPath(path, paint);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeJoin(Paint.Join.ROUND);
                        paint.setStrokeCap(Paint.Cap.ROUND);
                        paint.setStrokeWidth(dp(5));
                        int outlineAlpha = (int) (230.0f * alpha);
                        paint.setColor(Color.argb(outlineAlpha, 20, 18, 16));
                        canvas.drawPath(path, paint);
                        paint.setStrokeWidth(dp(2));
                        paint.setColor(Color.argb(outlineAlpha, 255, 255, 255));
                        canvas.drawPath(path, paint);
                        paint.setStyle(Paint.Style.FILL);
                        float titleY = h * 0.37f;
                        float eased = easeOutCubic(Math.min(1.0f, progress / 0.34f));
                        // pop runs from -1 to 0 over the first 30% of the run; the scale
                        // polynomial gives 0.7 at -1, about 1.02 at -0.5 and 1.0 at 0, so the
                        // title grows, overshoots slightly and settles.
                        float pop = Math.max(0.0f, Math.min(1.0f, Math.min(1.0f, progress / 0.3f))) - 1.0f;
                        float scale = ((2.55f * pop + 1.55f) * (pop * pop) + 1.0f) * 0.3f + 0.7f;
                        // The title turns from -72° to face-on over the first 34% of the run.
                        float turn = (1.0f - eased) * -72.0f;
                        float shake;
                        if (progress < 0.55f) {
                            // The shake is a sine wobble of nine cycles per full run, with an
                            // amplitude that shrinks linearly from 2.1° to 0 at progress 0.55; it
                            // is added to a fixed -4° tilt.
                            shake = (1.0f - progress / 0.55f) * (float) Math.sin(progress * Math.PI * 18.0d) * 2.1f;
                        } else {
                            shake = 0.0f;
                        }
                        canvas.save();
                        canvas.translate(centerX, titleY);
                        Camera camera = this.camera;
                        // save/restore keeps the turn from building up on the Camera across
                        // frames; the resulting matrix rotates around the origin, which is why the
                        // canvas is translated to the title anchor first.
                        camera.save();
                        camera.rotateY(turn);
                        camera.getMatrix(this.matrix);
                        camera.restore();
                        canvas.concat(this.matrix);
                        canvas.rotate(shake + -4.0f);
                        canvas.scale(scale, scale);
                        String title = this.title;
                        txtP.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                        txtP.setTextAlign(Paint.Align.CENTER);
                        float maxSize;
                        int capDp;
                        // Titles longer than 5 characters use 13.2% of the width capped at 58 dp,
                        // and shorter ones use 18.5% capped at 78 dp.
                        if (title.length() > 5) {
                            maxSize = 0.132f * w;
                            capDp = 58;
                        } else {
                            maxSize = 0.185f * w;
                            capDp = 78;
                        }
                        txtP.setTextSize(Math.min(maxSize, dp(capDp)));
                        // The shadow stays on through three passes drawn over each other: a 13 dp
                        // black stroke, a 7 dp white stroke, then the gradient fill.
                        txtP.setShadowLayer(dp(5), dp(2), dp(5), Color.argb((int) (165.0f * alpha), 0, 0, 0));
                        txtP.setStyle(Paint.Style.STROKE);
                        txtP.setStrokeJoin(Paint.Join.ROUND);
                        txtP.setStrokeWidth(dp(13));
                        int textAlpha = (int) (alpha * 255.0f);
                        txtP.setColor(Color.argb(textAlpha, 0, 0, 0));
                        canvas.drawText(title, 0.0f, 0.0f, txtP);
                        txtP.setStrokeWidth(dp(7));
                        txtP.setColor(Color.argb(textAlpha, 255, 255, 255));
                        canvas.drawText(title, 0.0f, 0.0f, txtP);
                        txtP.setStyle(Paint.Style.FILL);
                        // The gradient spans from 60 dp above the baseline to 18 dp below it,
                        // covering the glyph height.
                        txtP.setShader(new LinearGradient(0.0f, -dp(60), 0.0f, dp(18), new int[]{Color.rgb(255, 83, 54), Color.rgb(225, 12, 0), Color.rgb(130, 0, 0)}, new float[]{0.0f, 0.58f, 1.0f}, Shader.TileMode.CLAMP));
                        canvas.drawText(title, 0.0f, 0.0f, txtP);
                        txtP.setShader(null);
                        // txtP is reused by the tags and coins on the next frame, and they set
                        // neither shader nor shadow, so both are cleared here.
                        txtP.clearShadowLayer();
                        canvas.restore();
                        paint.setStyle(Paint.Style.FILL);
                        for (Particle piece : this.confetti) {
                            float delay = piece.delay;
                            // Confetti uses a plain linear clock, and its alpha falls as (1-t)
                            // across the piece's whole life.
                            float t = (progress - delay) / (1.0f - delay);
                            if (!(t <= 0.0f) && !(t > 1.0f)) {
                                float x = (piece.driftX * t + piece.baseX) * w;
                                float y = (piece.travel * t + piece.baseY) * h;
                                int tone = piece.variant % 2;
                                paint.setColor(Color.argb((int) ((1.0f - t) * alpha * 210.0f), 255, tone == 0 ? 220 : 255, tone == 0 ? 40 : 255));
                                float size = (float) dp((int) piece.size);
                                if (piece.variant == 0) {
                                    // Five-pointed star.
                                    Path star = new Path();
                                    for (int i = 0; i < 10; i++) {
                                        // Ten vertices, 36° apart and starting straight up,
                                        // alternate between the full size and 42% of it.
                                        double angle = i * Math.PI / 5.0d - Math.PI / 2;
                                        float radius = i % 2 == 0 ? size : size * 0.42f;
                                        float px = ((float) Math.cos(angle)) * radius + x;
                                        float py = ((float) Math.sin(angle)) * radius + y;
                                        if (i == 0) {
                                            star.moveTo(px, py);
                                        } else {
                                            star.lineTo(px, py);
                                        }
                                    }
                                    star.close();
                                    canvas.drawPath(star, paint);
                                } else {
                                    canvas.drawCircle(x, y, size * 0.5f, paint);
                                }
                            }
                        }
                        // Balances the save made before the clip.
                        canvas.restore();
                    }
                }
                // Requests frames only until progress reaches 1, which ends the animation loop. A
                // frame drawn while the view is still transparent or unsized requests one too.
                if (progress < 1.0f) {
                    postInvalidateOnAnimation();
                }
            }
        }
    }
}
