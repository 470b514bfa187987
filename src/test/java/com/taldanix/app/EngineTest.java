/*
 * Loads engine.js from the app's assets into a Robolectric WebView and checks what
 * taldanixQuick.analyze extracts: dates, weekdays, times, titles and the choice between voice
 * alternatives. Each check builds a JSON payload with the fixed clock, one known term and an
 * optional project list, then decodes the JSON text analyze returns. The date and time helpers
 * reduce that result to one field each.
 */
package com.taldanix.app;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of assets/public/quick/engine.js, run in a WebView as the capture sheet runs it. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private WebView engine;
    /** Thursday 2026-12-17, 10:00 local time. */
    private long now;

    @Before
    public void load() throws Exception {
        android.content.Context c = RuntimeEnvironment.getApplication();
        engine = new WebView(c);
        try (InputStream in = c.getAssets().open("public/quick/engine.js")) {
            Web.eval(engine, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Calendar cal = Calendar.getInstance();
        // Clearing first zeroes the seconds and milliseconds that getInstance carries over from
        // the real clock, so now is exactly 10:00:00.000.
        cal.clear();
        cal.set(2026, Calendar.DECEMBER, 17, 10, 0);
        now = cal.getTimeInMillis();
    }

    private JSONObject analyze(JSONArray projects, String... alts) throws Exception {
        JSONObject p = new JSONObject().put("alts", new JSONArray(alts)).put("terms", new JSONArray().put("執漏"))
                .put("projects", projects == null ? new JSONArray() : projects).put("now", now);
        String res = Web.eval(engine, "taldanixQuick.analyze(" + JSONObject.quote(p.toString()) + ")");
        // res is the JSON encoding of the script's result, a quoted string here. Reading it back
        // as element 0 of an array unescapes it into the JSON text, which is then parsed.
        return new JSONObject(new JSONArray("[" + res + "]").getString(0));
    }

    private String date(String text) throws Exception {
        JSONObject r = analyze(null, text);
        return r.isNull("date") ? null : r.getString("date");
    }

    private String time(String text) throws Exception {
        JSONObject r = analyze(null, text);
        return r.isNull("time") ? null : r.getString("time");
    }

    @Test
    public void relativeDays() throws Exception {
        // Relative words count from the 17th, giving offsets of 0, 1, 1, 2 and 3 days.
        assertEquals("2026-12-17", date("今日交貨"));
        assertEquals("2026-12-18", date("聽日交貨"));
        assertEquals("2026-12-18", date("明天交貨"));
        assertEquals("2026-12-19", date("後日交貨"));
        assertEquals("2026-12-20", date("大後日交貨"));
        assertEquals(null, date("交貨"));
    }

    @Test
    public void weekdays() throws Exception {
        // Today is Thursday, so a bare weekday takes the next such day, today included: Friday is
        // the 18th, Thursday the 17th itself and Wednesday the 23rd. The next-week forms land on
        // Monday the 21st and Sunday the 27th.
        assertEquals("2026-12-18", date("星期五開會"));
        assertEquals("2026-12-17", date("禮拜四開會"));
        assertEquals("2026-12-23", date("週三開會"));
        assertEquals("2026-12-21", date("下星期一開會"));
        assertEquals("2026-12-27", date("下個禮拜日開會"));
    }

    @Test
    public void daysOfTheMonthRollOver() throws Exception {
        // A day of the month that has passed rolls into the next month, and a passed month rolls
        // into next year. So the 20th stays in December, the 5th becomes 5 January 2027, 25
        // December stays in 2026 and 8 March becomes 2027.
        assertEquals("2026-12-20", date("20號收錢"));
        assertEquals("2027-01-05", date("五號收錢"));
        assertEquals("2026-12-25", date("十二月二十五號收錢"));
        assertEquals("2027-03-08", date("3月8日收錢"));
    }

    @Test
    public void timesWithHalvesMinutesAndDayParts() throws Exception {
        // Without a day part the hour is kept as given, so three-thirty becomes 03:30. The
        // afternoon and evening words add 12, the morning word keeps the hour, and a 24-hour time
        // passes through unchanged.
        assertEquals("03:30", time("三點半埋數"));
        assertEquals("15:30", time("下午三點半埋數"));
        assertEquals("20:15", time("晚上八點十五分埋數"));
        assertEquals("09:05", time("朝早9點05埋數"));
        assertEquals("14:00", time("下晝兩點埋數"));
        assertEquals("14:05", time("14:05埋數"));
        // The date and time words are removed from the title, leaving only the task.
        JSONObject r = analyze(null, "聽日下午三點半埋數");
        assertEquals("埋數", r.getString("title"));
    }

    @Test
    public void voiceAlternativesPreferTheOneWithKnownWords() throws Exception {
        JSONArray projects = new JSONArray().put(new JSONObject().put("id", 42).put("projectNumber", "P-17").put("address", "彌敦道"));
        // Only the second alternative holds both the known term and the project's address, so it
        // wins. The address links the text to project 42 and is dropped from the title.
        JSONObject r = analyze(projects, "去米頓道吃漏", "去彌敦道執漏");
        assertEquals("去彌敦道執漏", r.getString("text"));
        assertEquals(42, r.getLong("projectId"));
        assertEquals("去執漏", r.getString("title"));
        // Equal scores keep the recognizer's first choice.
        assertEquals("去米頓道", analyze(projects, "去米頓道", "去米屯道").getString("text"));
    }
}
