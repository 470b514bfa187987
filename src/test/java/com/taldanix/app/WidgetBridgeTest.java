/*
 * Calls the WidgetBridge plugin through a live MainActivity's Capacitor bridge, posting messages
 * the way the web layer does. It then inspects Robolectric shadows of whatever the plugin touched:
 * notifications and alarms for the lock-screen notice, started activities and services and window
 * views for the floating dot, the speech recognizer, exported files, widget pinning and the
 * hand-back queues. Each test gets a fresh activity from start, and the helpers unwrap the
 * bridge's answer.
 */
package com.taldanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** WidgetBridge, called through MainActivity's bridge as the web layer calls it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetBridgeTest {
    private MainActivity main;
    private NotificationManager nm;

    @Before
    public void start() {
        // setup drives the activity through create, start and resume, so the bridge and its
        // plugins exist before the first call.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        nm = main.getSystemService(NotificationManager.class);
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return Web.call(main, "WidgetBridge", method, options);
    }

    /**
     * Throws a JSONException when the call failed, because a failed answer carries an error object
     * and no data.
     */
    private JSONObject data(String method, JSONObject options) throws Exception {
        return call(method, options).getJSONObject("data");
    }

    private static JSONObject on(boolean on) throws Exception {
        return new JSONObject().put("on", on);
    }

    private static JSONArray rows(int n) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < n; i++) a.put(new JSONObject().put("title", "件" + i));
        return a;
    }

    @Test
    public void lockNoticePostsTheSummaryAndTicksAtMidnight() throws Exception {
        // There are five items and a single waiting entry, while wn says two are waiting; the
        // expected texts follow wn, not the array length.
        JSONObject today = new JSONObject().put("todayDate", CaptureActivityTest.day(0)).put("items", rows(5))
                .put("waiting", new JSONArray().put(new JSONObject().put("who", "陳生").put("title", "報價")
                        .put("urgent", true))).put("wn", 2);
        assertTrue(data("setLockNotice", on(true)).getBoolean("on"));
        call("setToday", new JSONObject().put("json", today.toString()));
        Notification n = shadowOf(nm).getNotification(7001);
        // The title counts 5 items and 2 waiting. The big text lists the first four items and then
        // the one left over (5 − 4); after the single waiting entry it shows the one left of wn (2
        // − 1).
        assertEquals("今日 5 · 待回覆 2 · 急 0", shadowOf(n).getContentTitle().toString());
        String big = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        assertTrue(big, big.startsWith("今日 5\n件0\n件1\n件2\n件3\n還有 1 件\n待回覆 2\n急 陳生：報價\n還有 1 件"));
        // Only the time of day is checked: the refresh alarm fires 20 seconds past midnight.
        long tick = shadowOf(main.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(tick);
        assertEquals("00:00:20", String.format("%02d:%02d:%02d", c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));

        nm.cancel(7001);
        // The status is read after an outside cancel. The test expects on, posted and repaired all
        // to be true, so the status call itself puts the notice back.
        JSONObject status = data("lockNoticeStatus", null);
        assertTrue(status.getBoolean("on") && status.getBoolean("posted") && status.getBoolean("repaired"));
        // The notice is cancelled again so that only the alarm's broadcast can bring it back.
        nm.cancel(7001);
        // The midnight tick's broadcast posts it again.
        shadowOf(main.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(nm).getNotification(7001));

        // Turning the notice off removes it and cancels the midnight alarm.
        assertFalse(data("setLockNotice", on(false)).getBoolean("on"));
        assertNull(shadowOf(nm).getNotification(7001));
        assertNull(shadowOf(main.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void lockNoticeStaysOffWhenNotificationsAreBlocked() throws Exception {
        // With notifications blocked the notice cannot turn on, and the settings intent points at
        // the notice's own channel.
        shadowOf(nm).setNotificationsEnabled(false);
        assertFalse(data("setLockNotice", on(true)).getBoolean("on"));
        assertFalse(data("getLockNotice", null).getBoolean("on"));
        call("openLockNoticeSettings", null);
        Intent i = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals("taldanix_lock_v2", i.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void floatDotAsksForTheOverlayThenRunsWhenWanted() throws Exception {
        // Without overlay permission the dot cannot run. on is false, want is remembered as true,
        // and the overlay-permission screen is opened.
        JSONObject r = data("setFloatDot", on(true));
        assertFalse(r.getBoolean("on"));
        assertTrue(r.getBoolean("want"));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(main.getApplication()).getNextStartedActivity().getAction());

        // Once the permission is granted, the remembered want makes getFloatDot report on.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        assertTrue(data("getFloatDot", null).getBoolean("on"));
        // MainActivity's resume starts the wanted dot.
        shadowOf(main.getApplication()).clearStartedServices();
        // The started-service queue was cleared just before, so the next started service is the
        // one this new activity's resume started.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(FloatDot.class.getName(),
                shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
        assertFalse(data("setFloatDot", on(false)).getBoolean("want"));
    }

    @Test
    public void floatDotShowsSnapsToAnEdgeOpensTheSheetAndHides() throws Exception {
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        assertTrue(data("setFloatDot", on(true)).getBoolean("on"));
        // startCommand(0, 1) passes no flags and start id 1. After it, the dot is the last view
        // the window manager holds.
        ServiceController<FloatDot> svc = Robolectric.buildService(FloatDot.class).create().startCommand(0, 1);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(svc.get().getSystemService(WindowManager.class))).getViews();
        View dot = views.get(views.size() - 1);
        // A press at x 300, dragged to x 10 and released there, counts as a drag. The dot snaps to
        // the left edge (float_dot_right false) and stores its vertical position under
        // float_dot_yf.
        touch(dot, MotionEvent.ACTION_DOWN, 300, 200);
        touch(dot, MotionEvent.ACTION_MOVE, 10, 300);
        touch(dot, MotionEvent.ACTION_UP, 10, 300);
        SharedPreferences p = FloatDot.prefs(main);
        assertFalse(p.getBoolean("float_dot_right", true));
        assertTrue(p.contains("float_dot_yf"));

        // A press and release at one point with no move counts as a tap, and it opens the capture
        // sheet.
        touch(dot, MotionEvent.ACTION_DOWN, 20, 300);
        touch(dot, MotionEvent.ACTION_UP, 20, 300);
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // The hide action makes the service stop itself and also clears want.
        svc.withIntent(new Intent(main, FloatDot.class).setAction("com.taldanix.app.FLOAT_HIDE")).startCommand(0, 2);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertFalse(data("getFloatDot", null).getBoolean("want"));
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are both now. The coordinates are relative to the view because
        // the event goes straight to dispatchTouchEvent.
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void listenSendsPartialsAndResolvesWithAlternatives() throws Exception {
        // Before speechService prepares recognition, listen fails with the message permission.
        assertEquals("permission", call("listen", null).getJSONObject("error").getString("message"));

        CaptureActivityTest.speechService(main.getApplication());
        // post returns without waiting. The listener's callback id collects every speechPartial
        // event, while the listen id gets its answer only after the final results.
        String events = Web.post(main, "WidgetBridge", "addListener", new JSONObject().put("eventName", "speechPartial"));
        String id = Web.post(main, "WidgetBridge", "listen", null);
        // The recognizer appears asynchronously, so this polls for it up to 500 times, 10 ms
        // apart, idling the main looper each round.
        for (int i = 0; i < 500 && ShadowSpeechRecognizer.getLatestSpeechRecognizer() == null; i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Bundle partial = new Bundle();
        partial.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("聽日")));
        sr.triggerOnPartialResults(partial);
        Bundle done = new Bundle();
        done.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("聽日開會", "聽日開位")));
        sr.triggerOnResults(done);
        // The partial arrives as an event on the listener's id. The final alternatives keep the
        // recognizer's order, so index 1 is its second guess.
        assertEquals("聽日", Web.answers(main, events, 1).getJSONObject(0).getJSONObject("data").getString("text"));
        JSONArray alts = Web.answers(main, id, 1).getJSONObject(0).getJSONObject("data").getJSONArray("alts");
        assertEquals("聽日開位", alts.getString(1));
        assertTrue(call("stopListening", null).getBoolean("success"));
    }

    @Test
    public void shareFileWritesTheExportAndOffersIt() throws Exception {
        // The base64 decodes to hello. The colon and slashes in the name become underscores before
        // the file is written under exports in the cache directory.
        call("shareFile", new JSONObject().put("base64", "aGVsbG8=").put("name", "月結:12/2026.txt").put("mime", "text/plain"));
        File f = new File(main.getCacheDir(), "exports/月結_12_2026.txt");
        assertEquals("hello", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        // The share goes out as a chooser wrapping the send intent. Its stream is the FileProvider
        // URI of that file, with the name URI-encoded.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.taldanix.app.fileprovider/exports/" + Uri.encode("月結_12_2026.txt")),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // A single base64 character cannot be decoded, so the call fails with a share-failed
        // message.
        String err = call("shareFile", new JSONObject().put("base64", "A")).getJSONObject("error").getString("message");
        assertTrue(err, err.startsWith("share-failed: "));
    }

    @Test
    public void pinWidgetAnswersWhetherTheLauncherCanPin() throws Exception {
        AppWidgetManager mgr = AppWidgetManager.getInstance(main);
        // ok follows whether the launcher supports pin requests.
        shadowOf(mgr).setRequestPinAppWidgetSupported(false);
        assertFalse(data("pinWidget", new JSONObject().put("kind", "calendar")).getBoolean("ok"));
        shadowOf(mgr).setRequestPinAppWidgetSupported(true);
        assertTrue(data("pinWidget", new JSONObject().put("kind", "calendar")).getBoolean("ok"));
    }

    @Test
    public void drainsHandBackTheQueuesOnce() throws Exception {
        // One widget operation and one offline capture are queued. Each drain returns its queue
        // and empties it, so the second drains come back empty.
        WidgetStore.enqueue(main, new JSONObject().put("op", "done").put("key", "task-1"));
        CaptureActivity.enqueue(main, "買螺絲", null);
        assertEquals("task-1", data("drainOps", null).getJSONArray("items").getJSONObject(0).getString("key"));
        assertEquals("買螺絲", data("drainCaptures", null).getJSONArray("items").getJSONObject(0).getString("text"));
        assertEquals(0, data("drainOps", null).getJSONArray("items").length());
        assertEquals(0, data("drainCaptures", null).getJSONArray("items").length());
    }
}
