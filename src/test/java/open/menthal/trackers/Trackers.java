package open.menthal.trackers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import open.menthal.R;
import open.menthal.testing.Phone;
import open.menthal.utils.PreferencesNames;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.fakes.RoboMenuItem;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test access to the trackers' process singleton, and the user's way to the trackers.
 */
public final class Trackers {

    /**
     * A fresh process holds neither the trackers nor the bus subscriptions of an earlier test.
     */
    public static void forget() {
        try {
            field(EventBus.class, "defaultInstance").set(null, null);
            field(TrackerRunner.class, "instance").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether the tracker of that hand-over name runs in this process.
     */
    @SuppressWarnings("unchecked")
    public static boolean running(String trackerName) {
        try {
            Object runner = field(TrackerRunner.class, "instance").get(null);
            return runner != null && ((Map<String, Tracker>) field(TrackerRunner.class, "trackers").get(runner)).get(trackerName).isRunning();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * From the app's start: joins the study, lands on the settings and dismisses the accessibility
     * dialog shown there.
     */
    public static void joinStudy(Phone phone) {
        forget();
        phone.launch();
        phone.waitFor(Duration.ofSeconds(5));
        phone.tap(phone.app().getString(R.string.create_account));
        phone.tap(phone.app().getString(R.string.agree_terms));
        phone.tap(phone.app().getString(R.string.accept));
        phone.tap(phone.app().getString(R.string.cancel));
    }

    /**
     * Taps the action bar's Up; a screen that finishes is paused, as on a phone.
     */
    public static void up(Phone phone) {
        Activity screen = phone.screen();
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        if (screen.isFinishing()) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        }
        phone.settle();
    }

    /**
     * The tracker names sent to TrackingService since the last call.
     */
    public static List<String> handedOver(Phone phone) {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(phone.app()).getNextStartedService()) != null) {
            if (TrackingService.class.getName().equals(intent.getComponent().getClassName())) {
                names.add(intent.getStringExtra("trackerName"));
            }
        }
        return names;
    }

    public static SharedPreferences preferences(Phone phone) {
        return phone.app().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
    }

    /**
     * The rows of a query on the events database, each row's columns joined by "|".
     */
    public static List<String> rows(Phone phone, String sql) {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(phone.app().getDatabasePath("eventsData").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder(cursor.getString(0));
                for (int i = 1; i < cursor.getColumnCount(); i++) {
                    row.append('|').append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        } finally {
            db.close();
        }
        return rows;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
