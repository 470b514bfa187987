/*
 * Answers the calendar, event and instance URIs of CalendarContract from an in-memory SQLite
 * database whose tables hold far fewer columns than the platform calendar provider's.
 */
package com.taldanix.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in, not part of the app: the device's calendar provider (authority com.android.calendar),
 * which Robolectric does not have, on an in-memory SQLite database, doing what DeviceCalendarPlugin
 * asks of the device and nothing else. Calendars: query, insert, update by id, delete by selection
 * (events go with their calendar). Events: query, insert, update, delete (also through
 * applyBatch). Instances: one per event overlapping when/begin/end. Event writes with
 * caller_is_syncadapter=true leave DIRTY as given; others set DIRTY=1, and their deletes only mark
 * DELETED=1. Registered by the tests and the start with Robolectric.setupContentProvider.
 */
public class CalendarProviderStub extends ContentProvider {

    private static final int CALENDARS = 1, CALENDAR_ID = 2, EVENTS = 3, EVENT_ID = 4, INSTANCES = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
                + " calendar_access_level INTEGER, ownerAccount TEXT, visible INTEGER DEFAULT 1,"
                + " sync_events INTEGER, calendar_timezone TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
                + " title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
                + " allDay INTEGER DEFAULT 0, eventTimezone TEXT, eventStatus INTEGER, eventColor INTEGER,"
                + " hasAlarm INTEGER, sync_data1 TEXT, sync_data2 TEXT, dirty INTEGER DEFAULT 0,"
                + " deleted INTEGER DEFAULT 0)");
        return true;
    }

    private static boolean asSyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
    }

    private static String table(int match) {
        return match == CALENDARS || match == CALENDAR_ID ? "calendars" : "events";
    }

    /** The selection, narrowed to the row id for item URIs. */
    private static String where(Uri uri, int match, String selection) {
        if (match != CALENDAR_ID && match != EVENT_ID) return selection;
        String id = "_id=" + ContentUris.parseId(uri);
        return selection == null ? id : "(" + selection + ") AND " + id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = MATCHER.match(uri);
        // This yields at most one instance row per event. The platform provider also expands
        // recurring events into one row per occurrence, but this schema has no recurrence columns.
        if (match == INSTANCES) {
            List<String> p = uri.getPathSegments();
            List<String> args = new ArrayList<>(Arrays.asList(p.get(3), p.get(2), p.get(2)));
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
            String sql = "SELECT " + (projection == null ? "*" : String.join(", ", projection))
                    + " FROM (SELECT _id AS event_id, calendar_id, title, dtstart AS begin,"
                    + " COALESCE(dtend, dtstart) AS \"end\", allDay, eventLocation, eventStatus FROM events"
                    + " WHERE deleted = 0 AND dtstart < CAST(? AS INTEGER)"
                    + " AND (COALESCE(dtend, dtstart) > CAST(? AS INTEGER)"
                    + " OR (COALESCE(dtend, dtstart) = dtstart AND dtstart >= CAST(? AS INTEGER))))"
                    + (selection == null ? "" : " WHERE " + selection)
                    + (sortOrder == null ? "" : " ORDER BY " + sortOrder);
            return db.rawQuery(sql, args.toArray(new String[0]));
        }
        if (match < 0) throw new IllegalArgumentException("unknown uri " + uri);
        return db.query(table(match), projection, where(uri, match, selection), selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != CALENDARS && match != EVENTS) throw new IllegalArgumentException("insert " + uri);
        ContentValues v = new ContentValues(values);
        if (match == EVENTS && !asSyncAdapter(uri)) v.put(CalendarContract.Events.DIRTY, 1);
        long id = db.insert(table(match), null, v);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match != CALENDAR_ID && match != EVENTS && match != EVENT_ID) {
            throw new IllegalArgumentException("update " + uri);
        }
        ContentValues v = new ContentValues(values);
        if (match != CALENDAR_ID && !asSyncAdapter(uri)) v.put(CalendarContract.Events.DIRTY, 1);
        return db.update(table(match), v, where(uri, match, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match == CALENDARS) {
            List<String> ids = new ArrayList<>();
            try (Cursor c = db.query("calendars", new String[]{"_id"}, selection, selectionArgs,
                    null, null, null)) {
                while (c.moveToNext()) ids.add(c.getString(0));
            }
            for (String id : ids) db.delete("events", "calendar_id = ?", new String[]{id});
            return db.delete("calendars", selection, selectionArgs);
        }
        if (match != EVENTS && match != EVENT_ID) throw new IllegalArgumentException("delete " + uri);
        String w = where(uri, match, selection);
        if (asSyncAdapter(uri)) return db.delete("events", w, selectionArgs);
        ContentValues mark = new ContentValues();
        mark.put(CalendarContract.Events.DELETED, 1);
        mark.put(CalendarContract.Events.DIRTY, 1);
        return db.update("events", mark, w, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the platform calendar provider reports a MIME type for its
        // URIs.
        return null;
    }
}
