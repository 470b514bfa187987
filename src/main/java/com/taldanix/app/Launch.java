package com.taldanix.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The launch intents used by the app's surfaces.
 */
final class Launch {

    private Launch() {}

    /** Opens the capture activity in a fresh task, without animation. */
    static Intent captureIntent(Context c) {
        Intent i = new Intent(c, CaptureActivity.class);
        // CLEAR_TASK works only together with NEW_TASK; any existing task of the activity is
        // cleared, so capture always starts fresh.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return i;
    }

    /**
     * Opens the in-app capture panel through the taldanix://capture deep link into MainActivity.
     */
    static Intent inAppCaptureIntent(Context c) {
        // Explicit component plus data, so the link always reaches MainActivity.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("taldanix://capture"),
                c, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    /** Opens the app as it stands. */
    static Intent openIntent(Context c) {
        Intent i = new Intent(c, MainActivity.class);
        // Matches a launcher start, so an existing task is brought forward as it stands.
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    static PendingIntent pending(Context c, int requestCode, Intent intent) {
        // Same request code and matching intent replace the earlier one's extras; use distinct
        // codes to keep them apart.
        return PendingIntent.getActivity(c, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
