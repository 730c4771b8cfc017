/*
 * Words for how a taken dose's intake time compares with its scheduled time, in the app's
 * language: at the scheduled time, whole minutes early or late, or unknown when either time is 0.
 */
package com.personal.medtracker;

import android.content.Context;

final class TimingText {
    private TimingText() {}

    static String difference(Context c, Store.Event event) {
        if (event.takenAt <= 0 || event.scheduledAt <= 0) return AppLocale.text(c, R.string.actual_unknown);
        long minutes = (event.takenAt - event.scheduledAt) / 60_000L;
        if (minutes == 0) return AppLocale.text(c, R.string.at_scheduled_time);
        return minutes < 0 ? AppLocale.text(c, R.string.minutes_early, -minutes)
                : AppLocale.text(c, R.string.minutes_late, minutes);
    }
}
