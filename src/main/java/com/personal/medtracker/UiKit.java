/*
 * Shared view helpers for the pages built in code: dp conversion, the card surface, rounded fills,
 * the dashboard's glowing card and the 48dp icon buttons that run an action on a tap.
 */
package com.personal.medtracker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

final class UiKit {
    private UiKit() {}

    /** Rounds to the nearest pixel, like the private dp helpers of the views. */
    static int dp(Context c, float value) {
        return (int) (value * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    static GradientDrawable rounded(Context c, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(c, radiusDp));
        return drawable;
    }

    /** The card background: the nav surface colour with a 1dp line border. */
    static Drawable surface(Context c) {
        GradientDrawable drawable = rounded(c, c.getColor(R.color.nav_surface), 22);
        drawable.setStroke(dp(c, 1), c.getColor(R.color.line));
        return drawable;
    }

    /** A pale diagonal gradient from the nav surface to the pale accent tint. */
    static Drawable glowCard(Context c) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{c.getColor(R.color.nav_surface), c.getColor(R.color.pale)});
        drawable.setCornerRadius(dp(c, 22));
        drawable.setStroke(dp(c, 1), c.getColor(R.color.accent));
        return drawable;
    }

    /** A 48dp FrameLayout target around a 24dp glyph, described by label for accessibility. */
    static View iconButton(Context c, IconGlyph.Kind kind, String label, boolean filled, Runnable action) {
        FrameLayout button = new FrameLayout(c);
        if (filled) button.setBackground(rounded(c, c.getColor(R.color.accent), 24));
        button.addView(new IconGlyph(c, kind, c.getColor(filled ? R.color.ink : R.color.accent_ink)),
                new FrameLayout.LayoutParams(dp(c, 24), dp(c, 24), Gravity.CENTER));
        button.setContentDescription(label);
        button.setTooltipText(label);
        button.setFocusable(true);
        button.setClickable(true);
        button.setOnClickListener(view -> action.run());
        button.setMinimumWidth(dp(c, 48));
        button.setMinimumHeight(dp(c, 48));
        return button;
    }

    static void addAction(LinearLayout row, Context c, IconGlyph.Kind kind, String label, boolean filled,
                          Runnable action) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(c, 48), dp(c, 48));
        params.leftMargin = dp(c, 6);
        row.addView(iconButton(c, kind, label, filled, action), params);
    }
}
