package open.menthal.fragments;

import java.util.Arrays;
import java.util.Locale;

import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.CachedAppSession;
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

    private static String label(DateTime day) {
        return day.getDayOfMonth() + " " + day.monthOfYear().getAsShortText(Locale.ENGLISH);
    }
}
