/*
 * Resolves the app's chosen language and formats text, dates and times in it. Below API 33 the
 * language tag is read from a private shared preference; from API 33 it comes from LocaleManager's
 * per-app locales, and set writes both. Every tag passes through supported, so callers only ever
 * see a tag listed in R.array.language_tags or "en". The locale and wrap helpers build on tag;
 * text, date, time and timestamp call them on each use, so output follows the current choice.
 */
package com.personal.medtracker;

import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.text.format.DateFormat;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class AppLocale {
    /**
     * PREFS names the preferences file and KEY the entry in it that holds the stored tag.
     */
    private static final String PREFS = "app-language", KEY = "language";
    private AppLocale() {}

    public static String tag(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleList locales = c.getSystemService(LocaleManager.class).getApplicationLocales();
            // An empty list means no app-specific locale is set, which maps to "en" rather than to
            // the system language.
            return locales.isEmpty() ? "en" : supported(c, locales.get(0).toLanguageTag());
        }
        return supported(c, c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "en"));
    }

    /**
     * Tries an exact, case-insensitive match first and returns the array's own spelling, then the
     * bare language subtag (for example "pt-BR" gives "pt" if "pt" is listed), and otherwise "en".
     */
    public static String supported(Context c, String tag) {
        String[] tags = c.getResources().getStringArray(R.array.language_tags);
        for (String candidate : tags) if (candidate.equalsIgnoreCase(tag)) return candidate;
        String language = Locale.forLanguageTag(tag == null ? "" : tag).getLanguage();
        for (String candidate : tags) if (candidate.equals(language)) return candidate;
        return "en";
    }

    public static Locale locale(Context c) { return Locale.forLanguageTag(tag(c)); }

    public static Context wrap(Context c) {
        Locale target = locale(c);
        Configuration current = c.getResources().getConfiguration();
        // Returns the same context when its first locale already matches, so no new configuration
        // context is built.
        if (current.getLocales().get(0).equals(target)) return c;
        Configuration next = new Configuration(current);
        next.setLocale(target);
        // Layout direction follows the target locale, so right-to-left languages mirror the
        // layout.
        next.setLayoutDirection(target);
        return c.createConfigurationContext(next);
    }

    public static void set(Context c, String tag) {
        String supported = supported(c, tag);
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, supported).apply();
        // On API 33+ tag reads the system's per-app locale, not the preference written above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            c.getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.forLanguageTags(supported));
    }

    /**
     * Wraps on every call, so strings follow the chosen language even if c was created with
     * another locale.
     */
    public static String text(Context c, int id, Object... args) { return wrap(c).getString(id, args); }

    public static String date(Context c, LocalDate day, boolean year) {
        // getBestDateTimePattern reorders the skeleton's fields into the locale's usual order and
        // separators.
        String pattern = DateFormat.getBestDateTimePattern(locale(c), year ? "yMMMEEEEd" : "EEEEMMMMd");
        return day.format(DateTimeFormatter.ofPattern(pattern, locale(c)));
    }

    /**
     * hhmm must be an ISO local time such as "08:30"; LocalTime.parse throws
     * DateTimeParseException on anything else.
     */
    public static String time(Context c, String hhmm) {
        String pattern = DateFormat.getBestDateTimePattern(locale(c), DateFormat.is24HourFormat(c) ? "Hm" : "hm");
        return LocalTime.parse(hhmm).format(DateTimeFormatter.ofPattern(pattern, locale(c)));
    }

    public static String timestamp(Context c, long instant) {
        String date = DateFormat.getBestDateTimePattern(locale(c), "yMMMd");
        String time = DateFormat.getBestDateTimePattern(locale(c), DateFormat.is24HourFormat(c) ? "Hm" : "hm");
        // The epoch-millisecond instant is shown in the device's default zone, with the zone name
        // appended after the time.
        return Instant.ofEpochMilli(instant).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern(date + " \u00b7 " + time + " z", locale(c)));
    }
}
