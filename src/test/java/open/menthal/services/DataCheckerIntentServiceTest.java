package open.menthal.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.google.gson.Gson;

import java.util.ArrayList;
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

    private SharedPreferences preferences() {
        return phone.app().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
    }

    private void command(String command, int eventType, int length) {
        Intent intent = new Intent(phone.app(), DataCheckerIntentService.class).putExtra("command", command);
        if (eventType != 0) {
            intent.putExtra("event_type", eventType).putExtra("length", length);
        }
        DataCheckerIntentService.enqueueWork(phone.app(), intent);
        phone.settle();
    }

    private List<Participant.Row> recorded(int type) {
        List<Participant.Row> rows = new ArrayList<>();
        for (Participant.Row row : Participant.events(phone)) {
            if (row.type == type) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Rows of a table of the events database, each as its columns' texts. */
    private List<List<String>> query(String sql) {
        phone.settle();
        List<List<String>> rows = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(phone.app().getDatabasePath("eventsData").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.add(c.getString(i));
                }
                rows.add(row);
            }
        } finally {
            db.close();
        }
        return rows;
    }

    @Test
    public void checkTodayDataRollsTheDayOverAndSavesTheScoresOfThePastDaysOnceADay() {
        DateTime today = new DateTime().withTimeAtStartOfDay();
        preferences().edit().putInt(PreferencesNames.getTodayPreference() + "1005", 40)
                .putInt(PreferencesNames.getTodayPreference() + "132length", 900).commit();
        DbRxJavaManipulator.getInstance().addCurrentAppSessionObservable(
                new AppSession(today.minusDays(1).getMillis() + 3_600_000L, 2160, "org.example.chat", "Chat")).blockingFirst();

        command("checkTodayData", 0, 0);
        command("checkTodayData", 0, 0);

        assertEquals(1, recorded(1023).size());
        assertEquals(today.plusDays(1).getMillis(), preferences().getLong(PreferencesNames.getNextDay(), 0));
        assertEquals(0, preferences().getInt(PreferencesNames.getTodayPreference() + "1005", 0));
        assertEquals(0, preferences().getInt(PreferencesNames.getTodayPreference() + "132length", 0));
        assertTrue(preferences().getLong(PreferencesNames.getLastCheck(), 0) >= today.getMillis());
        assertEquals(List.of(List.of(String.valueOf(today.minusDays(1).getMillis()), "2160")),
                query("SELECT time, app_dur FROM cached_app_sessions"));
        // yesterday's usage was a tenth of a heavy day: a score of 0.1 / 3; the days before it had none
        List<List<String>> scores = query("SELECT time, value FROM cached_events WHERE event_type = 1099 ORDER BY time DESC");
        assertEquals(3, scores.size());
        for (int day = 0; day < 3; day++) {
            assertEquals(String.valueOf(today.minusDays(day + 1).getMillis()), scores.get(day).get(0));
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

        SharedPreferences preferences = preferences();
        assertEquals(2, preferences.getInt(PreferencesNames.getTodayPreference() + "1005", 0));
        assertEquals(1, preferences.getInt(PreferencesNames.getTodayPreference() + "1014", 0));
        assertEquals(45, preferences.getInt(PreferencesNames.getTodayPreference() + "132length", 0));
        assertEquals(45, preferences.getInt(PreferencesNames.getTodayPreference() + "133length", 0));
        assertEquals(1, recorded(1023).size());
    }

    @Test
    public void sendDeviceFeaturesAndSendInstalledAppsRecordThePhone() {
        Participant.install(phone, 150);
        command("sendDeviceFeatures", 0, 0);
        command("sendInstalledApps", 0, 0);

        List<Participant.Row> features = recorded(1021);
        assertEquals(1, features.size());
        String[] values = new Gson().fromJson(features.get(0).data, String[].class);
        assertEquals(Build.VERSION.SDK_INT + " " + Build.VERSION.RELEASE, values[0]);
        List<String> apps = new ArrayList<>();
        for (Participant.Row row : recorded(1008)) {
            apps.add(row.data);
        }
        assertEquals(151, apps.size());
        for (int i = 0; i < 150; i++) {
            assertTrue(apps.contains("[\"org.example.app" + i + "\",\"App " + i + "\"]"));
        }
    }
}
