/*
 * A Capacitor plugin that connects JavaScript to the Android calendar provider. It reports and
 * requests the combined read/write calendar permission, lists the device's calendars and event
 * instances in a day range, and opens one event in the device calendar app. exportEvents mirrors
 * keyed items into a local-account calendar written as a sync adapter: each row carries its item
 * key in SYNC_DATA1 and a pipe-joined copy of its source fields in SYNC_DATA2. Later exports
 * compare that copy to decide what to update, and pullChanges compares device-edited rows against
 * it. Only ensureCalendar creates that calendar; pullChanges and removeExport just look it up, so
 * before a first export they report nothing.
 */
package com.taldanix.app;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Device-calendar access for the calendar view: lists the phone's calendars
 * and events for the JS layer, and mirrors items into a local "taldanix"
 * calendar of our own.
 *
 * Requires READ_CALENDAR and WRITE_CALENDAR.
 */
@CapacitorPlugin(
    name = "DeviceCalendar",
    permissions = {
        @Permission(alias = "calendar", strings = {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
        })
    }
)
public class DeviceCalendarPlugin extends Plugin {

    @PluginMethod
    public void status(PluginCall call) {
        // Reads the current state only and never prompts.
        boolean granted = getPermissionState("calendar") == PermissionState.GRANTED;
        call.resolve(new JSObject().put("granted", granted));
    }

    @PluginMethod
    public void request(PluginCall call) {
        // An already granted permission resolves at once and shows no dialog.
        if (getPermissionState("calendar") == PermissionState.GRANTED) {
            call.resolve(new JSObject().put("granted", true));
            return;
        }
        // Capacitor finds the callback by this name, so it must match the method annotated with
        // @PermissionCallback below.
        requestPermissionForAlias("calendar", call, "permCallback");
    }

    @PermissionCallback
    private void permCallback(PluginCall call) {
        // Runs after the user answers the dialog; a refusal resolves with granted false rather
        // than rejecting.
        boolean granted = getPermissionState("calendar") == PermissionState.GRANTED;
        call.resolve(new JSObject().put("granted", granted));
    }

    // Returns true after rejecting the call, so callers must return at once to avoid settling the
    // call twice.
    private boolean denied(PluginCall call) {
        if (getPermissionState("calendar") == PermissionState.GRANTED) return false;
        call.reject("permission_denied");
        return true;
    }

    @PluginMethod
    public void listCalendars(PluginCall call) {
        if (denied(call)) return;
        ContentResolver cr = getContext().getContentResolver();
        String[] proj = {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.CALENDAR_COLOR,
            CalendarContract.Calendars.OWNER_ACCOUNT,
            CalendarContract.Calendars.VISIBLE
        };
        JSArray out = new JSArray();
        // Column indexes used below follow the order of proj, so reordering proj changes what each
        // getString or getInt reads.
        try (Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI, proj, null, null, null)) {
            while (c != null && c.moveToNext()) {
                String account = c.getString(2);
                String type = c.getString(3);
                // Hide our own "taldanix" sync calendar.
                if (isOwn(account, type)) continue;
                String name = c.getString(1);
                String owner = c.getString(5);
                int color = c.getInt(4);
                JSObject o = new JSObject();
                o.put("id", String.valueOf(c.getLong(0)));
                // An empty or null display name falls back to the account name, then to "".
                o.put("name", name == null || name.isEmpty() ? (account == null ? "" : account) : name);
                o.put("account", account == null ? "" : account);
                // The mask drops the alpha byte and %06x zero-pads, so 0xff0000ff becomes
                // "#0000ff".
                o.put("color", String.format(Locale.US, "#%06x", color & 0xffffff));
                // A calendar counts as primary when its account, owner and
                // display name are all the same.
                boolean primary = account != null && account.equals(owner) && account.equals(name);
                o.put("primary", primary);
                // Only a VISIBLE value of 1 counts as visible.
                o.put("visible", c.getInt(6) == 1);
                out.put(o);
            }
        } catch (Exception e) {
            // Any failure discards the calendars gathered so far.
            call.reject("query_failed", e);
            return;
        }
        call.resolve(new JSObject().put("calendars", out));
    }

    @PluginMethod
    public void listEvents(PluginCall call) {
        if (denied(call)) return;
        // Missing dates default to "", which localDay cannot parse, so the call rejects with
        // bad_range.
        String from = call.getString("from", "");
        String to = call.getString("to", "");
        JSArray calIds = call.getArray("calendars", new JSArray());
        Set<String> enabled = new HashSet<>();
        try {
            // An exception stops the loop but keeps the ids added before it.
            for (int i = 0; i < calIds.length(); i++) enabled.add(calIds.getString(i));
        } catch (Exception ignored) {}
        // With no calendars selected, the provider is not queried.
        if (enabled.isEmpty()) {
            call.resolve(new JSObject().put("events", new JSArray()));
            return;
        }
        long begin, endExclusive;
        try {
            // Both ends use local midnight, so the window runs from the start of the first day to
            // the start of the day after the last.
            begin = localDay(from).getTimeInMillis();
            Calendar endDay = localDay(to);
            endDay.add(Calendar.DATE, 1); // include the last day
            endExclusive = endDay.getTimeInMillis();
        } catch (Exception e) {
            call.reject("bad_range");
            return;
        }

        // Begin and end millis go into the Instances URI as path segments; the provider expands
        // recurring events into occurrences within that window.
        Uri.Builder b = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(b, begin);
        ContentUris.appendId(b, endExclusive);
        String[] proj = {
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.STATUS
        };

        SimpleDateFormat dayFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // All-day instances sit at UTC midnight, so formatting in UTC yields their stored date
        // whatever the device zone.
        dayFmt.setTimeZone(TimeZone.getTimeZone("UTC")); // all-day keys never shift
        // Timed instances use the device zone; XXX renders the offset, such as +02:00, or Z for
        // UTC.
        SimpleDateFormat isoFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        JSArray out = new JSArray();
        // Sorting by BEGIN returns events in start order.
        try (Cursor c = getContext().getContentResolver().query(b.build(), proj, null, null, CalendarContract.Instances.BEGIN)) {
            while (c != null && c.moveToNext()) {
                String calId = String.valueOf(c.getLong(1));
                // The calendar filter is applied here, not in the query selection.
                if (!enabled.contains(calId)) continue;
                // Skip canceled events.
                if (!c.isNull(7) && c.getInt(7) == CalendarContract.Events.STATUS_CANCELED) continue;
                long begin_ = c.getLong(3), end_ = c.getLong(4);
                boolean allDay = c.getInt(5) == 1;
                JSObject o = new JSObject();
                // Instance id: recurring occurrences share EVENT_ID but not BEGIN.
                o.put("id", c.getLong(0) + "_" + begin_);
                o.put("calendarId", calId);
                o.put("title", c.getString(2) == null ? "" : c.getString(2));
                o.put("allDay", allDay);
                if (allDay) {
                    o.put("start", dayFmt.format(begin_));
                    // All-day END is exclusive: an event stored from midnight of day 1 to midnight
                    // of day 3 reports day 2 as its end. The max keeps end at least start for a
                    // zero-length row.
                    long lastMs = end_ - 86400000L;
                    o.put("end", dayFmt.format(Math.max(begin_, lastMs)));
                } else {
                    o.put("start", isoFmt.format(begin_));
                    o.put("end", isoFmt.format(end_));
                }
                String loc = c.getString(6);
                // An empty location is sent as null.
                o.put("location", loc == null || loc.isEmpty() ? null : loc);
                // Raw event id (without the begin suffix), for openEvent().
                o.put("eventId", c.getLong(0));
                out.put(o);
            }
        } catch (Exception e) {
            call.reject("query_failed", e);
            return;
        }
        call.resolve(new JSObject().put("events", out));
    }

    /** Open a device-calendar event in the device calendar's own app via a
     *  VIEW intent for the event's URI; the beginTime extra points the app
     *  at the given occurrence. */
    @PluginMethod
    public void openEvent(PluginCall call) {
        // A missing eventId or begin reads as -1.
        long id = call.getData().optLong("eventId", -1);
        long begin = call.getData().optLong("begin", -1);
        if (id < 0) { call.reject("no_id"); return; }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id));
            // With no positive begin, the extra is left out and the app picks the occurrence.
            if (begin > 0) intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin);
            // Lets the activity start from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            // Covers, for example, no installed app handling the VIEW intent.
            call.reject("open_failed");
        }
    }

    /** Mirror the given items into the taldanix sync calendar: create what's
     *  new, update what changed, delete what's gone. Our own calendar is
     *  hidden from listCalendars() (isOwn() filter). */
    @PluginMethod
    public void exportEvents(PluginCall call) {
        if (denied(call)) return;
        JSArray items = call.getArray("items", new JSArray());
        ContentResolver cr = getContext().getContentResolver();
        long calId;
        // The single-element array holds the provider row id.
        Map<String, long[]> existing = new HashMap<>();      // k -> [event row id]
        Map<String, String> existingHash = new HashMap<>();  // k -> hash we last wrote (raw)
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        try {
            // The color only applies when the calendar is created; an existing one keeps its
            // color.
            calId = ensureCalendar(cr, call.getString("color", "#c98a6b"));

            // One walk over our calendar: record each row's key and the
            // source-field hash we wrote into sync_data2.
            Uri q = asSync(CalendarContract.Events.CONTENT_URI);
            String[] proj = {
                CalendarContract.Events._ID, CalendarContract.Events.SYNC_DATA1,
                CalendarContract.Events.SYNC_DATA2, CalendarContract.Events.DIRTY,
                CalendarContract.Events.DELETED
            };
            try (Cursor c = cr.query(q, proj, CalendarContract.Events.CALENDAR_ID + "=?",
                    new String[]{ String.valueOf(calId) }, null)) {
                while (c != null && c.moveToNext()) {
                    String k = c.getString(1);
                    // Keyless, duplicate and deleted rows are removed.
                    if (k == null || existing.containsKey(k) || c.getInt(4) == 1) {
                        ops.add(ContentProviderOperation.newDelete(asSync(
                            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, c.getLong(0)))).build());
                        continue;
                    }
                    existing.put(k, new long[]{ c.getLong(0) });
                    // Every built hash contains separators, so "" never matches it. A
                    // device-edited row is therefore always rewritten from the item, and that
                    // rewrite sets DIRTY back to 0.
                    existingHash.put(k, c.getInt(3) == 1 ? "" : c.getString(2)); // dirty → treat as changed
                }
            }

            Set<String> seen = new HashSet<>();
            int added = 0, changed = 0, removed = 0;
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                String k = it.optString("k", "");
                // The first item with a key wins. Keys enter seen before validation, so an invalid
                // item keeps its row from deletion below.
                if (k.isEmpty() || !seen.add(k)) continue; // unkeyed or duplicate key
                ContentValues v = eventValues(it, calId);
                if (v == null) continue;                    // invalid → leave as-is
                String hash = v.getAsString(CalendarContract.Events.SYNC_DATA2);
                long[] row = existing.get(k);
                if (row == null) {
                    ops.add(ContentProviderOperation.newInsert(asSync(CalendarContract.Events.CONTENT_URI)).withValues(v).build());
                    added++;
                } else if (!hash.equals(existingHash.get(k))) {
                    ops.add(ContentProviderOperation.newUpdate(asSync(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, row[0]))).withValues(v).build());
                    changed++;
                }
            }
            // Rows whose key no item mentions are deleted; removed counts only these, not the
            // keyless, duplicate or deleted rows cleaned up earlier.
            for (Map.Entry<String, long[]> e : existing.entrySet()) {
                if (seen.contains(e.getKey())) continue;
                ops.add(ContentProviderOperation.newDelete(asSync(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, e.getValue()[0]))).build());
                removed++;
            }

            // Apply in batches of 200 operations.
            for (int s = 0; s < ops.size(); s += 200) {
                // Each batch commits separately: if a later batch fails, the call rejects but
                // earlier batches stay applied. The sublist is copied because applyBatch takes an
                // ArrayList.
                cr.applyBatch(CalendarContract.AUTHORITY, new ArrayList<>(ops.subList(s, Math.min(ops.size(), s + 200))));
            }
            // The total counts distinct non-empty keys, including items skipped as invalid.
            call.resolve(new JSObject().put("added", added).put("changed", changed).put("removed", removed).put("total", seen.size()));
        } catch (Exception e) {
            call.reject("export_failed", e);
        }
    }

    /**
     * Report rows of our calendar that were edited on the device (dirty, not
     * deleted) and whose day, time or last day no longer match the source
     * fields we last exported into sync_data2.
     */
    @PluginMethod
    public void pullChanges(PluginCall call) {
        if (denied(call)) return;
        ContentResolver cr = getContext().getContentResolver();
        JSArray out = new JSArray();
        // Our taldanix sync calendar.
        long syncCalId = -1;
        // Looks the calendar up without creating it; the first match is used.
        try (Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[]{ CalendarContract.Calendars._ID },
                CalendarContract.Calendars.ACCOUNT_NAME + "=? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + "=?",
                new String[]{ ACCOUNT, CalendarContract.ACCOUNT_TYPE_LOCAL }, null)) {
            if (c != null && c.moveToFirst()) syncCalId = c.getLong(0);
        }
        // With no sync calendar, the call resolves with an empty list.
        if (syncCalId < 0) { call.resolve(new JSObject().put("changes", out)); return; }

        SimpleDateFormat dayFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dayFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The local formatters use the device zone, matching how localDay built DTSTART for timed
        // exports.
        SimpleDateFormat dayLocalFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat tmFmt = new SimpleDateFormat("HH:mm", Locale.US);
        try (Cursor c = cr.query(asSync(CalendarContract.Events.CONTENT_URI),
                new String[]{ CalendarContract.Events.SYNC_DATA1, CalendarContract.Events.SYNC_DATA2,
                              CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
                              CalendarContract.Events.ALL_DAY },
                CalendarContract.Events.CALENDAR_ID + "=? AND " + CalendarContract.Events.DIRTY + "=1 AND "
                    + CalendarContract.Events.DELETED + "=0",
                new String[]{ String.valueOf(syncCalId) }, null)) {
            while (c != null && c.moveToNext()) {
                String k = c.getString(0);
                String written = c.getString(1);
                // Rows without a key or a stored hash are skipped.
                if (k == null || written == null) continue;
                // Last-exported source fields: d|e|tm|title|notes|color
                String[] w = written.split("\\|", -1);
                // Day, last day, time and title must all be present.
                if (w.length < 4) continue;
                long s1 = c.getLong(2);
                // A null DTEND counts as a zero-length event.
                long e1 = c.isNull(3) ? s1 : c.getLong(3);
                boolean allDay = c.getInt(4) == 1;
                String d, tm, e = "";
                if (allDay) {
                    d = dayFmt.format(s1);
                    String last = dayFmt.format(Math.max(s1, e1 - 86400000L)); // inclusive-last
                    if (!last.equals(d)) e = last; // single-day ⇒ no e
                    tm = "";
                } else {
                    d = dayLocalFmt.format(s1);
                    tm = tmFmt.format(s1);
                }
                // New place differs from the last-exported source ⇒ a real user move.
                boolean moved = !(d.equals(w[0]) && tm.equals(w[2]) && (!allDay || e.equals(w[1])));
                if (!moved) continue;
                // Empty tm or e are sent as null.
                JSObject ch = new JSObject()
                    .put("k", k)
                    .put("d", d)
                    .put("tm", tm.isEmpty() ? null : tm)
                    .put("e", e.isEmpty() ? null : e);
                out.put(ch);
            }
        } catch (Exception e) {
            call.reject("query_failed", e);
            return;
        }
        // Reported rows stay dirty; the next exportEvents rewrites them from the items and clears
        // DIRTY.
        call.resolve(new JSObject().put("changes", out));
    }

    /** Remove the taldanix sync calendar (and all its events). */
    @PluginMethod
    public void removeExport(PluginCall call) {
        // Nothing to remove without the calendar permission — and removing must
        // never itself trigger a prompt.
        if (getPermissionState("calendar") != PermissionState.GRANTED) {
            // Resolves with 0 instead of rejecting.
            call.resolve(new JSObject().put("removed", 0));
            return;
        }
        try {
            ContentResolver cr = getContext().getContentResolver();
            // The sync-adapter URI allows deleting the calendar itself; n counts calendar rows,
            // not events.
            int n = cr.delete(asSync(CalendarContract.Calendars.CONTENT_URI),
                CalendarContract.Calendars.ACCOUNT_NAME + "=? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + "=?",
                new String[]{ ACCOUNT, CalendarContract.ACCOUNT_TYPE_LOCAL });
            call.resolve(new JSObject().put("removed", n));
        } catch (Exception e) {
            call.reject("remove_failed", e);
        }
    }

    // ── helpers ──
    static final String ACCOUNT = "taldanix", CAL_NAME = "taldanix";

    /** The plugin's own pushed-events calendar (account taldanix / local).
     *  listCalendars hides it. */
    private static boolean isOwn(String account, String accountType) {
        // Both must match, so a same-named calendar under another account type is still listed.
        return ACCOUNT.equals(account) && CalendarContract.ACCOUNT_TYPE_LOCAL.equals(accountType);
    }

    /** Calendar-provider writes as our sync adapter (needed to own the calendar). */
    private static Uri asSync(Uri u) {
        // Marking the caller as a sync adapter (which requires the account name and type
        // parameters) lets the provider accept writes to sync columns such as SYNC_DATA and DIRTY.
        // Deletes then remove rows outright instead of flagging them DELETED.
        return u.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT)
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            .build();
    }

    /** The taldanix calendar id, creating the local account calendar on first
     *  use; an existing one gets owner access level. */
    private long ensureCalendar(ContentResolver cr, String colorHex) {
        try (Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[]{ CalendarContract.Calendars._ID },
            CalendarContract.Calendars.ACCOUNT_NAME + "=? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + "=?",
            new String[]{ ACCOUNT, CalendarContract.ACCOUNT_TYPE_LOCAL }, null)) {
            // The first matching calendar is used.
            if (c != null && c.moveToFirst()) {
                long id = c.getLong(0);
                ContentValues up = new ContentValues();
                // Owner access is set again on every export; the name and color are left as they
                // are.
                up.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
                cr.update(asSync(ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, id)), up, null, null);
                return id;
            }
        }
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT);
        v.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        v.put(CalendarContract.Calendars.NAME, CAL_NAME);
        v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CAL_NAME);
        int color = 0x00c98a6b;
        // "#c98a6b" parses to 0xc98a6b; any parse failure keeps the default.
        try { color = Integer.parseInt(colorHex.replace("#", ""), 16); } catch (Exception ignored) {}
        // Forces an opaque alpha, giving 0xffc98a6b.
        v.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xff000000 | color);
        v.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        v.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT);
        v.put(CalendarContract.Calendars.VISIBLE, 1);
        v.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        // The device zone at creation time becomes the calendar's zone.
        v.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        Uri u = cr.insert(asSync(CalendarContract.Calendars.CONTENT_URI), v);
        // A null insert result becomes an exception, which exportEvents turns into export_failed.
        if (u == null) throw new IllegalStateException("calendar_insert_failed");
        return ContentUris.parseId(u);
    }

    /** Local midnight of an ISO date. */
    private static Calendar localDay(String ymd) {
        // Expects a yyyy-MM-dd form; missing parts throw. The Calendar is lenient, so a month of
        // 13 rolls into the next year.
        String[] p = ymd.split("-");
        Calendar c = Calendar.getInstance();
        // Clearing zeroes the milliseconds, which would otherwise carry over from the current
        // time.
        c.clear();
        c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]), 0, 0, 0);
        return c;
    }

    /** UTC midnight — all-day events carry their full range in UTC. */
    private static Calendar utcDay(String ymd) {
        String[] p = ymd.split("-");
        // Same parsing as localDay, but midnight is fixed in UTC, the way all-day rows are stored.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]), 0, 0, 0);
        return c;
    }

    /** One exportable item → CalendarContract.Events row, or null if unusable. */
    private static ContentValues eventValues(JSONObject it, long calId) {
        String title = it.optString("t", "").trim();
        String d = it.optString("d", "");
        // The date check is only about shape; out-of-range values are normalized by the lenient
        // Calendar.
        if (title.isEmpty() || !d.matches("\\d{4}-\\d{2}-\\d{2}")) return null;
        // A null or missing e, tm or n becomes "".
        String e = it.isNull("e") ? "" : it.optString("e", ""); // "" = single-day
        String tm = it.isNull("tm") ? "" : it.optString("tm", "");
        String n = it.isNull("n") ? "" : it.optString("n", "");
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, calId);
        v.put(CalendarContract.Events.TITLE, title);
        v.put(CalendarContract.Events.DESCRIPTION, n);
        // The caller has already rejected empty keys.
        v.put(CalendarContract.Events.SYNC_DATA1, it.optString("k")); // stable key = event identity
        // Source fields, compared on the next export to detect changes and
        // on pullChanges() to detect moves.
        v.put(CalendarContract.Events.SYNC_DATA2,
            d + "|" + e + "|" + tm + "|" + title + "|" + n + "|" + (it.isNull("c") ? "" : it.optString("c", "")));
        v.put(CalendarContract.Events.HAS_ALARM, 0);
        // Writing as a sync adapter, this clears the flag that pullChanges reads.
        v.put(CalendarContract.Events.DIRTY, 0);
        String col = it.isNull("c") ? "" : it.optString("c", "");
        if (col.matches("#[0-9a-fA-F]{6}")) {
            // "#1a2b3c" becomes 0xff1a2b3c; other forms leave the event on the calendar color.
            v.put(CalendarContract.Events.EVENT_COLOR, 0xff000000 | Integer.parseInt(col.substring(1), 16));
        } else v.putNull(CalendarContract.Events.EVENT_COLOR);
        // Needs exactly two digits, a colon and two digits; "9:30" falls through to the all-day
        // branch.
        if (tm.matches("\\d{2}:\\d{2}")) {
            Calendar s = localDay(d);
            s.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tm.substring(0, 2)));
            s.set(Calendar.MINUTE, Integer.parseInt(tm.substring(3, 5)));
            v.put(CalendarContract.Events.DTSTART, s.getTimeInMillis());
            // A timed event always lasts one hour from its start.
            v.put(CalendarContract.Events.DTEND, s.getTimeInMillis() + 3600000L); // timed: one hour, e ignored
            v.put(CalendarContract.Events.ALL_DAY, 0);
            v.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        } else {
            Calendar s = utcDay(d);
            // e is used only when well-formed and later than d; zero-padded ISO dates compare
            // correctly as strings. With e two days after d, DTEND is UTC midnight three days
            // after d.
            Calendar en = utcDay(e.matches("\\d{4}-\\d{2}-\\d{2}") && e.compareTo(d) > 0 ? e : d);
            en.add(Calendar.DATE, 1); // DTEND is exclusive
            v.put(CalendarContract.Events.DTSTART, s.getTimeInMillis());
            v.put(CalendarContract.Events.DTEND, en.getTimeInMillis());
            v.put(CalendarContract.Events.ALL_DAY, 1);
            v.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        }
        return v;
    }
}
