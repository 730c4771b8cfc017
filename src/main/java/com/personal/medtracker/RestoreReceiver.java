/*
 * Rebuilds channels, plans and every dose alarm through Reminders.reschedule on any broadcast
 * received.
 */
package com.personal.medtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class RestoreReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Reminders.reschedule(context);
	}
}
