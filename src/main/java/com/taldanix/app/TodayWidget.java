/*
 * Draws a home-screen widget listing up to six of today's items from a JSON snapshot kept in the
 * shared preferences file. build reads the snapshot, styles each row through row and append, sets
 * each check icon and wires each row's taps through wireRow. onUpdate and updateAll push that same
 * view to every placed instance. A tap on a check icon comes back as a broadcast to onReceive,
 * which passes the item key and title to WidgetStore.toggle without opening the app.
 */
package com.taldanix.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 今日小工具：列出今日事項。每列一個可獨立點的 ✓（toggle 經廣播處理，
 * 不開 APP），點字列開 APP 的編輯頁。
 */
public class TodayWidget extends AppWidgetProvider {

    static final String ACT_TOGGLE = "com.taldanix.app.TODAY_TOGGLE";

    /**
     * The three arrays are parallel by slot: index i names the text row, its container and its
     * check icon. Their common length of six caps how many items build draws.
     */
    private static final int[] ROWS = {R.id.row1, R.id.row2, R.id.row3,
            R.id.row4, R.id.row5, R.id.row6};
    private static final int[] BOXES = {R.id.rowbox1, R.id.rowbox2, R.id.rowbox3,
            R.id.rowbox4, R.id.rowbox5, R.id.rowbox6};
    private static final int[] CHKS = {R.id.chk1, R.id.chk2, R.id.chk3,
            R.id.chk4, R.id.chk5, R.id.chk6};

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Every instance gets the same freshly built view, since build takes no widget id.
        for (int id : ids) mgr.updateAppWidget(id, build(ctx));
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        super.onReceive(ctx, intent);
        if (ACT_TOGGLE.equals(intent.getAction())) {
            String key = intent.getStringExtra("key");
            // A toggle without a key is ignored; the title is sent as was, and is null when that
            // extra is absent.
            if (key != null) {
                WidgetStore.toggle(ctx, key, intent.getStringExtra("was"));
            }
        }
    }

    /** 重畫所有今日小工具。 */
    static void updateAll(Context ctx) {
        // Finds every placed instance of this provider so the bridge can redraw after the snapshot
        // or theme changes; with none placed, the loop does nothing.
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(
                new ComponentName(ctx, TodayWidget.class));
        for (int id : ids) mgr.updateAppWidget(id, build(ctx));
    }

    /** 一列文字：逾期標示、時間加粗、已完成灰色刪除線、專案名稍小灰色。 */
    private static CharSequence row(JSONObject it, WidgetTheme th) {
        boolean late = it.optBoolean("late", false);
        String time = clean(it.optString("time", ""));
        String title = clean(it.optString("title", ""));
        String proj = clean(it.optString("project", ""));
        boolean done = it.optBoolean("done", false);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Done items return early: time and title are dimmed and struck through, and the late flag
        // and project are dropped.
        if (done) {
            append(sb, (time.isEmpty() ? "" : time + "  ") + title,
                    new ForegroundColorSpan(th.dim), new StrikethroughSpan());
            return sb;
        }
        // For an open item, a late flag replaces the time with a smaller bold overdue label, so a
        // late item at 09:00 shows 逾期 and not 09:00.
        if (late) {
            append(sb, "逾期  ", new ForegroundColorSpan(th.late),
                    new StyleSpan(Typeface.BOLD), new RelativeSizeSpan(0.85f));
        } else if (!time.isEmpty()) {
            append(sb, time + "  ", new ForegroundColorSpan(th.time),
                    new StyleSpan(Typeface.BOLD));
        }
        sb.append(title);
        if (!proj.isEmpty()) {
            append(sb, "  " + proj, new ForegroundColorSpan(th.dim),
                    new RelativeSizeSpan(0.85f));
        }
        return sb;
    }

    static void append(SpannableStringBuilder sb, String text,
                               Object... spans) {
        // Spans cover only the text just appended, from the old length to the new.
        // Exclusive-exclusive keeps them from spreading onto later text, such as the plain title
        // after a bold time.
        int s = sb.length();
        sb.append(text);
        for (Object sp : spans) {
            sb.setSpan(sp, s, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static String clean(String s) {
        // Missing values and the literal text null both become empty, so the word null is never
        // printed.
        return (s == null || "null".equals(s)) ? "" : s;
    }

    private static void wireRow(Context ctx, RemoteViews v, int i, JSONObject it) {
        String key = it.optString("key", "");
        // Without a key, the row gets no tap handlers.
        if (key.isEmpty()) return;
        String title = it.optString("title", "");
        // The data URI makes each item's intent distinct, and request codes 40+i and 50+i keep the
        // slots apart. FLAG_UPDATE_CURRENT therefore replaces only this slot's extras.
        Intent t = new Intent(ctx, TodayWidget.class).setAction(ACT_TOGGLE)
                .setData(Uri.parse("taldanix-toggle://" + Uri.encode(key)))
                .putExtra("key", key).putExtra("was", title);
        v.setOnClickPendingIntent(CHKS[i],
                PendingIntent.getBroadcast(ctx, 40 + i, t,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // A JSON null time is passed on as null rather than as text.
        Intent e = CaptureActivity
                .editIntent(ctx, key, title, it.optString("date", null),
                        it.isNull("time") ? null : it.optString("time", null))
                .setData(Uri.parse("taldanix-edit://" + Uri.encode(key)));
        v.setOnClickPendingIntent(ROWS[i],
                PendingIntent.getActivity(ctx, 50 + i, e,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    static RemoteViews build(Context ctx) {
        WidgetTheme th = WidgetTheme.of(ctx);
        RemoteViews v = new RemoteViews(ctx.getPackageName(), th.layoutToday);
        SharedPreferences sp = ctx.getSharedPreferences(
                WidgetBridgePlugin.PREFS, Context.MODE_PRIVATE);
        String json = sp.getString(WidgetBridgePlugin.KEY_TODAY, "");
        int shown = 0, total = 0;
        String day = "", sub = "";
        JSONArray items = null;
        try {
            // An absent or empty snapshot leaves items null, so the loop hides all six rows and
            // total stays zero.
            if (json != null && !json.isEmpty()) {
                JSONObject o = new JSONObject(json);
                day = o.optString("day", "");
                sub = o.optString("sub", "");
                items = o.optJSONArray("items");
                total = items == null ? 0 : items.length();
            }
            // Items past the sixth count toward total but are not drawn: with eight items, shown
            // ends at 6 and the more line reads 還有 2 件.
            for (int i = 0; i < ROWS.length; i++) {
                if (items != null && i < items.length()) {
                    JSONObject it = items.getJSONObject(i);
                    v.setTextViewText(ROWS[i], row(it, th));
                    v.setViewVisibility(BOXES[i], View.VISIBLE);
                    v.setImageViewResource(CHKS[i],
                            it.optBoolean("done", false) ? R.drawable.ic_check_on
                                    : (th.dusk ? R.drawable.ic_check_off_dusk : R.drawable.ic_check_off));
                    wireRow(ctx, v, i, it);
                    shown++;
                } else {
                    v.setViewVisibility(BOXES[i], View.GONE);
                }
            }
        } catch (Exception e) {
            // Any parse or lookup failure hides every row box; the header and launch taps below
            // are still set.
            for (int b : BOXES) v.setViewVisibility(b, View.GONE);
        }
        // With no day in the snapshot, the device's current day of month is shown.
        if (day.isEmpty()) {
            day = String.valueOf(Calendar.getInstance()
                    .get(Calendar.DAY_OF_MONTH));
        }
        v.setTextViewText(R.id.day, day);
        v.setTextViewText(R.id.title, "今日");
        v.setTextViewText(R.id.subtitle, sub);
        if (total > 0) {
            v.setTextViewText(R.id.count, total + " 件");
            v.setViewVisibility(R.id.count, View.VISIBLE);
        } else {
            v.setViewVisibility(R.id.count, View.GONE);
        }
        // A snapshot that was never written asks the user to open the app once. A snapshot with no
        // items shows the nothing-scheduled text instead.
        if (json == null || json.isEmpty()) {
            v.setTextViewText(R.id.empty, "打開 taldanix 一次，\n今日要做的事就會在這裡出現。");
            v.setViewVisibility(R.id.empty, View.VISIBLE);
        } else if (shown == 0) {
            v.setTextViewText(R.id.empty, "今日沒有安排\n想到甚麼，隨手記一筆。");
            v.setViewVisibility(R.id.empty, View.VISIBLE);
        } else {
            v.setViewVisibility(R.id.empty, View.GONE);
        }
        v.setTextViewText(R.id.more,
                total > shown ? "還有 " + (total - shown) + " 件，打開 taldanix 查看" : "");
        v.setOnClickPendingIntent(R.id.body,
                Launch.pending(ctx, 1, Launch.openIntent(ctx)));
        v.setOnClickPendingIntent(R.id.capture,
                Launch.pending(ctx, 2, Launch.captureIntent(ctx)));
        return v;
    }
}
