/*
 * Maps stored appearance keys for a medication icon to normalized keys, localized labels and a
 * tint color. TYPE_LABELS and DEFAULTS run parallel to TYPES, and COLOR_LABELS and PALETTE run
 * parallel to COLORS. Every lookup goes through the position that index finds, so these arrays
 * must keep the same order and length.
 */
package com.personal.medtracker;

import android.content.Context;

public final class MedAppearance {
    public static final String[] TYPES = {
            "capsule", "tablet", "syrup", "package", "blister", "drops"};

    private static final int[] TYPE_LABELS = {
            R.string.icon_capsule, R.string.icon_tablet, R.string.icon_syrup,
            R.string.icon_package, R.string.icon_blister, R.string.icon_drops};

    public static final String[] COLORS = {
            "default", "rose", "coral", "amber", "mint",
            "blue", "purple", "slate", "teal"};

    private static final int[] COLOR_LABELS = {
            R.string.color_default, R.string.color_rose, R.string.color_coral,
            R.string.color_amber, R.string.color_mint, R.string.color_blue,
            R.string.color_purple, R.string.color_slate, R.string.color_teal};

    private static final int[] DEFAULTS = {
            0xff32988a, 0xffd882a3, 0xffd69c3b,
            0xff678dd3, 0xff9382c9, 0xff58a7bc};

    private static final int[] PALETTE = {
            0x00000000, 0xffd882a3, 0xffe18870, 0xffd69c3b,
            0xff69b592, 0xff678dd3, 0xff9382c9, 0xff7d8f9d, 0xff32988a};

    private MedAppearance() {}

    /**
     * A linear search that returns the position of selected. A null or unknown key gives 0, so it
     * falls back to "capsule" or "default" and never fails.
     */
    private static int index(String[] values, String selected) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(selected)) {
                return i;
            }
        }
        return 0;
    }

    public static String type(String selected) {
        return TYPES[index(TYPES, selected)];
    }

    public static String color(String selected) {
        return COLORS[index(COLORS, selected)];
    }

    public static String typeLabel(Context context, String selected) {
        return AppLocale.text(context, TYPE_LABELS[index(TYPES, selected)]);
    }

    public static String colorLabel(Context context, String selected) {
        return AppLocale.text(context, COLOR_LABELS[index(COLORS, selected)]);
    }

    /**
     * The "default" key (index 0) takes its color from DEFAULTS by type, so each type has its own
     * default tint, while any other color ignores the type; ("syrup", "default") gives
     * DEFAULTS[2], and ("syrup", "mint") gives PALETTE[4].
     */
    public static int tint(String selectedType, String selectedColor) {
        int colorIndex = index(COLORS, selectedColor);
        return colorIndex == 0
                ? DEFAULTS[index(TYPES, selectedType)]
                : PALETTE[colorIndex];
    }
}
