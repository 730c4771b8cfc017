/*
 * Static helpers for dose times: parsing a comma-separated list of times, finding the next
 * occurrence of a time, and building a dose key and a CSV field.
 */
package com.personal.medtracker;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Pure, time-zone-aware schedule helpers. */
public final class Schedule {
	private Schedule() {}

	/**
	 * Each part must be zero-padded HH:mm, so "08:00" passes and "8:00" throws. Duplicates
	 * collapse, and the TreeSet's string order matches clock order for this format. From 1 to 12
	 * distinct times are required.
	 */
	public static List<String> parseTimes(String value) {
		TreeSet<String> times = new TreeSet<>();
		for (String part : value.split(",")) {
			try {
				String parsed = LocalTime.parse(part.trim(), DateTimeFormatter.ofPattern("HH:mm"))
						.format(DateTimeFormatter.ofPattern("HH:mm"));
				if (!parsed.equals(part.trim())) throw new IllegalArgumentException("Use HH:mm");
				times.add(parsed);
			} catch (DateTimeParseException exception) {
				throw new IllegalArgumentException("Invalid time", exception);
			}
		}
		if (times.isEmpty() || times.size() > 12) {
			throw new IllegalArgumentException("Choose 1–12 dose times");
		}
		return new ArrayList<>(times);
	}

	/**
	 * Returns today at the given time in the zone, or tomorrow when that instant is not after now;
	 * for example, now 09:00 with time 09:00 gives tomorrow 09:00.
	 */
	public static long next(String time, long now, ZoneId zone) {
		ZonedDateTime current = Instant.ofEpochMilli(now).atZone(zone);
		ZonedDateTime candidate = current.toLocalDate()
				.atTime(LocalTime.parse(time)).atZone(zone);
		if (candidate.toInstant().toEpochMilli() <= now) {
			candidate = current.toLocalDate().plusDays(1)
					.atTime(LocalTime.parse(time)).atZone(zone);
		}
		return candidate.toInstant().toEpochMilli();
	}

	public static String key(long medicationId, String day, String time) {
		return medicationId + "/" + day + "/" + time;
	}

	/**
	 * Quotes a CSV field and doubles inner quotes, so a"b becomes "a""b".
	 */
	public static String csv(String value) {
		return '"' + value.replace("\"", "\"\"") + '"';
	}
}
