/*
 * Treatment-period rules. A treatment runs from startDay (an ISO date) for durationDays days; a
 * duration of zero or less means it has no end. next applies Schedule.next's "today, or tomorrow
 * when not after now" rule, but never before the start day and never after the last day.
 */
package com.personal.medtracker;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

/** Pure, time-zone-aware treatment-period helpers. */
public final class Treatment {
	private Treatment() {}

	/** On or after the start and, when there is an end, on or before it. */
	public static boolean includes(String startDay, int durationDays, LocalDate day) {
		if (day.isBefore(LocalDate.parse(startDay))) return false;
		return durationDays <= 0 || !day.isAfter(end(startDay, durationDays));
	}

	/** The last day of treatment: a 7-day treatment starting on the 1st ends on the 7th. */
	public static LocalDate end(String startDay, int durationDays) {
		return LocalDate.parse(startDay).plusDays(durationDays - 1L);
	}

	/** 1 on the start day. */
	public static int dayNumber(String startDay, int durationDays, LocalDate today) {
		return (int) ChronoUnit.DAYS.between(LocalDate.parse(startDay), today) + 1;
	}

	/** The share of the treatment's days reached today, from 0 to 1. */
	public static float progress(String startDay, int durationDays, LocalDate today) {
		if (durationDays <= 0) return 0f;
		return Math.max(0f, Math.min(1f, dayNumber(startDay, durationDays, today) / (float) durationDays));
	}

	/**
	 * The first moment at time on a treatment day that is after now, or -1 when the treatment is
	 * over.
	 */
	public static long next(String time, String startDay, int durationDays, long now, ZoneId zone) {
		LocalDate start = LocalDate.parse(startDay);
		long candidate = Schedule.next(time, now, zone);
		LocalDate day = Instant.ofEpochMilli(candidate).atZone(zone).toLocalDate();
		if (day.isBefore(start)) {
			candidate = start.atTime(LocalTime.parse(time)).atZone(zone).toInstant().toEpochMilli();
			day = start;
		}
		return includes(startDay, durationDays, day) ? candidate : -1;
	}
}
