package com.taldanix.app;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.OutcomeReceiver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowMetrics;

/**
 * The capture panel's multi-window handling. When the panel's window is largely outside the
 * maximum window bounds while in multi-window mode, it asks for fullscreen mode (Android 14+),
 * and the scrim outside the card allows a tap-to-close so the panel is never left unreachable.
 */
final class FloatCard {

    private final Activity activity;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private boolean resumed = false;
    private boolean moving = false;
    private long changedAt = 0;

    FloatCard(Activity activity) {
        this.activity = activity;
    }

    /** Lifecycle: arm (or disarm) the off-screen check on resume/pause. */
    void resumed(boolean isResumed) {
        // Each resume schedules a check, so several can be pending at once; keepOnScreen's own
        // guards make the extra ones return without acting.
        this.resumed = isResumed;
        if (isResumed) ui.postDelayed(this::keepOnScreen, 300);
    }

    /** Record a change of the window and re-check shortly after. */
    void changed() {
        changedAt = System.currentTimeMillis();
        ui.postDelayed(this::keepOnScreen, 300);
    }

    /**
     * Make the scrim tappable as a close affordance. The touch is tracked across down/up so only
     * a short, still tap closes the panel, and a tap shortly after a change is ignored.
     */
    void closeOnTap(View scrim, Runnable close) {
        int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        // A float array so the lambda can change it; index 2 is 1 only between a DOWN and its UP
        // or CANCEL, so a stray UP never closes.
        final float[] down = new float[3]; // [x, y, armed]
        scrim.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    down[0] = e.getRawX();
                    down[1] = e.getRawY();
                    down[2] = 1f;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    return true;
                case MotionEvent.ACTION_UP:
                    if (down[2] == 1f) {
                        down[2] = 0f;
                        boolean isTap = Math.abs(e.getRawX() - down[0]) < slop
                                && Math.abs(e.getRawY() - down[1]) < slop;
                        // Taps within 500 ms of changed() are ignored: changedAt 1000, up at 1400
                        // gives 400, so the panel stays open.
                        boolean settled = System.currentTimeMillis() - changedAt > 500;
                        // The press must also last under 600 ms, so a long hold on the scrim does
                        // not close.
                        if (isTap && settled
                                && (e.getEventTime() - e.getDownTime() < 600)) {
                            v.performClick();
                            close.run();
                        }
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    down[2] = 0f;
                    return true;
            }
            return true;
        });
    }

    private void keepOnScreen() {
        // A cheap gate before scheduling; the same conditions are checked again after the delay
        // because the window may have moved back meanwhile.
        if (Build.VERSION.SDK_INT < 34 || activity.isFinishing() || moving
                || !resumed || !activity.isInMultiWindowMode() || !offScreen()) return;
        ui.postDelayed(() -> {
            if (activity.isFinishing() || moving || !resumed
                    || !activity.isInMultiWindowMode() || !offScreen()) return;
            // Blocks a second fullscreen request while one is outstanding; both outcomes clear it,
            // so a failure never stops later checks.
            moving = true;
            activity.requestFullscreenMode(Activity.FULLSCREEN_MODE_REQUEST_ENTER,
                    new OutcomeReceiver<Void, Throwable>() {
                        @Override public void onResult(Void r) { moving = false; }
                        @Override public void onError(Throwable t) { moving = false; }
                    });
        }, 700);
    }

    /** True when less than 90% of the window's width or height lies within the maximum bounds. */
    private boolean offScreen() {
        // Without WindowMetrics the window always counts as on screen.
        if (Build.VERSION.SDK_INT < 30) return false;
        WindowMetrics cur = activity.getWindowManager().getCurrentWindowMetrics();
        WindowMetrics max = activity.getWindowManager().getMaximumWindowMetrics();
        // Width of the overlap of the two bounds; negative when they do not overlap at all.
        int vw = Math.min(cur.getBounds().right, max.getBounds().right)
                - Math.max(cur.getBounds().left, max.getBounds().left);
        int vh = Math.min(cur.getBounds().bottom, max.getBounds().bottom)
                - Math.max(cur.getBounds().top, max.getBounds().top);
        // A zero-width window never counts as off screen. Example: width 1000 with 850 visible
        // gives 850 < 900, so off screen.
        return cur.getBounds().width() > 0
                && (vw < cur.getBounds().width() * 0.9 || vh < cur.getBounds().height() * 0.9);
    }
}
