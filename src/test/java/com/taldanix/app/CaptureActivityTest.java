/*
 * Drives CaptureActivity under Robolectric along the paths a user takes from the widgets. It
 * covers typed text that the script engine turns into date, time and project chips, and saving
 * into the schedule or the inbox. It also covers drafts that come back after closing, voice input
 * through a shadowed recogniser, and editing or removing an item in the snapshot. Helpers advance
 * the main looper by fixed amounts so that page load and text analysis have run before any
 * assertion. Saved captures are read back through CaptureActivity.drain or the WidgetBridge
 * drainCaptures call, and edits through WidgetStore.drainOps.
 */
package com.taldanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.widget.EditText;
import android.widget.TextView;

import com.taldanix.stubs.RhinoWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    /**
     * Robolectric's application; the widget snapshot, the capture queue and granted permissions
     * are all reached through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the controller rather than the activity, so tests can later pause, stop and destroy
     * it to check draft restore.
     */
    private ActivityController<CaptureActivity> open(Intent i) {
        ActivityController<CaptureActivity> c = Robolectric.buildActivity(CaptureActivity.class, i).setup();
        // The engine script is evaluated once the blank page has loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return c;
    }

    /**
     * setText fires the input's watcher. The 400 ms idle gets past the analysis delay with 50 ms
     * to spare, so the chips are up to date when this returns.
     */
    private static void type(CaptureActivity a, String text) {
        ((EditText) a.findViewById(R.id.input)).setText(text);
        // Analysis runs 350 ms after the last keystroke.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static String text(CaptureActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A local date key offset days from today, in the same form as the snapshot's cal keys. For
     * example, offset 1 on the last day of a month gives the next month's 1st.
     */
    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void typedTextIsPlacedByTheEngineAndScheduled() throws Exception {
        // MainActivity is started first, so the WidgetBridge plugin exists to take the project
        // list and later to drain captures.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject quick = new JSONObject().put("projects", new JSONArray().put(
                new JSONObject().put("id", 42).put("projectNumber", "P-17").put("address", "彌敦道")));
        // The quick context goes in as a JSON string under "json". Project 42, with its number and
        // address, is what the engine can match in the typed text.
        Web.call(main, "WidgetBridge", "setQuickContext", new JSONObject().put("json", quick.toString()));

        CaptureActivity a = open(Launch.captureIntent(app)).get();
        type(a, "下午三點去彌敦道執漏 聽日");
        String tomorrow = day(1);
        // Only the month prefix of the chip is checked. parseInt drops a leading zero, so a month
        // part of "03" gives 3.
        assertTrue(text(a, R.id.chip_date).startsWith(Integer.parseInt(tomorrow.substring(5, 7)) + "月"));
        assertEquals("15:00", text(a, R.id.chip_time));
        // The project chip joins the project number and the address with one space.
        assertEquals("P-17 彌敦道", text(a, R.id.chip_project));
        assertEquals("加入日程", text(a, R.id.save));

        a.findViewById(R.id.save).performClick();
        assertTrue(a.isFinishing());
        // The bridge returns the queued captures under data.items; the first entry is this save.
        JSONObject got = Web.call(main, "WidgetBridge", "drainCaptures", null).getJSONObject("data");
        JSONObject cap = got.getJSONArray("items").getJSONObject(0);
        assertEquals("schedule", cap.getString("mode"));
        assertEquals("去執漏", cap.getString("title"));
        assertEquals(tomorrow, cap.getString("date"));
        assertEquals("15:00", cap.getString("time"));
        assertEquals(42, cap.getLong("projectId"));
        // Saving also writes the item into tomorrow's cal entry of the snapshot, keyed "new-" plus
        // the capture's at value.
        JSONObject item = WidgetStore.today(app).getJSONObject("cal").getJSONObject(tomorrow)
                .getJSONArray("i").getJSONObject(0);
        assertEquals("去執漏", item.getString("s"));
        assertEquals("new-" + cap.getLong("at"), item.getString("key"));
    }

    @Test
    public void theEngineStillParsesWhenTheBlankPageLoadsSlowly() throws Exception {
        // pageLoadMillis is static, so it is reset in finally to keep later tests on instant
        // loads. 200 ms is longer than open's 100 ms idle, and the 400 ms idle in type covers the
        // rest.
        RhinoWebView.pageLoadMillis = 200;   // longer than a cold start's first guess
        try {
            CaptureActivity a = open(Launch.captureIntent(app)).get();
            type(a, "下午三點買螺絲");
            assertEquals("15:00", text(a, R.id.chip_time));
        } finally {
            RhinoWebView.pageLoadMillis = 0;
        }
    }

    @Test
    public void textWithoutDateOrProjectGoesToTheInbox() throws Exception {
        CaptureActivity a = open(Launch.captureIntent(app)).get();
        type(a, "買螺絲");
        // With no date or project found, the save button shows the inbox wording. The capture is
        // queued in inbox mode with the raw text and no date field.
        assertEquals("放入收件箱", text(a, R.id.save));
        a.findViewById(R.id.save).performClick();
        JSONObject cap = CaptureActivity.drain(app).getJSONObject(0);
        assertEquals("inbox", cap.getString("mode"));
        assertEquals("買螺絲", cap.getString("text"));
        assertFalse(cap.has("date"));
    }

    /**
     * Idling after the click runs posted work, such as showing a dialog, before the test goes on.
     */
    private static void click(CaptureActivity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a date in the sheet's date picker. */
    private static void pickDate(CaptureActivity a, String ymd) {
        click(a, R.id.chip_date);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, hence the -1. Pressing the positive button applies
        // the date the way a user would.
        d.updateDate(Integer.parseInt(ymd.substring(0, 4)), Integer.parseInt(ymd.substring(5, 7)) - 1,
                Integer.parseInt(ymd.substring(8)));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emptyIsNotCommittedAndThePickedDateSchedules() throws Exception {
        CaptureActivity a = open(Launch.captureIntent(app)).get();
        // Saving with empty input leaves the activity open, so the first drained entry later is
        // the save made with the picked date.
        click(a, R.id.save);
        assertFalse(a.isFinishing());
        type(a, "買螺絲");
        // A date picked by hand turns inbox text into a schedule item, even with no date words in
        // the text.
        pickDate(a, "2027-01-05");
        assertEquals("加入日程", text(a, R.id.save));
        click(a, R.id.save);
        JSONObject cap = CaptureActivity.drain(app).getJSONObject(0);
        assertEquals("schedule", cap.getString("mode"));
        assertEquals("2027-01-05", cap.getString("date"));
    }

    @Test
    public void leftTextComesBackAsADraftAndOpenAppHandsItOn() throws Exception {
        ActivityController<CaptureActivity> c = open(Launch.captureIntent(app));
        type(c.get(), "買螺絲");
        // Destroying without saving keeps the typed text. The next open puts it back in the input
        // and shows the restore hint.
        c.pause().stop().destroy();
        ActivityController<CaptureActivity> back = open(Launch.captureIntent(app));
        CaptureActivity a = back.get();
        assertEquals("買螺絲", text(a, R.id.input));
        assertEquals("上次未記完的內容，已帶回", text(a, R.id.hint));

        // Open app queues the draft as a capture and starts MainActivity with no data. With an
        // empty input, it starts MainActivity with the capture URI instead.
        click(a, R.id.open_app);
        assertEquals("買螺絲", CaptureActivity.drain(app).getJSONObject(0).getString("text"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(null, i.getData());
        back.pause();
        CaptureActivity empty = open(Launch.captureIntent(app)).get();
        click(empty, R.id.open_app);
        assertEquals("taldanix://capture", shadowOf(empty).getNextStartedActivity().getDataString());
    }

    /** A granted microphone and an installed recognition service. */
    static void speechService(Application app) {
        // The permission is granted on the shadow application, and a service is registered under
        // RecognitionService.SERVICE_INTERFACE so that a lookup for recognition services finds
        // one.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "speech";
        ri.serviceInfo.name = "speech.Service";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
    }

    @Test
    public void voiceListensAndItsResultsReplaceTheSelection() throws Exception {
        speechService(app);
        // The voice extra makes the activity start listening on open, which is what the widget's
        // mic button asks for.
        CaptureActivity a = open(Launch.captureIntent(app).putExtra("voice", true)).get();
        assertEquals("聆聽中…講完會自動停", text(a, R.id.hint));
        ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // A no-match error swaps the listening hint for the retry hint without closing the sheet.
        sr.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("聽不清楚，再講一次？", text(a, R.id.hint));

        EditText input = a.findViewById(R.id.input);
        input.setText("開會");
        // The cursor sits at 0 with nothing selected, so the recognised word is inserted in front
        // of the existing text.
        input.setSelection(0);
        click(a, R.id.mic);
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("聽日")));
        sr.triggerOnResults(b);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("聽日開會", text(a, R.id.input));
        // The recognised date word makes the save button show the schedule wording, as typed date
        // text does.
        assertEquals("加入日程", text(a, R.id.save));
    }

    /**
     * Writes a snapshot straight into the taldanix_widget preferences under "today": one item for
     * today, in both items and cal, with n=1. commit finishes the write before the activity reads
     * it.
     */
    private static void snapshotWith(String key, String title) throws Exception {
        JSONObject it = new JSONObject().put("key", key).put("title", title).put("date", day(0));
        JSONObject cal = new JSONObject().put(day(0), new JSONObject().put("n", 1).put("i",
                new JSONArray().put(new JSONObject().put("s", title).put("key", key))));
        RuntimeEnvironment.getApplication().getSharedPreferences("taldanix_widget", 0).edit().putString("today",
                new JSONObject().put("todayDate", day(0)).put("items", new JSONArray().put(it)).put("cal", cal)
                        .toString()).commit();
    }

    @Test
    public void savingAnEditMovesItAndQueuesTheEdit() throws Exception {
        snapshotWith("task-1", "報價");
        // Opens an edit of the snapshot item task-1 with today's date and no time.
        CaptureActivity a = open(CaptureActivity.editIntent(app, "task-1", "報價", day(0), null)).get();
        ((EditText) a.findViewById(R.id.input)).setText("報價單");
        pickDate(a, day(1));
        click(a, R.id.save);
        JSONObject o = WidgetStore.today(app);
        // Moving the item to tomorrow removes it from today's items and puts the new title into
        // tomorrow's cal entry.
        assertEquals(0, o.getJSONArray("items").length());
        assertEquals("報價單", o.getJSONObject("cal").getJSONObject(day(1)).getJSONArray("i").getJSONObject(0).getString("s"));
        // The queued op is an edit that carries the new date; no time was set, so it has no time
        // field.
        JSONObject op = WidgetStore.drainOps(app).getJSONObject(0);
        assertEquals("edit", op.getString("op"));
        assertEquals(day(1), op.getString("date"));
        assertFalse(op.has("time"));
    }

    @Test
    public void tasksAreDeletedAndStagesMovedOut() throws Exception {
        // Each row pairs a key with the delete-button label it expects. Both kinds queue a remove
        // op carrying that key.
        String[][] cases = {{"task-1", "刪除"}, {"stage-2", "移出日程"}};
        for (String[] k : cases) {
            // snapshotWith replaces the whole snapshot, so each round starts again from a single
            // item.
            snapshotWith(k[0], "驗樓");
            CaptureActivity a = open(CaptureActivity.editIntent(app, k[0], "驗樓", day(0), null)).get();
            assertEquals(k[1], text(a, R.id.delete));
            click(a, R.id.delete);
            assertEquals(0, WidgetStore.today(app).getJSONArray("items").length());
            JSONObject op = WidgetStore.drainOps(app).getJSONObject(0);
            assertEquals("remove", op.getString("op"));
            assertEquals(k[0], op.getString("key"));
        }
    }

    @Test
    public void closingAnUnsavedEditAsksAndTheEditComesBack() throws Exception {
        Intent edit = CaptureActivity.editIntent(app, "task-1", "報價", day(0), null);
        ActivityController<CaptureActivity> c = open(edit);
        ((EditText) c.get().findViewById(R.id.input)).setText("報價單");
        // Closing with an unsaved change raises a confirm dialog instead of finishing. Destroying
        // the activity while the dialog shows keeps the edit, and reopening the same edit intent
        // brings it back with the edit hint.
        click(c.get(), R.id.close);
        assertEquals("修改未儲存", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        c.pause().stop().destroy();
        CaptureActivity again = open(edit).get();
        assertEquals("報價單", text(again, R.id.input));
        assertEquals("上次未儲存的修改，已帶回", text(again, R.id.hint));
    }
}
