/*
 * Drives the main screen's schedule feed through Robolectric as a user would. Medications are
 * saved first, the activity is launched, and buttons are found by their shown text and tapped,
 * with the main looper idled after each step so posted work finishes. One test walks the log,
 * skip, undo and date-jump flow and then checks the stored events. The other checks the empty
 * state, loading more days on scroll, and the status text the feed gives each kind of slot.
 */
package com.personal.medtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The tall window qualifier gives the feed room to lay out many rows, which the view searches by
 * text depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class ScheduleFeedTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View root;

    /**
     * Runs before each test so the shadow alarm manager reports exact alarms as allowed.
     */
    @Before public void grantAlarms() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /**
     * setup() takes the activity through create, start and resume. The decor view becomes the root
     * that TestKit searches, and idling runs any work the activity posted.
     */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        root = activity.getWindow().getDecorView();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The feed is looked up by its view tag on each call rather than held in a field.
     */
    private ScheduleFeed feed() {
        return (ScheduleFeed) root.findViewWithTag("schedule-feed");
    }

    /**
     * Accepts the latest dialog, then lets the result apply before the next check.
     */
    private void confirm() {
        TestKit.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test public void logsSkipsUndoesAndJumpsToAPickedDate() {
        // Doses at 00:00 and 23:59 today with no end, so both fall on today whatever the clock
        // says.
        TestKit.med(RuntimeEnvironment.getApplication(), "Zeta", "00:00,23:59", 0, LocalDate.now());
        launch();
        // The first Mark taken shown belongs to the 00:00 dose; the Skip confirmed next applies to
        // the 23:59 dose.
        TestKit.tap(root, activity.getString(R.string.mark_taken));
        assertEquals(activity.getString(R.string.logged_taken), ShadowToast.getTextOfLatestToast());
        TestKit.tap(root, activity.getString(R.string.skip));
        confirm();
        assertEquals(activity.getString(R.string.logged_skipped), ShadowToast.getTextOfLatestToast());
        // With both doses handled the all-clear text shows. Undo is then tapped on the first entry
        // shown, the 00:00 take.
        assertNotNull(TestKit.find(root, activity.getString(R.string.schedule_clear)));
        TestKit.tap(root, activity.getString(R.string.undo));
        confirm();
        // Only the skipped 23:59 entry is left in the store.
        try (Store store = new Store(activity)) {
            List<Store.Event> events = store.events(null);
            assertEquals(1, events.size());
            assertEquals("23:59 skipped", events.get(0).time + " " + events.get(0).status);
        }
        assertNull(TestKit.find(root, activity.getString(R.string.schedule_clear)));

        // A date 40 days ahead, past the days loaded at first, should become the feed's first day.
        LocalDate picked = LocalDate.now().plusDays(40);
        TestKit.tap(root, activity.getString(R.string.choose_calendar_date));
        DatePickerDialog picker = (DatePickerDialog) TestKit.dialog();
        // The picker's months are zero-based, hence the minus one.
        picker.updateDate(picked.getYear(), picked.getMonthValue() - 1, picked.getDayOfMonth());
        confirm();
        assertEquals(picked, feed().firstDay());
        // The header label includes the year only when the picked date falls in another year.
        String label = AppLocale.date(activity, picked, picked.getYear() != LocalDate.now().getYear());
        assertNotNull(TestKit.find(feed().getChildAt(0), label));

        // Scrolling back to the top first means the jump has to move the list.
        feed().setSelection(0);
        ShadowLooper.idleMainLooper();
        TestKit.tap(root, activity.getString(R.string.jump_next));
        // Row 2, today's 00:00 dose (under the page header and today's header), comes back to the top.
        assertEquals(UiKit.dp(activity, 12), feed().getChildAt(2 - feed().getFirstVisiblePosition()).getTop());
    }

    @Test public void showsEachStateAndLoadsMoreDaysOnScroll() {
        // With no medications saved, the feed shows the fresh-start text.
        launch();
        assertNotNull(TestKit.find(root, activity.getString(R.string.fresh_start)));
        TestKit.med(activity, "Eta", "23:59", 0, LocalDate.now());
        // Pausing and resuming makes the feed pick up the medication saved after launch.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();

        ScheduleFeed feed = feed();
        LocalDate today = LocalDate.now();
        // Fourteen days from today are loaded at first.
        assertEquals(today.plusDays(13), feed.lastDay());
        // Scrolling to the last row loads seven more days.
        feed.setSelection(feed.getCount() - 1);
        ShadowLooper.idleMainLooper();
        assertEquals(today.plusDays(20), feed().lastDay());

        // state() is checked against the real clock. One hour ahead, ten minutes ago and two hours
        // ago each give a different text, and a day before today overrides the time.
        long now = System.currentTimeMillis();
        // tracked stays false until it is set, which gives the untracked text.
        Store.Slot slot = new Store.Slot();
        slot.day = today.toString();
        slot.scheduledAt = now + 3_600_000;
        assertEquals(activity.getString(R.string.untracked_slot), feed.state(slot));
        slot.tracked = true;
        assertEquals(activity.getString(R.string.upcoming_unlogged), feed.state(slot));
        slot.scheduledAt = now - 600_000;
        assertEquals(activity.getString(R.string.due_now), feed.state(slot));
        slot.scheduledAt = now - 7_200_000;
        assertEquals(activity.getString(R.string.scheduled_unlogged), feed.state(slot));
        slot.day = today.minusDays(1).toString();
        assertEquals(activity.getString(R.string.earlier_unlogged), feed.state(slot));

        // Once an event is attached, its status decides the text. A skip shows the time it was
        // recorded; a take shows the taken time only when takenAt is set.
        slot.event = new Store.Event();
        slot.event.status = "skipped";
        slot.event.recorded = now;
        slot.event.takenAt = 0;
        // The expected time is now in the device zone, cut to whole minutes and formatted the way
        // the feed formats times.
        String time = AppLocale.time(activity, Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault())
                .toLocalTime().withSecond(0).withNano(0).toString());
        assertEquals(activity.getString(R.string.skipped_badge) + " · " + time, feed.state(slot));
        slot.event.status = "taken";
        assertEquals(activity.getString(R.string.taken_badge), feed.state(slot));
        slot.event.takenAt = now;
        assertEquals(activity.getString(R.string.taken_badge) + " · " + time, feed.state(slot));
    }
}
