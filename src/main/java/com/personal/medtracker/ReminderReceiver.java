/*
 * Handles a fired dose alarm. It drops the alarm unless the medication still has reminders on and
 * still lists that time, and otherwise re-arms the next alarm for that time. When the dose falls
 * within treatment today and is still open, it rings the dose through AlarmService or falls back
 * to a plain notification.
 */
package com.personal.medtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.time.LocalDate;
import java.time.LocalTime;

public final class ReminderReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		long medicationId = intent.getLongExtra("med", -1);
		String time = intent.getStringExtra("time");
		if (time == null) return;
		try (Store store = new Store(context)) {
			Store.Med medication = store.med(medicationId);
			if (medication == null || !medication.reminders || !Schedule.parseTimes(medication.times).contains(time)) {
				return;
			}
			// Re-arming comes before the treatment check, so a day outside treatment still lets
			// schedule pick the next trigger or cancel the alarm.
			Reminders.schedule(context, medication, time);
			if (!Treatment.includes(medication.startDay, medication.durationDays, LocalDate.now())) return;
			store.ensurePlans(LocalDate.now().plusDays(1), System.currentTimeMillis());
			String day = LocalDate.now().toString();
			if (!store.handled(medicationId, day, time)
					&& Reminders.allowed(context)
					&& !LocalTime.now().isBefore(LocalTime.parse(time))) {
				Reminders.channel(context);
				if (!AlarmService.start(context, medicationId, day, time, false)) {
					Reminders.fallback(context, medicationId, time);
				}
			}
		}
	}
}
