/*
 * Keeps the widgets' cached daily data as one JSON string in private SharedPreferences and applies
 * widget edits to it while offline. Each mutator loads the cache with today(), changes entries in
 * the top-level "items" array and in the per-date "cal" groups, then save() stores it and
 * refreshes the today widget, the calendar widget and the lock notice. Keys starting with PENDING
 * are changed through CaptureActivity.patchCapture on their capture row; other keys get an op
 * object appended to the queue under KEY_OPS, which drainOps returns and clears. The mutators are
 * static synchronized, so they take turns on the class lock.
 */
package com.taldanix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 桌面组件的离线数据层（SharedPreferences，私有）。
 *
 * 今日卡片缓存存为一个 JSON，各组件共读一份。快速捕获 / 勾完成 / 改内容 / 删除
 * 都先写进本地缓存并马上刷新组件；离线新建的条目（key 以 "new-" 开头）直接改
 * 对应的捕获记录，其余改动记一行操作进队列，待同步时取出。
 *
 * 所有 mutator 都带 static synchronized 锁，避免并发读改写丢更新。
 */
final class WidgetStore {

    private WidgetStore() {}

    /**
     * Preference key whose value is the queue, stored as a JSON array string of op objects, each
     * stamped with "at" by enqueue.
     */
    static final String KEY_OPS = "ops";
    static final String PENDING = "new-"; // 离线新建条目的 key 前缀

    /**
     * Same preference file that WidgetTheme.of reads the theme from.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(WidgetBridgePlugin.PREFS, Context.MODE_PRIVATE);
    }

    /** 读当前缓存的今日数据；没有就是空对象。 */
    static JSONObject today(Context c) {
        // A missing value or one that fails to parse both yield an empty object, so addPending
        // then builds "cal" and "items" from scratch while toggle, edit and remove find nothing to
        // change.
        try {
            return new JSONObject(prefs(c).getString(WidgetBridgePlugin.KEY_TODAY, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void save(Context c, JSONObject o) {
        // apply() writes to disk in the background, but SharedPreferences updates its in-memory
        // copy at once, so the widget refreshes below and the next today() call already read the
        // new JSON.
        prefs(c).edit().putString(WidgetBridgePlugin.KEY_TODAY, o.toString()).apply();
        TodayWidget.updateAll(c);
        CalendarWidget.updateAll(c);
        LockNotice.refresh(c);
    }

    // ---- 离线操作队列 ----

    static synchronized void enqueue(Context c, JSONObject op) {
        try {
            // The whole queue is read, extended and written back as one string; the class lock
            // keeps this from interleaving with drainOps or another enqueue. If parsing fails, the
            // op is dropped without notice.
            JSONArray q = new JSONArray(prefs(c).getString(KEY_OPS, "[]"));
            // Mutates the caller's op object to add the enqueue time in epoch milliseconds.
            op.put("at", System.currentTimeMillis());
            q.put(op);
            prefs(c).edit().putString(KEY_OPS, q.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** 取出并清空待同步队列。 */
    static synchronized JSONArray drainOps(Context c) {
        JSONArray q;
        try {
            q = new JSONArray(prefs(c).getString(KEY_OPS, "[]"));
        } catch (Exception e) {
            q = new JSONArray();
        }
        // The key is removed even when parsing failed, so an unreadable queue is discarded rather
        // than returned.
        prefs(c).edit().remove(KEY_OPS).apply();
        return q;
    }

    /** 从 "new-<时间戳>" 取出时间戳，作为对应新内容快捕的标识；解析失败返回 -1。 */
    static long pendingAt(String key) {
        try {
            // Strips the prefix and parses the rest: "new-123" gives 123, while "new-abc" or a
            // null key throws and yields -1.
            return Long.parseLong(key.substring(PENDING.length()));
        } catch (Exception e) {
            return -1;
        }
    }

    // ---- 就地改写 UI 缓存 ----

    /** 对缓存中（今日卡片与日历）key 匹配的每个条目执行的回调。 */
    interface ItemFn { void run(JSONObject item); }

    /**
     * Visits matches in "items" first, then in every date group's "i" list, so the callback can
     * run several times for one key, for example once on the today card and once in the calendar.
     * It takes no lock; the synchronized callers hold it.
     */
    static void forEachItem(JSONObject o, String key, ItemFn fn) {
        JSONArray items = o.optJSONArray("items");
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it != null && key.equals(it.optString("key"))) fn.run(it);
        }
        JSONObject cal = o.optJSONObject("cal");
        if (cal != null) {
            Iterator<String> ks = cal.keys();
            while (ks.hasNext()) {
                JSONObject day = cal.optJSONObject(ks.next());
                JSONArray list = (day == null) ? null : day.optJSONArray("i");
                if (list == null) continue;
                for (int i = 0; i < list.length(); i++) {
                    JSONObject it = list.optJSONObject(i);
                    if (it != null && key.equals(it.optString("key"))) fn.run(it);
                }
            }
        }
    }

    static void put(JSONObject o, String k, Object v) {
        // Any exception from JSONObject.put is swallowed, so callers can chain writes without try
        // blocks; a failed write is simply skipped.
        try { o.put(k, v); } catch (Exception ignored) {}
    }

    // ---- 新内容快捕 ----

    /**
     * 新内容快捕成功后就地写进缓存，组件马上多出一条（待同步）。
     * 总是进日历对应日期组的 to-do 行；日期是今天时也进今日卡片。
     */
    static synchronized void addPending(Context c, long at, String title, String date,
                                        String time, String projectName) {
        JSONObject o = today(c);
        // The capture timestamp becomes the entry key, which pendingAt later turns back into the
        // timestamp to find the capture row.
        String key = PENDING + at;

        JSONObject cal = o.optJSONObject("cal");
        // Each missing level (cal, then the date group, then its "i" list) is created and attached
        // before the new row is added.
        if (cal == null) { cal = new JSONObject(); put(o, "cal", cal); }
        JSONObject day = cal.optJSONObject(date);
        if (day == null) { day = new JSONObject(); put(cal, date, day); }
        JSONArray list = day.optJSONArray("i");
        if (list == null) { list = new JSONArray(); put(day, "i", list); }
        JSONObject ci = new JSONObject();
        put(ci, "s", title);
        put(ci, "k", "todo");
        put(ci, "key", key);
        if (time != null) put(ci, "tm", time);
        list.put(ci);
        // Increments the group's "n" counter alongside the list, starting from 0 when the group is
        // new.
        put(day, "n", day.optInt("n", 0) + 1);

        // 日期是今天才追加到今日卡片
        if (date.equals(o.optString("todayDate", ""))) {
            JSONArray items = o.optJSONArray("items");
            if (items == null) { items = new JSONArray(); put(o, "items", items); }
            JSONObject ti = new JSONObject();
            put(ti, "title", title);
            // JSONObject.NULL keeps the "time" key present with an explicit null rather than
            // leaving it out.
            put(ti, "time", time == null ? JSONObject.NULL : time);
            put(ti, "project", projectName == null ? "角落堆" : projectName);
            put(ti, "key", key);
            put(ti, "date", date);
            items.put(ti);
        }

        save(c, o);
    }

    // ---- 离线完成 / 编辑 / 删除 ----

    /** 勾选完成态（切换 done）：先改 UI 缓存；待同步条目改创建行，否则入队。 */
    static synchronized void toggle(Context c, String key, String was) {
        JSONObject o = today(c);
        // The new state is derived from the cache, not from the caller: if any copy of the entry
        // is marked done, every copy becomes not done.
        final boolean nowDone = !isDone(o, key); // 取反
        forEachItem(o, key, it -> put(it, "done", nowDone));
        save(c, o);
        // A pending entry has no record to queue an op against, so its capture row is patched;
        // returning true from the callback keeps the row.
        if (key.startsWith(PENDING)) {
            CaptureActivity.patchCapture(c, pendingAt(key), row -> {
                put(row, "done", nowDone); return true;
            });
        } else {
            JSONObject op = new JSONObject();
            put(op, "op", nowDone ? "done" : "undone");
            put(op, "key", key);
            put(op, "was", was);
            enqueue(c, op);
        }
    }

    /** 该条目当前完成态（缓存里任一份标了 done 即视为已完成）。 */
    static boolean isDone(JSONObject o, String key) {
        // A one-element array lets the lambda set the result, because a lambda cannot assign a
        // local variable.
        final boolean[] done = {false};
        forEachItem(o, key, it -> { if (it.optBoolean("done", false)) done[0] = true; });
        return done[0];
    }

    /**
     * 编辑改内容：新 title + date（=__keep 不改）+ time（=__keep 不改，null 清除）。
     * 先就地改 UI 缓存——改日期：从旧日期组移出、进新日期组，今日卡改到别天即移除——
     * 待同步条目改创建行，否则入队。
     */
    static synchronized void edit(Context c, String key, String was,
                                  String title, String date, String time) {
        JSONObject o = today(c);

        // —— 今日卡片 items：改内容；改日期则落到别天就从今日卡消失 ——
        String todayStr = o.optString("todayDate", "");
        JSONArray items = o.optJSONArray("items");
        if (items != null) {
            JSONArray keep = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                if (key.equals(it.optString("key"))) {
                    put(it, "title", title);
                    // "__keep" means leave the field unchanged, while null clears it to an
                    // explicit JSON null.
                    if (!"__keep".equals(time)) put(it, "time", time == null ? JSONObject.NULL : time);
                    if (!"__keep".equals(date)) {
                        // Any date change, including clearing it, resets "late" to false.
                        put(it, "late", false);
                        // 改到非今天（别天 / 清空）= 不属于今日卡，丢弃；否则保留
                        if (date == null || (!todayStr.isEmpty() && !date.equals(todayStr))) continue;
                    }
                }
                keep.put(it);
            }
            put(o, "items", keep);
        }

        // —— 日历 cal：移到新日期组 与/或 改说明 ——
        JSONObject cal = o.optJSONObject("cal");
        if (cal != null) {
            JSONObject moved = null;
            Iterator<String> ks = cal.keys();
            while (ks.hasNext()) {
                String dstr = ks.next();
                JSONObject day = cal.optJSONObject(dstr);
                JSONArray list = (day == null) ? null : day.optJSONArray("i");
                if (list == null) continue;
                JSONArray keep = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject it = list.optJSONObject(i);
                    if (it != null && key.equals(it.optString("key"))) {
                        put(it, "s", title);
                        if (!"__keep".equals(time))
                            put(it, "tm", time == null ? JSONObject.NULL : time);
                        // The entry leaves its group when the new date differs from that group's
                        // date or when the date is cleared.
                        if (!"__keep".equals(date) && (date == null || !date.equals(dstr))) {
                            moved = it;                                  // 摘出，等会接到新日期组
                            // Math.max keeps the counter at 0 or above when "n" was missing or
                            // already 0.
                            put(day, "n", Math.max(0, day.optInt("n", 0) - 1));
                            continue;                                    // 不留在旧组
                        }
                    }
                    keep.put(it);
                }
                put(day, "i", keep);
            }
            // A cleared date (null) never re-attaches the entry, so it leaves the calendar
            // entirely; otherwise it is appended to the target group, which is created if absent.
            if (moved != null && date != null && !"__keep".equals(date)) {
                JSONObject day = cal.optJSONObject(date);
                if (day == null) { day = new JSONObject(); put(cal, date, day); }
                JSONArray list = day.optJSONArray("i");
                if (list == null) { list = new JSONArray(); put(day, "i", list); }
                list.put(moved);
                put(day, "n", day.optInt("n", 0) + 1);
            }
        }
        save(c, o);

        if (key.startsWith(PENDING)) {
            CaptureActivity.patchCapture(c, pendingAt(key), row -> {
                // Patching a pending capture also sets its mode to "schedule" in addition to the
                // changed fields.
                put(row, "mode", "schedule");
                put(row, "title", title);
                if (!"__keep".equals(date)) put(row, "date", date == null ? JSONObject.NULL : date);
                if (!"__keep".equals(time)) put(row, "time", time == null ? JSONObject.NULL : time);
                return true;
            });
        } else {
            JSONObject op = new JSONObject();
            put(op, "op", "edit");
            put(op, "key", key);
            put(op, "was", was);
            put(op, "title", title);
            // Title is always sent; date and time are included only when they are not "__keep",
            // with null sent as JSON null.
            if (!"__keep".equals(date)) put(op, "date", date == null ? JSONObject.NULL : date);
            if (!"__keep".equals(time)) put(op, "time", time == null ? JSONObject.NULL : time);
            enqueue(c, op);
        }
    }

    /** 删除真删：先从 UI 缓存移除；待同步条目丢弃创建行，否则入队。 */
    static synchronized void remove(Context c, String key, String was) {
        JSONObject o = today(c);
        JSONArray items = o.optJSONArray("items");
        if (items != null) {
            JSONArray keep = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it != null && !key.equals(it.optString("key"))) keep.put(it);
            }
            put(o, "items", keep);
        }
        JSONObject cal = o.optJSONObject("cal");
        if (cal != null) {
            Iterator<String> ks = cal.keys();
            while (ks.hasNext()) {
                JSONObject day = cal.optJSONObject(ks.next());
                JSONArray list = (day == null) ? null : day.optJSONArray("i");
                if (list == null) continue;
                JSONArray keep = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject it = list.optJSONObject(i);
                    if (it != null && key.equals(it.optString("key"))) {
                        // Each matching entry lowers its group's "n" by one, not below 0, as it is
                        // left out of the rebuilt list.
                        put(day, "n", Math.max(0, day.optInt("n", 0) - 1));
                    } else keep.put(it);
                }
                put(day, "i", keep);
            }
        }
        save(c, o);
        if (key.startsWith(PENDING)) {
            CaptureActivity.patchCapture(c, pendingAt(key), row -> false); // 从创建行剔除
        } else {
            JSONObject op = new JSONObject();
            put(op, "op", "remove");
            put(op, "key", key);
            put(op, "was", was);
            enqueue(c, op);
        }
    }
}
