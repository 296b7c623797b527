/*
 * Reads an on-device SQLite cache named aggregationManager and defines its schema at version 7.
 * One shared adapter lazily opens a writable database through the inner helper; each read method
 * calls open() first, runs one query, maps each row to a model object and returns a new list. The
 * helper creates seven tables on a fresh install and, on upgrade to version 7, either adds the
 * newer tables or rebuilds the whole schema. Read failures are logged and yield whatever rows were
 * mapped before the error.
 */
package open.menthal.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import open.menthal.models.App;
import open.menthal.models.AppSession;
import open.menthal.models.CachedAppSession;
import open.menthal.models.MenthalEvent;

import timber.log.Timber;

public class CacheDbAdapter {

    private static CacheDbAdapter instance = null;

    Context mContext;
    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;

    private CacheDbAdapter(Context context) {
        mContext = context;
    }

    /**
     * The context given on the first call is kept for building the helper; contexts passed on
     * later calls are ignored.
     */
    public synchronized static CacheDbAdapter getInstance(Context context) {
        if(instance == null){
            instance = new CacheDbAdapter(context);
            Timber.d("INSTANCE is null");
        }
        return instance;
    }

    /**
     * Can be called repeatedly: the helper is made once, and a new writable handle is fetched only
     * when none exists or the previous one was closed. Each call also asks the runtime to collect
     * garbage.
     */
    public synchronized CacheDbAdapter open() {
        if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(mContext);
            Timber.d("Creating new helpers with context "+mContext);
        }
        if(!isOpen()){
            Timber.d("getting writable db..");
            mDb = mDbHelper.getWritableDatabase();
        }
        System.gc();
        return this;
    }

    /**
     * Returns false both before the first open() and after the handle has been closed, which is
     * what makes open() fetch a fresh handle.
     */
    public synchronized boolean isOpen(){
        if(mDb != null){
            return mDb.isOpen();
        }
        return false;
    }

    public List<MenthalEvent> getAllMenthalEvents(){
        open();
        List<MenthalEvent> menthalEvents = new ArrayList<>();
        Cursor c = null;
        try {
            // Rows come back in ascending timestamp order; an empty table leaves moveToFirst false
            // and the method returns an empty list.
            c = mDb.query("moods", new String[]{"_id", "data", "event_type", "timestamp"}, null, null, null, null, "timestamp ASC", null);
            if (c.moveToFirst()) {
                // Column positions are looked up once, before the loop, and reused for every row.
                int idIndex = c.getColumnIndex("_id");
                int timeIndex = c.getColumnIndex("timestamp");
                int dataIndex = c.getColumnIndex("data");
                int typeIndex = c.getColumnIndex("event_type");
                do {
                    MenthalEvent menthalEvent = new MenthalEvent(c.getLong(idIndex), c.getLong(timeIndex), c.getString(dataIndex), c.getInt(typeIndex));
                    menthalEvents.add(menthalEvent);
                } while (c.moveToNext());
            }
        }
        catch (Exception e) {
            // Any exception ends the scan; the list returned below holds the rows read before it,
            // so a caller cannot tell a partial result from a complete one.
            Log.e("menthal/CacheDbAdapter", "Exception in getAllMenthalEvents: " + e.getMessage());
        } finally {
            // Runs on both success and failure, so the cursor is released even when the query or
            // the mapping throws.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return menthalEvents;
    }

    public List<AppSession> getAllAppSessions(){
        open();
        List<AppSession> appSessions = new ArrayList<>();
        Cursor c = null;
        try {
            // The inner join drops sessions whose app_id has no row in apps, so every returned
            // session carries a package and app name.
            c = mDb.rawQuery("SELECT sessions._id,sessions.timestamp,sessions.app_duration,apps.app_package_name," +
                    "apps.app_name,sessions.app_id FROM app_sessions AS sessions " +
                    " INNER JOIN apps AS apps ON sessions.app_id=apps._id ORDER BY timestamp ASC;", null);
            if (c.moveToFirst()) {
                int idIndex = c.getColumnIndex("_id");
                int timeIndex = c.getColumnIndex("timestamp");
                int durationIndex = c.getColumnIndex("app_duration");
                int appIdIndex = c.getColumnIndex("app_id");
                int packageIndex = c.getColumnIndex("app_package_name");
                int nameIndex = c.getColumnIndex("app_name");
                do {
                    AppSession appSession = new AppSession(c.getLong(idIndex), c.getLong(timeIndex), c.getInt(durationIndex),
                            c.getString(packageIndex), c.getString(nameIndex), c.getInt(appIdIndex));
                    appSessions.add(appSession);
                } while (c.moveToNext());
            }
        }
        catch (Exception e) {
            Log.e("menthal/CacheDbAdapter", "Exception in getAllAppSessions: " + e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return appSessions;
    }

    public List<CachedAppSession> getAllAppSessionAggr(){
        open();
        List<CachedAppSession> cachedAppSessionList = new ArrayList<>();
        Cursor c = null;
        try {
            c = mDb.rawQuery("SELECT sessions._id,sessions.timestamp,sessions.app_duration,sessions.app_opened_times," +
                    "apps.app_package_name,apps.app_name,sessions.app_id FROM app_sessions_aggr AS sessions " +
                    " INNER JOIN apps AS apps ON sessions.app_id=apps._id ORDER BY timestamp ASC;", null);
            if (c.moveToFirst()) {
                int idIndex = c.getColumnIndex("_id");
                int timeIndex = c.getColumnIndex("timestamp");
                int durationIndex = c.getColumnIndex("app_duration");
                int openedTimesIndex = c.getColumnIndex("app_opened_times");
                int appIdIndex = c.getColumnIndex("app_id");
                int packageIndex = c.getColumnIndex("app_package_name");
                int nameIndex = c.getColumnIndex("app_name");
                do {
                    // Each aggregated row becomes a CachedAppSession with a fixed 0 as its second
                    // argument and the type string app; the opened-times count comes from the
                    // aggregate table.
                    CachedAppSession cachedAppSession = new CachedAppSession(c.getLong(idIndex), 0, c.getLong(timeIndex), c.getInt(durationIndex),
                            c.getString(packageIndex), c.getString(nameIndex), c.getInt(openedTimesIndex), c.getInt(appIdIndex), "app");
                    cachedAppSessionList.add(cachedAppSession);
                } while (c.moveToNext());
            }
        }
        catch (Exception e) {
            Log.e("menthal/CacheDbAdapter", "Exception in getAllAppSessionAggr: " + e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return cachedAppSessionList;
    }

    public List<App> getAllApps(){
        open();
        List<App> appList = new ArrayList<>();
        Cursor c = null;
        try {
            // There is no ORDER BY, so apps come back in whatever order SQLite returns them; each
            // App gets the fixed type app and two zero trailing values.
            c = mDb.query("apps", new String[]{"_id", "app_package_name", "app_name"}, null,null,null,null,null, null);
            if (c.moveToFirst()) {
                int idIndex = c.getColumnIndex("_id");
                int packageIndex = c.getColumnIndex("app_package_name");
                int nameIndex = c.getColumnIndex("app_name");

                do {
                    App app = new App(c.getLong(idIndex), c.getString(packageIndex), c.getString(nameIndex),
                            "app",0,0);
                    appList.add(app);
                } while (c.moveToNext());
            }
        }
        catch (Exception e) {
            Log.e("menthal/CacheDbAdapter", "Exception in getAllApps: " + e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return appList;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 7 decides which path runs: onCreate on a device without this database,
            // onUpgrade when an older version is found.
            super(context, "aggregationManager", null, 7);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds every table that createTable knows, so a fresh database has the full version
            // 7 schema without any upgrade step.
            createTable(db, "daily");
            Timber.d(" Created daily");
            createTable(db, "appusage");
            Timber.d(" Created appusage");
            createTable(db, "call_logs");
            Timber.d(" Created call_logs");
            createTable(db, "moods");
            Timber.d(" Created moods");
            createTable(db, "apps");
            Timber.d(" Created apps");
            createTable(db, "app_sessions");
            Timber.d(" Created app_sessions");
            createTable(db, "app_sessions_aggr");
            Timber.d(" Created app_sessions_aggr");
        }

        /**
         * Dispatches on the table name; a name it does not recognise executes nothing.
         */
        private void createTable(SQLiteDatabase db, String table) {
            if (table.equals("daily")) {
                // ON CONFLICT REPLACE means inserting a json value that is already present deletes
                // the old row and stores the new one, so each json text appears only once.
                db.execSQL("CREATE TABLE daily(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "json TEXT NOT NULL," +
                        "type TEXT NOT NULL," +
                        "timestamp TEXT NOT NULL, " +
                        "UNIQUE (json) ON CONFLICT REPLACE)");
            }else if (table.equals("appusage")) {
                db.execSQL("CREATE TABLE appusage(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "json TEXT NOT NULL, " +
                        "type TEXT NOT NULL, " +
                        "timestamp TEXT NOT NULL, " +
                        "UNIQUE (json) ON CONFLICT REPLACE)");
            }else if (table.equals("call_logs")) {
                db.execSQL("CREATE TABLE call_logs(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "contact_id TEXT NOT NULL, " +
                        "contact_duration INTEGER, " +
                        "contact_calls INTEGER, " +
                        "contact_sms INTEGER, " +
                        "contact_wa INTEGER, " +
                        "granularity INTEGER, " +
                        "contact_score FLOAT)");
            }else if (table.equals("moods")) {
                db.execSQL("CREATE TABLE moods(_id INTEGER PRIMARY KEY AUTOINCREMENT,data TEXT NOT NULL,event_type TEXT NOT NULL,timestamp TEXT NOT NULL)");
            } else if (table.equals("apps")) {
                db.execSQL("CREATE TABLE apps(_id INTEGER PRIMARY KEY AUTOINCREMENT,app_package_name TEXT NOT NULL,app_name TEXT NOT NULL)");
            } else if (table.equals("app_sessions")) {
                db.execSQL("CREATE TABLE app_sessions(_id INTEGER PRIMARY KEY AUTOINCREMENT,timestamp INTEGER NOT NULL,app_duration INTEGER NOT NULL,app_id INTEGER NOT NULL)");
            } else if (table.equals("app_sessions_aggr")) {
                // A second row for the same timestamp and app_id replaces the first; for example,
                // two rows for app 3 at the same timestamp leave only the later one.
                db.execSQL("CREATE TABLE app_sessions_aggr(_id INTEGER PRIMARY KEY AUTOINCREMENT,timestamp INTEGER NOT NULL," +
                        "app_duration INTEGER NOT NULL,app_opened_times INTEGER NOT NULL,app_id INTEGER NOT NULL, " +
                        "UNIQUE (timestamp,app_id) ON CONFLICT REPLACE)");
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Coming from version 6, the existing daily, appusage and moods data stay; only the
            // three app and session tables are added, and call_logs is dropped and rebuilt empty
            // with the current columns.
            if (newVersion == 7 && oldVersion == 6) {
                createTable(db, "apps");
                createTable(db, "app_sessions");
                createTable(db,"app_sessions_aggr");
                db.execSQL("DROP TABLE IF EXISTS call_logs");
                createTable(db,"call_logs");
            }
            else if (newVersion == 7) {
                //Drop the old data tables and recreate the whole schema
                db.execSQL("DROP TABLE IF EXISTS daily");
                db.execSQL("DROP TABLE IF EXISTS appusage");
                db.execSQL("DROP TABLE IF EXISTS call_logs");
                db.execSQL("DROP TABLE IF EXISTS moods");
                // onCreate then creates all seven tables, so any data that was in daily, appusage,
                // call_logs and moods is gone on this path.
                onCreate(db);
            }
        }

    }
}
