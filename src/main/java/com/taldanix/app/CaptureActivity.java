/*
 * A capture sheet that turns typed or spoken text into a queued entry, or edits an existing item
 * when the intent carries a "key" extra. In new mode, typed text is debounced and voice results
 * are sent as a batch of alternatives to a JavaScript parser running in a headless WebView. The
 * parser's guesses fill title, date, time and project, except for any field the user set by hand
 * (the ov flags). Field state is saved as JSON for instance state and per-mode drafts, and
 * restored in setupNew or setupEdit. The static queue methods share one prefs key under a
 * class-wide lock, so other code can append to, patch and drain the captures.
 */
package com.taldanix.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Which mode runs is decided once in onCreate. A non-null editKey routes every later refresh,
 * close and save through the edit paths; otherwise the new-capture paths are used.
 */
public class CaptureActivity extends Activity {
    /**
     * Prefs key that holds the capture queue as a JSON array string. Package-visible so other
     * classes can refer to the same slot.
     */
    static final String KEY_CAPTURES = "captures";
    /**
     * New captures and edits use separate draft slots, so an unsaved edit never overwrites an
     * unfinished new capture.
     */
    private static final String KEY_DRAFT = "capture_draft";
    private static final String KEY_DRAFT_EDIT = "capture_draft_edit";
    /**
     * Seven days in milliseconds (604,800,000). Drafts older than this are ignored when restoring.
     */
    private static final long DRAFT_TTL = 7L * 24 * 3600 * 1000;
    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, so Sunday (DAY_OF_WEEK 1) maps to index 0.
     */
    private static final String[] WD = {"日","一","二","三","四","五","六"};
    /**
     * Request code matched in onRequestPermissionsResult to resume voice input after the
     * microphone prompt.
     */
    private static final int REQ_MIC = 8;

    private EditText input;
    /**
     * second is bound to R.id.delete. In new mode it is the inbox button; in edit mode it deletes
     * the item or moves it out of the schedule.
     */
    private TextView save, second, hint, chipDate, chipTime, chipClear, chipProject, chipRemind;
    private ImageButton mic;
    private WebView engine;
    private WidgetTheme theme;
    /**
     * Set once the sheet has saved, deleted or discarded on purpose. saveDraft then removes the
     * draft instead of storing it.
     */
    private boolean done = false;
    /**
     * True while the text shown came from a restored new-mode draft. refresh uses it to show the
     * restore banner.
     */
    private boolean fromDraft = false;
    /**
     * Parsed from saved instance state in onCreate. It wins over both the intent text and any
     * stored draft.
     */
    private org.json.JSONObject restoreSnap = null;
    /**
     * Built in the field initializer with this activity. Each lifecycle and configuration override
     * below forwards a signal to it.
     */
    private final FloatCard card = new FloatCard(this);
    @Override protected void onResume() { super.onResume(); FloatDot.peek(true); card.resumed(true); }
    @Override public void onConfigurationChanged(android.content.res.Configuration c) { super.onConfigurationChanged(c); card.changed(); }
    @Override public void onMultiWindowModeChanged(boolean inMw, android.content.res.Configuration c) { super.onMultiWindowModeChanged(inMw, c); card.changed(); }
    /**
     * Stores the current snapshot under "snap" so a recreated activity can rebuild the form. A
     * snapshot failure only loses the restore, not the save.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        try { out.putString("snap", snapshot().toString()); } catch (Exception ignored) {}
    }
    /**
     * Absent values are written as JSONObject.NULL so readers can test them with isNull. The edit
     * key and original title are added only in edit mode; setupEdit needs them to match a draft to
     * the same item.
     */
    private org.json.JSONObject snapshot() throws Exception {
        org.json.JSONObject o = new org.json.JSONObject();
        o.put("text", input.getText().toString());
        o.put("at", System.currentTimeMillis());
        o.put("title", title == null ? "" : title);
        o.put("date", date == null ? org.json.JSONObject.NULL : date);
        o.put("time", time == null ? org.json.JSONObject.NULL : time);
        o.put("projectId", projectId == null ? org.json.JSONObject.NULL : projectId);
        o.put("remind", remind);
        o.put("ovDate", ovDate); o.put("ovTime", ovTime); o.put("ovProject", ovProject);
        if (editKey != null) { o.put("key", editKey); o.put("was", editWas); }
        return o;
    }
    /**
     * setInput keeps the text watcher from starting an analysis while restoring. Missing ov keys
     * read as false, while a missing remind keeps the current value. The edit key is not restored
     * here; onCreate takes it from the intent.
     */
    private void applySnapshot(org.json.JSONObject o) {
        setInput(o.optString("text", ""));
        title = o.optString("title", "");
        date = o.isNull("date") ? null : emptyToNull(o.optString("date"));
        time = o.isNull("time") ? null : emptyToNull(o.optString("time"));
        projectId = (o.isNull("projectId") || !o.has("projectId")) ? null : o.optLong("projectId");
        remind = o.optBoolean("remind", remind);
        ovDate = o.optBoolean("ovDate");
        ovTime = o.optBoolean("ovTime");
        ovProject = o.optBoolean("ovProject");
    }
    /**
     * Runs every time the sheet leaves the foreground, including just before finish. This is why
     * done must be set before finishing on purpose.
     */
    @Override protected void onPause() { super.onPause(); card.resumed(false); FloatDot.peek(false); saveDraft(); }
    /**
     * Main-thread handler, used only to debounce analysis of typed text.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    // ctx = { terms, projects, voiceLang, lang, remind }
    private org.json.JSONObject ctx = new org.json.JSONObject();
    /**
     * Becomes true in the evaluateJavascript callback once the engine script has been evaluated.
     */
    private boolean engineReady = false;
    /**
     * Holds only the most recent payload: a newer analyze before the engine is ready replaces any
     * earlier one.
     */
    private String pendingAnalyze = null;
    /**
     * True only during setInput's synchronous setText, so the text watcher can tell programmatic
     * changes from typing.
     */
    private boolean settingText = false;

    /**
     * A single Runnable instance, so removeCallbacks in the watcher can cancel the previously
     * scheduled analysis.
     */
    private final Runnable analyzeTyped = () -> analyze(new String[] { input.getText().toString() }, false);

    private SpeechRecognizer sr;
    private boolean listening = false;
    /**
     * Text before and after the selection when listening starts. Each recognized phrase is spliced
     * between them.
     */
    private String before = "", after = "";

    private String title = "";
    private String date, time;          // null = unspecified
    private Long projectId;             // null = unassigned
    private String editKey, editWas;    // edit mode
    private boolean editIsTask;         // task → delete; stage → move out of schedule
    private String origDate, origTime;    // to tell whether date or time changed
    private boolean remind = true;
    private boolean ovDate, ovTime, ovProject; // user touched it manually (overrides the engine's guess)

    /**
     * A non-null "key" makes onCreate enter edit mode. NEW_TASK allows starting from a
     * non-activity context, and CLEAR_TASK replaces any sheet already open in that task.
     */
    static Intent editIntent(Context ctx, String key, String title, String date, String time) {
        Intent i = new Intent(ctx, CaptureActivity.class);
        i.putExtra("key", key); i.putExtra("title", title);
        i.putExtra("date", date); i.putExtra("time", time);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return i;
    }

    /**
     * Carries no key, so the sheet opens in new mode. setupNew treats the given date as chosen by
     * hand (ovDate).
     */
    static Intent addOnDateIntent(Context ctx, String date) {
        Intent i = new Intent(ctx, CaptureActivity.class);
        i.putExtra("date", date);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return i;
    }

    /**
     * The saved snapshot is parsed before setup so setupNew and setupEdit can prefer it over
     * drafts and intent data.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // With no "snap" the default "" makes the JSONObject constructor throw; the exception
            // is swallowed and restoreSnap stays null.
            try { restoreSnap = new org.json.JSONObject(savedInstanceState.getString("snap", "")); }
            catch (Exception ignored) {}
        }
        theme = WidgetTheme.of(this);
        setContentView(theme.dusk ? R.layout.activity_capture_dusk : R.layout.activity_capture);
        View scrim = findViewById(R.id.scrim);
        input = findViewById(R.id.input);
        save = findViewById(R.id.save);
        second = findViewById(R.id.delete);
        hint = findViewById(R.id.hint);
        mic = findViewById(R.id.mic);
        chipDate = findViewById(R.id.chip_date);
        chipTime = findViewById(R.id.chip_time);
        chipClear = findViewById(R.id.chip_clear);
        chipProject = findViewById(R.id.chip_project);
        chipRemind = findViewById(R.id.chip_remind);
        chipIcon(chipDate, R.drawable.ic_cp_calendar);
        chipIcon(chipTime, R.drawable.ic_cp_clock);
        chipIcon(chipProject, R.drawable.ic_cp_project);
        chipIcon(chipRemind, R.drawable.ic_cp_bell);

        // Pad the sheet clear of the keyboard, system bars and cutout
        scrim.setOnApplyWindowInsetsListener((v, insets) -> {
            // On API 30+ the bottom padding is the larger of the keyboard and system-bar insets.
            // The top padding also clears a display cutout.
            int ime = 0, sys = 0, top = 0;
            if (Build.VERSION.SDK_INT >= 30) {
                ime = insets.getInsets(WindowInsets.Type.ime()).bottom;
                sys = insets.getInsets(WindowInsets.Type.systemBars()).bottom;
                top = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()).top;
            } else {
                // Below API 30 sys stays 0, so only the system window insets are used.
                ime = insets.getSystemWindowInsetBottom();
                top = insets.getSystemWindowInsetTop();
            }
            // Example: keyboard 800px over a 48px navigation bar gives bottom padding 800; with
            // the keyboard hidden it drops to 48.
            v.setPadding(0, top, 0, Math.max(ime, sys));
            return insets;
        });
        // Tapping the scrim goes through requestClose, so an unsaved edit is never dropped
        // silently.
        card.closeOnTap(scrim, this::requestClose);
        // A no-op listener so taps on the sheet's own background are consumed there rather than
        // passed on.
        findViewById(R.id.sheet).setOnClickListener(v -> {});
        findViewById(R.id.close).setOnClickListener(v -> requestClose());
        // On API 33+ back is routed through this callback; older versions reach requestClose
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::requestClose);
        }
        mic.setOnClickListener(v -> toggleVoice());

        Intent in = getIntent();
        editKey = in.getStringExtra("key");
        // The date and time extras are read before setup. In edit mode they become the originals
        // that editDirty compares against.
        date = emptyToNull(in.getStringExtra("date"));
        time = emptyToNull(in.getStringExtra("time"));
        if (editKey != null) setupEdit(in.getStringExtra("title"));
        else setupNew();
    }

    @Override public void onBackPressed() { requestClose(); }

    /**
     * Only an edit with changes asks first. "Save" runs the save button's listener, "discard" sets
     * done so onPause removes the edit draft, and the neutral button keeps the sheet open.
     */
    private void requestClose() {
        if (editKey != null && editDirty()) {
            new AlertDialog.Builder(this, theme.dusk ? R.style.CaptureDialog_Dusk : R.style.CaptureDialog)
                .setTitle("修改未儲存")
                .setMessage("要儲存剛才的修改嗎？")
                .setPositiveButton("儲存", (d, w) -> save.performClick())
                .setNegativeButton("不儲存", (d, w) -> { done = true; finishQuietly(); })
                .setNeutralButton("繼續修改", null)
                .show();
            return;
        }
        finishQuietly();
    }
    /**
     * Compares trimmed text with the original title, and date and time with the values the sheet
     * opened with. Called only in edit mode, where setupEdit has made editWas non-null.
     */
    private boolean editDirty() {
        return !input.getText().toString().trim().equals(editWas.trim())
            || !eq(date, origDate) || !eq(time, origTime);
    }

    /**
     * Writes or removes the draft for the current mode and commits asynchronously with apply.
     */
    private void saveDraft() {
        if (input == null) return;   // onPause can come before the views are set up
        android.content.SharedPreferences.Editor e = prefs(this).edit();
        String key = editKey != null ? KEY_DRAFT_EDIT : KEY_DRAFT;
        // An unchanged edit, or one closed without saving, leaves no draft behind
        boolean keep = editKey != null ? !done && editDirty() : !done && !input.getText().toString().trim().isEmpty();
        // Example: new-mode text of only spaces trims to empty, so the draft slot is cleared
        // rather than kept.
        if (!keep) {
            e.remove(key);
        } else try {
            e.putString(key, snapshot().toString());
        } catch (Exception ignored) {}
        e.apply();
    }

    /**
     * New-mode only. Returns true only for a draft with non-blank text younger than DRAFT_TTL; the
     * "{}" default yields empty text and returns false.
     */
    private boolean restoreDraft() {
        try {
            org.json.JSONObject o = new org.json.JSONObject(prefs(this).getString(KEY_DRAFT, "{}"));
            String text = o.optString("text", "");
            if (text.trim().isEmpty() || System.currentTimeMillis() - o.optLong("at") > DRAFT_TTL) return false;
            // setupNew has already set ovDate when the intent supplied a date. That date is kept
            // through applySnapshot, which would otherwise replace it with the draft's date.
            String askedDate = ovDate ? date : null;   // date explicitly asked = overrides the draft's day
            applySnapshot(o);
            if (askedDate != null) { date = askedDate; ovDate = true; }
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Treats null, "" and the literal text "null" all as an absent value.
     */
    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() || "null".equals(s) ? null : s;
    }

    private void setupNew() {
        // Loads the parser context (terms, projects, languages, reminder default). If the stored
        // JSON is unreadable, ctx keeps its empty initial object.
        try { ctx = new org.json.JSONObject(prefs(this).getString(WidgetBridgePlugin.KEY_QUICK, "{}")); } catch (Exception e) {}
        remind = ctx.optBoolean("remind", true);

        // A date passed in counts as a manual choice, so the engine's guesses cannot overwrite it;
        // the sheet title shows its label.
        if (date != null) { ovDate = true;
            ((TextView) findViewById(R.id.sheet_title)).setText("記一筆 · " + label(date)); }
        findViewById(R.id.when_row).setVisibility(View.VISIBLE);
        findViewById(R.id.when_row2).setVisibility(View.VISIBLE);
        chipDate.setOnClickListener(v -> pickDate(true));
        chipTime.setOnClickListener(v -> pickTime(true));
        chipClear.setOnClickListener(v -> { time = null; ovTime = true; refresh(); });
        chipProject.setOnClickListener(v -> pickProject());
        chipRemind.setOnClickListener(v -> { remind = !remind; refresh(); });
        // The mode is chosen at click time: no date and no project goes to the inbox, anything
        // else to the schedule.
        save.setOnClickListener(v -> commit(date == null && projectId == null ? "inbox" : "schedule"));
        second.setOnClickListener(v -> commit("inbox"));
        second.setTextColor(theme.dim);
        findViewById(R.id.open_app).setOnClickListener(v -> openApp());

        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                if (settingText || listening) return; // while listening, onResults analyzes the whole thing
                fromDraft = false;   // any keystroke makes the banner stale
                // Debounce: each change cancels the pending run, so analysis happens 350 ms after
                // the last keystroke. Three keys typed 100 ms apart give one analysis.
                ui.removeCallbacks(analyzeTyped);
                // Clearing the text drops the engine's guesses but keeps any value the user chose
                // by hand.
                if (s.toString().trim().isEmpty()) {
                    title = "";
                    if (!ovDate) date = null;
                    if (!ovTime) time = null;
                    if (!ovProject) projectId = null;
                    refresh();
                } else {
                    ui.postDelayed(analyzeTyped, 350);
                }
            }
        });

        // Started before any analyze call, so early payloads can be parked until the script is
        // loaded.
        startEngine();
        // Instance state wins outright, and the early return also skips the voice auto-start.
        if (restoreSnap != null) { applySnapshot(restoreSnap); refresh(); return; }
        String pre = getIntent().getStringExtra("text");
        if (pre != null && !pre.trim().isEmpty()) {   // text handed in takes priority over the draft
            setInput(pre.trim());
            analyze(new String[]{ pre.trim() }, false);
        } else fromDraft = restoreDraft();
        refresh();
        // A "voice" extra starts listening immediately, which may first show the microphone
        // permission prompt.
        if (getIntent().getBooleanExtra("voice", false)) toggleVoice();
    }

    // Loads the bundled parsing engine into a headless WebView; it is injected via
    // evaluateJavascript so it is defined in global scope.
    private void startEngine() {
        // The buffer is sized from available(). The loop stops when the buffer is full or the
        // stream ends, and only the n bytes read are decoded.
        try {
            engine = new WebView(this);
            engine.getSettings().setJavaScriptEnabled(true);
            java.io.InputStream is = getAssets().open("public/quick/engine.js");
            byte[] buf = new byte[is.available()];
            int n = 0, r;
            while (n < buf.length && (r = is.read(buf, n, buf.length - n)) >= 0) n += r;
            is.close();
            String js = new String(buf, 0, n, java.nio.charset.StandardCharsets.UTF_8);
            // The script runs once the blank page has loaded: the page load starts a new global
            // scope, so a script run before it would be wiped. Any completion of this evaluation
            // marks the engine ready and runs the parked payload.
            engine.setWebViewClient(new android.webkit.WebViewClient() {
                @Override public void onPageFinished(WebView view, String url) {
                    // The trailing 'ok' gives the evaluation a final value. The result itself is
                    // not inspected.
                    view.evaluateJavascript(js + ";'ok'", result -> {
                        engineReady = true;
                        // A parked payload always runs with fromVoice false. Parked voice text was
                        // already placed by analyze, so the engine's text does not replace it.
                        if (pendingAnalyze != null) { String p = pendingAnalyze; pendingAnalyze = null; runAnalyze(p, false); }
                    });
                }
            });
            // Loading a blank page triggers onPageFinished, which injects the script. If any step
            // above throws, engine is null and runAnalyze does nothing.
            engine.loadData("<html></html>", "text/html", "utf-8");
        } catch (Exception e) { engine = null; }
    }

    // Until the engine is ready the payload is parked and run once it loads
    private void analyze(String[] alts, boolean fromVoice) {
        // alts holds one or more candidate phrasings. terms and projects default to empty arrays,
        // voiceLang to "yue", and now lets the engine resolve relative dates.
        try {
            org.json.JSONObject o = new org.json.JSONObject();
            org.json.JSONArray a = new org.json.JSONArray();
            for (String s : alts) a.put(s);
            o.put("alts", a);
            o.put("terms", ctx.optJSONArray("terms") == null ? new org.json.JSONArray() : ctx.optJSONArray("terms"));
            o.put("projects", ctx.optJSONArray("projects") == null ? new org.json.JSONArray() : ctx.optJSONArray("projects"));
            o.put("now", System.currentTimeMillis());
            o.put("voiceLang", ctx.optString("voiceLang", "yue"));
            String payload = o.toString();
            // A parked voice payload still shows the best alternative right away, so the user sees
            // what was heard.
            if (!engineReady) { pendingAnalyze = payload; if (fromVoice) setInput(alts[0]); return; }
            runAnalyze(payload, fromVoice);
        } catch (Exception e) {}
    }

    private void runAnalyze(String payload, boolean fromVoice) {
        if (engine == null) return;
        // quote turns the payload into a JavaScript string literal, so the engine receives JSON
        // text as one argument.
        engine.evaluateJavascript("taldanixQuick.analyze(" + org.json.JSONObject.quote(payload) + ")", res -> {
            try {
                // evaluateJavascript returns a JSON-encoded string → unwrap it first
                String json = new org.json.JSONArray("[" + res + "]").getString(0);
                org.json.JSONObject r = new org.json.JSONObject(json);
                String text = r.optString("text", "");
                // Only voice input takes the engine's rewritten text; typed text is left as is so
                // the cursor is not disturbed.
                if (fromVoice && !text.isEmpty()) setInput(text);
                // Without a title from the engine, the returned text is used as the title.
                title = r.optString("title", text);
                // Each field the user set by hand is left alone; the others take the engine's
                // value or null.
                if (!ovDate) date = r.isNull("date") ? null : r.optString("date");
                if (!ovTime) time = r.isNull("time") ? null : r.optString("time");
                if (!ovProject) projectId = r.isNull("projectId") ? null : r.optLong("projectId");
                refresh();
            } catch (Exception e) { /* engine error — keep current state */ }
        });
    }

    /**
     * The cursor is moved to the end. settingText makes the watcher ignore this change.
     */
    private void setInput(String s) {
        settingText = true;
        input.setText(s);
        input.setSelection(s.length());
        settingText = false;
    }

    /**
     * Builds the label shown for a project, or null when the id is null, there are no projects or
     * none matches. Example: number "P3" and address "Hall" give "P3 Hall"; an empty number gives
     * "Hall".
     */
    private String projectName(Long id) {
        if (id == null) return null;
        org.json.JSONArray ps = ctx.optJSONArray("projects");
        if (ps == null) return null;
        for (int i = 0; i < ps.length(); i++) {
            org.json.JSONObject p = ps.optJSONObject(i);
            if (p != null && p.optLong("id") == id) {
                String num = p.optString("projectNumber", "");
                return ((num.isEmpty() ? "" : num + " ") + p.optString("address", "")).trim();
            }
        }
        return null;
    }

    /**
     * Row 0 means no project and uses the sentinel id -1. Project rows are shifted by one so names
     * and ids stay aligned by index.
     */
    private void pickProject() {
        org.json.JSONArray ps = ctx.optJSONArray("projects");
        int n = ps == null ? 0 : ps.length();
        String[] names = new String[n + 1];
        long[] ids = new long[n + 1];
        names[0] = "不指定（角落堆）"; ids[0] = -1;
        for (int i = 0; i < n; i++) {
            org.json.JSONObject p = ps.optJSONObject(i);
            ids[i + 1] = p.optLong("id");
            names[i + 1] = projectName(p.optLong("id"));
        }
        new AlertDialog.Builder(this)
            .setTitle("屬於哪個項目？")
            .setItems(names, (d, w) -> {
                // The sentinel maps back to null, and any pick counts as a manual choice.
                projectId = ids[w] < 0 ? null : ids[w];
                ovProject = true;
                refresh();
            })
            .show();
    }

    /**
     * Edit mode has its own chip logic. In new mode the state picks the buttons: a date means
     * schedule plus inbox, a project alone means record into the project plus inbox, and neither
     * means inbox only.
     */
    private void refresh() {
        if (editKey != null) { refreshEditChips(); return; }
        boolean has = !input.getText().toString().trim().isEmpty();

        chipDate.setText(date == null ? "揀日子" : label(date));
        chipTime.setText(time == null ? "全日" : time);
        // The time chip shows only with a date, and the clear chip only when both date and time
        // are set.
        chipTime.setVisibility(date == null ? View.GONE : View.VISIBLE);
        chipClear.setVisibility(date != null && time != null ? View.VISIBLE : View.GONE);
        String pn = projectName(projectId);
        chipProject.setText(pn == null ? "不指定項目" : pn);
        chipRemind.setText(remind ? "提醒" : "不提醒");
        chipIcon(chipRemind, remind ? R.drawable.ic_cp_bell : R.drawable.ic_cp_bell_off);
        // Reminders need a date, so the chip is dimmed and disabled without one.
        chipRemind.setAlpha(date == null ? 0.4f : 1f);
        chipRemind.setEnabled(date != null);

        if (date != null) {
            save.setText("加入日程");
            second.setText("放入收件箱");
            second.setVisibility(View.VISIBLE);
            // While listening, the listening hint is left in place instead of the state hint.
            if (!listening) hint.setText("");
        } else if (projectId != null) {
            save.setText("記入項目");
            second.setText("放入收件箱");
            second.setVisibility(View.VISIBLE);
            if (!listening) hint.setText("未定日期；可按「揀日子」");
        } else {
            save.setText("放入收件箱");
            second.setVisibility(View.GONE);
            if (!listening) hint.setText(has ? "沒讀到日子或項目；可按下面的日子、項目來揀" : "提到日子或項目會直接歸位");
        }
        // Save is only dimmed when empty; commit itself ignores empty text.
        save.setAlpha(has ? 1f : 0.45f);
        // The restore banner takes precedence over the state hints until the user types.
        if (fromDraft && !listening) hint.setText("上次未記完的內容，已帶回");
    }

    /**
     * Inbox entries carry only text, timestamp and mode; schedule entries also carry title, date,
     * time, project and reminder.
     */
    private void commit(String mode) {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) return;
        // Voice is stopped first so a late result cannot change the input after the text has been
        // queued.
        stopVoice();
        try {
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("text", text);
            o.put("at", System.currentTimeMillis());
            o.put("mode", mode);
            if ("schedule".equals(mode)) {
                o.put("title", title != null && !title.isEmpty() ? title : text);
                o.put("date", date == null ? org.json.JSONObject.NULL : date);
                o.put("time", time == null ? org.json.JSONObject.NULL : time);
                o.put("projectId", projectId == null ? org.json.JSONObject.NULL : projectId);
                o.put("remind", remind);
            }
            enqueueObj(this, o);
            if ("schedule".equals(mode) && date != null) {   // the widget shows it too
                // The same "at" value as the queued entry is passed, so both records share one
                // timestamp.
                WidgetStore.addPending(this, o.getLong("at"), o.getString("title"),
                    date, time, projectId == null ? null : projectName(projectId));
            }
        } catch (Exception ignored) {}
        // Set even if building the entry failed, so onPause removes the draft.
        done = true;
        // A schedule entry without a date is a project-only entry, so its message names the
        // project instead of a day.
        String msg = "schedule".equals(mode)
            ? date == null
                ? "已記入 " + projectName(projectId) + "，打開 taldanix 時同步"
                : "已排入 " + label(date) + (time == null ? "" : " " + time)
            : "已放入收件箱，打開 taldanix 時同步";
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        hideKeyboard();
        finish();
    }

    // With text: queue it and open the app. Empty: open the app's capture screen.
    private void openApp() {
        String text = input.getText().toString().trim();
        if (!text.isEmpty()) commitSilently();
        hideKeyboard();
        // The capture deep link is used only when there is no text; otherwise the text is already
        // queued and the app opens normally.
        Intent i = text.isEmpty()
            ? new Intent(Intent.ACTION_VIEW, Uri.parse("taldanix://capture"), this, MainActivity.class)
            : new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    // Queues the text without a mode; only an explicitly chosen date goes along
    private void commitSilently() {
        try {
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("text", input.getText().toString().trim());
            o.put("at", System.currentTimeMillis());
            // The date goes along only if the user chose it, not if the engine guessed it.
            if (date != null && ovDate) o.put("date", date);
            enqueueObj(this, o);
            done = true;   // keeps saveDraft from storing the same text as a draft
        } catch (Exception ignored) {}
    }

    /**
     * Without permission the request is made and onRequestPermissionsResult starts voice on grant.
     */
    private void toggleVoice() {
        if (listening) { stopVoice(); return; }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, REQ_MIC);
            return;
        }
        startVoice();
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        // A denied or empty result shows a message instead of starting voice.
        if (code == REQ_MIC && grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) startVoice();
        else if (code == REQ_MIC) Toast.makeText(this, "要允許使用麥克風先可以講", Toast.LENGTH_LONG).show();
    }

    /**
     * One recognizer is created lazily and reused across sessions. onDestroy releases it.
     */
    private void startVoice() {
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            Toast.makeText(this, "這部手機沒有語音辨識，請用鍵盤上的語音輸入", Toast.LENGTH_LONG).show();
            return;
        }
        if (sr == null) {
            sr = SpeechRecognizer.createSpeechRecognizer(this);
            sr.setRecognitionListener(listener);
        }
        String cur = input.getText().toString();
        // Example: text "abcdef" with selection 2..4 gives before "ab" and after "ef", so a result
        // "X" becomes "abXef". With no selection, -1 is clamped to 0.
        int s = Math.max(0, Math.min(input.getSelectionStart(), input.getSelectionEnd()));
        int e = Math.max(0, Math.max(input.getSelectionStart(), input.getSelectionEnd()));
        before = cur.substring(0, Math.min(s, cur.length()));
        after = cur.substring(Math.min(e, cur.length()));

        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Recognition language comes from ctx "lang" and falls back to "yue-Hant-HK".
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, ctx.optString("lang", "yue-Hant-HK"));
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Up to five alternatives; onResults passes all of them to the engine.
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        // Set before listening starts so refresh keeps the listening hint and the watcher skips
        // analysis.
        listening = true;
        mic.setAlpha(1f);
        mic.setBackgroundResource(theme.dusk ? R.drawable.capture_mic_on_bg_dusk : R.drawable.capture_mic_on_bg);
        hint.setText("聆聽中…講完會自動停");
        sr.startListening(i);
    }

    /**
     * Does nothing when not listening. The final refresh restores the normal hint and chips.
     */
    private void stopVoice() {
        if (!listening) return;
        listening = false;
        try { sr.stopListening(); } catch (Exception ignored) {}
        mic.setBackgroundResource(micBg());
        refresh();
    }

    private final RecognitionListener listener = new RecognitionListener() {
        public void onReadyForSpeech(Bundle p) {}
        public void onBeginningOfSpeech() {}
        public void onRmsChanged(float db) {
            // The mic icon pulses with the input level. The level is capped at 10, giving at most
            // 1 + 10/60, about 1.17; level 3 gives 1.05, and negative levels shrink it slightly.
            mic.setScaleX(1f + Math.min(db, 10) / 60f);
            mic.setScaleY(1f + Math.min(db, 10) / 60f);
        }
        public void onBufferReceived(byte[] b) {}
        public void onEndOfSpeech() { mic.setScaleX(1f); mic.setScaleY(1f); }
        // Ends the session without refresh, so the error hint stays visible. No-match and timeout
        // errors suggest speaking again.
        public void onError(int error) {
            listening = false;
            mic.setScaleX(1f); mic.setScaleY(1f);
            mic.setBackgroundResource(micBg());
            hint.setText(error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                ? "聽不清楚，再講一次？" : "語音辨識暫時用不到，請用鍵盤");
        }
        public void onPartialResults(Bundle b) {
            ArrayList<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Each partial replaces only the spliced middle, keeping the surrounding text intact.
            if (r != null && !r.isEmpty()) setInput(before + r.get(0) + after);
        }
        public void onResults(Bundle b) {
            listening = false;
            mic.setBackgroundResource(micBg());
            mic.setScaleX(1f); mic.setScaleY(1f);
            ArrayList<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // With no results the form is refreshed and nothing is analyzed.
            if (r == null || r.isEmpty()) { refresh(); return; }
            String[] alts = new String[r.size()];
            // Every alternative gets the same surrounding text, so the engine compares whole
            // candidate inputs.
            for (int i = 0; i < r.size(); i++) alts[i] = before + r.get(i) + after;
            setInput(alts[0]);
            analyze(alts, true);
        }
        public void onEvent(int eventType, Bundle params) {}
    };

    // edit mode

    private void setupEdit(String t) {
        // Keys starting with "task-" or "new-" are deletable tasks; others, such as "stage-" keys,
        // are only moved out of the schedule.
        editWas = t == null ? "" : t;
        editIsTask = editKey.startsWith("task-") || editKey.startsWith("new-");
        // The originals are taken from the intent before any draft is applied, so restored changes
        // still count as unsaved.
        origDate = date; origTime = time;
        ((TextView) findViewById(R.id.sheet_title)).setText("修改");
        hint.setText(!editIsTask ? "工序只會移出日程，不會刪走" : "");
        setInput(editWas);

        // saved instance state first, else an unsaved edit draft for the same item
        org.json.JSONObject back = restoreSnap;
        if (back == null) try {
            org.json.JSONObject d = new org.json.JSONObject(
                prefs(this).getString(KEY_DRAFT_EDIT, "{}"));
            // compare was too, so a draft made against an older title isn't restored
            if (editKey.equals(d.optString("key")) && editWas.equals(d.optString("was"))
                && System.currentTimeMillis() - d.optLong("at") < DRAFT_TTL) {
                back = d; hint.setText("上次未儲存的修改，已帶回");
            }
        } catch (Exception ignored) {}
        // Only text, date and time are restored in edit mode; project and reminder are not used
        // here.
        if (back != null) {
            setInput(back.optString("text", editWas));
            date = back.isNull("date") ? null : emptyToNull(back.optString("date"));
            time = back.isNull("time") ? null : emptyToNull(back.optString("time"));
        }
        findViewById(R.id.when_row).setVisibility(View.VISIBLE);
        // Stage items have no time, so their time chip and, through refreshEditChips, the clear
        // chip stay hidden.
        chipTime.setVisibility(editKey.startsWith("stage-") ? View.GONE : View.VISIBLE);
        refreshEditChips();
        chipDate.setOnClickListener(v -> pickDate(false));
        chipTime.setOnClickListener(v -> pickTime(false));
        chipClear.setOnClickListener(v -> { time = null; refreshEditChips(); });
        second.setVisibility(View.VISIBLE);
        second.setText(editIsTask ? "刪除" : "移出日程");
        // done is set first so the pending onPause removes the edit draft.
        second.setOnClickListener(v -> { done = true;
            WidgetStore.remove(this, editKey, editWas);
            Toast.makeText(this, editIsTask ? "已刪除，打開 taldanix 時同步" : "已移出日程",
                Toast.LENGTH_SHORT).show();
            hideKeyboard(); finish(); });
        save.setText("儲存");
        save.setOnClickListener(v -> {
            String s = input.getText().toString().trim();
            if (s.isEmpty()) return;
            done = true;
            // Unchanged date or time is sent as "__keep"; a cleared value is sent as null.
            WidgetStore.edit(this, editKey, editWas, s,
                eq(date, origDate) ? "__keep" : date,
                eq(time, origTime) ? "__keep" : time);
            Toast.makeText(this, "已修改，打開 taldanix 時同步", Toast.LENGTH_SHORT).show();
            hideKeyboard(); finish();
        });
        ((TextView) findViewById(R.id.open_app)).setText("在 App 內修改");
        // Opens the app normally without saving, so the edit draft made by onPause remains.
        findViewById(R.id.open_app).setOnClickListener(v -> {
            hideKeyboard();
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i); finish();
        });
    }

    /**
     * The clear chip is shown only when a time is set and the time chip itself is visible.
     */
    private void refreshEditChips() {
        chipDate.setText(label(date));
        chipTime.setText(time == null ? "全日" : time);
        chipClear.setVisibility(time != null && chipTime.getVisibility() == View.VISIBLE
            ? View.VISIBLE : View.GONE);
    }

    /**
     * Null-safe equality: two nulls count as equal.
     */
    private static boolean eq(String a, String b) { return a == null ? b == null : a.equals(b); }

    // shared

    private String label(String d) {
        // Expects yyyy-MM-dd and gives month, day and the weekday character. Any parse failure
        // returns the input unchanged.
        if (d == null) return "未定日期";
        try {
            String[] p = d.split("-");
            Calendar c = Calendar.getInstance();
            c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
            return (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日（"
                + WD[c.get(Calendar.DAY_OF_WEEK) - 1] + "）";
        } catch (Exception e) { return d; }
    }

    /**
     * The picker starts at the current date, or the day already chosen. The month is converted
     * between the picker's zero-based value and the one-based string.
     */
    private void pickDate(boolean isNew) {
        Calendar c = Calendar.getInstance();
        if (date != null) {
            String[] p = date.split("-");
            c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
        }
        new DatePickerDialog(this, (v, y, m, d) -> {
            // Zero-padded with Locale.US digits, so a picked month index 0 and day 5 give "-01-05"
            // at the end.
            date = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d);
            // Edit mode tracks no ov flags; changes there are found by comparison with origDate.
            if (isNew) ovDate = true;
            refresh();
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Starts at 10:00 when no time is set and uses a 24-hour picker. The result is "HH:mm".
     */
    private void pickTime(boolean isNew) {
        int h = 10, m = 0;
        if (time != null) { String[] p = time.split(":"); h = Integer.parseInt(p[0]); m = Integer.parseInt(p[1]); }
        new TimePickerDialog(this, (v, hh, mm) -> {
            time = String.format(Locale.US, "%02d:%02d", hh, mm);
            if (isNew) ovTime = true;
            refresh();
        }, h, m, true).show();
    }

    /**
     * Stops voice before finishing so no listener callback touches the views after close.
     */
    private void finishQuietly() { stopVoice(); hideKeyboard(); finish(); }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /**
     * Releases the recognizer and the WebView that hold native resources.
     */
    @Override protected void onDestroy() {
        if (sr != null) try { sr.destroy(); } catch (Exception ignored) {}
        if (engine != null) { engine.destroy(); engine = null; }
        super.onDestroy();
    }

    /**
     * Every finish path, including the save and delete buttons, goes through here and gets the
     * fade-out.
     */
    @Override public void finish() {
        super.finish();
        // Fade out instead of the default transition
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    // Callback for patchCapture: may change the capture; returning false drops it.
    static interface CaptureFn { boolean run(org.json.JSONObject c); }

    /**
     * All capture state shares the prefs file named by WidgetBridgePlugin.PREFS.
     */
    private static android.content.SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(WidgetBridgePlugin.PREFS, Context.MODE_PRIVATE);
    }

    // Hands the queued capture with the given timestamp to fn; it is kept only if fn returns true.
    static synchronized void patchCapture(Context ctx, long at, CaptureFn fn) {
        android.content.SharedPreferences p = prefs(ctx);
        try {
            org.json.JSONArray arr = new org.json.JSONArray(p.getString(KEY_CAPTURES, "[]"));
            org.json.JSONArray keep = new org.json.JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject c = arr.optJSONObject(i);
                // Example: at 5 and entries at 3 and 5 keep entry 3 unchanged; entry 5 stays only
                // if fn returns true.
                if (c != null && (c.optLong("at") != at || fn.run(c))) keep.put(c);
            }
            p.edit().putString(KEY_CAPTURES, keep.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Appends to the end of the queue. If the stored array cannot be parsed, nothing is written.
     */
    static synchronized void enqueueObj(Context ctx, org.json.JSONObject o) {
        android.content.SharedPreferences p = prefs(ctx);
        try {
            org.json.JSONArray arr = new org.json.JSONArray(p.getString(KEY_CAPTURES, "[]"));
            arr.put(o);
            p.edit().putString(KEY_CAPTURES, arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Builds the same minimal entry shape as commitSilently, with the date optional.
     */
    static void enqueue(Context ctx, String text, String date) {
        try {
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("text", text);
            o.put("at", System.currentTimeMillis());
            if (date != null) o.put("date", date);
            enqueueObj(ctx, o);
        } catch (Exception ignored) {}
    }

    /**
     * Returns the whole queue and clears it in one locked step. An unreadable stored value yields
     * an empty array and is still cleared.
     */
    static synchronized org.json.JSONArray drain(Context ctx) {
        android.content.SharedPreferences p = prefs(ctx);
        org.json.JSONArray arr;
        try { arr = new org.json.JSONArray(p.getString(KEY_CAPTURES, "[]")); }
        catch (Exception e) { arr = new org.json.JSONArray(); }
        p.edit().remove(KEY_CAPTURES).apply();
        return arr;
    }

    /**
     * Idle mic background matching the theme; startVoice sets the active one.
     */
    private int micBg() { return theme.dusk ? R.drawable.capture_mic_bg_dusk : R.drawable.capture_mic_bg; }

    // Tint the chip's icon to its current text colour
    private void chipIcon(TextView v, int res) {
        // The tint copies the chip's current text colour, so the text colour must be set before
        // this call. The padding is 5dp converted to pixels.
        v.setCompoundDrawablesRelativeWithIntrinsicBounds(res, 0, 0, 0);
        v.setCompoundDrawableTintList(android.content.res.ColorStateList.valueOf(v.getCurrentTextColor()));
        v.setCompoundDrawablePadding((int) (5 * getResources().getDisplayMetrics().density));
    }
}
