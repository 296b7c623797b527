package open.menthal.fragments;

import android.content.Intent;

import java.util.Arrays;
import java.util.Locale;

import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.CachedAppSession;
import open.menthal.services.DataCheckerIntentService;
import open.menthal.testing.Participant;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static open.menthal.testing.Participant.day;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppTimeFragmentTest {

    @Test
    public void theLast30DaysAsLabelledBarsNewestFirstWithoutToday() {
        Participant participant = new Participant().join();
        participant.story();
        // the daily aggregates of 30 and 31 days back: only the first is in the chart's range
        DbRxJavaManipulator.getInstance().addCachedAppSessionsListObservable(Arrays.asList(
                new CachedAppSession(0, day(30, 0).getMillis(), 600, "Game", "com.example.game", 1, "app"),
                new CachedAppSession(0, day(31, 0).getMillis(), 900, "Game", "com.example.game", 1, "app"))).subscribe();
        participant.open().phone.drawer("Phone time");
        assertEquals(Arrays.asList(label(day(1, 0)), "1h 20m", label(day(3, 0)), "0h 40m", label(day(10, 0)), "1h 30m",
                label(day(20, 0)), "0h 45m", label(day(30, 0)), "0h 10m"), participant.chart());
    }

    @Test
    public void theBarsTakeTodaysCorrectionOfTheTwoMeasurements() {
        Participant participant = new Participant().join();
        // the statistics count 3 minutes today, the live tracker half of that: the bars take 75 %
        participant.story();
        DataCheckerIntentService.enqueueWork(participant.phone.app(), new Intent(participant.phone.app(), DataCheckerIntentService.class)
                .putExtra("command", "changePreference").putExtra("event_type", 132).putExtra("length", 90));
        participant.open().phone.drawer("Phone time");
        assertEquals(Arrays.asList("1h 0m", "0h 30m", "1h 7m", "0h 33m"), values(participant.chart()));
    }

    private static java.util.List<String> values(java.util.List<String> chart) {
        return Arrays.asList(chart.get(1), chart.get(3), chart.get(5), chart.get(7));
    }

    private static String label(DateTime day) {
        return day.getDayOfMonth() + " " + day.monthOfYear().getAsShortText(Locale.ENGLISH);
    }
}
