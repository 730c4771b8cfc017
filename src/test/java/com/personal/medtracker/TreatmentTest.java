/*
 * Checks the date rules of Treatment on a seven-day treatment from a fixed start. The rules
 * covered are where a treatment ends, which days it includes, the day number and progress, and the
 * epoch time of the next dose. next takes now and a zone as arguments, so these tests need no
 * device clock or Android runtime.
 */
package com.personal.medtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Test;

public class TreatmentTest {
    private static final String START = "2024-03-01";
    /**
     * LAST is the seventh day, since the start day and the last day both count.
     */
    private static final LocalDate FIRST = LocalDate.parse(START), LAST = FIRST.plusDays(6);
    private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin"), TOKYO = ZoneId.of("Asia/Tokyo");

    /**
     * Returns the epoch milliseconds of a local date-time in the given zone.
     */
    private static long at(String localDateTime, ZoneId zone) {
        return LocalDateTime.parse(localDateTime).atZone(zone).toInstant().toEpochMilli();
    }

    @Test public void periodRunsFromStartDayThroughLastDayOrForever() {
        // A one-day treatment ends on its start day.
        assertEquals(LAST, Treatment.end(START, 7));
        assertEquals(FIRST, Treatment.end(START, 1));
        assertFalse(Treatment.includes(START, 7, FIRST.minusDays(1)));
        assertTrue(Treatment.includes(START, 7, FIRST));
        assertTrue(Treatment.includes(START, 7, LAST));
        assertFalse(Treatment.includes(START, 7, LAST.plusDays(1)));
        // A duration of 0 or below has no end, but days before the start are still excluded.
        assertTrue(Treatment.includes(START, 0, FIRST.plusYears(30)));
        assertTrue(Treatment.includes(START, -5, FIRST.plusDays(9)));
        assertFalse(Treatment.includes(START, 0, FIRST.minusDays(1)));
    }

    @Test public void dayNumberAndProgressStayWithinTheTreatment() {
        // Day numbers start at 1. Progress is day number over duration: 1/7 on the first day, held
        // at 1 after the end, and 0 before the start or when there is no end.
        assertEquals(1, Treatment.dayNumber(START, 7, FIRST));
        assertEquals(7, Treatment.dayNumber(START, 7, LAST));
        assertEquals(1f / 7, Treatment.progress(START, 7, FIRST), 1e-6f);
        assertEquals(1f, Treatment.progress(START, 7, LAST), 0f);
        assertEquals(1f, Treatment.progress(START, 7, LAST.plusDays(20)), 0f);
        assertEquals(0f, Treatment.progress(START, 7, FIRST.minusDays(3)), 0f);
        assertEquals(0f, Treatment.progress(START, 0, FIRST.plusDays(3)), 0f);
    }

    @Test public void nextIsTheFirstLaterDoseOnATreatmentDay() {
        // now is noon on the third day.
        long noon = at("2024-03-03T12:00", BERLIN);
        assertEquals(at("2024-03-03T18:00", BERLIN), Treatment.next("18:00", START, 7, noon, BERLIN));
        assertEquals(at("2024-03-04T08:00", BERLIN), Treatment.next("08:00", START, 7, noon, BERLIN));
        // A dose at exactly now is not next; it moves to the following day.
        assertEquals(at("2024-03-04T12:00", BERLIN), Treatment.next("12:00", START, 7, noon, BERLIN));
        // Before the start, the next dose is on the start day.
        assertEquals(at("2024-03-01T08:00", BERLIN),
                Treatment.next("08:00", START, 7, at("2024-02-20T12:00", BERLIN), BERLIN));
        assertEquals(at("2024-03-01T18:00", BERLIN),
                Treatment.next("18:00", START, 7, at("2024-02-29T12:00", BERLIN), BERLIN));
        // On the last day a dose later that day still counts. The next morning is past the end and
        // gives -1, as does any time after the end.
        long lastNoon = at("2024-03-07T12:00", BERLIN);
        assertEquals(at("2024-03-07T18:00", BERLIN), Treatment.next("18:00", START, 7, lastNoon, BERLIN));
        assertEquals(-1, Treatment.next("08:00", START, 7, lastNoon, BERLIN));
        assertEquals(-1, Treatment.next("18:00", START, 7, at("2024-03-09T12:00", BERLIN), BERLIN));
        // With no end, a dose years later is still found.
        assertEquals(at("2034-01-02T08:00", BERLIN),
                Treatment.next("08:00", START, 0, at("2034-01-01T12:00", BERLIN), BERLIN));
    }

    @Test public void nextFollowsTheZoneOfTheDevice() {
        // 22:30 UTC on the last day is 23:30 that day in Berlin, but 07:30 the next day in Tokyo,
        // after a seven-day treatment has ended.
        long now = Instant.parse("2024-03-07T22:30:00Z").toEpochMilli();
        assertEquals(at("2024-03-07T23:45", BERLIN), Treatment.next("23:45", START, 7, now, BERLIN));
        assertEquals(-1, Treatment.next("23:45", START, 7, now, TOKYO));
        // With eight days, both zones find 09:00 on the eighth day; in Berlin that is the next
        // morning.
        assertEquals(at("2024-03-08T09:00", TOKYO), Treatment.next("09:00", START, 8, now, TOKYO));
        assertEquals(at("2024-03-08T09:00", BERLIN), Treatment.next("09:00", START, 8, now, BERLIN));
    }
}
