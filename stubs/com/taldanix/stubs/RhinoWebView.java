package com.taldanix.stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in, not part of the app: Robolectric's WebView runs no JavaScript, so this shadow of
 * android.webkit.WebView runs evaluateJavascript with Rhino, one scope per WebView, and posts the
 * callback on the main looper with the result encoded as a WebView does (a JSON value; "null"
 * when the script fails). loadData loads a page as a WebView does: pageLoadMillis later the page
 * has a new global scope and the client's onPageFinished runs. It extends Robolectric's own
 * shadow, so what that records stays.
 * Enabled for every test and the start through robolectric.properties.
 */
@Implements(WebView.class)
public class RhinoWebView extends ShadowWebView {

    /** How long a page load takes; a cold WebView on a slow device takes far longer than 0. */
    public static long pageLoadMillis = 0;

    @RealObject private WebView view;
    private Scriptable scope;

    @Implementation
    @Override
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (wasDestroyCalled()) return;
            scope = null;
            WebViewClient client = getWebViewClient();
            if (client != null) client.onPageFinished(view, "data:" + mimeType + "," + data);
        }, pageLoadMillis);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String result;
        Context cx = Context.enter();
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setOptimizationLevel(-1);
            if (scope == null) scope = cx.initStandardObjects();
            Object value = cx.evaluateString(scope, script, "webview", 1, null);
            Object json = value instanceof Undefined ? null
                    : NativeJSON.stringify(cx, scope, value, null, null);
            result = json instanceof String ? (String) json : "null";
        } catch (RuntimeException e) {
            result = "null";
        } finally {
            Context.exit();
        }
        if (callback == null) return;
        String r = result;
        new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(r));
    }
}
