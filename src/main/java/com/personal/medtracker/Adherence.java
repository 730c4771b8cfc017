/*
 * Turns a list of dose samples into one Day bucket per calendar date from start to end inclusive,
 * plus range-wide totals in a Report. summarize first builds the empty buckets in date order. It
 * then routes each sample to its bucket by ISO date string and classifies it as on time, outside
 * the window, skipped or unlogged. Report derives a percentage and an average from those counters,
 * and the chart reads the same Day list.
 */
package com.personal.medtracker;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Sums dose samples per day; open doses count as unlogged only once their window has passed. */
public final class Adherence {
    /** For every configured dose on every eligible day. */
    public static final class Sample {
        public String day, status; // ISO date; taken, skipped or null
        public long scheduled, taken;
        public boolean tracked;

        public Sample(String day, long scheduled, long taken, String status, boolean tracked) {
            this.day = day;
            this.scheduled = scheduled;
            this.taken = taken;
            this.status = status;
            this.tracked = tracked;
        }
    }

    public static final class Day {
        public final LocalDate date;
        public int onTime, outside, skipped, unlogged;

        Day(LocalDate date) {
            this.date = date;
        }

        public int total() {
            return onTime + outside + skipped + unlogged;
        }
    }

    public static final class Report {
        public final List<Day> days = new ArrayList<>();
        public int taken, skipped, unlogged, onTime, outside, knownTiming;
        public long absoluteDifferenceMs;

        public int accuracy() {
            // Rounds the share of timed doses that were on time, e.g. 7 of 9 gives 700 / 9 = 77.8,
            // so 78; -1 means no taken dose had both timestamps.
            return knownTiming == 0 ? -1 : Math.round(onTime * 100f / knownTiming);
        }

        public long averageDifferenceMinutes() {
            // Mean absolute gap in whole minutes, e.g. 5,400,000 ms over 3 doses is 1,800,000 ms,
            // so 30.
            return knownTiming == 0 ? -1 : Math.round(absoluteDifferenceMs / (double) knownTiming / 60_000L);
        }

        public int eligible() {
            return taken + skipped + unlogged;
        }
    }

    public static final int WINDOW_MINUTES = 30;
    public static final long WINDOW_MS = WINDOW_MINUTES * 60_000L;

    /**
     * Samples dated outside start..end are dropped; if start is after end the Day list is empty
     * and every sample is dropped.
     */
    public static Report summarize(List<Sample> samples, LocalDate start, LocalDate end, long now) {
        Report report = new Report();
        Map<String, Day> byDay = new HashMap<>();
        for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
            Day item = new Day(day);
            report.days.add(item);
            byDay.put(day.toString(), item);
        }
        for (Sample sample : samples) {
            Day day = byDay.get(sample.day);
            if (day == null) continue;
            // Strict comparison: a dose scheduled at 08:00 becomes unlogged only once now is past
            // 08:30.
            boolean scheduledPassed = sample.scheduled + WINDOW_MS < now;
            if ("taken".equals(sample.status)) {
                report.taken++;
                // A taken dose with a zero timestamp adds to taken but to no Day counter or timing
                // total, so Day totals can be smaller than report totals.
                if (sample.taken > 0 && sample.scheduled > 0) {
                    report.knownTiming++;
                    long delta = Math.abs(sample.taken - sample.scheduled);
                    report.absoluteDifferenceMs += delta;
                    // Inclusive window: a dose exactly 30 minutes early or late still counts as on
                    // time.
                    if (delta <= WINDOW_MS) { day.onTime++; report.onTime++; }
                    else { day.outside++; report.outside++; }
                }
            } else if ("skipped".equals(sample.status)) { day.skipped++; report.skipped++; }
            else if (sample.tracked && scheduledPassed) { day.unlogged++; report.unlogged++; }
        }
        return report;
    }
}
