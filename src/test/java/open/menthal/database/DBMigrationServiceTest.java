package open.menthal.database;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;

import open.menthal.testing.Participant;
import open.menthal.testing.Phone;
import open.menthal.utils.PreferencesNames;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DBMigrationServiceTest {

    private Phone phone = new Phone();

    /** A fresh process has opened no database yet. */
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

    private String one(String sql) {
        return Participant.query(phone, sql).get(0).get(0);
    }

    /** The events database of version 5 that an older version left, with its event table as given. */
    private SQLiteDatabase olderEventsDatabase(String eventTable) throws Exception {
        // the app's first periodic heartbeat may have opened the events database at its start
        Thread.sleep(3000);
        if (phone.app().deleteDatabase("eventsData")) {
            phone = new Phone();
        }
        phone.app().getDatabasePath("eventsData").getParentFile().mkdirs();
        SQLiteDatabase events = SQLiteDatabase.openOrCreateDatabase(phone.app().getDatabasePath("eventsData"), null);
        events.setVersion(5);
        events.execSQL("CREATE TABLE event (" + eventTable + ")");
        return events;
    }

    /** The app is upgraded on a phone where its user has joined. */
    private void upgrade() {
        phone.app().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE)
                .edit().putBoolean(PreferencesNames.getIsLoggedIn(), true).commit();
        phone.app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(phone.app().getPackageName()));
        // the receiver records the upgrade, which opens the events database, before the job scheduler starts the migration
        shadowOf(Looper.getMainLooper()).idle();
        DbRxJavaManipulator.getInstance().getEventsCountObservable().blockingFirst();
    }

    /** What an older version left yesterday, the day returned: its events database of version 5 and the aggregation database. */
    private long olderVersion() throws Exception {
        long day = new DateTime().withTimeAtStartOfDay().minusDays(1).getMillis();
        SQLiteDatabase events = olderEventsDatabase("_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER NOT NULL, odata TEXT NOT NULL, otype TEXT NOT NULL, blocked INTEGER NOT NULL");
        events.execSQL("INSERT INTO event (time, odata, otype, blocked) VALUES (?, '[\"4.0\"]', '1011', 0), (?, '[]', '1013', 1)", new Object[]{day, day + 60_000L});
        events.close();
        CacheDbAdapter.getInstance(phone.app()).open(); // its tables, as the older version made them
        SQLiteDatabase cache = SQLiteDatabase.openDatabase(phone.app().getDatabasePath("aggregationManager").getPath(), null, 0);
        for (int i = 1; i <= 150; i++) {
            cache.execSQL("INSERT INTO moods (data, event_type, timestamp) VALUES (?, '1011', ?)", new Object[]{"[\"" + i % 5 + "\"]", day + i * 60_000L});
            cache.execSQL("INSERT INTO apps (app_package_name, app_name) VALUES (?, ?)", new Object[]{"org.example.legacy" + i, "Legacy " + i});
            cache.execSQL("INSERT INTO app_sessions (timestamp, app_duration, app_id) VALUES (?, 30, ?)", new Object[]{day + i * 60_000L, i});
            cache.execSQL("INSERT INTO app_sessions_aggr (timestamp, app_duration, app_opened_times, app_id) VALUES (?, 60, 2, ?)", new Object[]{day - 86_400_000L, i});
        }
        cache.close();
        return day;
    }

    @Test
    public void theDatabasesOfAnOlderVersionAreCopiedWhenTheAppIsUpgraded() throws Exception {
        long day = olderVersion();

        upgrade();
        phone.settle();

        assertEquals(List.of(List.of("" + day, "1011", "[\"4.0\"]"), List.of("" + (day + 60_000L), "1013", "[]")),
                Participant.query(phone, "SELECT time, event_type, data FROM events WHERE time < " + (day + 86_400_000L) + " ORDER BY id"));
        assertEquals("150 " + (day + 150 * 60_000L), one("SELECT COUNT(*) || ' ' || MAX(time) FROM cached_events WHERE event_type = 1011"));
        assertEquals("150", one("SELECT COUNT(*) FROM apps WHERE package_name LIKE 'org.example.legacy%'"));
        assertEquals("150", one("SELECT COUNT(*) FROM app_sessions AS s JOIN apps AS a ON s.ref_id = a.id WHERE a.package_name LIKE 'org.example.legacy%'"));
        assertEquals("9000", one("SELECT SUM(app_dur) FROM cached_app_sessions WHERE time = " + (day - 86_400_000L)));
        assertEquals(false, phone.app().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE)
                .getBoolean(PreferencesNames.getDBMigrationNeeded(), true));
    }

    @Test
    public void anOlderEventsTableThatCannotBeCopiedIsDroppedAndTheDatabaseOpens() throws Exception {
        // an event table of four columns, which the five-column copy cannot take
        SQLiteDatabase events = olderEventsDatabase("_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER NOT NULL, odata TEXT NOT NULL, blocked INTEGER NOT NULL");
        events.execSQL("INSERT INTO event (time, odata, blocked) VALUES (1, '[]', 0)");
        events.close();

        upgrade();

        assertEquals(List.of(List.of("7", "1015")), Participant.query(phone, "SELECT (SELECT user_version FROM pragma_user_version), event_type FROM events WHERE event_type = 1015"));
    }

    @Test
    public void theMigrationHasCopiedEverythingWhenTheSystemEndsItsServiceAfterTheWork() throws Exception {
        long day = olderVersion();
        DbRxJavaManipulator.getInstance().getEventsCountObservable().blockingFirst(); // opens and upgrades the events database

        // the job scheduler runs the work in a fresh service and destroys it once the work returns
        ServiceController<DBMigrationService> service = Robolectric.buildService(DBMigrationService.class).create();
        service.get().onHandleWork(new Intent().putExtra("command", "startMigration"));
        service.destroy();

        assertEquals(List.of(List.of("150", "150", "9000")), Participant.query(phone, "SELECT (SELECT COUNT(*) FROM cached_events WHERE event_type = 1011),"
                + " (SELECT COUNT(*) FROM app_sessions), (SELECT SUM(app_dur) FROM cached_app_sessions WHERE time = " + (day - 86_400_000L) + ")"));
    }
}
