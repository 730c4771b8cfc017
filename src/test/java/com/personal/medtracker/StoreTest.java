/*
 * Exercises Store against Robolectric's SQLite. Medications are saved through TestKit, and
 * ensurePlans creates dose slots up to a given day as seen at a given now. recordSlot,
 * updateTakenTime, undo and archive then change those slots. The tests check which slots survive a
 * schedule edit or an archive, that each dose takes one entry, the order of events, and that
 * stored samples feed Adherence.summarize.
 */
package com.personal.medtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.SQLException;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets its own Store, closed
     * afterwards.
     */
    private final Store store = new Store(context);
    /**
     * Two days ahead, so the slots under test lie after the real clock while the tests pass in
     * their own now.
     */
    private final LocalDate day = LocalDate.now().plusDays(2);

    @After public void close() { store.close(); }

    /**
     * Returns a local time on a given day in the device zone as epoch milliseconds.
     */
    private long at(LocalDate d, String time) {
        return d.atTime(java.time.LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Labels a med's slots over day and the next day. On day a label is the time, with u appended
     * when untracked; on the next day it is the date joined directly to the time.
     */
    private List<String> plans(long med) {
        List<String> out = new ArrayList<>();
        for (Store.Slot s : store.slots(day, day.plusDays(1))) {
            if (s.med == med) out.add(s.day.equals(day.toString()) ? s.time + (s.tracked ? "" : "u") : s.day + s.time);
        }
        return out;
    }

    @Test public void scheduleChangeDropsOnlyOpenPlansToComeAndFeedsAdherence() {
        // Four times, no end, starting on day.
        Store.Med med = TestKit.med(context, "Alpha", "08:00,12:00,18:00,20:00", 0, day);
        // Plans both days as seen at 06:00 on day.
        store.ensurePlans(day.plusDays(1), at(day, "06:00"));
        // The 20:00 dose is taken ten minutes late, so it has an entry before the edit.
        assertTrue(store.recordSlot(store.slot(med.id, day.toString(), "20:00"), "taken", at(day, "20:10")));
        // The edit replaces the times and limits the treatment to one day.
        med.times = "09:00,12:00";
        med.durationDays = 1;
        store.save(med);
        // Replanned as seen at 10:00.
        store.ensurePlans(day.plusDays(1), at(day, "10:00"));

        // On day only three slots remain: the new 09:00, untracked since it is planned after its
        // time; the new 12:00; and the 20:00 with its entry. 18:00 is gone, and nothing is left on
        // the next day because the treatment now ends on day.
        assertEquals(List.of("09:00u", "12:00", "20:00"), plans(med.id));
        assertNull(store.slot(med.id, day.toString(), "18:00"));
        assertNull(store.slot(med.id, day.plusDays(1).toString(), "12:00"));

        // Samples for day still come to four. At 23:00 two are unlogged, and the one take, at
        // 20:00 and ten minutes late, is on time and sets the average difference to 10.
        List<Adherence.Sample> samples = store.samples(day, day);
        Adherence.Report report = Adherence.summarize(samples, day, day, at(day, "23:00"));
        assertEquals(4, samples.size());
        assertEquals(2, report.unlogged);
        assertEquals(1, report.taken);
        assertEquals(1, report.onTime);
        assertEquals(10, report.averageDifferenceMinutes());
    }

    @Test public void pastStartDaysArePlannedButAnEditLeavesPastDaysAlone() {
        LocalDate today = LocalDate.now();
        // A med that started two days ago gets slots planned back to its start day.
        Store.Med med = TestKit.med(context, "Gamma", "08:00", 0, today.minusDays(2));
        store.ensurePlans(today, System.currentTimeMillis());
        med.times = "08:00,09:00";
        store.save(med);
        // After 09:00 is added, only today gains the new time; the two past days keep just 08:00.
        // Slots come back ordered by day, then by time.
        store.ensurePlans(today, System.currentTimeMillis());
        List<String> planned = new ArrayList<>();
        for (Store.Slot s : store.slots(today.minusDays(2), today)) planned.add(s.day + " " + s.time);
        assertEquals(List.of(today.minusDays(2) + " 08:00", today.minusDays(1) + " 08:00",
                today + " 08:00", today + " 09:00"), planned);
    }

    @Test public void entriesAreOnePerDoseAndCanBeEditedOrUndone() {
        Store.Med med = TestKit.med(context, "Beta", "08:00,20:00", 0, day);
        store.ensurePlans(day.plusDays(1), at(day, "06:00"));
        Store.Slot evening = store.slot(med.id, day.toString(), "20:00");
        // A second record on an already logged slot returns false, so each dose holds one entry.
        assertTrue(store.recordSlot(evening, "skipped", at(day, "20:05")));
        assertFalse(store.recordSlot(evening, "taken", at(day, "20:05")));
        assertTrue(store.recordSlot(store.slot(med.id, day.toString(), "08:00"), "taken", at(day, "08:05")));
        // The next day's 08:00 can be taken at 09:00 on day, before its scheduled time.
        assertTrue(store.recordSlot(store.slot(med.id, day.plusDays(1).toString(), "08:00"), "taken", at(day, "09:00")));

        // events(null) lists every day, newest day first and by time within a day. A skip has a
        // takenAt of 0.
        List<String> order = new ArrayList<>();
        for (Store.Event e : store.events(null)) order.add(e.day + " " + e.time + " " + e.status + " " + e.takenAt);
        assertEquals(List.of(day.plusDays(1) + " 08:00 taken " + at(day, "09:00"),
                day + " 08:00 taken " + at(day, "08:05"), day + " 20:00 skipped 0"), order);

        // events(day) starts with the 08:00 entry, the earliest that day.
        Store.Event morning = store.events(day.toString()).get(0);
        // The new taken time shows through the slot's event.
        store.updateTakenTime(morning, at(day, "08:30"));
        assertEquals(at(day, "08:30"), store.slot(med.id, day.toString(), "08:00").event.takenAt);
        // Undoing by event id clears only that dose.
        store.undo(store.slot(med.id, day.toString(), "20:00").event.id);
        assertFalse(store.handled(med.id, day.toString(), "20:00"));
        assertTrue(store.handled(med.id, day.toString(), "08:00"));

        // A null name, and a med with only times set, both fail with SQLException.
        med.name = null;
        assertThrows(SQLException.class, () -> store.save(med));
        Store.Med fresh = new Store.Med();
        fresh.times = "08:00";
        assertThrows(SQLException.class, () -> store.save(fresh));
    }

    @Test public void archiveHidesTheMedButKeepsItsHistory() {
        Store.Med gone = TestKit.med(context, "Gamma", "07:00,08:00,20:00", 0, day);
        Store.Med kept = TestKit.med(context, "Delta", "08:00", 0, day);
        store.ensurePlans(day.plusDays(1), at(day, "06:00"));
        store.recordSlot(store.slot(gone.id, day.toString(), "08:00"), "taken", at(day, "08:00"));
        // The med is archived after one logged dose, then the days are replanned.
        store.archive(gone.id);
        store.ensurePlans(day.plusDays(1), at(day, "10:00"));

        // The archived med drops out of meds() and med(id), and its open 07:00 slot goes. Its
        // logged 08:00 slot and entry, name included, stay, and the other med keeps both days.
        assertEquals(1, store.meds().size());
        assertEquals(kept.id, store.meds().get(0).id);
        assertNull(store.med(gone.id));
        assertNull(store.slot(gone.id, day.toString(), "07:00"));
        assertEquals(List.of("08:00"), plans(gone.id));
        assertEquals("Gamma", store.events(null).get(0).name);
        assertEquals(List.of("08:00", day.plusDays(1) + "08:00"), plans(kept.id));
    }
}
