package open.menthal.database;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;

import open.menthal.testing.Phone;
import open.menthal.utils.PreferencesNames;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DBMigrationServiceTest {

    private Phone phone = new Phone();

    /** What a process remembers of its databases: a fresh process has opened none. */
    @Before
    @After
    public void freshProcess() throws Exception {
        Field oldVersion = EventsDbAdapter.class.getDeclaredField("OLD_VERSION");
        oldVersion.setAccessible(true);
        oldVersion.set(null, 7);
        Field cache = CacheDbAdapter.class.getDeclaredField("instance");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    private SQLiteDatabase create(String name, int version) {
        File file = phone.app().getDatabasePath(name);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.setVersion(version);
        return db;
    }

    private long count(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(phone.app().getDatabasePath("eventsData").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            db.close();
        }
    }

    @Test
    public void theDatabasesOfAnOlderVersionAreCopiedWhenTheAppIsUpgraded() throws Exception {
        // the app's first periodic heartbeat may have opened the events database at its start
        Thread.sleep(3000);
        if (phone.app().deleteDatabase("eventsData")) {
            phone = new Phone();
        }
        // what the older version left: its events database of version 5 and the aggregation database
        SQLiteDatabase events = create("eventsData", 5);
        events.execSQL("CREATE TABLE event (_id INTEGER PRIMARY KEY AUTOINCREMENT,time INTEGER NOT NULL, odata TEXT NOT NULL,otype TEXT NOT NULL,blocked INTEGER NOT NULL)");
        events.execSQL("INSERT INTO event (time, odata, otype, blocked) VALUES (1500000000000, '[\"4.0\"]', '1011', 0), (1500000060000, '[]', '1013', 1)");
        events.close();
        SQLiteDatabase cache = create("aggregationManager", 7);
        cache.execSQL("CREATE TABLE moods(_id INTEGER PRIMARY KEY AUTOINCREMENT,data TEXT NOT NULL,event_type TEXT NOT NULL,timestamp TEXT NOT NULL)");
        cache.execSQL("CREATE TABLE apps(_id INTEGER PRIMARY KEY AUTOINCREMENT,app_package_name TEXT NOT NULL,app_name TEXT NOT NULL)");
        cache.execSQL("CREATE TABLE app_sessions(_id INTEGER PRIMARY KEY AUTOINCREMENT,timestamp INTEGER NOT NULL,app_duration INTEGER NOT NULL,app_id INTEGER NOT NULL)");
        cache.execSQL("CREATE TABLE app_sessions_aggr(_id INTEGER PRIMARY KEY AUTOINCREMENT,timestamp INTEGER NOT NULL,"
                + "app_duration INTEGER NOT NULL,app_opened_times INTEGER NOT NULL,app_id INTEGER NOT NULL, UNIQUE (timestamp,app_id) ON CONFLICT REPLACE)");
        long day = new DateTime().withTimeAtStartOfDay().minusDays(1).getMillis();
        for (int i = 1; i <= 150; i++) {
            cache.execSQL("INSERT INTO moods (data, event_type, timestamp) VALUES (?, '1011', ?)", new Object[]{"[\"" + i % 5 + "\"]", day + i * 60_000L});
            cache.execSQL("INSERT INTO apps (app_package_name, app_name) VALUES (?, ?)", new Object[]{"org.example.legacy" + i, "Legacy " + i});
            cache.execSQL("INSERT INTO app_sessions (timestamp, app_duration, app_id) VALUES (?, ?, ?)", new Object[]{day + i * 60_000L, 30, i});
            cache.execSQL("INSERT INTO app_sessions_aggr (timestamp, app_duration, app_opened_times, app_id) VALUES (?, ?, 2, ?)", new Object[]{day, 60, i});
        }
        cache.close();
        phone.app().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE)
                .edit().putBoolean(PreferencesNames.getIsLoggedIn(), true).commit();

        phone.app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(phone.app().getPackageName()));
        // the receiver records the upgrade, which opens the events database, before the job scheduler starts the migration
        shadowOf(Looper.getMainLooper()).idle();
        DbRxJavaManipulator.getInstance().getEventsCountObservable().blockingFirst();
        phone.settle();

        assertEquals(1500000000000L, count("SELECT time FROM events WHERE event_type = 1011 AND data = '[\"4.0\"]'"));
        assertEquals(1, count("SELECT COUNT(*) FROM events WHERE event_type = 1013"));
        assertEquals(1, count("SELECT COUNT(*) FROM events WHERE event_type = 1015"));
        assertEquals(150, count("SELECT COUNT(*) FROM cached_events WHERE event_type = 1011"));
        assertEquals(day + 150 * 60_000L, count("SELECT MAX(time) FROM cached_events WHERE event_type = 1011"));
        assertEquals(150, count("SELECT COUNT(*) FROM apps WHERE package_name LIKE 'org.example.legacy%'"));
        assertEquals(150, count("SELECT COUNT(*) FROM app_sessions AS s JOIN apps AS a ON s.ref_id = a.id WHERE a.package_name LIKE 'org.example.legacy%'"));
        assertEquals(150 * 60, count("SELECT SUM(app_dur) FROM cached_app_sessions WHERE time = " + day));
        assertFalse(phone.app().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE)
                .getBoolean(PreferencesNames.getDBMigrationNeeded(), true));
    }
}
