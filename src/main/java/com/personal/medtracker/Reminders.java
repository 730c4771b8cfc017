/*
 * Arms, cancels and shows dose reminders. Each medication and dose time has one alarm, held by a
 * PendingIntent keyed on its data URI, so scheduling the same pair again replaces the earlier
 * alarm and cancelling needs only the id and time. Notifications use the tag "id/time" with id 1,
 * which lets dismiss find what fallback posted. reschedule rebuilds every alarm from the Store.
 */
package com.personal.medtracker;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.time.LocalDate;
import java.time.ZoneId;

final class Reminders {
	static final String CHANNEL = "scheduled_doses";
	static final String ALARM_CHANNEL = "ringing_doses_v1";

	/**
	 * Creating a channel whose id already exists only updates its name and description, so this
	 * can run on every ring and restore and keeps the labels current.
	 */
	static void channel(Context context) {
		NotificationChannel reminders = new NotificationChannel(CHANNEL,
				AppLocale.text(context, R.string.reminder_channel), NotificationManager.IMPORTANCE_HIGH);
		reminders.setDescription(AppLocale.text(context, R.string.reminder_channel_description));
		reminders.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		context.getSystemService(NotificationManager.class).createNotificationChannel(reminders);

		NotificationChannel alarm = new NotificationChannel(ALARM_CHANNEL,
				AppLocale.text(context, R.string.alarm_channel), NotificationManager.IMPORTANCE_HIGH);
		alarm.setDescription(AppLocale.text(context, R.string.alarm_channel_description));
		alarm.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		// The ringing channel has no sound or vibration of its own.
		alarm.setSound(null, null);
		alarm.enableVibration(false);
		context.getSystemService(NotificationManager.class).createNotificationChannel(alarm);
	}

	/**
	 * Returns false when notification permission is missing on Android 13 and later, when the
	 * app's notifications are off, or when the ringing channel exists but is set to no importance.
	 * A channel not yet created counts as allowed.
	 */
	static boolean allowed(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
				!= PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		NotificationManager notifications = context.getSystemService(NotificationManager.class);
		NotificationChannel alarm = notifications.getNotificationChannel(ALARM_CHANNEL);
		return notifications.areNotificationsEnabled()
				&& (alarm == null || alarm.getImportance() != NotificationManager.IMPORTANCE_NONE);
	}

	/**
	 * Always true before Android 12, where exact alarms need no grant.
	 */
	static boolean precise(Context context) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
				|| context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
	}

	/**
	 * Always true before Android 14, where full-screen intents need no grant.
	 */
	static boolean fullScreen(Context context) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
				|| context.getSystemService(NotificationManager.class).canUseFullScreenIntent();
	}

	/** The data URI keeps one distinct pending intent per medication and dose time. */
	static PendingIntent pending(Context context, long medicationId, String time) {
		return PendingIntent.getBroadcast(context, 0,
				new Intent(context, ReminderReceiver.class)
						.setData(Uri.parse("medtracker://dose/" + medicationId + "/" + time))
						.putExtra("med", medicationId)
						.putExtra("time", time),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * When Treatment.next returns a negative value, any alarm already armed for this pair is
	 * cancelled and no new one is set.
	 */
	static void schedule(Context context, Store.Med medication, String time) {
		if (!medication.reminders) return;
		long trigger = Treatment.next(time, medication.startDay, medication.durationDays,
				System.currentTimeMillis(), ZoneId.systemDefault());
		if (trigger < 0) {
			context.getSystemService(AlarmManager.class).cancel(pending(context, medication.id, time));
			return;
		}
		scheduleAt(context, medication, time, trigger);
	}

	/**
	 * With exact-alarm access, setAlarmClock fires at the exact time and makes the tracker the
	 * alarm's target. Otherwise, or when the system still throws SecurityException,
	 * setAndAllowWhileIdle sets an inexact wake-up that can fire in Doze.
	 */
	static void scheduleAt(Context context, Store.Med medication, String time, long trigger) {
		if (!medication.reminders) return;
		AlarmManager alarms = context.getSystemService(AlarmManager.class);
		PendingIntent pending = pending(context, medication.id, time);
		try {
			if (precise(context)) {
				alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(trigger, openTracker(context)), pending);
			} else {
				alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
			}
		} catch (SecurityException ignored) {
			alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
		}
	}

	/**
	 * Recreates the channels, ensures plans exist thirty days ahead, then arms the next alarm for
	 * every dose time of every medication; schedule skips medications with reminders off.
	 */
	static void reschedule(Context context) {
		channel(context);
		try (Store store = new Store(context)) {
			store.ensurePlans(LocalDate.now().plusDays(30), System.currentTimeMillis());
			for (Store.Med medication : store.meds()) {
				for (String time : Schedule.parseTimes(medication.times)) {
					schedule(context, medication, time);
				}
			}
		}
	}

	/**
	 * Only times in the given record's list are reached, so pass the medication as it was before
	 * its times change.
	 */
	static void cancel(Context context, Store.Med medication) {
		for (String time : Schedule.parseTimes(medication.times)) {
			context.getSystemService(AlarmManager.class).cancel(pending(context, medication.id, time));
			dismiss(context, medication.id, time);
		}
	}

	/**
	 * Request code 0 with no data means every call returns the same PendingIntent, updated in
	 * place.
	 */
	static PendingIntent openTracker(Context context) {
		return PendingIntent.getActivity(context, 0,
				new Intent(context, MainActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Clears both the fallback notification, found by the same tag and id that fallback uses, and
	 * any ringing state AlarmService keeps for this dose.
	 */
	static void dismiss(Context context, long medicationId, String time) {
		context.getSystemService(NotificationManager.class)
				.cancel(medicationId + "/" + time, 1);
		AlarmService.dismissDose(medicationId, time);
	}

	/**
	 * Posts a plain reminder, used when AlarmService.start reports failure; tapping it opens the
	 * tracker and removes it.
	 */
	static void fallback(Context context, long medicationId, String time) {
		Notification notification = new Notification.Builder(context, CHANNEL)
				.setSmallIcon(R.drawable.ic_notification)
				.setCategory(Notification.CATEGORY_ALARM)
				.setContentTitle(AppLocale.text(context, R.string.dose_due_title))
				.setContentText(AppLocale.text(context, R.string.dose_due_fallback))
				.setContentIntent(openTracker(context))
				.setVisibility(Notification.VISIBILITY_PRIVATE)
				.setAutoCancel(true)
				.build();
		// A SecurityException from notify, such as after notification permission is lost, drops
		// the reminder silently.
		try {
			context.getSystemService(NotificationManager.class)
					.notify(medicationId + "/" + time, 1, notification);
		} catch (SecurityException ignored) { }
	}
}
