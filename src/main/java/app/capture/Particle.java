package app.capture;

/**
 * One coin, price tag or confetti piece of AnimatedSplashView. Positions and distances are
 * fractions of the view size; size is in dp.
 */
public final class Particle {
    public float baseX;
    public float baseY;
    public float driftX;
    public float travel;
    public float size;
    public float spin;
    public float delay;
    public float phase;
    public int variant;
}
