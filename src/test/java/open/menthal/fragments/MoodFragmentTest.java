package open.menthal.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import open.menthal.R;
import open.menthal.activities.DrawerActivity;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.CachedEvent;
import open.menthal.models.CalendarBox;
import open.menthal.testing.Participant;
import open.menthal.testing.Phone;
import open.menthal.view.CalendarChartView;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MoodFragmentTest {

    private final Phone phone = new Phone();

    @Test
    public void moodsOfTwoDaysShowInTheirMonth() throws Exception {
        DateTime lastMonth = DateTime.now().minusMonths(1).withTimeAtStartOfDay().plusHours(12);
        joinAndStoreMoods(new CachedEvent(0, 1011, lastMonth.withDayOfMonth(10).getMillis(), "0.5", ""),
                new CachedEvent(0, 1011, lastMonth.withDayOfMonth(11).getMillis(), "4.5", ""));
        phone.drawer("Mood");

        assertEquals(lastMonth.toString("MMMM yyyy"), text(R.id.calendarMonth));
        assertEquals(Map.of("10", 0.5f, "11", 4.5f), calendarMoods());
        assertEquals(View.INVISIBLE, visibility(R.id.previousMonth));
        assertEquals(View.INVISIBLE, visibility(R.id.nextMonth));
        assertEquals(View.GONE, visibility(R.id.no_data_layout));
    }

    @Test
    public void noMoodInTheLast90DaysShowsTheNoDataLayout() {
        joinAndStoreMoods(new CachedEvent(0, 1011, DateTime.now().minusDays(91).getMillis(), "3.0", ""));
        phone.drawer("Mood");

        assertEquals(View.VISIBLE, visibility(R.id.no_data_layout));
        assertEquals(View.GONE, visibility(R.id.data_layout));
        assertTrue(phone.texts().contains(phone.app().getString(R.string.no_mood_data)));
    }

    @Test
    public void previousAndNextSwitchBetweenTheMonthsAcrossTheTurnOfTheYear() throws Exception {
        joinAndStoreMoods();
        phone.drawer("Mood");
        // the rows the events database hands the calendar in a January
        Fragment mood = ((DrawerActivity) phone.screen()).getSupportFragmentManager().findFragmentByTag("Mood");
        Method useData = MoodFragment.class.getDeclaredMethod("useData", List.class);
        useData.setAccessible(true);
        useData.invoke(mood, Arrays.asList(new CachedEvent(0, 1011, new DateTime(2025, 12, 20, 12, 0).getMillis(), "1.0", ""),
                new CachedEvent(0, 1011, new DateTime(2026, 1, 5, 12, 0).getMillis(), "4.0", "")));
        phone.settle();
        assertMonth("January 2026", "5", 4.0f, View.VISIBLE, View.INVISIBLE);

        phone.screen().findViewById(R.id.previousMonth).performClick();
        assertMonth("December 2025", "20", 1.0f, View.INVISIBLE, View.VISIBLE);

        phone.screen().findViewById(R.id.nextMonth).performClick();
        assertMonth("January 2026", "5", 4.0f, View.VISIBLE, View.INVISIBLE);
    }

    @Test
    public void previousAndNextStepThroughEachMonthInBetween() throws Exception {
        DateTime thisMonth = DateTime.now().withTimeAtStartOfDay();
        DateTime lastMonth = thisMonth.minusMonths(1).withDayOfMonth(15).plusHours(12);
        DateTime monthBefore = thisMonth.minusMonths(2).dayOfMonth().withMaximumValue().plusHours(12);
        joinAndStoreMoods(new CachedEvent(0, 1011, monthBefore.getMillis(), "1.0", ""),
                new CachedEvent(0, 1011, lastMonth.getMillis(), "2.0", ""),
                new CachedEvent(0, 1011, thisMonth.getMillis(), "3.0", ""));
        phone.drawer("Mood");

        phone.screen().findViewById(R.id.previousMonth).performClick();
        assertMonth(lastMonth.toString("MMMM yyyy"), "15", 2.0f, View.VISIBLE, View.VISIBLE);
        phone.screen().findViewById(R.id.previousMonth).performClick();
        assertMonth(monthBefore.toString("MMMM yyyy"), monthBefore.toString("d"), 1.0f, View.INVISIBLE, View.VISIBLE);
        phone.screen().findViewById(R.id.nextMonth).performClick();
        assertMonth(lastMonth.toString("MMMM yyyy"), "15", 2.0f, View.VISIBLE, View.VISIBLE);
        phone.screen().findViewById(R.id.nextMonth).performClick();
        assertMonth(thisMonth.toString("MMMM yyyy"), thisMonth.toString("d"), 3.0f, View.VISIBLE, View.INVISIBLE);
    }

    private void assertMonth(String title, String day, float mood, int previous, int next) throws Exception {
        assertEquals(title, text(R.id.calendarMonth));
        assertEquals(Map.of(day, mood), calendarMoods());
        assertEquals(previous, visibility(R.id.previousMonth));
        assertEquals(next, visibility(R.id.nextMonth));
    }

    /** Joins the study, stores the moods as the mood screen does, and starts the app again. */
    private void joinAndStoreMoods(CachedEvent... moods) {
        Participant.join(phone);
        phone.back();
        for (CachedEvent mood : moods) {
            DbRxJavaManipulator.getInstance().updateOrAddCachedEventObservable(mood).subscribe();
        }
        phone.launch();
        phone.waitFor(Duration.ofSeconds(5));
    }

    /** The days of the shown month that the calendar fills with a mood. */
    private Map<String, Float> calendarMoods() throws ReflectiveOperationException {
        Field boxes = CalendarChartView.class.getDeclaredField("boxes");
        boxes.setAccessible(true);
        Map<String, Float> moods = new HashMap<>();
        for (Object object : (List<?>) boxes.get(phone.screen().findViewById(R.id.calendarChartView))) {
            CalendarBox box = (CalendarBox) object;
            if (box.currentMonth && box.mValue != null) {
                moods.put(box.mLabel, box.mValue);
            }
        }
        return moods;
    }

    private String text(int id) {
        return ((TextView) phone.screen().findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return phone.screen().findViewById(id).getVisibility();
    }
}
