/*
 * Shared test helpers: finding views the way a user sees them, the latest dialog, and saving a
 * medication through the app's own Store.
 */
package com.personal.medtracker;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.LocalDate;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

final class TestKit {
    private TestKit() {}

    /** The first shown view whose text or content description is exactly value, or null. */
    static View find(View view, String value) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && value.contentEquals(((TextView) view).getText())) return view;
        if (value.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), value);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view with that text or description and lets the main looper run. */
    static void tap(View root, String value) {
        View view = find(root, value);
        if (view == null) throw new AssertionError("Nothing shows \"" + value + "\"");
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static Store.Med med(Context context, String name, String times, int durationDays, LocalDate start) {
        Store.Med med = new Store.Med();
        med.name = name;
        med.dose = "1 tablet";
        med.times = times;
        med.durationDays = durationDays;
        med.startDay = start.toString();
        try (Store store = new Store(context)) {
            store.save(med);
        }
        return med;
    }
}
