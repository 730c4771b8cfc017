/*
 * The app's own SQLite database. meds holds the medications (archived ones stay for their
 * history), plans one row per dose the schedule gave on a day, recorded ahead of time so that the
 * dashboard compares against what was planned then, and events one logged entry per dose at most.
 * A plan is tracked when it was recorded before it fell due; one recorded after its time had
 * passed never counts as unlogged. meds.planned is the last day planned for a medication; an edit
 * moves it back to yesterday, so ensurePlans plans today on again and never rewrites the past.
 */
package com.personal.medtracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Store extends SQLiteOpenHelper {
    public static final class Med {
        public long id;
        public String name, dose, notes = "", times, iconType = "capsule", iconColor = "default";
        public String startDay = LocalDate.now().toString();
        public boolean reminders = true;
        /** Zero or less means the treatment has no end. */
        public int durationDays;
    }

    /** One planned dose, with the entry already logged for it or null. */
    public static final class Slot {
        public long med, scheduledAt;
        public String day, time, name, dose, iconType, iconColor;
        public boolean tracked;
        public Event event;
    }

    /** One logged dose; takenAt is 0 when unknown and for a skip. */
    public static final class Event {
        public long id, recorded, scheduledAt, takenAt;
        public String day, time, name, dose, iconType, iconColor, status, zone;
    }

    private static final String MED_COLUMNS = "id, name, dose, notes, times, reminders, icon_type, "
            + "icon_color, start_day, duration_days";
    private static final String EVENT_COLUMNS = "id, day, time, name, dose, icon_type, icon_color, "
            + "status, recorded, scheduled_at, taken_at, zone";

    public Store(Context context) {
        super(context, "medtracker.db", null, 1);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
        db.execSQL("CREATE TABLE meds (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
                + "dose TEXT NOT NULL, notes TEXT NOT NULL, times TEXT NOT NULL, reminders INTEGER NOT NULL, "
                + "icon_type TEXT NOT NULL, icon_color TEXT NOT NULL, start_day TEXT NOT NULL, "
                + "duration_days INTEGER NOT NULL, archived INTEGER NOT NULL DEFAULT 0, planned TEXT)");
        db.execSQL("CREATE TABLE plans (med INTEGER NOT NULL, day TEXT NOT NULL, time TEXT NOT NULL, "
                + "scheduled_at INTEGER NOT NULL, recorded INTEGER NOT NULL, tracked INTEGER NOT NULL, "
                + "PRIMARY KEY (med, day, time))");
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, med INTEGER NOT NULL, "
                + "day TEXT NOT NULL, time TEXT NOT NULL, name TEXT NOT NULL, dose TEXT NOT NULL, "
                + "icon_type TEXT NOT NULL, icon_color TEXT NOT NULL, status TEXT NOT NULL, "
                + "recorded INTEGER NOT NULL, scheduled_at INTEGER NOT NULL, taken_at INTEGER NOT NULL, "
                + "zone TEXT NOT NULL, UNIQUE (med, day, time))");
        db.execSQL("INSERT INTO meta (key, value) VALUES ('tracking_started', ?)",
                new Object[]{System.currentTimeMillis()});
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /** When the database was first created: doses are tracked from then on. */
    public long trackingStarted() {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT value FROM meta WHERE key = 'tracking_started'", null)) {
            return c.moveToFirst() ? Long.parseLong(c.getString(0)) : 0;
        }
    }

    /** The active medications, by name. */
    public List<Med> meds() {
        return queryMeds("archived = 0 ORDER BY name COLLATE NOCASE, id", new String[0]);
    }

    /** One active medication, or null when it is archived or unknown. */
    public Med med(long id) {
        List<Med> found = queryMeds("archived = 0 AND id = ?", new String[]{Long.toString(id)});
        return found.isEmpty() ? null : found.get(0);
    }

    private List<Med> queryMeds(String where, String[] args) {
        List<Med> meds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT " + MED_COLUMNS + " FROM meds WHERE " + where, args)) {
            while (c.moveToNext()) {
                Med med = new Med();
                med.id = c.getLong(0);
                med.name = c.getString(1);
                med.dose = c.getString(2);
                med.notes = c.getString(3);
                med.times = c.getString(4);
                med.reminders = c.getInt(5) != 0;
                med.iconType = c.getString(6);
                med.iconColor = c.getString(7);
                med.startDay = c.getString(8);
                med.durationDays = c.getInt(9);
                meds.add(med);
            }
        }
        return meds;
    }

    /** Inserts a medication with id 0 and keeps its new id, or updates it; throws SQLException. */
    public void save(Med med) {
        ContentValues values = new ContentValues();
        values.put("name", med.name);
        values.put("dose", med.dose);
        values.put("notes", med.notes);
        values.put("times", med.times);
        values.put("reminders", med.reminders ? 1 : 0);
        values.put("icon_type", med.iconType);
        values.put("icon_color", med.iconColor);
        values.put("start_day", med.startDay);
        values.put("duration_days", med.durationDays);
        SQLiteDatabase db = getWritableDatabase();
        if (med.id == 0) {
            med.id = db.insertOrThrow("meds", null, values);
            return;
        }
        db.update("meds", values, "id = ?", new String[]{Long.toString(med.id)});
        // Days before today keep the plans they had; today on is planned again.
        String yesterday = LocalDate.now().minusDays(1).toString();
        db.execSQL("UPDATE meds SET planned = ? WHERE id = ? AND planned > ?", new Object[]{yesterday, med.id, yesterday});
    }

    /** The medication leaves meds() and med(id); its logged history stays. */
    public void archive(long id) {
        getWritableDatabase().execSQL("UPDATE meds SET archived = 1 WHERE id = ?", new Object[]{id});
    }

    /**
     * Drops unlogged plans still to come that the current schedule no longer holds, then records
     * the doses of every active medication up to through. Existing plans are kept as they are.
     */
    public void ensurePlans(LocalDate through, long now) {
        SQLiteDatabase db = getWritableDatabase();
        ZoneId zone = ZoneId.systemDefault();
        db.beginTransaction();
        try {
            Map<Long, Med> active = new HashMap<>();
            for (Med med : meds()) active.put(med.id, med);
            List<String[]> stale = new ArrayList<>();
            try (Cursor c = db.rawQuery("SELECT p.med, p.day, p.time FROM plans p WHERE p.scheduled_at > ? "
                    + "AND NOT EXISTS (SELECT 1 FROM events e WHERE e.med = p.med AND e.day = p.day "
                    + "AND e.time = p.time)", new String[]{Long.toString(now)})) {
                while (c.moveToNext()) {
                    if (!holds(active.get(c.getLong(0)), c.getString(1), c.getString(2))) {
                        stale.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
                    }
                }
            }
            for (String[] plan : stale) db.delete("plans", "med = ? AND day = ? AND time = ?", plan);

            for (Med med : active.values()) {
                LocalDate from = LocalDate.parse(med.startDay);
                try (Cursor c = db.rawQuery("SELECT planned FROM meds WHERE id = ?",
                        new String[]{Long.toString(med.id)})) {
                    if (c.moveToFirst() && !c.isNull(0)) from = LocalDate.parse(c.getString(0)).plusDays(1);
                }
                if (from.isAfter(through)) continue;
                List<String> times = Schedule.parseTimes(med.times);
                for (LocalDate day = from; !day.isAfter(through); day = day.plusDays(1)) {
                    if (!Treatment.includes(med.startDay, med.durationDays, day)) continue;
                    for (String time : times) {
                        long at = day.atTime(LocalTime.parse(time)).atZone(zone).toInstant().toEpochMilli();
                        db.execSQL("INSERT OR IGNORE INTO plans (med, day, time, scheduled_at, recorded, tracked) "
                                + "VALUES (?, ?, ?, ?, ?, ?)",
                                new Object[]{med.id, day.toString(), time, at, now, at > now ? 1 : 0});
                    }
                }
                db.execSQL("UPDATE meds SET planned = ? WHERE id = ?", new Object[]{through.toString(), med.id});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The dose as the current schedule holds it, with its entry, or null when it no longer has it. */
    public Slot slot(long medId, String day, String time) {
        Med med = med(medId);
        if (!holds(med, day, time)) return null;
        Slot slot = new Slot();
        slot.med = medId;
        slot.day = day;
        slot.time = time;
        slot.name = med.name;
        slot.dose = med.dose;
        slot.iconType = med.iconType;
        slot.iconColor = med.iconColor;
        slot.scheduledAt = LocalDate.parse(day).atTime(LocalTime.parse(time))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT scheduled_at, tracked FROM plans WHERE med = ? AND day = ? AND time = ?",
                new String[]{Long.toString(medId), day, time})) {
            if (c.moveToFirst()) {
                slot.scheduledAt = c.getLong(0);
                slot.tracked = c.getInt(1) != 0;
            }
        }
        List<Event> events = queryEvents("med = ? AND day = ? AND time = ?",
                new String[]{Long.toString(medId), day, time});
        slot.event = events.isEmpty() ? null : events.get(0);
        return slot;
    }

    /** Whether the active medication's current schedule gives the dose; false for null. */
    private static boolean holds(Med med, String day, String time) {
        return med != null && Schedule.parseTimes(med.times).contains(time)
                && Treatment.includes(med.startDay, med.durationDays, LocalDate.parse(day));
    }

    /**
     * The planned doses from one day to another, by day and time, with their entries: an open dose
     * only while the current schedule holds it, as slot(...) does.
     */
    public List<Slot> slots(LocalDate from, LocalDate to) {
        List<Slot> slots = new ArrayList<>();
        Map<Long, Med> active = new HashMap<>();
        for (Med med : meds()) active.put(med.id, med);
        try (Cursor c = getReadableDatabase().rawQuery("SELECT p.med, p.day, p.time, p.scheduled_at, "
                + "p.tracked, m.name, m.dose, m.icon_type, m.icon_color, e." + EVENT_COLUMNS.replace(", ", ", e.")
                + " FROM plans p "
                + "JOIN meds m ON m.id = p.med LEFT JOIN events e ON e.med = p.med AND e.day = p.day "
                + "AND e.time = p.time WHERE p.day BETWEEN ? AND ? ORDER BY p.day, p.time, m.name COLLATE NOCASE",
                new String[]{from.toString(), to.toString()})) {
            while (c.moveToNext()) {
                Slot slot = new Slot();
                slot.med = c.getLong(0);
                slot.day = c.getString(1);
                slot.time = c.getString(2);
                slot.scheduledAt = c.getLong(3);
                slot.tracked = c.getInt(4) != 0;
                slot.name = c.getString(5);
                slot.dose = c.getString(6);
                slot.iconType = c.getString(7);
                slot.iconColor = c.getString(8);
                if (!c.isNull(9)) slot.event = readEvent(c, 9);
                else if (!holds(active.get(slot.med), slot.day, slot.time)) continue;
                slots.add(slot);
            }
        }
        return slots;
    }

    public boolean handled(long medId, String day, String time) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM events WHERE med = ? AND day = ? AND time = ?",
                new String[]{Long.toString(medId), day, time})) {
            return c.moveToFirst();
        }
    }

    /** Logs the dose; false, with nothing written, when it already has an entry. */
    public boolean recordSlot(Slot slot, String status, long at) {
        ContentValues values = new ContentValues();
        values.put("med", slot.med);
        values.put("day", slot.day);
        values.put("time", slot.time);
        values.put("name", slot.name);
        values.put("dose", slot.dose);
        values.put("icon_type", slot.iconType);
        values.put("icon_color", slot.iconColor);
        values.put("status", status);
        values.put("recorded", System.currentTimeMillis());
        values.put("scheduled_at", slot.scheduledAt);
        values.put("taken_at", "taken".equals(status) ? at : 0);
        values.put("zone", ZoneId.systemDefault().getId());
        return getWritableDatabase().insertWithOnConflict("events", null, values,
                SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    public void updateTakenTime(Event event, long at) {
        getWritableDatabase().execSQL("UPDATE events SET taken_at = ? WHERE id = ?", new Object[]{at, event.id});
        event.takenAt = at;
    }

    public void undo(long eventId) {
        getWritableDatabase().execSQL("DELETE FROM events WHERE id = ?", new Object[]{eventId});
    }

    /** The entries of one ISO day, or of every day when day is null: newest day first, by time. */
    public List<Event> events(String day) {
        return day == null ? queryEvents("1", new String[0])
                : queryEvents("day = ?", new String[]{day});
    }

    private List<Event> queryEvents(String where, String[] args) {
        List<Event> events = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + EVENT_COLUMNS + " FROM events WHERE "
                + where + " ORDER BY day DESC, time, name COLLATE NOCASE", args)) {
            while (c.moveToNext()) events.add(readEvent(c, 0));
        }
        return events;
    }

    /** Reads EVENT_COLUMNS from the cursor's row, starting at column at. */
    private static Event readEvent(Cursor c, int at) {
        Event event = new Event();
        event.id = c.getLong(at);
        event.day = c.getString(at + 1);
        event.time = c.getString(at + 2);
        event.name = c.getString(at + 3);
        event.dose = c.getString(at + 4);
        event.iconType = c.getString(at + 5);
        event.iconColor = c.getString(at + 6);
        event.status = c.getString(at + 7);
        event.recorded = c.getLong(at + 8);
        event.scheduledAt = c.getLong(at + 9);
        event.takenAt = c.getLong(at + 10);
        event.zone = c.getString(at + 11);
        return event;
    }

    /** One sample per planned dose from one day to another, with its entry's status and times. */
    public List<Adherence.Sample> samples(LocalDate from, LocalDate to) {
        List<Adherence.Sample> samples = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT p.day, p.scheduled_at, e.taken_at, e.status, "
                + "p.tracked FROM plans p LEFT JOIN events e ON e.med = p.med AND e.day = p.day "
                + "AND e.time = p.time WHERE p.day BETWEEN ? AND ?",
                new String[]{from.toString(), to.toString()})) {
            while (c.moveToNext()) {
                samples.add(new Adherence.Sample(c.getString(0), c.getLong(1),
                        c.isNull(2) ? 0 : c.getLong(2), c.getString(3), c.getInt(4) != 0));
            }
        }
        return samples;
    }
}
