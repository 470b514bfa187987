package com.taldanix.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test helper: calls a plugin the way the web layer does — a postMessage into the WebView's
 * "androidBridge" — and reads the answers that the bridge evaluates back into the WebView
 * (window.Capacitor.fromNative), which the Rhino WebView stand-in runs.
 */
final class Web {
    private static int seq;

    private Web() {}

    /** Posts the call and waits for its first answer: {success, data} or {success:false, error}. */
    static JSONObject call(MainActivity a, String plugin, String method, JSONObject options) throws Exception {
        return answers(a, post(a, plugin, method, options), 1).getJSONObject(0);
    }

    static String post(MainActivity a, String plugin, String method, JSONObject options) throws Exception {
        WebView wv = a.getBridge().getWebView();
        eval(wv, "var window = this; window.Capacitor = window.Capacitor || {r: {}, fromNative: function (m) {"
                + " (window.Capacitor.r[m.callbackId] = window.Capacitor.r[m.callbackId] || []).push(m); }}");
        String id = "cb" + (++seq);
        JSONObject msg = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", plugin).put("methodName", method)
                .put("options", options == null ? new JSONObject() : options);
        ((MessageHandler) shadowOf(wv).getJavascriptInterface("androidBridge")).postMessage(msg.toString());
        return id;
    }

    /** Waits (up to 5 s) until the call has at least n answers, and returns them all. */
    static JSONArray answers(MainActivity a, String id, int n) throws Exception {
        WebView wv = a.getBridge().getWebView();
        long end = System.nanoTime() + 5_000_000_000L;
        while (true) {
            String r = eval(wv, "window.Capacitor.r['" + id + "'] || []");
            JSONArray got = new JSONArray(r);
            if (got.length() >= n) return got;
            if (System.nanoTime() > end) throw new AssertionError("no answer for " + id);
            Thread.sleep(5);
        }
    }

    /** Evaluates a script in the WebView and returns its JSON-encoded result. */
    static String eval(WebView wv, String js) {
        String[] out = new String[1];
        wv.evaluateJavascript(js, v -> out[0] = v);
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }
}
