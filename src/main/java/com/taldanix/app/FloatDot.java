package com.taldanix.app;

import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

/**
 * The capture bubble. A small draggable dot over every app; tap it to open the capture screen,
 * drag it anywhere. It snaps to the nearest side edge on release, remembers the spot, and is
 * hideable via its own notification. A foreground service so the process is allowed to keep
 * drawing it.
 */
public class FloatDot extends Service {

    static final String KEY_ON = "float_dot";
    private static final String KEY_X = "float_dot_x";
    private static final String KEY_Y = "float_dot_y";
    private static final String KEY_RIGHT = "float_dot_right";
    private static final String KEY_YF = "float_dot_yf"; // y as a 0..1 fraction of screen height
    private static final String CHANNEL = "taldanix_float_dot";
    private static final int ID = 7002;
    private static final String ACT_HIDE = "com.taldanix.app.FLOAT_HIDE";

    private WindowManager wm;
    private View dot;
    private WindowManager.LayoutParams lp;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable fade = () -> {
        if (dot != null) dot.animate().alpha(0.55f).setDuration(600);
    };
    /**
     * Set only after the window is added, and cleared in onDestroy only by the same service, so
     * the static calls see either a live dot or nothing.
     */
    private static FloatDot instance;

    /** Hide the dot, or re-show it at full opacity and let it fade again. */
    static void peek(boolean hidden) {
        FloatDot d = instance;
        if (d == null || d.dot == null) return;
        // Drops a pending fade so it cannot override the alpha set below.
        d.handler.removeCallbacks(d.fade);
        if (hidden) {
            d.dot.animate().alpha(0f).setDuration(120)
                    .withEndAction(() -> { if (d.dot != null) d.dot.setVisibility(View.GONE); });
        } else {
            d.dot.setVisibility(View.VISIBLE);
            d.dot.animate().alpha(1f).setDuration(200);
            d.handler.postDelayed(d.fade, 2500);
        }
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(WidgetBridgePlugin.PREFS, MODE_PRIVATE);
    }

    /** The user wants the dot. */
    static boolean wanted(Context c) {
        return prefs(c).getBoolean(KEY_ON, false);
    }

    static boolean canDraw(Context c) {
        return Settings.canDrawOverlays(c);
    }

    /** Wanted AND allowed to run right now. */
    static boolean isOn(Context c) {
        return wanted(c) && canDraw(c);
    }

    /**
     * Store the wish and start or stop the service; without the overlay permission, send the
     * user to grant it.
     */
    static boolean setOn(Context c, boolean on) {
        SharedPreferences p = prefs(c);
        // The wish is stored even when permission is missing, so ensure() starts the dot once it
        // is granted; false means not running now.
        p.edit().putBoolean(KEY_ON, on).apply();
        if (!on) {
            c.stopService(new Intent(c, FloatDot.class));
            return false;
        }
        if (!canDraw(c)) {
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + c.getPackageName()));
            // Needed because c may not be an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
            return false;
        }
        ensure(c);
        return true;
    }

    /**
     * Start the dot only if it is wanted and allowed; on Android 8+ as a foreground service, which
     * promotes itself in onStartCommand.
     */
    static void ensure(Context c) {
        // Neither a wish without permission nor permission without the wish starts the service.
        if (!isOn(c)) return;
        try {
            Intent i = new Intent(c, FloatDot.class);
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i);
        } catch (Exception ignored) {
            // A denied start must never take the app down.
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's hide action also clears the wish, so ensure() will not bring the dot
        // back.
        if (intent != null && ACT_HIDE.equals(intent.getAction())) {
            prefs(this).edit().putBoolean(KEY_ON, false).apply();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Promoted before the permission check, so a start through startForegroundService still
        // reaches startForeground even when the service stops at once.
        startFg();
        if (!canDraw(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Repeated start commands never add a second window.
        if (dot == null) show();
        // After a sticky restart the intent is null, which the check above allows for.
        return START_STICKY;
    }

    private void startFg() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    getString(R.string.float_channel), NotificationManager.IMPORTANCE_MIN);
            ch.setShowBadge(false);
            ch.setSound(null, null);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }
        // Immutable, with FLAG_UPDATE_CURRENT replacing any earlier intent under request code 1.
        PendingIntent pi = PendingIntent.getService(this, 1,
                new Intent(this, FloatDot.class).setAction(ACT_HIDE),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_taldanix)
                .setContentTitle(getString(R.string.float_title))
                .setContentText(getString(R.string.float_text))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setShowWhen(false)
                .setSilent(true)
                .addAction(0, getString(R.string.float_hide), pi)
                .build();
        // Android 14+ requires a foreground service type here.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(ID, n);
        }
    }

    private int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void show() {
        wm = getSystemService(WindowManager.class);
        int size = dpToPx(52); // the dot's size
        FrameLayout box = new FrameLayout(this); // the drawn dot
        box.setElevation(dpToPx(6));
        ImageView bolt = new ImageView(this); // the bolt mark inside it
        box.setTag(bolt);
        style(box);
        int inset = dpToPx(5);
        // Inset 5 dp on each side, so the bolt is 42 dp inside the 52 dp dot.
        box.addView(bolt, new FrameLayout.LayoutParams(size - inset * 2, size - inset * 2, Gravity.CENTER));
        box.setContentDescription(getString(R.string.float_title));
        // The window hosting the dot (the touch target is bigger than the drawn circle).
        int hit = size + dpToPx(12);
        // NOT_FOCUSABLE keeps keys going to the app below; NO_LIMITS lets the window reach past
        // the screen edges. At density 2 the window is 128 px for a 104 px dot.
        lp = new WindowManager.LayoutParams(hit, hit, Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        // Needs lp already built, as it reads lp.width and lp.height.
        place();
        // wraps the dot with padding so its shadow is not clipped
        FrameLayout wrap = new FrameLayout(this);
        // The padding adds 12 dp each way, matching the 64 dp window exactly.
        wrap.setPadding(dpToPx(6), dpToPx(4), dpToPx(6), dpToPx(8));
        wrap.setClipToPadding(false);
        wrap.addView(box, new FrameLayout.LayoutParams(size, size));
        dot = wrap;

        // the finger grab x,y, and the window x,y at the moment the touch began,
        // and whether the finger travelled far enough to count as a drag rather than a tap
        final float[] grab = new float[4];
        final boolean[] moved = new boolean[1];
        wrap.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    handler.removeCallbacks(fade);
                    v.animate().cancel();
                    v.setAlpha(1f);
                    box.animate().scaleX(0.92f).scaleY(0.92f).setDuration(90);
                    grab[0] = e.getRawX();
                    grab[1] = e.getRawY();
                    grab[2] = lp.x;
                    grab[3] = lp.y;
                    moved[0] = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getRawX() - grab[0];
                    float dy = e.getRawY() - grab[1];
                    // Until the finger travels 8 dp the touch is still a tap and the dot does not
                    // move.
                    if (!moved[0] && Math.hypot(dx, dy) < dpToPx(8)) return true;
                    moved[0] = true;
                    // Raw coordinates, so moving the window under the finger does not skew the
                    // delta.
                    lp.x = Math.round(grab[2] + dx);
                    lp.y = Math.round(grab[3] + dy);
                    try { wm.updateViewLayout(v, lp); } catch (Exception ignored) { }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    box.animate().scaleX(1f).scaleY(1f).setDuration(140);
                    if (moved[0]) snap(v);
                    else if (e.getActionMasked() == MotionEvent.ACTION_UP) open();
                    handler.postDelayed(fade, 3500);
                    return true;
            }
            return false;
        });
        try {
            wm.addView(wrap, lp);
        } catch (Exception e) {
            // Permission was revoked between the check and here.
            stopSelf();
            return;
        }
        instance = this;
        handler.postDelayed(fade, 3500);
    }

    // The dot follows the current dawn/dusk theme.
    private void style(FrameLayout box) {
        boolean dusk = WidgetTheme.of(this).dusk;
        box.setBackgroundResource(dusk ? R.drawable.float_dot_bg_dusk : R.drawable.float_dot_bg);
        ((ImageView) box.getTag()).setImageResource(dusk ? R.drawable.ic_bolt_dusk : R.drawable.ic_bolt_dawn);
    }

    /** Re-apply the theme to a showing dot, on the main thread. */
    static void restyle() {
        FloatDot d = instance;
        if (d == null || d.dot == null) return;
        // Posted so the view is touched on the main thread; the dot is checked again as it may be
        // gone by then. Child 0 is the box holding the bolt tag.
        d.handler.post(() -> {
            if (d.dot != null) d.style((FrameLayout) ((FrameLayout) d.dot).getChildAt(0));
        });
    }

    // The usable screen size, for clamping the dot and finding the nearest edge.
    private int[] screen() {
        if (Build.VERSION.SDK_INT >= 30 && wm != null) {
            Rect b = wm.getCurrentWindowMetrics().getBounds();
            return new int[] { b.width(), b.height() };
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return new int[] { dm.widthPixels, dm.heightPixels };
    }

    /**
     * Place the dot at its remembered spot: the horizontal side from the edge it was left on, the
     * vertical as a fraction of the screen height (so portrait and landscape each keep a sensible
     * spot, and a rotation cannot push it off the bottom).
     */
    private void place() {
        int[] s = screen();
        int sw = s[0], sh = s[1];
        SharedPreferences p = prefs(this);
        boolean right;
        float yf;
        if (p.contains(KEY_YF)) {
            right = p.getBoolean(KEY_RIGHT, true);
            yf = p.getFloat(KEY_YF, 0.62f);
        } else {
            // Fall back to the older pixel-based keys.
            right = !p.contains(KEY_X) || p.getInt(KEY_X, 0) > 0;
            // Old pixel y becomes a fraction capped at 1; max(1, sh) avoids dividing by zero. y
            // 1200 on sh 2400 gives 0.5.
            yf = p.contains(KEY_Y) ? Math.min(1f, (float) p.getInt(KEY_Y, 0) / Math.max(1, sh)) : 0.62f;
        }
        lp.x = right ? sw - lp.width : 0;
        int y = Math.round(sh * yf);
        // Kept 40 dp from the top and 60 dp plus its height from the bottom. Density 3, sh 2400,
        // height 192: range 120..2028, so yf 0.62 gives 1488.
        lp.y = Math.max(dpToPx(40), Math.min(sh - lp.height - dpToPx(60), y));
    }

    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        handler.postDelayed(() -> {
            if (dot == null || lp == null) return;
            // Recomputed from the saved side and fraction, not current pixels, so the dot keeps
            // its edge across rotation.
            place();
            try { wm.updateViewLayout(dot, lp); } catch (Exception ignored) { }
        }, 300);
    }

    /** Glide to the nearest side edge and remember that edge and vertical fraction. */
    private void snap(View v) {
        int[] s = screen();
        int sw = s[0], sh = s[1];
        // The centre at or past mid-screen picks the right edge: sw 1080, width 192, x 400 gives
        // centre 496, so left.
        boolean right = lp.x + lp.width / 2 >= sw / 2;
        int targetX = right ? sw - lp.width : 0;
        // Vertical clamping applies at once; only x glides.
        lp.y = Math.max(dpToPx(40), Math.min(sh - lp.height - dpToPx(60), lp.y));
        ValueAnimator a = ValueAnimator.ofInt(lp.x, targetX);
        a.setDuration(260);
        a.setInterpolator(new DecelerateInterpolator());
        a.addUpdateListener(an -> {
            lp.x = (int) an.getAnimatedValue();
            try { wm.updateViewLayout(v, lp); } catch (Exception ignored) { }
        });
        a.start();
        // Saved with the target edge as the glide starts, not when it ends.
        prefs(this).edit().putBoolean(KEY_RIGHT, right)
                .putFloat(KEY_YF, (float) lp.y / Math.max(1, sh)).apply();
    }

    /** Dot tapped → open the capture activity. */
    private void open() {
        Intent i = new Intent(this, CaptureActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try { startActivity(i); } catch (Exception ignored) { }
    }

    @Override public void onDestroy() {
        // Pending fades are dropped first so none runs on a removed view.
        handler.removeCallbacksAndMessages(null);
        if (dot != null && wm != null) {
            try { wm.removeView(dot); } catch (Exception ignored) { }
        }
        dot = null;
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
