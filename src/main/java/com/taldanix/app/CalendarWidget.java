/*
 * Draws a month-grid home-screen widget from the "cal" object of the snapshot that
 * WidgetStore.today returns, and steps between months. build reads the shown month from shared
 * preferences, where an absent cal_month means the current month. It then walks 42 days from the
 * Sunday on or before the 1st, fills each cell through cell and gives each cell a tap intent for
 * its day. The ‹ and › buttons broadcast ACT_PREV or ACT_NEXT back to this provider, and onReceive
 * moves the stored month by one and redraws every instance through updateAll. resetAndUpdate
 * removes the stored month, so the grid goes back to following the current month.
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
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 月曆小工具：一個月六週，每格日子加當日事項（快照的 cal），
 * ‹ › 換月，點格子喺嗰日記一筆。
 */
public class CalendarWidget extends AppWidgetProvider {

    /**
     * Broadcast actions that step builds for the ‹ and › buttons and that onReceive matches, so
     * the two places must use the same strings.
     */
    static final String ACT_PREV = "com.taldanix.app.CAL_PREV";
    static final String ACT_NEXT = "com.taldanix.app.CAL_NEXT";
    /** The shown month as "yyyy-MM"; missing means the current month. */
    static final String KEY_MONTH = "cal_month";
    /** Items drawn in one cell; the rest show as "+N". */
    private static final int MAX_ITEMS = 3;

    /**
     * Cell view ids in row order: index w*7+i is weekday i, Sunday first, of week row w. build
     * indexes this array from 0 to 41, so it needs exactly 7 entries for each row in WEEKS.
     */
    private static final int[] CELLS = {
            R.id.c0, R.id.c1, R.id.c2, R.id.c3, R.id.c4, R.id.c5, R.id.c6,
            R.id.c7, R.id.c8, R.id.c9, R.id.c10, R.id.c11, R.id.c12, R.id.c13,
            R.id.c14, R.id.c15, R.id.c16, R.id.c17, R.id.c18, R.id.c19, R.id.c20,
            R.id.c21, R.id.c22, R.id.c23, R.id.c24, R.id.c25, R.id.c26, R.id.c27,
            R.id.c28, R.id.c29, R.id.c30, R.id.c31, R.id.c32, R.id.c33, R.id.c34,
            R.id.c35, R.id.c36, R.id.c37, R.id.c38, R.id.c39, R.id.c40, R.id.c41};
    /**
     * One container per week row; build hides a row by its index when none of its seven days falls
     * in the shown month.
     */
    private static final int[] WEEKS = {R.id.w0, R.id.w1, R.id.w2, R.id.w3, R.id.w4, R.id.w5};

    /**
     * Every id gets an identical RemoteViews, because build reads only shared state from the
     * context and never the widget id.
     */
    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) mgr.updateAppWidget(id, build(ctx));
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // super.onReceive still sends the standard widget broadcasts on to onUpdate; only the two
        // step actions are handled here.
        super.onReceive(ctx, intent);
        String a = intent.getAction();
        if (ACT_PREV.equals(a) || ACT_NEXT.equals(a)) {
            Calendar m = shown(ctx);
            // Calendar.add rolls the year over, so stepping back from January gives December of
            // the year before, and stepping forward from December gives January of the next year.
            m.add(Calendar.MONTH, ACT_NEXT.equals(a) ? 1 : -1);
            // MONTH is zero-based, so 1 is added before storing; for example, month index 2 is
            // written as "-03". shown reverses this by splitting on the dash.
            prefs(ctx).edit().putString(KEY_MONTH, String.format(Locale.US, "%04d-%02d",
                    m.get(Calendar.YEAR), m.get(Calendar.MONTH) + 1)).apply();
            // Redraws every instance, so all calendar widgets show the same stored month.
            updateAll(ctx);
        }
    }

    /** 重畫所有月曆小工具。 */
    static void updateAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, CalendarWidget.class));
        for (int id : ids) mgr.updateAppWidget(id, build(ctx));
    }

    /** 返回本月再重畫（新快照到時用）。 */
    static void resetAndUpdate(Context ctx) {
        // Removing the key, instead of writing the current month, keeps the grid following the
        // real month as time passes.
        prefs(ctx).edit().remove(KEY_MONTH).apply();
        updateAll(ctx);
    }

    private static SharedPreferences prefs(Context ctx) {
        // Uses the preference file named by WidgetBridgePlugin.PREFS, so the month key lives in
        // the same file as that plugin's data.
        return ctx.getSharedPreferences(WidgetBridgePlugin.PREFS, Context.MODE_PRIVATE);
    }

    /** First day of the shown month. */
    private static Calendar shown(Context ctx) {
        Calendar c = Calendar.getInstance();
        // Both paths return the 1st: this line covers the current month, and the three-argument
        // set covers a stored month. The time of day stays at now.
        c.set(Calendar.DAY_OF_MONTH, 1);
        String m = prefs(ctx).getString(KEY_MONTH, null);
        if (m != null) {
            String[] p = m.split("-");
            // The stored month is one-based, so a month part of "03" becomes Calendar index 2.
            c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, 1);
        }
        return c;
    }

    /**
     * Zero-padded year-month-day, the same form used for the keys of the cal object and for the
     * per-cell day URI. Locale.US keeps the digits ASCII under any device locale.
     */
    private static String ymd(Calendar c) {
        return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** 一格：日子，之後每行一件（顏色按類別、完成、自訂色），多出的以 +N 帶過。 */
    private static CharSequence cell(Calendar d, boolean inMonth, JSONObject day, WidgetTheme th) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // The day number is faint for spill-over days from the months on either side, red for a
        // Sunday inside the month, and the normal text colour otherwise.
        int num = !inMonth ? th.faint
                : d.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? th.red : th.text;
        TodayWidget.append(sb, String.valueOf(d.get(Calendar.DAY_OF_MONTH)), new ForegroundColorSpan(num),
                new StyleSpan(Typeface.BOLD));
        // Items are read from "i" and the full count from "n". With no day object, or no array,
        // the cell holds only the day number.
        JSONArray list = day == null ? null : day.optJSONArray("i");
        int n = list == null ? 0 : list.length();
        // total takes the larger of the stated count and the array length, so an array longer than
        // "n" still counts all its entries.
        int total = day == null ? 0 : Math.max(day.optInt("n", 0), n);
        // At most MAX_ITEMS entries are looked at; a null entry draws nothing but still uses up
        // one of those slots.
        for (int i = 0; i < n && i < MAX_ITEMS; i++) {
            JSONObject it = list.optJSONObject(i);
            if (it == null) continue;
            boolean done = it.optBoolean("done", false);
            boolean todo = "todo".equals(it.optString("k"));
            int c = WidgetTheme.parse(it.optString("c", null));
            int fg = c != -1 ? th.tintFg(c, done)
                    : todo ? (done ? th.todoFgDone : th.todoFg) : (done ? th.siteFgDone : th.siteFg);
            int bg = c != -1 ? th.tintBg(c, done)
                    : todo ? (done ? th.todoBgDone : th.todoBg) : (done ? th.siteBgDone : th.siteBg);
            sb.append("\n");
            TodayWidget.append(sb, it.optString("s", ""), new ForegroundColorSpan(fg), new BackgroundColorSpan(bg));
        }
        // The overflow counts against the slots looked at, not the lines drawn. For example, n=5
        // and "n"=7 give three lines and then "+4".
        int shown = Math.min(n, MAX_ITEMS);
        if (total > shown) {
            sb.append("\n");
            TodayWidget.append(sb, "+" + (total - shown), new ForegroundColorSpan(th.dim));
        }
        return sb;
    }

    /**
     * Builds the full widget view: the layout from the theme, the title, 42 day cells with their
     * tap intents, row visibility and the four header buttons.
     */
    static RemoteViews build(Context ctx) {
        WidgetTheme th = WidgetTheme.of(ctx);
        RemoteViews v = new RemoteViews(ctx.getPackageName(), th.layoutCalendar);
        // Maps yyyy-MM-dd keys to day objects. When the snapshot has no cal, every cell shows only
        // its number.
        JSONObject cal = WidgetStore.today(ctx).optJSONObject("cal");
        Calendar month = shown(ctx);
        int m = month.get(Calendar.MONTH);
        v.setTextViewText(R.id.cal_title, month.get(Calendar.YEAR) + "年" + (m + 1) + "月");
        // Each cell's key is compared with this today key to decide the highlight.
        String today = ymd(Calendar.getInstance());

        // Weeks start on Sunday: step back to the Sunday on or before the 1st.
        Calendar d = (Calendar) month.clone();
        // If the 1st is a Thursday (DAY_OF_WEEK 5), SUNDAY (1) minus 5 steps back four days; a 1st
        // that falls on a Sunday does not move.
        d.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - d.get(Calendar.DAY_OF_WEEK));
        for (int w = 0; w < WEEKS.length; w++) {
            boolean any = false;
            for (int i = w * 7; i < w * 7 + 7; i++) {
                String key = ymd(d);
                // Comparing MONTH alone is enough, because the 42 days reach at most into the
                // months just before and just after.
                boolean inMonth = d.get(Calendar.MONTH) == m;
                any |= inMonth;
                v.setTextViewText(CELLS[i], cell(d, inMonth, cal == null ? null : cal.optJSONObject(key), th));
                // Only the cell whose key equals today gets th.calToday; resource 0 leaves the
                // other cells with no background.
                v.setInt(CELLS[i], "setBackgroundResource", key.equals(today) ? th.calToday : 0);
                // The day goes into the data URI so each cell keeps its own PendingIntent.
                Intent add = CaptureActivity.addOnDateIntent(ctx, key)
                        .setData(Uri.parse("taldanix-day://" + key));
                // Codes 100 to 141 give each cell its own request code, apart from the codes 3, 4,
                // 60 and 61 used for the header buttons.
                v.setOnClickPendingIntent(CELLS[i], Launch.pending(ctx, 100 + i, add));
                // d keeps moving across rows, including hidden ones, so each row starts on the day
                // after the previous row ends.
                d.add(Calendar.DAY_OF_MONTH, 1);
            }
            // A week holding no day of the shown month is hidden.
            v.setViewVisibility(WEEKS[w], any ? View.VISIBLE : View.GONE);
        }

        // Two different request codes keep the ‹ and › PendingIntents apart, even though both
        // target the same component.
        v.setOnClickPendingIntent(R.id.cal_prev, step(ctx, ACT_PREV, 60));
        v.setOnClickPendingIntent(R.id.cal_next, step(ctx, ACT_NEXT, 61));
        v.setOnClickPendingIntent(R.id.cal_capture, Launch.pending(ctx, 3, Launch.captureIntent(ctx)));
        v.setOnClickPendingIntent(R.id.cal_title, Launch.pending(ctx, 4, Launch.openIntent(ctx)));
        return v;
    }

    /**
     * The explicit component sends the broadcast only to this provider. FLAG_UPDATE_CURRENT
     * refreshes an existing matching PendingIntent, and FLAG_IMMUTABLE stops the host from
     * changing the intent.
     */
    private static PendingIntent step(Context ctx, String action, int code) {
        return PendingIntent.getBroadcast(ctx, code,
                new Intent(ctx, CalendarWidget.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
