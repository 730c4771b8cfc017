/*
 * Checks whether precise alarms and full-screen intents are granted; State captures both flags
 * once from Reminders.
 */
package com.personal.medtracker;

import android.content.Context;

/** Minimal first-run state for the two permissions needed by precise full-screen alarms. */
final class AlarmPermissions {
    /**
     * A welcome is due only when both permissions are missing.
     */
    static boolean shouldWelcome(boolean precise, boolean fullScreen) {
        return !precise && !fullScreen;
    }

    /**
     * Attention is needed when either permission is missing, so a single grant still flags.
     */
    static boolean needsAttention(boolean precise, boolean fullScreen) {
        return !precise || !fullScreen;
    }

    static State read(Context context) {
        return new State(Reminders.precise(context), Reminders.fullScreen(context));
    }

    static final class State {
        final boolean precise, fullScreen;
        State(boolean precise, boolean fullScreen) {
            this.precise = precise;
            this.fullScreen = fullScreen;
        }

        boolean bothMissing() { return shouldWelcome(precise, fullScreen); }
        boolean needsAttention() { return AlarmPermissions.needsAttention(precise, fullScreen); }
    }
}
