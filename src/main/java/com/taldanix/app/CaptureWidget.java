/*
 * Builds the quick-capture widget: three buttons, each tied to a launch intent. There is no state
 * per widget, so onUpdate and updateAll give every instance the same views.
 */
package com.taldanix.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * 記一筆小工具：輸入列開快速錄入，咪高峰直接開始講，
 * 另一粒掣開 APP 內的錄入面板。
 */
public class CaptureWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) mgr.updateAppWidget(id, build(ctx));
    }

    /** 重畫所有記一筆小工具。 */
    static void updateAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, CaptureWidget.class));
        for (int id : ids) mgr.updateAppWidget(id, build(ctx));
    }

    static RemoteViews build(Context ctx) {
        // The layout comes from WidgetTheme at build time, so each redraw uses whatever layout the
        // current theme gives.
        RemoteViews v = new RemoteViews(ctx.getPackageName(), WidgetTheme.of(ctx).layoutCapture);
        // The two capture intents differ only in an extra, so their request codes keep them apart.
        v.setOnClickPendingIntent(R.id.capture, Launch.pending(ctx, 5, Launch.captureIntent(ctx)));
        v.setOnClickPendingIntent(R.id.mic,
                Launch.pending(ctx, 6, Launch.captureIntent(ctx).putExtra("voice", true)));
        // Code 7 keeps the in-app capture intent apart from codes 5 and 6 above; codes 3 and 4 are
        // already used by the calendar widget's buttons.
        v.setOnClickPendingIntent(R.id.add, Launch.pending(ctx, 7, Launch.inAppCaptureIntent(ctx)));
        return v;
    }
}
