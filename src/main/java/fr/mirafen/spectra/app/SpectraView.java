package fr.mirafen.spectra.app;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import fr.mirafen.spectra.ui.Ui;

import java.lang.reflect.Method;

/**
 * The {@link View} kept as thin glue: display metrics, size, draw and touch events are forwarded
 * to the {@link Ui}.
 *
 * <ul>
 *   <li><b>On-demand frames</b> — frames are requested on demand ({@link #requestFrame}),
 *       never driven by a polling timer: every touch event requests one, and after drawing a
 *       new frame is requested only while {@link Ui#frame()} returns a non-negative value.</li>
 *   <li><b>Unbuffered touch</b> — on {@code DOWN} the view asks for unbuffered dispatch of the
 *       gesture when the platform offers {@code requestUnbufferedDispatch}.</li>
 * </ul>
 */
final class SpectraView extends View {
    private final Ui ui;
    /**
     * Clearing the flag before invalidate lets onDraw schedule the next frame.
     */
    private final Runnable frameTask = () -> {
        mScheduled = false;
        invalidate();
    };
    private boolean hapticOn = true;
    private boolean mScheduled;
    private long lastFrame;
    private Method unbuffered;

    SpectraView(Context context, Ui ui) {
        super(context);
        this.ui = ui;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        ui.setDisplay(dm.xdpi, dm.ydpi, dm.density);
        setHapticFeedbackEnabled(true);
        setKeepScreenOn(true);
        try { // looked up reflectively: the method may be missing on the running platform
            unbuffered = View.class.getMethod(
                    "requestUnbufferedDispatch", android.view.MotionEvent.class);
        } catch (NoSuchMethodException ignored) {
        }
    }

    /** Enable / disable the {@link #haptic()} ticks. */
    void setHaptic(boolean on) { hapticOn = on; }

    /** Short keyboard-tap haptic tick, played even if the view's haptic setting is off. */
    void haptic() {
        if (hapticOn) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
    }

    /** Schedules one redraw (at most one pending), spaced at least ~15 ms after the last frame. */
    void requestFrame() {
        // mScheduled is cleared only when frameTask runs, so repeated touches within one frame
        // coalesce into one redraw.
        if (!mScheduled) {
            mScheduled = true;
            // Example: last frame 6 ms ago gives delay 9 ms; 14 ms or more ago gives 1 or less,
            // posted on the next animation tick.
            long delay = 15 - (SystemClock.uptimeMillis() - lastFrame); // ~15 ms minimum frame spacing
            if (delay > 1) postOnAnimationDelayed(frameTask, delay);
            else postOnAnimation(frameTask);
        }
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        ui.layout(w, h);
    }

    @Override protected void onDraw(Canvas canvas) {
        // The Ui's clock is stamped before frame() so animation steps and the spacing in
        // requestFrame use the same time.
        ui.now = SystemClock.uptimeMillis();
        lastFrame = ui.now;
        long continuing = ui.frame();
        ui.draw(canvas);
        // A negative return means idle: no further frame is posted until a touch or an external
        // requestFrame.
        if (continuing >= 0) requestFrame(); // animating: keep the pump alive (else it idles)
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        ui.now = SystemClock.uptimeMillis();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: // opt this gesture into unbuffered delivery first
                // The reflective call is made before the DOWN sample reaches the Ui; any failure
                // is swallowed so the gesture still proceeds as buffered.
                if (unbuffered != null) try { unbuffered.invoke(this, event); } catch (Exception ignored) { }
            // DOWN falls through here on purpose so the first pointer is reported like any later
            // one.
            case MotionEvent.ACTION_POINTER_DOWN: {
                int i = event.getActionIndex();
                ui.touchDown(event.getPointerId(i), event.getX(i), event.getY(i));
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int n = event.getPointerCount(), h = event.getHistorySize();
                // Historical samples are replayed oldest first and before the current positions,
                // so the Ui sees each pointer's path in time order.
                for (int hi = 0; hi < h; hi++)   // replay the batched historical samples
                    for (int i = 0; i < n; i++)  // before the current positions
                        ui.touchMove(event.getPointerId(i), event.getHistoricalX(i, hi),
                                event.getHistoricalY(i, hi));
                for (int i = 0; i < n; i++) ui.touchMove(event.getPointerId(i), event.getX(i), event.getY(i));
                break;
            }
            case MotionEvent.ACTION_UP: {
                int i = event.getActionIndex();
                ui.touchUp(event.getPointerId(i), event.getX(i), event.getY(i));
                // ACTION_UP is only delivered for the last pointer, so clearing all state after
                // its touchUp cannot drop another live pointer.
                ui.touchCancelAll();   // last pointer up: reset any per-gesture state
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int i = event.getActionIndex();
                ui.touchUp(event.getPointerId(i), event.getX(i), event.getY(i));
                break;
            }
            case MotionEvent.ACTION_CANCEL: ui.touchCancelAll(); break;
        }
        requestFrame();
        return true;
    }
}
