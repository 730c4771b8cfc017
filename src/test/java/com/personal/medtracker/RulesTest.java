/*
 * Checks the app's pure rules under Robolectric: adherence totals and percentages built from
 * samples, parsing of dose-time lists, CSV export quoting, language fallback and the early or late
 * text for a dose. Each test builds its inputs with the two helpers below, which share the fixed
 * instant T, and compares them against literal expected values. Changing any of these rules
 * therefore means reworking the numbers here.
 */
package com.personal.medtracker;

import static org.junit.Assert.*;

import android.content.Context;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * MIN is one minute in milliseconds. T is a fixed epoch-millisecond instant, used as the
     * scheduled time in most samples and as the recorded time of every helper event.
     */
    private static final long MIN = 60_000L, T = 1_700_000_000_000L;
    /**
     * Robolectric's application context, which supplies the string resources used by the export,
     * the locale lookup and the timing text.
     */
    private final Context c = RuntimeEnvironment.getApplication();

    private static Adherence.Sample sample(String day, long scheduled, long taken, String status, boolean tracked) {
        return new Adherence.Sample(day, scheduled, taken, status, tracked);
    }

    /**
     * Recorded time T and zone UTC are fixed, so the export's Recorded at and Time zone columns
     * come out the same in every row.
     */
    private static Store.Event event(String day, String time, String name, String dose, String status,
                                     long scheduledAt, long takenAt) {
        Store.Event event = new Store.Event();
        event.day = day;
        event.time = time;
        event.name = name;
        event.dose = dose;
        event.status = status;
        event.recorded = T;
        event.scheduledAt = scheduledAt;
        event.takenAt = takenAt;
        event.zone = "UTC";
        return event;
    }

    @Test public void adherenceWindowEdgesUntrackedAndZeroTimes() {
        String day = "2024-03-02";
        // Two taken samples each lack one timestamp. They count as taken, but as the second
        // summary shows, they never reach the timing figures.
        List<Adherence.Sample> untimed = Arrays.asList(
                sample(day, T, 0, "taken", true), sample(day, 0, T, "taken", true));
        List<Adherence.Sample> samples = new ArrayList<>(untimed);
        // With now at T+31 min, +30 and -30 min are on time, so the window is 30 minutes either
        // side and inclusive, while 1 ms past it is outside. The skipped sample counts once and
        // the untracked one is not unlogged. Of the three tracked unlogged samples, two count; the
        // one at T+MIN does not at this now. The sample on the day after end is ignored.
        samples.addAll(Arrays.asList(
                sample(day, T, T + 30 * MIN, "taken", true),
                sample(day, T, T - 30 * MIN, "taken", true),
                sample(day, T, T + 30 * MIN + 1, "taken", true),
                sample(day, T, 0, "skipped", true),
                sample(day, T, 0, null, true),
                sample(day, T, 0, null, false),
                sample(day, T + MIN, 0, null, true),
                sample("2024-03-01", T, 0, null, true),
                sample("2024-03-04", T, T, "taken", true)));
        LocalDate start = LocalDate.parse("2024-03-01"), end = LocalDate.parse("2024-03-03");
        Adherence.Report report = Adherence.summarize(samples, start, end, T + 31 * MIN);
        assertEquals("5 3 2 1 1 2", report.taken + " " + report.knownTiming + " " + report.onTime + " "
                + report.outside + " " + report.skipped + " " + report.unlogged);
        // Accuracy is on-time over known-timing as a rounded percentage: 2 of 3 is 66.7, expected
        // as 67.
        assertEquals(67, report.accuracy());
        // The average uses absolute differences: 30, 30 and 30 min plus 1 ms average to 30, where
        // signed values would give 10.
        assertEquals(30, report.averageDifferenceMinutes());
        // There is one entry per day from start to end inclusive, and empty days are kept: the
        // last day has a total of 0.
        assertEquals(3, report.days.size());
        assertEquals("1 5 0", report.days.get(0).total() + " " + report.days.get(1).total() + " "
                + report.days.get(2).total());

        // With no sample carrying both times, accuracy and average difference both report -1.
        Adherence.Report none = Adherence.summarize(untimed, start, end, T);
        assertEquals("2 -1 -1", none.taken + " " + none.accuracy() + " " + none.averageDifferenceMinutes());
        // Swapped bounds give an empty day list rather than an error.
        assertTrue(Adherence.summarize(samples, end, start, T).days.isEmpty());
    }

    @Test public void parseTimesSortsAndRejectsBadInput() {
        // Entries are trimmed of the space after a comma, sorted and de-duplicated.
        assertEquals(Arrays.asList("08:00", "20:00"), Schedule.parseTimes("20:00, 08:00,08:00"));
        List<String> thirteen = new ArrayList<>();
        for (int hour = 0; hour < 13; hour++) thirteen.add(String.format("%02d:00", hour));
        // Twelve times is the longest list accepted; thirteen is rejected below.
        assertEquals(12, Schedule.parseTimes(String.join(",", thirteen.subList(0, 12))).size());
        // Rejected inputs are an hour without a leading zero, hour 24, seconds, an empty entry,
        // empty input, a word and a list of thirteen times. Each input doubles as its own failure
        // message.
        for (String bad : new String[]{"8:00", "24:00", "08:00:00", ",08:00", "", "noon", String.join(",", thirteen)}) {
            assertThrows(bad, IllegalArgumentException.class, () -> Schedule.parseTimes(bad));
        }
    }

    @Test public void csvQuotesAndDefusesFormulas() {
        // Rows keep the given order rather than being sorted by date.
        String csv = HistoryExport.csv(c, Arrays.asList(
                event("2024-03-02", "08:00", "Say \"hi\"", " -5 mg", "taken", T, T + 90_000),
                event("2024-03-01", "20:00", "+x\n=y", "5-10 mg", "missed", 0, 0)));
        // Every field is quoted, rows end in CRLF and inner quotes are doubled. A value starting
        // with +, or with whitespace then -, gets a leading apostrophe, but the minus inside 5-10
        // mg does not. The newline stays inside its quoted field, and status missed is written as
        // Skipped. Zero scheduled and taken times leave those cells and the difference empty, and
        // 90 000 ms becomes 1.50 minutes.
        assertEquals("\"Date\",\"Time\",\"Medication\",\"Dose\",\"Status\",\"Recorded at\",\"Scheduled at\","
                + "\"Taken at\",\"Time zone\",\"Difference (minutes)\"\r\n"
                + "\"2024-03-02\",\"08:00\",\"Say \"\"hi\"\"\",\"' -5 mg\",\"Taken\",\"2023-11-14T22:13:20Z\","
                + "\"2023-11-14T22:13:20Z\",\"2023-11-14T22:14:50Z\",\"UTC\",\"1.50\"\r\n"
                + "\"2024-03-01\",\"20:00\",\"'+x\n=y\",\"5-10 mg\",\"Skipped\",\"2023-11-14T22:13:20Z\","
                + "\"\",\"\",\"UTC\",\"\"\r\n", csv);
        // An empty list still yields the header line and nothing else.
        assertEquals(1, HistoryExport.csv(c, Collections.emptyList()).split("\r\n").length);
    }

    @Test public void supportedLanguageFallsBackToEnglish() {
        // Matching ignores case and region, and any unsupported, empty or null tag falls back to
        // English. Each case's input is its failure message.
        String[][] cases = {{"DE", "de"}, {"de-AT", "de"}, {"en-US", "en"}, {"fr", "en"}, {"", "en"}, {null, "en"}};
        for (String[] pair : cases) assertEquals(pair[0], pair[1], AppLocale.supported(c, pair[0]));
    }

    @Test public void timingTextBranches() {
        // A takenAt of 0 means the actual time is unknown.
        Store.Event event = event("2024-03-02", "08:00", "Iron", "1", "taken", T, 0);
        assertEquals(c.getString(R.string.actual_unknown), TimingText.difference(c, event));
        // 59 s late still reads as the scheduled time, so a difference under one minute counts as
        // none.
        event.takenAt = T + 59_000;
        assertEquals(c.getString(R.string.at_scheduled_time), TimingText.difference(c, event));
        event.takenAt = T - 5 * MIN;
        assertEquals(c.getString(R.string.minutes_early, 5), TimingText.difference(c, event));
        // 7.5 min late reads as 7, so part minutes are dropped rather than rounded.
        event.takenAt = T + 7 * MIN + 30_000;
        assertEquals(c.getString(R.string.minutes_late, 7), TimingText.difference(c, event));
        // A zero scheduled time makes the difference unknown too, even with a taken time set.
        event.scheduledAt = 0;
        assertEquals(c.getString(R.string.actual_unknown), TimingText.difference(c, event));
    }
}
