/*
 * Builds CSV text from history events: a header row of localized column names, then one row per
 * event, with every field passed through Schedule.csv and every row ended by CRLF. Times are
 * ISO-8601 UTC instants, and a scheduled or taken time of 0 or less leaves its cell empty.
 */
package com.personal.medtracker;

import android.content.Context;

import java.time.Instant;
import java.util.List;
import java.util.Locale;

final class HistoryExport {
    private HistoryExport() {}

    static String csv(Context context, List<Store.Event> events) {
        // This order must match the order of fields appended for each event below.
        int[] headers = {R.string.csv_date, R.string.csv_time, R.string.csv_medication,
            R.string.csv_dose, R.string.csv_status, R.string.csv_recorded,
            R.string.csv_scheduled_at, R.string.csv_taken_at, R.string.csv_timezone,
            R.string.csv_difference};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < headers.length; i++) {
            if (i > 0) out.append(',');
            out.append(Schedule.csv(AppLocale.text(context, headers[i])));
        }
        out.append("\r\n");
        for (Store.Event event : events) {
            // Any status other than "taken" is written as skipped.
            String status = AppLocale.text(context,
                "taken".equals(event.status) ? R.string.status_taken : R.string.status_skipped);
            out.append(Schedule.csv(event.day)).append(',')
                .append(Schedule.csv(event.time)).append(',')
                .append(Schedule.csv(safe(event.name))).append(',')
                .append(Schedule.csv(safe(event.dose))).append(',')
                .append(Schedule.csv(status)).append(',')
                .append(Schedule.csv(Instant.ofEpochMilli(event.recorded).toString())).append(',')
                .append(Schedule.csv(event.scheduledAt > 0
                    ? Instant.ofEpochMilli(event.scheduledAt).toString() : "")).append(',')
                .append(Schedule.csv(event.takenAt > 0
                    ? Instant.ofEpochMilli(event.takenAt).toString() : "")).append(',')
                .append(Schedule.csv(event.zone)).append(',')
                .append(Schedule.csv(event.takenAt > 0 && event.scheduledAt > 0
                    ? String.format(Locale.US, "%.2f", (event.takenAt - event.scheduledAt) / 60_000d) : ""))
                .append("\r\n");
        }
        return out.toString();
    }

    // Prefixes values that spreadsheets would otherwise read as formulas.
    private static String safe(String value) {
        // Leading whitespace is skipped before the check, and (?s) lets the trailing .* span
        // newlines. For example "-5 mg" becomes "'-5 mg". Only name and dose go through this.
        return value.matches("(?s)^[\\s]*[=+@-].*") ? "'" + value : value;
    }
}
