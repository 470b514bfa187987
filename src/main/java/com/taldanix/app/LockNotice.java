/*
 * Keeps one ongoing notification, with a fixed id on channel taldanix_lock_v2, that sums up
 * today's open items, items awaiting a reply and urgent items read from WidgetStore.today. refresh
 * is the single path to the screen. When the stored switch is off it cancels the notification and
 * its midnight alarm. Otherwise it rebuilds the text, recreates the channel, posts the
 * notification and schedules the next tick. setOn, the repair step in status and onReceive all end
 * in refresh, so the switch under KEY_ON in WidgetBridgePlugin.PREFS decides every outcome.
 */
package com.taldanix.app;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 一則常駐的鎖定畫面摘要：今日、待回覆、急，不必開 App 就看得到。
// 通知就地更新，不發聲、不震動、不亮燈。
public class LockNotice extends BroadcastReceiver {
    /**
     * Used both to post and to open the channel's settings page, so renaming it splits those two
     * apart.
     */
    private static final String CHANNEL = "taldanix_lock_v2";
    /**
     * A fixed id makes each notify replace the previous summary in place, and lets posted() find
     * it among active notifications.
     */
    private static final int ID = 7001;
    /**
     * onReceive refreshes without checking the action, so this string only has to match between
     * tick() builds, for the alarm to be replaced or cancelled.
     */
    private static final String ACT_TICK = "com.taldanix.app.LOCK_TICK";
    /**
     * Defaults to false, so the summary stays off until setOn(ctx, true) succeeds.
     */
    static final String KEY_ON = "lock_notice";

    // 排程鬧鐘落地點——日期一變要重算一次今日，順便確保懸浮球。
    @Override
    public void onReceive(Context ctx, Intent i) { refresh(ctx); FloatDot.ensure(ctx); }

    static boolean isOn(Context ctx) {
        return ctx.getSharedPreferences(WidgetBridgePlugin.PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ON, false);
    }

    /**
     * Returns the value actually stored. Asking for true while notifications are blocked stores
     * and returns false, so refresh also cancels any existing notification and alarm.
     */
    static boolean setOn(Context ctx, boolean on) {
        // 想開卻沒有通知權限 → 回 false，不假裝開了。
        if (on && !NotificationManagerCompat.from(ctx).areNotificationsEnabled()) on = false;
        // apply writes to disk later but updates the in-memory preferences at once, so the isOn
        // check inside refresh already sees the new value.
        ctx.getSharedPreferences(WidgetBridgePlugin.PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_ON, on).apply();
        refresh(ctx);
        return on;
    }

    // 回報常駐通知的實際狀態，以及 App、渠道與系統的鎖屏通知設定。
    static JSONObject status(Context ctx) {
        // Any exception is swallowed, so a caller may get only the keys put before the failure.
        JSONObject o = new JSONObject();
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            boolean appOn = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
            boolean posted = posted(nm);
            // 開著常駐卻不在通知列 → 補發一次。
            boolean repaired = false;
            // The repair runs only when the user wants the summary and the app may post. repaired
            // is true only if the notification is found after that refresh.
            if (isOn(ctx) && appOn && !posted) { refresh(ctx); posted = posted(nm); repaired = posted; }
            o.put("on", isOn(ctx));
            o.put("posted", posted);                 // 通知真的還在通知列上嗎
            o.put("repaired", repaired);             // 這次才補發回來的
            o.put("appEnabled", appOn);              // App 層總開關
            // channelOn and channelLock stay JSON null until refresh has created the channel.
            if (Build.VERSION.SDK_INT >= 26 && nm != null) {
                android.app.NotificationChannel c = nm.getNotificationChannel(CHANNEL);
                o.put("channelOn", c == null ? JSONObject.NULL : c.getImportance() != NotificationManager.IMPORTANCE_NONE);
                // 逐 channel 的鎖屏設定：App 層放行鎖屏不代表 channel 也放行。
                o.put("channelLock", c == null ? JSONObject.NULL : c.getLockscreenVisibility());
            }
            // secure() returns JSON null when a key is missing or unreadable, so an unknown
            // setting can be told apart from 0.
            o.put("sysShow", secure(ctx, "lock_screen_show_notifications"));
            o.put("sysPrivate", secure(ctx, "lock_screen_allow_private_notifications"));
            o.put("brand", Build.MANUFACTURER);
            o.put("sdk", Build.VERSION.SDK_INT);
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * Returns false when there is no manager. Otherwise it matches only the fixed ID.
     */
    private static boolean posted(NotificationManager nm) {
        if (nm == null) return false;
        for (StatusBarNotification sbn : nm.getActiveNotifications()) if (sbn.getId() == ID) return true;
        return false;
    }

    private static Object secure(Context ctx, String key) {
        try { return Settings.Secure.getInt(ctx.getContentResolver(), key); } catch (Exception e) { return JSONObject.NULL; }
    }

    // Android 8 以上直接開這個渠道的設定頁，舊版開 App 詳細資訊頁。
    static void openSettings(Context ctx) {
        Intent i = Build.VERSION.SDK_INT >= 26
                ? new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL)
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:" + ctx.getPackageName()));
        // NEW_TASK is needed because ctx may not be an Activity.
        ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Treats null and the literal text "null" as empty, so a JSON null read through optString
     * never shows as the word null in a row.
     */
    private static String clean(String s) { return s == null || "null".equals(s) ? "" : s.trim(); }

    /**
     * Uses the local date and Locale.US, so the digits stay ASCII. Calendar months start at 0,
     * hence the +1: month index 2 becomes 03.
     */
    private static String todayKey() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        return String.format(java.util.Locale.US, "%04d-%02d-%02d",
                c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH));
    }

    // 今日未完成的事項——存檔日期是今天就讀今日清單，否則讀日曆快取裡今天的項目。
    private static List<String> todayLines(JSONObject today) {
        List<String> out = new ArrayList<>();
        String date = todayKey();
        // A saved list dated another day is stale, so the calendar cache keyed by the same date
        // string is used instead.
        if (date.equals(today.optString("todayDate", ""))) {
            JSONArray items = today.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null || it.optBoolean("done", false)) continue;
                String tm = clean(it.optString("time", ""));
                // Overdue items get the 逾期 prefix instead of their time. A timed item becomes
                // "09:30 title", and an untimed one is just the title.
                String head = it.optBoolean("late", false) ? "逾期 " : (tm.isEmpty() ? "" : tm + " ");
                out.add(head + clean(it.optString("title", "")));
            }
        } else {
            // cal maps date strings to day objects whose i array holds items with tm and s. A
            // missing level at any depth leaves items null and the list empty.
            JSONObject day = today.optJSONObject("cal") == null ? null
                    : today.optJSONObject("cal").optJSONObject(date);
            JSONArray items = day == null ? null : day.optJSONArray("i");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null || it.optBoolean("done", false)) continue;
                String tm = clean(it.optString("tm", ""));
                out.add((tm.isEmpty() ? "" : tm + " ") + clean(it.optString("s", "")));
            }
        }
        return out;
    }

    // 一個區段：粗體標頭（名稱與總數），接著最多 show 行明細，其餘以「還有 N 件」帶過。
    private static void section(android.text.SpannableStringBuilder sb, String head, int n, List<String> rows, int show) {
        // A count of zero or less drops the whole section, even when rows exist.
        if (n <= 0) return;
        if (sb.length() > 0) sb.append("\n");
        int s = sb.length();
        sb.append(head).append(" ").append(String.valueOf(n));
        sb.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), s, sb.length(),
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        for (int i = 0; i < rows.size() && i < show; i++) sb.append("\n").append(rows.get(i));
        // For example, with n = 6, 5 rows and show 3, three rows are listed, then 還有 3 件. The
        // remainder uses n, so a stored count larger than the row list is still reported.
        if (n > Math.min(rows.size(), show)) sb.append("\n").append("還有 ").append(String.valueOf(n - Math.min(rows.size(), show))).append(" 件");
    }

    static void refresh(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Turning off cancels both the notification and the pending alarm, so no tick can post it
        // again.
        if (!isOn(ctx)) { nm.cancel(ID); cancelTick(ctx); return; }

        JSONObject today = WidgetStore.today(ctx);
        List<String> todayRows = todayLines(today);

        List<String> waitRows = new ArrayList<>();
        JSONArray waiting = today.optJSONArray("waiting");
        for (int i = 0; waiting != null && i < waiting.length(); i++) {
            JSONObject w = waiting.optJSONObject(i);
            if (w == null) continue;
            String who = clean(w.optString("who", ""));
            // With urgent true and who "A", the row reads "急 A：title". An empty who drops the
            // colon.
            waitRows.add((w.optBoolean("urgent", false) ? "急 " : "") + (who.isEmpty() ? "" : who + "：")
                    + clean(w.optString("title", "")));
        }
        List<String> urgRows = new ArrayList<>();
        JSONArray urgent = today.optJSONArray("urgent");
        for (int i = 0; urgent != null && i < urgent.length(); i++) {
            JSONObject u = urgent.optJSONObject(i);
            if (u != null) urgRows.add(clean(u.optString("title", "")));
        }

        // 計數取存檔數字與實際列數的較大者。
        int nToday = todayRows.size();
        // For example, wn 5 with 2 parsed rows gives 5, and section then lists 2 rows plus 還有 3 件.
        // Today has no stored count, so it is just the row count.
        int nWait = Math.max(today.optInt("wn", 0), waitRows.size());
        int nUrg = Math.max(today.optInt("un", 0), urgRows.size());

        String top = "今日 " + nToday + " · 待回覆 " + nWait + " · 急 " + nUrg;
        // 收合態只有一行：依序挑今日、急、待回覆的第一件。
        String sub = !todayRows.isEmpty() ? todayRows.get(0)
                : (!urgRows.isEmpty() ? "急 " + urgRows.get(0)
                : (!waitRows.isEmpty() ? "待回覆 " + waitRows.get(0) : "今日沒有安排"));

        // 展開態的明細。
        android.text.SpannableStringBuilder big = new android.text.SpannableStringBuilder();
        section(big, "今日", nToday, todayRows, 4);
        section(big, "待回覆", nWait, waitRows, 3);
        section(big, "急", nUrg, urgRows, 3);
        // When every count is zero, all sections are skipped, and the expanded text falls back to
        // the collapsed line's empty message.
        if (big.length() == 0) big.append("今日沒有安排");

        // 刪掉舊渠道，建立無聲、無震動、不亮燈、鎖屏公開顯示的渠道。
        if (Build.VERSION.SDK_INT >= 26) {
            // Deleting an id that is already gone does nothing. Recreating an existing channel
            // does not override settings the user has changed on it.
            nm.deleteNotificationChannel("taldanix_lock");
            android.app.NotificationChannel ch = new android.app.NotificationChannel(CHANNEL,
                    "鎖定畫面摘要", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("常駐顯示今日、待回覆和急的事項，不會響");
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.enableLights(false);
            ch.setShowBadge(false);
            ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_taldanix).setColor(0xFFC2703D)
                .setContentTitle(top).setContentText(sub)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(big))
                .setOngoing(true)                 // 常駐，滑不掉
                .setOnlyAlertOnce(true)           // 內容更新時不再提醒
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSound(null).setVibrate(null)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                // 鎖屏上顯示完整內容。
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(Launch.pending(ctx, 71, Launch.openIntent(ctx)));
        // If notify throws a SecurityException, nothing is posted, but the alarm below is still
        // scheduled, so the next tick tries again.
        try { nm.notify(ID, b.build()); } catch (SecurityException ignored) {}

        // 每天 00:00:20 重算一次——日期一變，摘要的「今日」就全換了。
        scheduleTick(ctx);
    }

    /**
     * The same request code and action yield an equal PendingIntent each call. scheduleTick
     * therefore replaces the earlier alarm, and cancelTick matches it.
     */
    private static PendingIntent tick(Context ctx) {
        Intent i = new Intent(ctx, LockNotice.class).setAction(ACT_TICK);
        return PendingIntent.getBroadcast(ctx, 72, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Adding a day and then zeroing the time gives tomorrow at 00:00:20 local time: at 23:59:00
     * that is 80 seconds away. RTC does not wake the device, so the tick may arrive late, when it
     * next wakes.
     */
    private static void scheduleTick(Context ctx) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        if (am == null) return;
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, 1);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0); c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 20); c.set(java.util.Calendar.MILLISECOND, 0);
        am.set(AlarmManager.RTC, c.getTimeInMillis(), tick(ctx));
    }

    private static void cancelTick(Context ctx) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        if (am != null) am.cancel(tick(ctx));
    }
}
