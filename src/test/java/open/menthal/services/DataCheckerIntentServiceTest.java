package open.menthal.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.AppSession;
import open.menthal.testing.Participant;
import open.menthal.testing.Phone;
import open.menthal.utils.PreferencesNames;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataCheckerIntentServiceTest {

    private final Phone phone = new Phone();
    private final SharedPreferences preferences = phone.app().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);

    private void command(String command, int eventType, int length) {
        DataCheckerIntentService.enqueueWork(phone.app(), new Intent(phone.app(), DataCheckerIntentService.class)
                .putExtra("command", command).putExtra("event_type", eventType).putExtra("length", length));
        phone.settle();
    }

    private int today(String counter) {
        return preferences.getInt(PreferencesNames.getTodayPreference() + counter, 0);
    }

    private int timezones() {
        return Participant.query(phone, "SELECT id FROM events WHERE event_type = 1023").size();
    }

    @Test
    public void checkTodayDataRollsTheDayOverAndSavesTheScoresOfThePastDaysOnceADay() {
        DateTime today = new DateTime().withTimeAtStartOfDay();
        preferences.edit().putInt(PreferencesNames.getTodayPreference() + "1005", 40).commit();
        DbRxJavaManipulator.getInstance().addCurrentAppSessionObservable(
                new AppSession(today.minusDays(1).getMillis() + 3_600_000L, 2160, "org.example.chat", "Chat")).blockingFirst();

        command("checkTodayData", 0, 0);
        command("checkTodayData", 0, 0);

        assertEquals(1, timezones());
        assertEquals(today.plusDays(1).getMillis(), preferences.getLong(PreferencesNames.getNextDay(), 0));
        assertEquals(0, today("1005"));
        assertTrue(preferences.getLong(PreferencesNames.getLastCheck(), 0) >= today.getMillis());
        assertEquals(List.of(List.of("" + today.minusDays(1).getMillis(), "2160")),
                Participant.query(phone, "SELECT time, app_dur FROM cached_app_sessions"));
        // yesterday held a tenth of a heavy day's app use: a score of 0.1 / 3; the days before none
        List<List<String>> scores = Participant.query(phone, "SELECT time, value FROM cached_events WHERE event_type = 1099 ORDER BY time DESC");
        assertEquals(3, scores.size());
        for (int day = 0; day < 3; day++) {
            assertEquals("" + today.minusDays(day + 1).getMillis(), scores.get(day).get(0));
            assertEquals(day == 0 ? 0.1f / 3 : 0f, Float.parseFloat(scores.get(day).get(1)), 1e-6f);
        }
    }

    @Test
    public void changePreferenceCountsTheDaysScreenEventsAndLengths() {
        command("changePreference", 1005, 0);
        command("changePreference", 1005, 0);
        command("changePreference", 1014, 0);
        command("changePreference", 132, 30);
        command("changePreference", 132, 15);
        command("changePreference", 133, 45);

        assertEquals(List.of(2, 1, 45, 45), List.of(today("1005"), today("1014"), today("132length"), today("133length")));
        assertEquals(1, timezones());
    }
}
