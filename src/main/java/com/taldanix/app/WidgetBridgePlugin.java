/*
 * Gives the app's JavaScript access to native features through a Capacitor plugin. It stores the
 * today snapshot, the quick-entry context and the theme in one preferences file that the widgets
 * read, and redraws widgets when these change. It also returns queued ops and captures, and wraps
 * the lock-screen notice and floating dot switches, widget pinning, file sharing through a chooser
 * and system speech recognition. The speech methods share one recognizer and one pending listen
 * call, both set inside UI-thread tasks; a new listen supersedes the previous one.
 */
package com.taldanix.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * JS ↔ 原生橋接：
 *  - setToday(json)：把「今日事項」快照寫進 SharedPreferences 供小工具讀取。
 *  - drainOps()：取出小工具累積的 ops，交給前端。
 */
@CapacitorPlugin(name = "WidgetBridge")
public class WidgetBridgePlugin extends Plugin {

    /**
     * TodayWidget.build reads KEY_TODAY from this same file, so renaming either the file or the
     * key cuts the widget off from its data.
     */
    static final String PREFS = "taldanix_widget";
    static final String KEY_TODAY = "today";
    static final String KEY_QUICK = "quick_ctx";

    @PluginMethod
    public void setToday(PluginCall call) {
        // The raw JSON is stored without checks, so a malformed value shows up only when a widget
        // parses it. apply updates the in-memory preferences at once, so the redraws below already
        // read the new snapshot.
        String json = call.getString("json", "");
        Context ctx = getContext();
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_TODAY, json).apply();
        TodayWidget.updateAll(ctx);
        CalendarWidget.resetAndUpdate(ctx);
        LockNotice.refresh(ctx);
        call.resolve();
    }

    @PluginMethod
    public void getLockNotice(PluginCall call) {
        call.resolve(new JSObject().put("on", LockNotice.isOn(getContext())));
    }

    @PluginMethod
    public void setLockNotice(PluginCall call) {
        // Boolean.TRUE.equals turns a null or absent flag into false. The reply carries the state
        // that setOn returns, which may differ from the state requested.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        on = LockNotice.setOn(getContext(), on);
        call.resolve(new JSObject().put("on", on));
    }

    /** 鎖屏通知狀態，供 APP 設定頁顯示。 */
    @PluginMethod
    public void lockNoticeStatus(PluginCall call) {
        try {
            call.resolve(JSObject.fromJSONObject(LockNotice.status(getContext())));
        } catch (Exception e) {
            call.reject("status_failed");
        }
    }

    /** 開系統鎖屏通知設定頁。 */
    @PluginMethod
    public void openLockNoticeSettings(PluginCall call) {
        try {
            LockNotice.openSettings(getContext());
            call.resolve();
        } catch (Exception e) {
            call.reject("open_failed");
        }
    }

    /** 浮動錄入球開關狀態。 */
    @PluginMethod
    public void getFloatDot(PluginCall call) {
        call.resolve(new JSObject()
                .put("on", FloatDot.isOn(getContext()))
                .put("want", FloatDot.wanted(getContext())));
    }

    /** 開/關浮動錄入球，回傳實際狀態。 */
    @PluginMethod
    public void setFloatDot(PluginCall call) {
        // The reply pairs the state setOn returns with FloatDot.wanted, read after the change.
        boolean on = FloatDot.setOn(getContext(), Boolean.TRUE.equals(call.getBoolean("on", false)));
        call.resolve(new JSObject()
                .put("on", on).put("want", FloatDot.wanted(getContext())));
    }

    /**
     * Created on the first listen and reused afterwards; listenCall is the single call that its
     * listener settles.
     */
    private SpeechRecognizer recognizer;
    private PluginCall listenCall;

    /** 系統語音識別：部分結果以 speechPartial 事件送出，
     *  最終候選以 alts 回傳。 */
    @PluginMethod
    public void listen(PluginCall call) {
        Context ctx = getContext();
        // Without microphone permission, the prompt is shown with request code 81 but this call is
        // rejected at once with permission. The script must call listen again after the user
        // grants access.
        if (ctx.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            getActivity().requestPermissions(
                    new String[]{android.Manifest.permission.RECORD_AUDIO}, 81);
            call.reject("permission");
            return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
            call.reject("unavailable");
            return;
        }
        // Keep-alive is off because the call settles exactly once, by resolving with alts or by
        // rejecting; live text goes out as events instead.
        call.setKeepAlive(false);
        getActivity().runOnUiThread(() -> {
            // A session still running is cancelled and its call rejected, so only this session's
            // results or error settle this call.
            if (listenCall != null) { recognizer.cancel(); listenCall.reject("cancelled"); }
            listenCall = call;
            // The listener reads the listenCall field rather than capturing call, so the one
            // recognizer keeps settling whichever call is current.
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
                recognizer.setRecognitionListener(new RecognitionListener() {
                    @Override
                    public void onReadyForSpeech(Bundle params) {
                        notifyListeners("speechState",
                                new JSObject().put("state", "ready"));
                    }
                    @Override public void onBeginningOfSpeech() {}
                    @Override public void onRmsChanged(float rmsdB) {}
                    @Override public void onBufferReceived(byte[] buffer) {}
                    @Override
                    public void onEndOfSpeech() {
                        // 說話結束：即時通知 UI，唔等結果。
                        notifyListeners("speechState",
                                new JSObject().put("state", "end"));
                    }
                    @Override public void onError(int error) {
                        // Clearing listenCall after settling stops a later callback in the same
                        // session from settling the call a second time.
                        if (listenCall != null) {
                            listenCall.reject("error-" + error);
                            listenCall = null;
                        }
                    }
                    @Override
                    public void onPartialResults(Bundle partial) {
                        // 逐字：即時事件畀 UI（唔 resolve，call 仍活）。
                        ArrayList<String> pm = partial.getStringArrayList(
                                SpeechRecognizer.RESULTS_RECOGNITION);
                        // Only the top hypothesis is sent as live text.
                        if (pm != null && !pm.isEmpty()) {
                            notifyListeners("speechPartial",
                                    new JSObject().put("text", pm.get(0)));
                        }
                    }
                    @Override
                    public void onResults(Bundle results) {
                        ArrayList<String> m = results.getStringArrayList(
                                SpeechRecognizer.RESULTS_RECOGNITION);
                        JSArray alts = new JSArray();
                        // All returned hypotheses go back in order, up to the five requested
                        // below; a missing list resolves with an empty alts.
                        if (m != null) for (String s : m) alts.put(s);
                        if (listenCall != null) {
                            listenCall.resolve(new JSObject().put("alts", alts));
                            listenCall = null;
                        }
                    }
                    @Override public void onEvent(int e, Bundle b) {}
                });
            }
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                    call.getString("lang", "yue-Hant-HK"));
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                    getContext().getPackageName());
            recognizer.startListening(i);
        });
    }

    /** The recognizer holds a binding to the speech service; it goes with the activity. */
    @Override
    protected void handleOnDestroy() {
        if (recognizer != null) { recognizer.destroy(); recognizer = null; }
    }

    /**
     * 將 base64 取得的檔案落地到 cache/exports，
     * 再以Android 分享意圖開啟，讓用戶自行儲存或轉送。
     */
    @PluginMethod
    public void shareFile(PluginCall call) {
        try {
            byte[] data = Base64.decode(
                    call.getString("base64", ""), Base64.DEFAULT);
            // Characters that are invalid in file names become underscores, so a/b:c.xlsx is
            // written as a_b_c.xlsx. A file with the same name in exports is overwritten.
            String name = call.getString("name", "taldanix.xlsx")
                    .replaceAll("[\\\\/:*?\"<>|]", "_");
            File dir = new File(getContext().getCacheDir(), "exports");
            if (!dir.exists()) dir.mkdirs();
            File f = new File(dir, name);
            try (FileOutputStream o = new FileOutputStream(f)) {
                o.write(data);
            }
            // getUriForFile throws if no provider with this authority covers the exports folder;
            // the catch below turns that into a rejection.
            Uri uri = FileProvider.getUriForFile(
                    getContext(), getContext().getPackageName() + ".fileprovider", f);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(call.getString("mime", "application/octet-stream"));
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.putExtra(Intent.EXTRA_SUBJECT, name);
            // Read access is granted on both the send intent and the chooser so that the receiving
            // app can open the content URI.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, name);
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            // Decode, write and launch failures all reject with the exception message appended.
            call.reject("share-failed: " + e.getMessage());
        }
    }

    /** 手動停止收音。 */
    @PluginMethod
    public void stopListening(PluginCall call) {
        // This stops capture but not the session: the listener still delivers results or an error,
        // and that settles the pending listen call. This call resolves at once, before the
        // recognizer acts.
        getActivity().runOnUiThread(() -> {
            if (recognizer != null) recognizer.stopListening();
        });
        call.resolve();
    }

    /** 寫入快捷錄入用的上下文 JSON。 */
    @PluginMethod
    public void setQuickContext(PluginCall call) {
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_QUICK, call.getString("json", "{}")).apply();
        call.resolve();
    }

    /**
     * 同步主題皮膚：與已存值不同時才寫入，
     * 換時一次過更新所有小工具。
     */
    @PluginMethod
    public void setTheme(PluginCall call) {
        Context ctx = getContext();
        // Both defaults are warm, so a missing theme matches a never-set preference and nothing is
        // redrawn.
        String t = call.getString("theme", "warm");
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!t.equals(sp.getString(WidgetTheme.KEY, "warm"))) {
            sp.edit().putString(WidgetTheme.KEY, t).apply();
            TodayWidget.updateAll(ctx);
            CalendarWidget.updateAll(ctx);
            CaptureWidget.updateAll(ctx);
            FloatDot.restyle();
        }
        call.resolve();
    }

    /**
     * 主動釘到桌面（Android 8+ requestPinAppWidget）。回 {ok}：
     * false = 系統版本或啟動器不支援釘選。true 只表示
     * 請求已送出。
     */
    @PluginMethod
    public void pinWidget(PluginCall call) {
        String kind = call.getString("kind", "today");
        Context ctx = getContext();
        JSObject ret = new JSObject();
        // requestPinAppWidget needs API 26, so older devices get ok false and no request is sent.
        if (Build.VERSION.SDK_INT < 26) {
            ret.put("ok", false);
            call.resolve(ret);
            return;
        }
        AppWidgetManager mgr =
                ctx.getSystemService(AppWidgetManager.class);
        // Any kind other than calendar or capture falls back to the today widget.
        Class<?> cls = "calendar".equals(kind) ? CalendarWidget.class
                : "capture".equals(kind) ? CaptureWidget.class : TodayWidget.class;
        // ok is false when there is no manager or the launcher lacks pin support. True means only
        // that the pin prompt was requested, not that the widget was placed.
        ret.put("ok", mgr != null && mgr.isRequestPinAppWidgetSupported()
                && mgr.requestPinAppWidget(
                        new ComponentName(ctx, cls), null, null));
        call.resolve(ret);
    }

    @PluginMethod
    public void drainOps(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            // The drained ops are serialized to JSON text and parsed into a JSArray; any failure
            // replies with an empty list instead of rejecting.
            ret.put("items", new JSArray(WidgetStore.drainOps(getContext()).toString()));
        } catch (Exception e) {
            ret.put("items", new JSArray());
        }
        call.resolve(ret);
    }

    /** 取出暫存的錄入，交給前端。 */
    @PluginMethod
    public void drainCaptures(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            // Captures go through the same text round trip, and a failure likewise yields an empty
            // list.
            ret.put("items", new JSArray(
                    CaptureActivity.drain(getContext()).toString()));
        } catch (Exception e) {
            ret.put("items", new JSArray());
        }
        call.resolve(ret);
    }
}
