package com.taldanix.stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in, not part of the app: Robolectric's WebView runs no JavaScript, so this shadow of
 * android.webkit.WebView runs evaluateJavascript with Rhino, one scope per WebView, and posts the
 * callback on the main looper with the result encoded as a WebView does (a JSON value; "null"
 * when the script fails). It extends Robolectric's own shadow, so what that records stays.
 * Enabled for every test and the start through robolectric.properties.
 */
@Implements(WebView.class)
public class RhinoWebView extends ShadowWebView {

    private Scriptable scope;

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
