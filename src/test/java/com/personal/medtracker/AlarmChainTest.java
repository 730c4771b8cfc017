package com.personal.medtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The fixed 411x891dp window keeps the views the tests tap and search laid out the same way on
 * every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AlarmChainTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Not final, because the first test replaces it with the activity's AlarmManager before it
     * reads the scheduled alarms.
     */
    private AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private final NotificationManager notices = app.getSystemService(NotificationManager.class);
    /**
     * An ISO date string, the form used by the ring intent's "day" extra and by the Store day keys
     * in these tests.
     */
    private final String today = LocalDate.now().toString();

    /**
     * Each test starts with exact alarms allowed and notifications granted, so the default path is
     * the exact alarm-clock one. Tests that need the other branch switch one of these off
     * themselves.
     */
    @Before public void allow() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Wall-clock time some hours ahead, as HH:mm. At 22:30, clock(2) gives "00:30", which is not
     * after now on today's clock, so Schedule.next moves it to tomorrow.
     */
    private static String clock(int hours) {
        return LocalTime.now().plusHours(hours).format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    /**
     * The medication starts yesterday with duration 0, which Treatment treats as having no end, so
     * every day from yesterday on is a treatment day.
     */
    private Store.Med med(String name, String times) {
        return TestKit.med(app, name, times, 0, LocalDate.now().minusDays(1));
    }

    /**
     * Scans every scheduled alarm for the dose's URI. It returns null when nothing matches, and
     * the asserts use that null to prove an alarm was cancelled or never armed.
     */
    private ScheduledAlarm alarm(long med, String time) {
        Uri data = Uri.parse("medtracker://dose/" + med + "/" + time);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (data.equals(shadowOf(alarm.operation).getSavedIntent().getData())) return alarm;
        }
        return null;
    }

    /**
     * Returns -1 once the treatment is over, so comparing it with a trigger time also checks that
     * the treatment is still running.
     */
    private static long next(Store.Med med, String time) {
        return Treatment.next(time, med.startDay, med.durationDays, System.currentTimeMillis(), ZoneId.systemDefault());
    }

    /**
     * Hands the intent saved in the dose's PendingIntent straight to a fresh receiver, bypassing
     * AlarmManager, so it works whether or not that dose is armed.
     */
    private void fire(long med, String time) {
        new ReminderReceiver().onReceive(app, shadowOf(Reminders.pending(app, med, time)).getSavedIntent());
    }

    /**
     * Gives null for a null intent, so "nothing was started" can be checked with a plain equality
     * against null.
     */
    private static String component(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Alpha has two future times. Zeta started ten days ago for three days, so its last day was
     * eight days ago (start plus 2).
     */
    @Test public void resumeArmsEachDoseTimeAndTheEditorCancelsWhatItDrops() {
        String early = clock(2), late = clock(5);
        Store.Med kept = med("Alpha", early + "," + late);
        Store.Med over = TestKit.med(app, "Zeta", early, 3, LocalDate.now().minusDays(10));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        alarms = activity.getSystemService(AlarmManager.class);
        // Two alarms, both Alpha's; Zeta's ended treatment adds none.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        for (String time : new String[] {early, late}) {
            assertEquals(next(kept, time), alarm(kept.id, time).triggerAtTime);
            // Alarm-clock info is present only when the exact alarm-clock path was used.
            assertNotNull(alarm(kept.id, time).getAlarmClockInfo());
        }
        assertNull(alarm(over.id, early));

        // On the medications tab, one time row is removed and the change is confirmed. Only one
        // alarm may remain, and it must match the single time still stored for Alpha.
        root.findViewWithTag("nav-tab-1").performClick();
        TestKit.tap(root, activity.getString(R.string.edit_medication));
        TestKit.tap(TestKit.dialog().getWindow().getDecorView(), activity.getString(R.string.remove));
        TestKit.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        try (Store store = new Store(app)) {
            assertNotNull(alarm(kept.id, store.med(kept.id).times));
        }

        // Archiving the medication must cancel every alarm it still had.
        TestKit.tap(root, activity.getString(R.string.edit_medication));
        TestKit.tap(TestKit.dialog().getWindow().getDecorView(), activity.getString(R.string.archive_medication));
        TestKit.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // With exact alarms refused, Beta's single time must be armed as an inexact
        // allow-while-idle alarm with no alarm-clock info. The archived Alpha and the ended Zeta
        // add nothing, so the next alarm is Beta's.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        med("Beta", early);
        Reminders.reschedule(activity);
        ScheduledAlarm inexact = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(inexact.isAllowWhileIdle());
        assertNull(inexact.getAlarmClockInfo());
    }

    /**
     * A 00:00 dose for a medication started yesterday. Firing its alarm must re-arm it for the
     * next occurrence and start AlarmService for today's 00:00 dose. No notification is posted
     * while the service can start.
     */
    @Test public void firedAlarmReArmsAndRingsAnOpenDoseOrFallsBackToANotification() {
        Store.Med med = med("Alpha", "00:00");
        Reminders.reschedule(app);
        shadowOf(alarms).fireAlarm(alarm(med.id, "00:00"));
        ShadowLooper.idleMainLooper();
        assertEquals(next(med, "00:00"), alarm(med.id, "00:00").triggerAtTime);
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), component(ring));
        assertEquals(med.id, ring.getLongExtra("med", 0));
        assertEquals(today, ring.getStringExtra("day"));
        assertEquals("00:00", ring.getStringExtra("time"));
        assertTrue(shadowOf(notices).getAllNotifications().isEmpty());

        // The wrapper throws from startForegroundService, as a refused background start would. The
        // receiver must then post a fallback notification tagged "<id>/00:00" with id 1 on
        // Reminders.CHANNEL.
        ContextWrapper refusing = new ContextWrapper(app) {
            @Override public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("background start");
            }
        };
        new ReminderReceiver().onReceive(refusing, shadowOf(alarm(med.id, "00:00").operation).getSavedIntent());
        Notification fallback = shadowOf(notices).getNotification(med.id + "/00:00", 1);
        assertEquals(Reminders.CHANNEL, fallback.getChannelId());
        assertEquals(app.getString(R.string.dose_due_title), shadowOf(fallback).getContentTitle());
    }

    /**
     * Five doses that must not ring: one already logged, one archived, one with reminders off, one
     * whose treatment ended, and a time (12:34) that is not among the medication's times. Only the
     * logged dose keeps an alarm, since its later days still need one.
     */
    @Test public void firedAlarmRingsNothingForALoggedArchivedSilencedOverOrDroppedDose() {
        Store.Med logged = med("Alpha", "00:00"), archived = med("Beta", "00:00"), silenced = med("Gamma", "00:00");
        Store.Med over = TestKit.med(app, "Zeta", "00:00", 3, LocalDate.now().minusDays(10));
        try (Store store = new Store(app)) {
            // Today's plans are built before store.slot looks up the 00:00 slot that is then
            // logged as taken.
            store.ensurePlans(LocalDate.now(), System.currentTimeMillis());
            store.recordSlot(store.slot(logged.id, today, "00:00"), "taken", System.currentTimeMillis());
            store.archive(archived.id);
            silenced.reminders = false;
            store.save(silenced);
        }
        over.reminders = true;
        // Zeta's alarm is armed directly one minute ahead, so the null check at the end shows that
        // firing it left no alarm for that dose.
        Reminders.scheduleAt(app, over, "00:00", System.currentTimeMillis() + 60_000);
        fire(logged.id, "00:00");
        fire(archived.id, "00:00");
        fire(silenced.id, "00:00");
        fire(over.id, "00:00");
        fire(logged.id, "12:34");
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(notices).getAllNotifications().isEmpty());
        assertNotNull(alarm(logged.id, "00:00"));
        assertNull(alarm(archived.id, "00:00"));
        assertNull(alarm(silenced.id, "00:00"));
        assertNull(alarm(over.id, "00:00"));
        assertNull(alarm(logged.id, "12:34"));
    }

    /**
     * Two doses due at 00:00 today must ring in one service until both are marked taken in the
     * app.
     */
    @Test public void serviceRingsEveryDueDoseUntilTheAppLogsThem() throws Exception {
        Store.Med first = med("Alpha", "00:00"), second = med("Beta", "00:00");
        // Registers a 1000 ms media entry for the alarm sound URI, so ShadowMediaPlayer can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                Uri.parse("android.resource://com.personal.medtracker/2131099648")), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The first start must run in the foreground with an ongoing notification whose
        // full-screen intent opens AlarmActivity.
        ServiceController<AlarmService> controller = Robolectric.buildService(AlarmService.class, dose(first.id)).create();
        AlarmService service = controller.startCommand(0, 1).get();
        assertEquals(AlarmService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(AlarmActivity.class.getName(), component(shadowOf(ongoing.fullScreenIntent).getSavedIntent()));
        // Sends the notification's first action and checks that a stop of AlarmService follows,
        // along with the playback and vibration state.
        ongoing.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(AlarmService.class.getName(), component(shadowOf(app).getNextStoppedService()));
        assertTrue(AlarmService.playing());
        assertEquals("raw/med_alarm", app.getResources().getResourceName(2131099648).split(":")[1]);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Reads the foreground-service type declared for AlarmService in the manifest.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, app.getPackageManager()
                .getServiceInfo(new ComponentName(app, AlarmService.class), 0).getForegroundServiceType());

        // The second dose goes to the same service instance. After the first Taken tap the service
        // keeps running; only the second tap, once both doses are logged, makes it stop itself.
        controller.withIntent(dose(second.id)).startCommand(0, 2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        TestKit.tap(root, activity.getString(R.string.mark_taken));
        assertFalse(shadowOf(service).isStoppedBySelf());
        TestKit.tap(root, activity.getString(R.string.mark_taken));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroying the service must end the ringing and cancel the vibration.
        controller.destroy();
        assertFalse(AlarmService.ringing());
        assertTrue(shadowOf(vibrator).isCancelled());
    }

    /**
     * A ring intent for the given medication's 00:00 dose today.
     */
    private Intent dose(long med) {
        return new Intent(app, AlarmService.class).putExtra("med", med).putExtra("day", today).putExtra("time", "00:00");
    }

    /**
     * Each button must stop AlarmService and finish the screen. Only the "stop and open tracker"
     * button may start MainActivity.
     */
    @Test public void bothAlarmScreenButtonsStopTheRinging() throws Exception {
        // Throws NameNotFoundException, failing the test, if AlarmActivity is not declared in the
        // manifest.
        app.getPackageManager().getActivityInfo(new ComponentName(app, AlarmActivity.class), 0);

        for (int button : new int[] {R.string.stop_alarm, R.string.stop_open_tracker}) {
            AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class).setup().get();
            TestKit.tap(screen.getWindow().getDecorView(), screen.getString(button));
            assertEquals(AlarmService.class.getName(), component(shadowOf(app).getNextStoppedService()));
            assertTrue(screen.isFinishing());
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals(button == R.string.stop_alarm ? null : MainActivity.class.getName(), component(opened));
        }
    }

    /**
     * While notifications are denied, the test-alarm button must request POST_NOTIFICATIONS and
     * the test-notification button must open the channel settings, with nothing started or posted.
     * Once the permission is granted, the first button starts AlarmService with the "test" extra
     * and opens AlarmActivity, and the second posts notification "test"/2 and shows a toast.
     */
    @Test public void settingsTestAlarmAndNotificationAskForNotificationsFirst() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getWindow().getDecorView().findViewWithTag("settings-entry").performClick();
        ShadowLooper.idleMainLooper();
        View settings = TestKit.dialog().getWindow().getDecorView();
        TestKit.tap(settings, activity.getString(R.string.start_test_alarm));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        TestKit.tap(settings, activity.getString(R.string.send_test_notification));
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(notices).getAllNotifications().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TestKit.tap(settings, activity.getString(R.string.start_test_alarm));
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), component(ring));
        assertTrue(ring.getBooleanExtra("test", false));
        assertEquals(AlarmActivity.class.getName(), component(shadowOf(activity).getNextStartedActivity()));
        TestKit.tap(settings, activity.getString(R.string.send_test_notification));
        assertEquals(activity.getString(R.string.test_notification_title),
                shadowOf(shadowOf(notices).getNotification("test", 2)).getContentTitle());
        assertEquals(activity.getString(R.string.test_notification_sent), ShadowToast.getTextOfLatestToast());
    }

    /**
     * For each of boot, time change and zone change, every alarm is wiped first. The broadcast
     * alone must restore all three doses: two for the first medication and one for the second.
     */
    @Test public void restoreReArmsEveryDoseOnBootAndClockOrZoneChanges() {
        String early = clock(2), late = clock(5);
        Store.Med first = med("Alpha", early + "," + late), second = med("Beta", early);
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED}) {
            alarms.cancelAll();
            app.sendBroadcast(new Intent(action));
            // Idling the main looper lets the broadcast reach the app's receiver before the alarms
            // are counted.
            ShadowLooper.idleMainLooper();
            List<ScheduledAlarm> armed = shadowOf(alarms).getScheduledAlarms();
            assertEquals(action, 3, armed.size());
            assertEquals(next(first, late), alarm(first.id, late).triggerAtTime);
            assertEquals(next(second, early), alarm(second.id, early).triggerAtTime);
        }
    }
}
