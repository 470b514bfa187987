/*
 * A Capacitor host activity that registers the two custom plugins, sets a window background and
 * re-checks the floating dot each time it comes to the foreground.
 */
package com.taldanix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 自訂外掛在 super.onCreate 之前註冊。
        registerPlugin(WidgetBridgePlugin.class);
        registerPlugin(DeviceCalendarPlugin.class);
        // The bridge is built inside this call, so plugins registered after it would be missed.
        super.onCreate(savedInstanceState);
        // 先給視窗底色 0xFFF8EEE4，避免 WebView 載入前露出預設底色。
        getWindow().getDecorView().setBackgroundColor(0xFFF8EEE4);
    }

    // 回到前台時確保懸浮球狀態。
    @Override
    public void onResume() {
        super.onResume();
        FloatDot.ensure(this);
    }
}
