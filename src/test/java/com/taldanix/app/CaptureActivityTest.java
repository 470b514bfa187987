package com.taldanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<CaptureActivity> open(Intent i) {
        ActivityController<CaptureActivity> c = Robolectric.buildActivity(CaptureActivity.class, i).setup();
        // The engine script is evaluated 60 ms after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return c;
    }

    private static void type(CaptureActivity a, String text) {
        ((EditText) a.findViewById(R.id.input)).setText(text);
        // Analysis runs 350 ms after the last keystroke.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static String text(CaptureActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void typedTextIsPlacedByTheEngineAndScheduled() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject quick = new JSONObject().put("projects", new JSONArray().put(
                new JSONObject().put("id", 42).put("projectNumber", "P-17").put("address", "彌敦道")));
        Web.call(main, "WidgetBridge", "setQuickContext", new JSONObject().put("json", quick.toString()));

        CaptureActivity a = open(Launch.captureIntent(app)).get();
        type(a, "下午三點去彌敦道執漏 聽日");
        String tomorrow = day(1);
        assertTrue(text(a, R.id.chip_date).startsWith(Integer.parseInt(tomorrow.substring(5, 7)) + "月"));
        assertEquals("15:00", text(a, R.id.chip_time));
        assertEquals("P-17 彌敦道", text(a, R.id.chip_project));
        assertEquals("加入日程", text(a, R.id.save));

        a.findViewById(R.id.save).performClick();
        assertTrue(a.isFinishing());
        JSONObject got = Web.call(main, "WidgetBridge", "drainCaptures", null).getJSONObject("data");
        JSONObject cap = got.getJSONArray("items").getJSONObject(0);
        assertEquals("schedule", cap.getString("mode"));
        assertEquals("去執漏", cap.getString("title"));
        assertEquals(tomorrow, cap.getString("date"));
        assertEquals("15:00", cap.getString("time"));
        assertEquals(42, cap.getLong("projectId"));
        JSONObject item = WidgetStore.today(app).getJSONObject("cal").getJSONObject(tomorrow)
                .getJSONArray("i").getJSONObject(0);
        assertEquals("去執漏", item.getString("s"));
        assertEquals("new-" + cap.getLong("at"), item.getString("key"));
    }

    @Test
    public void textWithoutDateOrProjectGoesToTheInbox() throws Exception {
        CaptureActivity a = open(Launch.captureIntent(app)).get();
        type(a, "買螺絲");
        assertEquals("放入收件箱", text(a, R.id.save));
        a.findViewById(R.id.save).performClick();
        JSONObject cap = CaptureActivity.drain(app).getJSONObject(0);
        assertEquals("inbox", cap.getString("mode"));
        assertEquals("買螺絲", cap.getString("text"));
        assertFalse(cap.has("date"));
    }
}
