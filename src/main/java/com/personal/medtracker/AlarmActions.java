/*
 * Receives the alarm notification's stop and delete broadcasts; only the stop-alarm action stops
 * AlarmService, and any other action is ignored.
 */
package com.personal.medtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles the stop action of the alarm notification. */
public final class AlarmActions extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if ("com.personal.medtracker.STOP_ALARM".equals(intent.getAction())) AlarmService.stop(context);
    }
}
