package fr.mirafen.spectra.dsp;

/** Waveshapers (soft, asymmetric, hard, fold) plus a first-order antiderivative-antialiased processor. */
public final class Sat {

    // ── Antiderivative Antialiasing (ADAA) ──
    // For a static nonlinearity f with antiderivative F, the output is replaced by the mean of f
    // over the segment between the previous and the current input:
    //   ȳ_n = (F(x_n) - F(x_{n-1})) / (x_n - x_{n-1})
    // When the increment is tiny this quotient is ill-conditioned, so f is evaluated at the
    // midpoint of the two inputs instead.

    /** Clears the previous input and the stored means. */
    public void reset() { x1 = y1 = y2 = 0; }

    public static final int SOFT = 0, ASYM = 1, HARD = 2, FOLD = 3;
    /**
     * Taps are −CA, CB, −CA on current, previous and second-previous means; −0.2 + 1.4 − 0.2 = 1
     * gives unity DC gain.
     */
    private static final double CA = 0.2, CB = 1.4; // output FIR: CB*y1 - CA*(y2 + current mean)
    public int mode; // selected shaper; may be changed between samples
    private double x1, y1, y2; // previous input and the previous two ADAA means

    public Sat() { mode = SOFT; }

    public Sat(int mode) { this.mode = mode; }

    public static double f(int mode, double x) {
        switch (mode) {
            case HARD: if (x > 1) x = 1; else if (x < -1) x = -1; break;
            // Triangle fold with period 4: x = 1 maps to 1, x = 3 to −1, x = 5 back to 1.
            case FOLD: x = Math.abs(mod4(x - 1.0) - 2.0) - 1.0; break;
            case ASYM: x = x >= 0 ? x / Math.sqrt(1 + x * x) : x / Math.sqrt(1 + 4 * x * x); break;
            default:   x = x / Math.sqrt(1 + x * x);
        }
        return x;
    }

    private static double mod4(double x) { return x - 4 * Math.floor(0.25 * x); }

    /** Antiderivative of {@link #f}, used by the ADAA difference quotient. */
    public static double prim(int mode, double x) {
        switch (mode) {
            case HARD: { // 0.5·x² inside ±1, linear outside
                double a = Math.abs(x);
                return a <= 1 ? 0.5 * x * x : a - 0.5;
            }
            case FOLD: { // piecewise quadratic over the folding period of 4
                double u = mod4(x - 1.0);
                // Each branch integrates the fold over its half-period; both give 0.5 at u = 0 and
                // u = 4 and agree at u = 2, so the antiderivative is continuous.
                return u < 2.0 ? u - 0.5 * u * u : 0.5 * u * u - 3.0 * u + 4.0;
            }
            case ASYM:
                return x >= 0 ? Math.sqrt(x * x + 1.0)
                              : 0.25 * Math.sqrt(4 * x * x + 1.0) + 0.75;
            default:
                return Math.sqrt(x * x + 1.0);
        }
    }

    /** One first-order ADAA step, followed by a 3-tap FIR (unity DC gain) over the current and the
     *  previous two means. */
    public float process(float input) {
        double x = input;
        double dx = x - x1, fbar;
        // The 1e-5 threshold guards against cancellation in the difference of two nearly equal
        // primitives.
        if (dx > 1e-5 || dx < -1e-5) fbar = (prim(mode, x) - prim(mode, x1)) / dx;
        else fbar = f(mode, 0.5 * (x + x1)); // input barely moved: f at the midpoint
        // x1 must be updated after the quotient, which needs the previous input.
        x1 = x;
        double y = CB * y1 - CA * (y2 + fbar);
        y2 = y1; y1 = fbar;
        return (float) y;
    }
}
