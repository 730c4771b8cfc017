/*
 * Robolectric UI tests of MainActivity: the welcome cards, the medications list and editor,
 * dashboard statistics, history edits, CSV export, settings and the language switch. Tests seed
 * data directly into Store, through TestKit.med and the log helper, then open a tab and drive the
 * views by their visible text. Results are read back from Store, toasts, started intents and the
 * shadow AlarmManager. Form fields are found through their label text, and pickers through the
 * latest dialog, so several helpers depend on the order of views in a layout.
 */
package com.personal.medtracker;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalDate today = LocalDate.now();
    /**
     * Kept so a test can pause and resume the activity or, after a recreate, read the new
     * instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View root;

    /**
     * Exact alarms are allowed before launch, so the precise-alarm welcome card is not shown.
     * Idling the looper lets the work posted by the tab click finish before the test reads the
     * page.
     */
    private void open(int tab) {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        root = activity.getWindow().getDecorView();
        root.findViewWithTag("nav-tab-" + tab).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String s(int id, Object... args) { return activity.getString(id, args); }

    /**
     * Expected times are formatted the way the app shows them, through AppLocale, so text matches
     * follow the active locale's clock style.
     */
    private String time(String hhmm) { return AppLocale.time(activity, hhmm); }

    private static View window(AlertDialog dialog) { return dialog.getWindow().getDecorView(); }

    /**
     * Clicks the positive button, then idles the looper so the dismissal and any reload posted by
     * the click finish before the asserts.
     */
    private static void click(AlertDialog dialog) {
        dialog.getButton(BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Relies on each input being the second sibling after its label in the same parent. If that
     * layout changes, the cast fails or returns the wrong view.
     */
    private static EditText field(View form, String label) {
        View shown = TestKit.find(form, label);
        ViewGroup parent = (ViewGroup) shown.getParent();
        return (EditText) parent.getChildAt(parent.indexOfChild(shown) + 2);
    }

    /**
     * Assumes the tap just before opened the time picker, making it the latest dialog.
     */
    private static void pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        click(picker);
    }

    private static void pickDate(LocalDate day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog takes 0-based months, hence the minus one.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        click(picker);
    }

    private static long millis(LocalDate day, int hour, int minute) {
        return day.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Logs the slot at its scheduled time plus the offset, so -5 means five minutes early. The
     * assert fails the test if recordSlot refuses the record.
     */
    private void log(Store store, Store.Med med, int daysAgo, String time, String status, int minutes) {
        Store.Slot slot = store.slot(med.id, today.minusDays(daysAgo).toString(), time);
        assertTrue(store.recordSlot(slot, status, slot.scheduledAt + minutes * 60_000L));
    }

    private List<Store.Event> events() {
        try (Store store = new Store(app)) { return store.events(null); }
    }

    private List<Store.Med> meds() {
        try (Store store = new Store(app)) { return store.meds(); }
    }

    /**
     * In a legend row, the third child holds the count.
     */
    private static String legend(View root, String label) {
        ViewGroup row = (ViewGroup) TestKit.find(root, label).getParent();
        return ((TextView) row.getChildAt(2)).getText().toString();
    }

    /**
     * With exact alarms refused, the welcome page is shown and the bottom navigation is hidden.
     * The precise-alarm card opens this package's exact-alarm request page, and the screen card
     * opens the full-screen intent settings.
     */
    @Test public void welcomeCardsOpenTheirSettingsPages() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        assertNotNull(root.findViewWithTag("alarm-welcome"));
        assertEquals(View.GONE, root.findViewWithTag("floating-navigation").getVisibility());
        TestKit.tap(root, s(R.string.enable_precise_access));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, page.getAction());
        assertEquals("package:" + activity.getPackageName(), page.getDataString());
        TestKit.tap(root, s(R.string.enable_screen_access));
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * The empty state shows first, then pause and resume reload the list. Ibuprofen started two
     * days ago for ten days, so dayNumber is 2 + 1 = 3 and the end is start plus 9. Its times show
     * sorted although they were stored as "20:00,08:00". Later starts in three days. Done (20 days
     * ago, five days) is complete, and Open has duration 0, so it shows no end date.
     */
    @Test public void medicationsTabShowsCardsAndEmptyState() {
        open(1);
        assertNull(root.findViewWithTag("alarm-welcome"));
        assertNotNull(TestKit.find(root, s(R.string.make_your_own)));
        LocalDate start = today.minusDays(2);
        TestKit.med(app, "Ibuprofen", "20:00,08:00", 10, start);
        TestKit.med(app, "Later", "09:00", 5, today.plusDays(3));
        TestKit.med(app, "Done", "09:00", 5, today.minusDays(20));
        TestKit.med(app, "Open", "09:00", 0, start);
        controller.pause().resume();
        assertNull(TestKit.find(root, s(R.string.make_your_own)));
        String[] shown = {s(R.string.daily_times, time("08:00") + ", " + time("20:00")),
            s(R.string.reminders_on), s(R.string.treatment_day, 3, 10),
            s(R.string.treatment_ends, AppLocale.date(activity, start.plusDays(9), true)),
            s(R.string.treatment_starts, AppLocale.date(activity, today.plusDays(3), true)),
            s(R.string.treatment_complete), s(R.string.no_end_date)};
        for (String text : shown) assertNotNull(text, TestKit.find(root, text));
    }

    /**
     * The new form already holds an 08:00 time, so picking 20:30 gives two stored times and two
     * alarms. The start day is today.
     */
    @Test public void editorAddsMedicationWithTimesIconAndDuration() {
        open(1);
        TestKit.tap(root, s(R.string.add_medication));
        AlertDialog editor = TestKit.dialog();
        View form = window(editor);
        field(form, s(R.string.medication_name)).setText("Amoxicillin");
        field(form, s(R.string.dose)).setText("500 mg");
        field(form, s(R.string.treatment_days)).setText("7");
        TestKit.tap(form, s(R.string.add_time));
        pickTime(20, 30);
        TestKit.tap(form, s(R.string.choose_icon));
        AlertDialog picker = TestKit.dialog();
        TestKit.tap(window(picker), s(R.string.icon_type_description, s(R.string.icon_syrup)));
        TestKit.tap(window(picker), s(R.string.icon_color_description, s(R.string.color_mint)));
        click(picker);
        click(editor);
        assertFalse(editor.isShowing());
        assertEquals(s(R.string.medication_saved), ShadowToast.getTextOfLatestToast());
        Store.Med med = meds().get(0);
        assertEquals("Amoxicillin|500 mg|08:00,20:30|syrup|mint|7|" + today,
                String.join("|", med.name, med.dose, med.times, med.iconType, med.iconColor,
                        Integer.toString(med.durationDays), med.startDay));
        assertEquals(2, shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertNotNull(TestKit.find(root, "Amoxicillin"));
    }

    /**
     * Each check runs on its own save: name, then dose, then at least one time (shown as a toast),
     * then duration, where "0" and "3651" are both rejected. The dialog stays open and nothing is
     * saved.
     */
    @Test public void editorChecksKeepItOpen() {
        open(1);
        TestKit.tap(root, s(R.string.add_medication));
        AlertDialog editor = TestKit.dialog();
        View form = window(editor);
        Button save = editor.getButton(BUTTON_POSITIVE);
        EditText name = field(form, s(R.string.medication_name)), dose = field(form, s(R.string.dose));
        EditText days = field(form, s(R.string.treatment_days));
        save.performClick();
        assertEquals(s(R.string.name_required), String.valueOf(name.getError()));
        name.setText("Zinc");
        save.performClick();
        assertEquals(s(R.string.dose_required), String.valueOf(dose.getError()));
        dose.setText("1 tablet");
        TestKit.tap(form, s(R.string.remove_time_description, time("08:00")));
        save.performClick();
        assertEquals(s(R.string.time_required), ShadowToast.getTextOfLatestToast());
        TestKit.tap(form, s(R.string.add_time));
        pickTime(9, 0);
        for (String bad : new String[]{"0", "3651"}) {
            days.setError(null);
            days.setText(bad);
            save.performClick();
            assertEquals(s(R.string.duration_error), String.valueOf(days.getError()));
        }
        assertTrue(editor.isShowing());
        assertTrue(meds().isEmpty());
    }

    /**
     * Saving an edit must update the same record, not add one. Confirming the archive closes the
     * editor and brings back the empty state.
     */
    @Test public void editorEditsAndArchives() {
        Store.Med iron = TestKit.med(app, "Iron", "08:00", 0, today);
        open(1);
        TestKit.tap(root, s(R.string.edit_medication));
        AlertDialog editor = TestKit.dialog();
        assertEquals("Iron", field(window(editor), s(R.string.medication_name)).getText().toString());
        field(window(editor), s(R.string.dose)).setText("2 tablets");
        click(editor);
        assertEquals(1, meds().size());
        assertEquals("2 tablets", meds().get(0).dose);
        TestKit.tap(root, s(R.string.edit_medication));
        editor = TestKit.dialog();
        TestKit.tap(window(editor), s(R.string.archive_medication));
        click(TestKit.dialog());
        assertFalse(editor.isShowing());
        assertTrue(meds().isEmpty());
        assertEquals(s(R.string.medication_archived), ShadowToast.getTextOfLatestToast());
        assertNotNull(TestKit.find(root, s(R.string.make_your_own)));
        assertNull(TestKit.find(root, "Iron"));
    }

    /**
     * Yesterday and the four days before hold ten Daily slots: on-time offsets 5, -5, 10 and 0;
     * outside 60, -45 and 120; two skipped; one not logged. Over seven days, 4 on time of 7 taken
     * is 57% and the mean deviation is 245/7 = 35 minutes. Thirty days adds Old's +10: 5 of 8
     * rounds to 63%, and 255/8 rounds to 32.
     */
    @Test public void dashboardSummarizesSevenAndThirtyDays() {
        try (Store store = new Store(app)) {
            Store.Med old = TestKit.med(app, "Old", "08:00", 1, today.minusDays(10));
            Store.Med med = TestKit.med(app, "Daily", "08:00,20:00", 5, today.minusDays(5));
            store.ensurePlans(today.minusDays(1), millis(today.minusDays(11), 0, 0));
            log(store, old, 10, "08:00", "taken", 10);
            log(store, med, 5, "08:00", "taken", 5);
            log(store, med, 5, "20:00", "taken", -5);
            log(store, med, 4, "08:00", "taken", 10);
            log(store, med, 4, "20:00", "taken", 0);
            log(store, med, 3, "08:00", "taken", 60);
            log(store, med, 3, "20:00", "taken", -45);
            log(store, med, 2, "08:00", "taken", 120);
            log(store, med, 2, "20:00", "skipped", 0);
            log(store, med, 1, "08:00", "skipped", 0);
        }
        open(2);
        assertNotNull(TestKit.find(root, s(R.string.percent_value, 57)));
        assertNotNull(TestKit.find(root, s(R.string.minutes_value, 35)));
        assertNotNull(TestKit.find(root, s(R.string.logged_total, 7, 2)));
        assertEquals("4 3 2 1", legend(root, s(R.string.on_time)) + " " + legend(root, s(R.string.outside_window))
                + " " + legend(root, s(R.string.status_skipped)) + " " + legend(root, s(R.string.not_logged)));
        TestKit.tap(root, s(R.string.days_range, 30));
        assertNotNull(TestKit.find(root, s(R.string.percent_value, 63)));
        assertNotNull(TestKit.find(root, s(R.string.minutes_value, 32)));
        assertEquals("5", legend(root, s(R.string.on_time)));
    }

    /**
     * Groups must be newest first: yesterday's date header comes above the one from two days ago.
     */
    @Test public void historyGroupsEditsAndRemoves() {
        LocalDate d1 = today.minusDays(1), d2 = today.minusDays(2);
        try (Store store = new Store(app)) {
            Store.Med med = TestKit.med(app, "Iron", "08:00,20:00", 0, d2);
            log(store, med, 2, "08:00", "taken", 0);
            log(store, med, 1, "08:00", "taken", 0);
            log(store, med, 1, "20:00", "skipped", 0);
        }
        open(3);
        View newer = TestKit.find(root, AppLocale.date(activity, d1, true));
        View older = TestKit.find(root, AppLocale.date(activity, d2, true));
        assertTrue(((ViewGroup) newer.getParent()).indexOfChild(newer) < ((ViewGroup) older.getParent()).indexOfChild(older));

        // Moving the taken time to today at 23:59 is in the future, so the toast appears and the
        // editor stays open. Moving the date back to yesterday saves it.
        TestKit.tap(root, s(R.string.edit_taken_time));
        AlertDialog editor = TestKit.dialog();
        TestKit.tap(window(editor), AppLocale.date(activity, d1, true));
        pickDate(today);
        TestKit.tap(window(editor), time("08:00"));
        pickTime(23, 59);
        click(editor);
        assertEquals(s(R.string.actual_future_error), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isShowing());
        TestKit.tap(window(editor), AppLocale.date(activity, today, true));
        pickDate(d1);
        click(editor);
        assertFalse(editor.isShowing());
        assertEquals(millis(d1, 23, 59), events().get(0).takenAt);

        // Undo asks for confirmation first, so all three events remain until it is accepted.
        // Afterwards the skipped entry from yesterday and the dose from two days ago are left, in
        // that order.
        TestKit.tap(root, s(R.string.undo_log));
        assertEquals(3, events().size());
        click(TestKit.dialog());
        List<Store.Event> left = events();
        assertEquals(2, left.size());
        assertEquals("skipped " + d2, left.get(0).status + " " + left.get(1).day);
    }

    /**
     * The document picker suggests a file name with today's date. The result is routed to a
     * registered in-memory stream. The output must be one quoted header and one quoted row with
     * CRLF endings, whose last field is "15.00" for a dose logged fifteen minutes late.
     */
    @Test public void exportWritesCsvToPickedDocument() {
        try (Store store = new Store(app)) {
            log(store, TestKit.med(app, "Iron", "08:00", 0, today.minusDays(1)), 1, "08:00", "taken", 15);
        }
        open(3);
        TestKit.tap(root, s(R.string.export_csv));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals(s(R.string.csv_filename, today.toString()), pick.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://documents/history.csv");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, file);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(target));
        String[] lines = file.toString(StandardCharsets.UTF_8).split("\r\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith("\"Date\",\"Time\",\"Medication\",\"Dose\",\"Status\""));
        assertTrue(lines[1].startsWith("\"" + today.minusDays(1) + "\",\"08:00\",\"Iron\",\"1 tablet\",\"Taken\""));
        assertTrue(lines[1].endsWith(",\"15.00\""));
        assertEquals(s(R.string.history_exported), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Exact alarms are allowed here, so only the missing full-screen access is reported. The first
     * tap on notification settings requests POST_NOTIFICATIONS. The second opens the channel page
     * for Reminders.ALARM_CHANNEL in this package.
     */
    @Test public void settingsShowsProblemsAndNotificationFlow() {
        open(1);
        TestKit.tap(root, s(R.string.settings_permission_alert));
        View box = window(TestKit.dialog());
        assertNotNull(TestKit.find(box, s(R.string.permission_screen_missing)));
        assertNull(TestKit.find(box, s(R.string.permission_precise_missing)));
        TestKit.tap(box, s(R.string.notification_settings));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNotEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        TestKit.tap(box, s(R.string.notification_settings));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, page.getAction());
        assertEquals(Reminders.ALARM_CHANNEL, page.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(activity.getPackageName(), page.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /**
     * The dashboard is scrolled to 300 before German (item 1) is picked. The activity is
     * recreated, and the new instance must show German text, keep tab 2 selected and restore the
     * scroll position of 300.
     */
    @Test public void germanRecreatesOnSameTab() {
        open(2);
        ViewGroup host = root.findViewWithTag("page-host");
        host.getChildAt(0).scrollTo(0, 300);
        TestKit.tap(root, s(R.string.settings_permission_alert));
        TestKit.tap(window(TestKit.dialog()), s(R.string.language_setting, "English"));
        shadowOf(TestKit.dialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        MainActivity german = controller.get();
        assertNotSame(activity, german);
        assertEquals("de", AppLocale.tag(german));
        View page = german.getWindow().getDecorView();
        assertNotNull(TestKit.find(page, "Pünktlichkeit"));
        assertEquals(2, ((FloatingNavBar) page.findViewWithTag("floating-navigation")).selectedTab());
        assertEquals(300, ((ViewGroup) page.findViewWithTag("page-host")).getChildAt(0).getScrollY());
    }
}
