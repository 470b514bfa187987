/*
 * Holds one of two fixed palettes of ARGB colours plus drawable and layout resource ids for the
 * widgets, picked by the "theme" preference: "warmdark" gives the dusk set and any other value, or
 * none, gives the dawn set. Both instances are built once when the class loads and shared. tintFg
 * blends a colour toward the palette's text colour and tintBg replaces a colour's alpha, each with
 * a weaker result for done entries.
 */
package com.taldanix.app;

import android.content.Context;

final class WidgetTheme {
    final boolean dusk;

    final int late, time, allDay, dim, text, faint, red, lunar;
    final int todoFg, todoBg, siteFg, siteBg;
    final int todoFgDone, todoBgDone, siteFgDone, siteBgDone;
    final int calToday;
    /**
     * Resource ids, so views are inflated from the layout that matches the palette.
     */
    final int layoutToday, layoutCalendar, layoutCapture;

    private WidgetTheme(boolean dusk) {
        this.dusk = dusk;
        if (dusk) {
            late = 0xFFE08A7C;
            time = 0xFFEBB077;
            allDay = 0xFFA3C585;
            dim = 0xFFA89A86;
            text = 0xFFF0E8DA;
            faint = 0x59F0E8DA;
            red = 0xFFE08A7C;
            lunar = 0xB3A89A86;
            todoFg = 0xFFFFC897;
            todoBg = 0x4DF0A07A;
            siteFg = 0xFFBCDBA2;
            siteBg = 0x408FAF86;
            todoFgDone = 0x9EFFC897;
            todoBgDone = 0x24F0A07A;
            siteFgDone = 0x9EBCDBA2;
            siteBgDone = 0x1F8FAF86;
            calToday = R.drawable.cal_today_dusk;
            layoutToday = R.layout.widget_today_dusk;
            layoutCalendar = R.layout.widget_calendar_dusk;
            layoutCapture = R.layout.widget_capture_dusk;
        } else {
            late = 0xFFD0645A;
            time = 0xFFC2703D;
            allDay = 0xFF8FAF86;
            dim = 0xFF8C7E73;
            text = 0xFF3F3833;
            faint = 0x593F3833;
            red = 0xFFD0645A;
            lunar = 0xCC8C7E73;
            todoFg = 0xFFAF5F32;
            todoBg = 0x40F4A06A;
            siteFg = 0xFF4F7A47;
            siteBg = 0x3D8FAF86;
            todoFgDone = 0x99AF5F32;
            todoBgDone = 0x1FF4A06A;
            siteFgDone = 0x994F7A47;
            siteBgDone = 0x1C8FAF86;
            calToday = R.drawable.cal_today;
            layoutToday = R.layout.widget_today;
            layoutCalendar = R.layout.widget_calendar;
            layoutCapture = R.layout.widget_capture;
        }
    }

    int tintFg(int c, boolean done) {
        float mix = dusk ? 0.58f : 0.48f;
        // Weights each channel of c by mix against the text colour: with mix 0.48, a channel of
        // 100 against a text channel of 200 gives round(48 + 104) = 152.
        int r = mix((c >> 16) & 255, (text >> 16) & 255, mix);
        int g = mix((c >> 8) & 255, (text >> 8) & 255, mix);
        int b = mix(c & 255, text & 255, mix);
        // Done entries get alpha 153 of 255, about 60 percent opacity; otherwise fully opaque.
        int a = done ? 153 : 255;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    int tintBg(int c, boolean done) {
        int alpha = dusk ? (done ? 34 : 71) : (done ? 28 : 56);
        // Keeps c's RGB and replaces its alpha, for example 56 for a dawn entry that is not done.
        return (alpha << 24) | (c & 0xFFFFFF);
    }

    private static int mix(int src, int dst, float mix) {
        return Math.round(src * mix + dst * (1f - mix));
    }

    static final String KEY = "theme";
    private static final WidgetTheme DAWN = new WidgetTheme(false);
    private static final WidgetTheme DUSK = new WidgetTheme(true);

    /** 解析 "#RRGGBB"，结果不带 alpha；格式不对返回 -1。 */
    static int parse(String hex) {
        // 0xFFFFFFFF equals -1 as an int; a valid "#RRGGBB" gives 0x00RRGGBB, which is never
        // negative, so callers can tell the two apart.
        if (hex == null || hex.length() != 7 || hex.charAt(0) != '#') return 0xFFFFFFFF;
        try {
            return Integer.parseInt(hex.substring(1), 16);
        } catch (NumberFormatException ignored) {
            return 0xFFFFFFFF;
        }
    }

    static WidgetTheme of(Context c) {
        String t = c.getSharedPreferences(WidgetBridgePlugin.PREFS, Context.MODE_PRIVATE).getString(KEY, "warm");
        // Only the exact string "warmdark" selects DUSK; the default "warm" and any unknown value
        // select DAWN.
        return "warmdark".equals(t) ? DUSK : DAWN;
    }
}
