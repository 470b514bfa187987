/*
 * Exercises the DeviceCalendar plugin by calling it through Web.call into MainActivity. A calendar
 * content provider is registered at the com.android.calendar authority before each activity
 * starts. Helpers insert calendars and events straight through the ContentResolver, build
 * millisecond times in a chosen zone, and shape export items with the k, t, d and nullable tm
 * fields the web layer sends. The tests cover permission gating and the request round trip,
 * calendar listing, range queries over enabled calendars, and the export cycle of add, change and
 * remove. They also cover pulling moves made elsewhere, removing all exported events, and opening
 * an event.
 */
package com.taldanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.taldanix.stubs.CalendarProviderStub;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** DeviceCalendar, called through MainActivity's bridge as the web layer calls it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCalendarTest {
    /**
     * Set by start before each test, so every test runs against its own activity and resolver.
     */
    private MainActivity main;
    private ContentResolver cr;

    @Before
    public void start() {
        // The provider is registered before the activity is built, so the plugin's queries reach
        // it from the first call.
        Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        cr = main.getContentResolver();
    }

    /**
     * Grants both read and write. The permission test deliberately starts without calling this.
     */
    private void grant() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR);
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return Web.call(main, "DeviceCalendar", method, options);
    }

    /**
     * Inserts a visible calendar and returns its row id, parsed from the URI that insert returns.
     */
    private long calendar(String account, String type, String name, int color) {
        ContentValues v = new ContentValues();
        v.put(Calendars.ACCOUNT_NAME, account);
        v.put(Calendars.ACCOUNT_TYPE, type);
        v.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        v.put(Calendars.OWNER_ACCOUNT, account);
        v.put(Calendars.CALENDAR_COLOR, color);
        v.put(Calendars.VISIBLE, 1);
        return ContentUris.parseId(cr.insert(Calendars.CONTENT_URI, v));
    }

    /**
     * status takes the Events.STATUS values; the tests pass 1 for confirmed and 2 for canceled.
     */
    private void event(long cal, String title, long start, long end, boolean allDay, int status) {
        ContentValues v = new ContentValues();
        v.put(Events.CALENDAR_ID, cal);
        v.put(Events.TITLE, title);
        v.put(Events.DTSTART, start);
        v.put(Events.DTEND, end);
        v.put(Events.ALL_DAY, allDay ? 1 : 0);
        v.put(Events.STATUS, status);
        cr.insert(Events.CONTENT_URI, v);
    }

    /**
     * clear() zeroes every field, so the result is an exact hour. For example, at(utc, 11, 0) is
     * midnight UTC at the start of day 11 of the fixed month.
     */
    private static long at(TimeZone tz, int day, int hour) {
        Calendar c = Calendar.getInstance(tz);
        c.clear();
        c.set(2026, Calendar.MARCH, day, hour, 0);
        return c.getTimeInMillis();
    }

    /**
     * A null tm becomes JSONObject.NULL, so the key stays present as JSON null instead of being
     * dropped by put.
     */
    private static JSONObject item(String k, String t, String d, String tm) throws Exception {
        return new JSONObject().put("k", k).put("t", t).put("d", d).put("tm", tm == null ? JSONObject.NULL : tm);
    }

    @Test
    public void listCalendarsHidesTheAppsOwn() throws Exception {
        grant();
        // The calendar with the app's own account and name is the one left out. The colour
        // 0xFF00FF00 comes back without alpha, as lowercase "#00ff00".
        calendar("me@example.com", "com.google", "me@example.com", 0xFF00FF00);
        calendar("taldanix", "LOCAL", "taldanix", 0xFFC98A6B);
        JSONArray cals = call("listCalendars", null).getJSONObject("data").getJSONArray("calendars");
        assertEquals(1, cals.length());
        JSONObject c = cals.getJSONObject(0);
        assertEquals("me@example.com", c.getString("name"));
        assertEquals("#00ff00", c.getString("color"));
        assertTrue(c.getBoolean("primary"));
        assertTrue(c.getBoolean("visible"));
    }

    @Test
    public void listEventsOfEnabledCalendarsInRange() throws Exception {
        grant();
        long work = calendar("w", "x", "Work", 1), other = calendar("o", "x", "Other", 2);
        TimeZone local = TimeZone.getDefault(), utc = TimeZone.getTimeZone("UTC");
        // Only two of the five events should be listed: "called off" has status 2, "later" falls
        // outside the range, and "not shown" belongs to a calendar that is not enabled. The
        // all-day "fair" is built at UTC midnights, which is how all-day events are stored.
        event(work, "site visit", at(local, 10, 9), at(local, 10, 10), false, 1);
        event(work, "fair", at(utc, 11, 0), at(utc, 13, 0), true, 1);
        event(work, "called off", at(local, 10, 14), at(local, 10, 15), false, 2);
        event(work, "later", at(local, 20, 9), at(local, 20, 10), false, 1);
        event(other, "not shown", at(local, 10, 9), at(local, 10, 10), false, 1);

        JSONObject range = new JSONObject().put("from", "2026-03-10").put("to", "2026-03-12");
        // The range is re-parsed from its string, so each call gets its own options object and its
        // own calendars list.
        JSONArray evs = call("listEvents", new JSONObject(range.toString())
                .put("calendars", new JSONArray().put(String.valueOf(work))))
                .getJSONObject("data").getJSONArray("events");
        assertEquals(2, evs.length());
        assertEquals("site visit", evs.getJSONObject(0).getString("title"));
        assertFalse(evs.getJSONObject(0).getBoolean("allDay"));
        // The all-day event comes back as plain dates. Its end, at UTC midnight of day 13, is
        // reported as day 12, the last day it covers.
        JSONObject fair = evs.getJSONObject(1);
        assertEquals("2026-03-11", fair.getString("start"));
        assertEquals("2026-03-12", fair.getString("end"));

        // An empty calendars list returns no events at all, not the events of every calendar.
        assertEquals(0, call("listEvents", new JSONObject(range.toString()).put("calendars", new JSONArray()))
                .getJSONObject("data").getJSONArray("events").length());
        // A from value that is not a date yields the bad_range error instead of data.
        JSONObject bad = call("listEvents", new JSONObject().put("from", "soon").put("to", "2026-03-12")
                .put("calendars", new JSONArray().put(String.valueOf(work))));
        assertEquals("bad_range", bad.getJSONObject("error").getString("message"));
    }

    @Test
    public void exportAddsChangesDropsAndPullsMovesBack() throws Exception {
        grant();
        JSONObject first = call("exportEvents", new JSONObject().put("items", new JSONArray()
                .put(item("a", "visit", "2026-03-10", "09:00")).put(item("b", "fair", "2026-03-11", null))
                .put(item("c", "call", "2026-03-12", null)))).getJSONObject("data");
        // All three keys are new, so each one is inserted.
        assertEquals(3, first.getInt("added"));

        // Only a and c are sent. b, left out, is the one removed; a's new title is the one change;
        // and total is the two rows that remain.
        JSONObject second = call("exportEvents", new JSONObject().put("items", new JSONArray()
                .put(item("a", "visit site", "2026-03-10", "09:00")).put(item("c", "", "2026-03-12", null))))
                .getJSONObject("data");
        assertEquals(0, second.getInt("added"));
        assertEquals(1, second.getInt("changed"));
        assertEquals(1, second.getInt("removed"));
        assertEquals(2, second.getInt("total"));
        // SYNC_DATA1 holds the item key, which is how the update below finds a's row.
        try (Cursor c = cr.query(Events.CONTENT_URI, new String[]{Events.SYNC_DATA1}, null, null, Events.SYNC_DATA1)) {
            assertEquals(2, c.getCount());
        }

        // Another app moves "a" two days on: a write without the sync-adapter flag.
        ContentValues moved = new ContentValues();
        // Moves a from 09:00 on day 10 to 11:00 on day 12, local time.
        moved.put(Events.DTSTART, at(TimeZone.getDefault(), 12, 11));
        moved.put(Events.DTEND, at(TimeZone.getDefault(), 12, 12));
        cr.update(Events.CONTENT_URI, moved, Events.SYNC_DATA1 + "=?", new String[]{"a"});
        // pullChanges reports only the moved item, with its new day and time in the same d and tm
        // form that export takes.
        JSONArray changes = call("pullChanges", null).getJSONObject("data").getJSONArray("changes");
        assertEquals(1, changes.length());
        assertEquals("a", changes.getJSONObject(0).getString("k"));
        assertEquals("2026-03-12", changes.getJSONObject(0).getString("d"));
        assertEquals("11:00", changes.getJSONObject(0).getString("tm"));

        // After removeExport, no event rows are left in the provider.
        assertEquals(1, call("removeExport", null).getJSONObject("data").getInt("removed"));
        try (Cursor c = cr.query(Events.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void withoutThePermissionCallsRejectAndRequestAsks() throws Exception {
        // Without permission, listCalendars returns permission_denied, while status still answers,
        // reporting granted as false.
        assertEquals("permission_denied", call("listCalendars", null).getJSONObject("error").getString("message"));
        assertFalse(call("status", null).getJSONObject("data").getBoolean("granted"));
        // Web.post returns a call id without waiting; the answer is collected later with
        // Web.answers.
        String id = Web.post(main, "DeviceCalendar", "request", null);
        // The plugin asks on the bridge's thread; wait for the activity to show the prompt.
        for (int i = 0; i < 500 && shadowOf(main).getLastRequestedPermission() == null; i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        {
            String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
            assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.READ_CALENDAR));
            // The permissions are granted on the shadow before the result is delivered, under the
            // same request code the activity asked with.
            grant();
            main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }
        // The posted request's answer reports granted, and a fresh status call agrees.
        assertTrue(Web.answers(main, id, 1).getJSONObject(0).getJSONObject("data").getBoolean("granted"));
        assertTrue(call("status", null).getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void openEventStartsTheCalendarsViewOfTheEvent() throws Exception {
        // openEvent starts a view intent on the event's content URI, built from eventId; this test
        // grants no calendar permission.
        assertTrue(call("openEvent", new JSONObject().put("eventId", 7).put("begin", 1000)).getBoolean("success"));
        Intent i = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("content://com.android.calendar/events/7"), i.getData());
        // With no options there is no event id, which gives the no_id error.
        assertEquals("no_id", call("openEvent", null).getJSONObject("error").getString("message"));
    }
}
