/*
 * Places the three home-screen widget providers through Robolectric's AppWidgetManager, which
 * inflates the RemoteViews each provider pushes. The tests then check texts, drawables and the
 * intents that taps start. Widget state is seeded in one of two ways: by writing a today snapshot
 * straight into the taldanix_widget preferences, or by calling WidgetBridge through a
 * MainActivity. Views are fetched again after a change because an update replaces them.
 */
package com.taldanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The three home-screen widgets, placed through Robolectric's AppWidgetManager. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test and Robolectric a new application, so each test starts
     * with no widgets placed.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * createWidget runs the provider's update and returns the new id. getViewFor gives the view
     * inflated from the RemoteViews at that moment.
     */
    private View place(Class<? extends android.appwidget.AppWidgetProvider> cls, int layout) {
        return widgets.getViewFor(widgets.createWidget(cls, layout));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Clicking fires the view's pending intent, and idling the looper lets it land. The result is
     * null when nothing was started.
     */
    private Intent tap(View v, int id) {
        v.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static void snapshot(JSONObject o) {
        // commit, not apply, so the snapshot is stored before the provider reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("taldanix_widget", 0).edit()
                .putString("today", o.toString()).commit();
    }

    /** The cell index of a day of the current month (weeks start on Sunday). */
    private static int cellOf(int day) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        // The cell is the 1st's offset from Sunday plus the day. If the month starts on a
        // Wednesday (DAY_OF_WEEK 4), day 1 is cell 3 and day 9 is cell 11.
        return c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day - 1;
    }

    private static int cellId(int i) {
        // Cell views are named c0, c1 and so on; getIdentifier returns 0 when no such id exists.
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier("c" + i, "id", "com.taldanix.app");
    }

    @Test
    public void calendarShowsItemsOnTheirDaysAndMarksToday() throws Exception {
        // Keys are this month's dates: the first eight characters of CaptureActivityTest.day(0)
        // plus a two-digit day. Day 3 has one item, and day 9 has n 5 with one done item listed.
        JSONObject cal = new JSONObject()
                .put(CaptureActivityTest.day(0).substring(0, 8) + "03", new JSONObject().put("n", 1).put("i",
                        new JSONArray().put(new JSONObject().put("s", "驗樓").put("k", "site"))))
                .put(CaptureActivityTest.day(0).substring(0, 8) + "09", new JSONObject().put("n", 5).put("i",
                        new JSONArray().put(new JSONObject().put("s", "報價").put("k", "todo").put("done", true))));
        snapshot(new JSONObject().put("cal", cal));
        View v = place(CalendarWidget.class, R.layout.widget_calendar);
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月", text(v, R.id.cal_title));
        // A cell shows the day, its first title and, when n exceeds the listed items, the rest as
        // a count. For day 9, 5 − 1 gives +4.
        assertEquals("3\n驗樓", text(v, cellId(cellOf(3))));
        assertEquals("9\n報價\n+4", text(v, cellId(cellOf(9))));
        int today = cellOf(now.get(Calendar.DAY_OF_MONTH));
        assertEquals(R.drawable.cal_today,
                shadowOf(v.findViewById(cellId(today)).getBackground()).getCreatedFromResId());
        // Day 10 is a plain day unless it is today, in which case day 11 is checked instead.
        assertNull(v.findViewById(cellId(today == 10 ? 11 : 10)).getBackground());
    }

    @Test
    public void cellTapAddsOnThatDayAndSetTodayReturnsToThisMonth() throws Exception {
        View v = place(CalendarWidget.class, R.layout.widget_calendar);
        Intent add = tap(v, cellId(cellOf(15)));
        assertEquals(CaptureActivity.class.getName(), add.getComponent().getClassName());
        // The tap opens the sheet with that cell's date, the 15th of the shown month.
        assertEquals(CaptureActivityTest.day(0).substring(0, 8) + "15", add.getStringExtra("date"));

        String title = text(v, R.id.cal_title);
        // Moving to the next month redraws the widget, so its view must be fetched again.
        v.findViewById(R.id.cal_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This test created the only calendar widget, so index 0 is that widget.
        v = widgets.getViewFor(AppWidgetManager.getInstance(app).getAppWidgetIds(
                new android.content.ComponentName(app, CalendarWidget.class))[0]);
        assertFalse(title.equals(text(v, R.id.cal_title)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Any setToday, even with an empty snapshot, brings the calendar back to the current
        // month.
        Web.call(main, "WidgetBridge", "setToday", new JSONObject().put("json", "{}"));
        assertEquals(title, text(v, R.id.cal_title));
    }

    @Test
    public void captureWidgetOpensTheSheetTheVoiceSheetAndTheAppPanel() {
        View v = place(CaptureWidget.class, R.layout.widget_capture);
        assertEquals(CaptureActivity.class.getName(), tap(v, R.id.capture).getComponent().getClassName());
        // The mic button opens the same sheet with the voice extra set; the add button opens
        // MainActivity with a capture deep-link URI.
        Intent voice = tap(v, R.id.mic);
        assertEquals(CaptureActivity.class.getName(), voice.getComponent().getClassName());
        assertTrue(voice.getBooleanExtra("voice", false));
        Intent panel = tap(v, R.id.add);
        assertEquals(MainActivity.class.getName(), panel.getComponent().getClassName());
        assertEquals(Uri.parse("taldanix://capture"), panel.getData());
    }

    private static JSONArray items(int n) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < n; i++) a.put(new JSONObject().put("key", "task-" + i).put("title", "件" + i));
        return a;
    }

    private int checkIcon(View v, int id) {
        return shadowOf(((android.widget.ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void setTodayFillsTheTodayRowsAndSetThemeRedrawsThemDusk() throws Exception {
        int id = widgets.createWidget(TodayWidget.class, R.layout.widget_today);
        // With no snapshot stored yet, the widget asks the user to open the app once. An empty
        // items list later gives a different empty text.
        assertEquals("打開 taldanix 一次，\n今日要做的事就會在這裡出現。", text(widgets.getViewFor(id), R.id.empty));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONArray rows = items(8);
        // The rows carry the late flag, a time with a project, and the done flag, so each row
        // format can be checked.
        rows.getJSONObject(0).put("late", true);
        rows.getJSONObject(1).put("time", "09:30").put("project", "P-17");
        rows.getJSONObject(2).put("done", true);
        Web.call(main, "WidgetBridge", "setToday", new JSONObject().put("json", new JSONObject().put("items", rows).toString()));
        View v = widgets.getViewFor(id);
        // All eight are counted, but only six rows are shown, so the footer reports the remaining
        // 2.
        assertEquals("8 件", text(v, R.id.count));
        assertEquals("還有 2 件，打開 taldanix 查看", text(v, R.id.more));
        assertEquals("逾期  件0", text(v, R.id.row1));
        assertEquals("09:30  件1  P-17", text(v, R.id.row2));
        CharSequence done = ((TextView) v.findViewById(R.id.row3)).getText();
        // A done row's title gets exactly one strikethrough span, and its check shows the on icon.
        assertEquals(1, ((android.text.Spanned) done).getSpans(0, done.length(), android.text.style.StrikethroughSpan.class).length);
        assertEquals(R.drawable.ic_check_on, checkIcon(v, R.id.chk3));
        assertEquals(R.drawable.ic_check_off, checkIcon(v, R.id.chk4));

        // The warmdark theme swaps the check icons for their dusk variants.
        Web.call(main, "WidgetBridge", "setTheme", new JSONObject().put("theme", "warmdark"));
        assertEquals(R.drawable.ic_check_off_dusk, checkIcon(widgets.getViewFor(id), R.id.chk4));
        Web.call(main, "WidgetBridge", "setToday", new JSONObject().put("json", "{\"items\":[]}"));
        assertEquals("今日沒有安排\n想到甚麼，隨手記一筆。", text(widgets.getViewFor(id), R.id.empty));
    }

    @Test
    public void checkTogglesDoneAndQueuesItOrPatchesTheOfflineCapture() throws Exception {
        // The second row's key, new-123, refers to the queued offline capture whose at is 123.
        JSONArray rows = items(1).put(new JSONObject().put("key", "new-123").put("title", "新"));
        snapshot(new JSONObject().put("items", rows));
        CaptureActivity.enqueueObj(app, new JSONObject().put("text", "新").put("at", 123));
        View v = place(TodayWidget.class, R.layout.widget_today);
        v.findViewById(R.id.chk1).performClick();
        v.findViewById(R.id.chk2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Checking a task row marks it done in the snapshot and queues one done op, with its title
        // in was. Checking the capture row queues no op; instead it sets done on the queued
        // capture itself.
        assertTrue(WidgetStore.isDone(WidgetStore.today(app), "task-0"));
        JSONArray ops = WidgetStore.drainOps(app);
        assertEquals(1, ops.length());
        assertEquals("done", ops.getJSONObject(0).getString("op"));
        assertEquals("件0", ops.getJSONObject(0).getString("was"));
        assertTrue(CaptureActivity.drain(app).getJSONObject(0).getBoolean("done"));
    }

    @Test
    public void rowsBodyAndCaptureOpenTheirScreens() throws Exception {
        snapshot(new JSONObject().put("items", items(1)));
        View v = place(TodayWidget.class, R.layout.widget_today);
        // A row tap opens the sheet on that row's key, and the body opens the app's main screen.
        Intent edit = tap(v, R.id.row1);
        assertEquals(CaptureActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("task-0", edit.getStringExtra("key"));
        assertEquals(Intent.ACTION_MAIN, tap(v, R.id.body).getAction());
        assertEquals(CaptureActivity.class.getName(), tap(v, R.id.capture).getComponent().getClassName());
    }
}
