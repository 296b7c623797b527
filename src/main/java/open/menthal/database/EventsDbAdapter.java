/*
 * Stores app-usage data in one SQLCipher-encrypted database file named eventsData: raw events,
 * live and cached app sessions, cached events, an apps table and contact totals. Callers get the
 * shared adapter from getInstance and call open with the passphrase before the other methods, then
 * close or deleteDb. migrateDb reopens the file on its own and closes it again on success. Session
 * inserts turn each package name into an apps row id through getOrAddApp and store only that id;
 * the read queries join it back to apps on ref_id. Events carry a blocked flag: 0 on insert, 1
 * from blockEvents, 2 from invalidateEvent, and getEventsCount and getTopNEvents read only 0.
 */
package open.menthal.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import open.menthal.models.App;
import open.menthal.models.AppSession;
import open.menthal.models.AppUsageCount;
import open.menthal.models.CachedAppSession;
import open.menthal.models.CachedEvent;
import open.menthal.models.MenthalEvent;

import timber.log.Timber;

public class EventsDbAdapter {
    /**
     * Only onUpgrade writes this, so it stays 7 unless an upgrade ran since the class was loaded;
     * getOldDatabaseVersion hands it out.
     */
    private static int OLD_VERSION = 7;
    /**
     * Used to build the helper, find the database path and delete the file; it is the context of
     * the first getInstance call.
     */
    private Context mCtx;
    /**
     * Created lazily by open. deleteDb sets it back to null so the next open builds a new helper;
     * close only closes it.
     */
    private DatabaseHelper mDbHelper;
    /**
     * The handle every query and insert goes through. Until open has run it is null: the insert
     * helpers return -1 or false, while the plain query methods dereference it directly.
     */
    private SQLiteDatabase mDb;
    private static EventsDbAdapter instance;

    private EventsDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two
     * adapters. The context passed on later calls is ignored.
     */
    public static synchronized EventsDbAdapter getInstance(Context ctx) {
        if (instance == null) {
            instance = new EventsDbAdapter(ctx);
            Timber.d("INSTANCE is null");
        }
        return instance;
    }

    /**
     * Version 7 is passed to the SQLCipher helper, which calls onCreate for a new file and
     * onUpgrade when the file carries a lower version.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "eventsData", null, 7);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // blocked holds 0 for new rows, 1 once blockEvents or setBlockEvents marks them, and 2
            // once invalidateEvent marks them.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS events(" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "time INTEGER NOT NULL, " +
                            "data TEXT NOT NULL," +
                            "event_type INTEGER NOT NULL," +
                            "blocked INTEGER NOT NULL" +
                            ");");
            Timber.d(" Created events");

            // The UNIQUE clause replaces on conflict. If a row for time 1000 and ref_id 4 exists
            // and another with the same pair is inserted, the old row is deleted first, so
            // re-caching a period keeps one row per app and time.
            db.execSQL("CREATE TABLE IF NOT EXISTS cached_app_sessions(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "source INTEGER NOT NULL," +
                    "time INTEGER NOT NULL," +
                    "app_dur INTEGER NOT NULL," +
                    "ref_id INTEGER NOT NULL," +
                    "app_count INTEGER NOT NULL, " +
                    "UNIQUE (time,ref_id) ON CONFLICT REPLACE);");
            Timber.d(" Created cached_app_sessions");

            // This table has no uniqueness rule, so inserting the same session twice stores two
            // rows and doubles its duration in the SUM queries.
            db.execSQL("CREATE TABLE IF NOT EXISTS app_sessions(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "time INTEGER NOT NULL," +
                    "app_dur INTEGER NOT NULL," +
                    "ref_id INTEGER NOT NULL);");
            Timber.d(" Created app_sessions");

            // updateOrAddCachedEvent treats source, event_type and time together as the key, but
            // the schema does not enforce it.
            db.execSQL("CREATE TABLE IF NOT EXISTS cached_events(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "source INTEGER NOT NULL," +
                    "event_type INTEGER NOT NULL," +
                    "time INTEGER NOT NULL," +
                    "value TEXT NOT NULL," +
                    "descr TEXT NOT NULL);");
            Timber.d(" Created cached_events");

            // package_name is not unique here. getOrAddApp looks a package up before inserting,
            // while addAppsList inserts without looking.
            db.execSQL("CREATE TABLE IF NOT EXISTS apps(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "package_name TEXT NOT NULL," +
                    "app_name TEXT NOT NULL," +
                    "type TEXT NOT NULL," +
                    "filtered INTEGER NOT NULL," +
                    "use_limit INTEGER NOT NULL);");
            Timber.d(" Created apps");

            // This class only reads this table, in getAggregatedContactsByGranularity.
            db.execSQL("CREATE TABLE IF NOT EXISTS contacts(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "contact_id TEXT NOT NULL," +
                    "call_dur INTEGER," +
                    "call_count INTEGER," +
                    "sms_length INTEGER," +
                    "sms_count INTEGER," +
                    "whatsapp_length INTEGER," +
                    "whatsapp_count INTEGER," +
                    "direction INTEGER NOT NULL," +
                    "granularity INTEGER NOT NULL," +
                    "score FLOAT);");
            Timber.d(" Created contacts");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Timber.d("Upgrading database from version " + oldVersion + " to "
                    + newVersion);
            // Records the version found on disk before any change, so callers can learn afterwards
            // which upgrade path ran.
            OLD_VERSION = oldVersion;
            // From version 5 the old table event is copied into the new events layout, and every
            // other table is rebuilt empty.
            if (oldVersion == 5) { //update all tables!
                Timber.d("STARTING EVENT TABLE MODIFICATION");
                db.beginTransaction();
                try {
                    // INSERT ... SELECT * copies by column position, so this backup must have the
                    // same five columns in the same order as the old event table.
                    db.execSQL("CREATE TEMPORARY TABLE event_BACKUP (_id INTEGER PRIMARY KEY AUTOINCREMENT,time INTEGER NOT NULL, odata TEXT NOT NULL,otype TEXT NOT NULL,blocked INTEGER NOT NULL);");
                    db.execSQL("INSERT INTO event_BACKUP SELECT * FROM event;");
                    db.execSQL("DROP TABLE event;");
                    db.execSQL(
                            "CREATE TABLE IF NOT EXISTS events(" +
                                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                                    "time INTEGER NOT NULL, " +
                                    "data TEXT NOT NULL," +
                                    "event_type INTEGER NOT NULL," +
                                    "blocked INTEGER NOT NULL" +
                                    ");");
                    // Copies rows by position: the old ids stay as ids, odata goes to data, otype
                    // goes to event_type and blocked keeps its value.
                    db.execSQL("INSERT INTO events SELECT * FROM event_BACKUP;");
                    db.execSQL("DROP TABLE event_BACKUP;");
                    db.execSQL("REINDEX;");
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    Timber.e("ENDING EVENT TABLE MODIFICATION, FAILED!");
                    Timber.e("DROP TABLE EVENTS, RECREATE.");
                    db.execSQL("DROP TABLE IF EXISTS " + "events");
                    // This transaction runs inside the open's own one, which an unsuccessful end
                    // would roll back whole, with the tables rebuilt below. So the given-up copy is
                    // marked done, and the steps of it that ran stay.
                    db.setTransactionSuccessful();
                } finally {
                    // Ends this transaction once on both paths; inTransaction would also be true
                    // for the open's own transaction.
                    db.endTransaction();
                    Timber.d("ENDING EVENT TABLE MODIFICATION, SUCCESSFUL!");
                    // These drops run on both paths. onCreate then rebuilds them empty, and
                    // because it uses IF NOT EXISTS it keeps the copied events table, or creates
                    // it empty again if the catch dropped it.
                    db.execSQL("DROP TABLE IF EXISTS cached_app_sessions");
                    db.execSQL("DROP TABLE IF EXISTS app_sessions");
                    db.execSQL("DROP TABLE IF EXISTS cached_events");
                    db.execSQL("DROP TABLE IF EXISTS apps");
                    db.execSQL("DROP TABLE IF EXISTS contacts");
                    onCreate(db);
                }
            } else if (oldVersion == 6 && newVersion == 7) { //update apps table
                db.execSQL("ALTER TABLE apps ADD COLUMN use_limit INTEGER NOT NULL DEFAULT 0;");
                db.execSQL("REINDEX apps;");
            }
        }
    }

    /**
     * The first getWritableDatabase call on a new helper applies the passphrase and runs onCreate
     * or onUpgrade. Later calls ask for a handle only when the current one is missing or closed.
     * Returns this so calls can be chained.
     */
    public synchronized EventsDbAdapter open(String passphrase) throws SQLException {

        if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(mCtx);
            Timber.d("Creating new helpers with context: %s", mCtx);
        }

        if (!isOpen()) {
            Timber.d("getting writable db..");
            mDb = mDbHelper.getWritableDatabase(passphrase);
        }
        System.gc();
        return this;
    }

    /**
     * Returns false both when no handle was ever opened and when the handle has been closed.
     */
    public synchronized boolean isOpen() {
        if (mDb != null)
            return mDb.isOpen();
        return false;
    }

    /**
     * The fields stay set, so a later open reuses the helper. Because isOpen then returns false,
     * open requests a new writable handle.
     */
    public void close() {
        Timber.d("closing the database");
        if (isOpen())
            mDb.close();
        if (mDbHelper != null)
            mDbHelper.close();
    }

    /**
     * Both handles are closed and set to null before the file is removed. The next open therefore
     * builds a fresh helper, and onCreate creates every table in a new file.
     */
    public void deleteDb() {
        if (isOpen()) {
            mDb.close();
            mDb = null;
        }
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
        mCtx.deleteDatabase("eventsData");
    }

    public boolean migrateDb(String passphrase) {
        File dbFile = mCtx.getDatabasePath("eventsData");

        if (!dbFile.exists())
            return false;
        if (isOpen()) {
            mDb.close();
        }
        try {
            mDb = SQLiteDatabase.openOrCreateDatabase(dbFile, passphrase, null, new SQLiteDatabaseHook() {
                @Override
                public void preKey(SQLiteDatabase database) {
                }

                @Override
                public void postKey(SQLiteDatabase database) {
                    Cursor c = null;
                    try {
                        Timber.d("migrating sqlcipher start");
                        c = database.rawQuery("PRAGMA cipher_migrate;", new String[]{});
                        if (c != null) {
                            c.moveToFirst();
                            Timber.d("migrate pragma query result getString(0) = %s", c.getString(0));
                        }
                        Timber.d("migrating sqlcipher end");
                    } catch (Exception ex) {
                        Timber.d("error in query migrateDb ");
                        Timber.e(ex);
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            });
            Timber.d("migration successful!");
            if (mDb != null) {
                mDb.close();
            }
            return true;
        } catch (Exception ex) {
            Timber.e("error in migrateDb");
            Timber.e(ex);
            if (mDbHelper != null)
                mDbHelper.close();
            if (mDb != null)
                mDb.close();
            return false;
        }
    }

    /**
     * Returns the new row id, or -1 when the database is not open. New events always start
     * unblocked.
     */
    public long createEvent(long time, String data, int event_type) throws SQLException {

        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("data", data);
        values.put("event_type", event_type);
        values.put("blocked", "0");
        if (mDb != null) {
            return mDb.insert("events", null, values);
        } else {
            return -1;
        }
    }

    /**
     * Every event goes in within a single transaction, so one failing insert rolls back the whole
     * batch. The result counts the stored rows: the list size, or 0 when the batch rolled back.
     */
    public long createEventsFromList(List<MenthalEvent> events) throws SQLException {
        if (mDb == null) {
            return -1;
        }
        SQLiteStatement stmt = mDb.compileStatement("INSERT INTO events (time,data,event_type,blocked) VALUES (?,?,?,?);");
        try {
            mDb.beginTransaction();
            for (MenthalEvent event : events) {
                stmt.clearBindings();
                stmt.bindLong(1, event.getTime());
                stmt.bindString(2, event.getData());
                stmt.bindLong(3, event.getType());
                stmt.bindLong(4, 0);
                stmt.executeInsert();
            }
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e(" createEventsFromList " + e.getMessage());
            return 0;
        } finally {
            mDb.endTransaction();
            stmt.close();
        }

        return events.size();
    }

    /**
     * Deletes every event older than time, whatever its blocked value. Returns true when at least
     * one row went.
     */
    public boolean cleanEvents(long time) throws SQLException {
        String[] args = {String.valueOf(time)};
        int count = mDb.delete("events", "time < ?", args);
        return count > 0;
    }

    /**
     * Builds an OR group over the types, then adds a half-open time range. Types ["1","2"] give
     * "(event_type =?  OR event_type =? ) AND (time >= ? AND time < ?)" with args
     * ["1","2",begin,end]: the type values fill the first slots and the two times the last two.
     */
    public Cursor getEventsWithTimeConstraint(ArrayList<String> types, long beginTime, long endTime) throws SQLException {
        String where = "";
        String[] args = new String[types.size() + 2];
        for (int i = 0; i < types.size(); ++i) {
            if (i == 0) {
                where += "(";
            }
            where += "event_type =? ";
            args[i] = types.get(i);
            if (i != types.size() - 1) {
                where += " OR ";
            }
        }
        where += ") AND (time >= ? AND time < ?)";
        args[types.size()] = String.valueOf(beginTime);
        args[types.size() + 1] = String.valueOf(endTime);
        return mDb.query("events", new String[]{"id", "time", "data", "event_type"}, where, args, null, null, null);
    }

    /**
     * Marks each listed id as 1 inside one transaction. affected adds up the per-id update counts,
     * so ids with no row add 0. The result is true when any row changed.
     */
    public boolean blockEvents(long[] rowIds) throws SQLException {
        int affected = 0;
        if (mDb == null) {
            return false;
        }
        SQLiteStatement stmt = mDb.compileStatement("UPDATE events SET blocked=? WHERE id=?;");
        try {
            mDb.beginTransaction();
            for (long rowId : rowIds) {
                Timber.d("Block row with ID=" + rowId);
                stmt.clearBindings();
                stmt.bindLong(1, 1);
                stmt.bindLong(2, rowId);
                affected = affected + stmt.executeUpdateDelete();
            }

            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e(" blockEvents " + e.getMessage());
        } finally {
            mDb.endTransaction();
            stmt.close();
        }
        Timber.d(affected + " events blocked");
        return affected > 0;
    }

    /**
     * Like blockEvents, but writes the given block value. The log line reads the first and last
     * ids, so an empty array throws there; the catch logs it, the transaction ends without success
     * and false is returned.
     */
    public boolean setBlockEvents(long[] rowIds, long block) throws android.database.SQLException {
        int affected = 0;
        if (mDb == null) {
            return false;
        }
        SQLiteStatement stmt = mDb.compileStatement("UPDATE events SET blocked=? WHERE id=?;");
        try {
            mDb.beginTransaction();
            Timber.d("Block rows starting with ID= %s until ID= %s with block= %s", rowIds[0], rowIds[rowIds.length - 1], block);
            for (long rowId : rowIds) {
                stmt.clearBindings();
                stmt.bindLong(1, block);
                stmt.bindLong(2, rowId);
                affected = affected + stmt.executeUpdateDelete();
            }

            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e(" setBlockEvents %s", e.getMessage());
        } finally {
            mDb.endTransaction();
            stmt.close();
        }
        Timber.d(" %s events blocked", affected);
        return affected > 0;
    }

    /**
     * Marks one row as 2. removeAllBlocks only resets 1, so an invalidated event stays out of the
     * blocked=0 reads. Returns true only when exactly one row matched the id.
     */
    public boolean invalidateEvent(long rowId) throws SQLException {
        ContentValues args = new ContentValues();
        Timber.d("Invalidate Event with ID=" + rowId);
        args.put("blocked", 2);
        String[] whereArgs = {String.valueOf(rowId)};
        int affected = mDb.update("events", args, "id=?", whereArgs);
        return affected == 1;
    }

    /**
     * A single UPDATE turns every 1 back into 0, which makes those events visible again to
     * getEventsCount and getTopNEvents.
     */
    public boolean removeAllBlocks() throws SQLException {
        int affected = 0;
        if (mDb == null) {
            return false;
        }
        SQLiteStatement stmt = mDb.compileStatement("UPDATE events SET blocked=? WHERE blocked=?;");
        try {
            mDb.beginTransaction();

            stmt.clearBindings();
            stmt.bindLong(1, 0);
            stmt.bindLong(2, 1);
            affected = affected + stmt.executeUpdateDelete();

            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e(" removeAllBlocks " + e.getMessage());
        } finally {
            mDb.endTransaction();
            stmt.close();
        }
        Timber.d(affected + " events unblocked");
        return affected > 0;
    }

    /**
     * Counts rows with blocked 0. id is part of the DISTINCT projection, so no rows merge. An
     * empty table makes moveToFirst false and gives 0. A closed database or a query error also
     * gives 0.
     */
    public int getEventsCount() throws SQLException {
        Cursor mCursor = null;
        String[] args = {"0"};
        if (mDb != null) {
            try {
                mCursor = mDb.query(true, "events", new String[]{
                                "id", "time", "data", "event_type"},
                        "blocked=?", args, null, null, null, null);
                int num = 0;
                if (mCursor.moveToFirst()) {
                    num = mCursor.getCount();
                }
                return num;
            } catch (Exception e) {
                Timber.e("Exception in getEventsCount: " + e.getMessage());
            } finally {
                if (mCursor != null) {
                    mCursor.close();
                }
            }
        }
        return 0;
    }

    /**
     * Returns up to limit unblocked events, lowest id first; with limit 50 these are the 50 oldest
     * inserted rows still at 0.
     */
    public Cursor getTopNEvents(int limit) throws SQLException {
        String limitStr = String.valueOf(limit);
        String[] args = {"0"};
        return mDb.query(true, "events", new String[]{
                        "id", "time", "data", "event_type"},
                "blocked =?", args, null, null, "id ASC", limitStr);
    }

    /**
     * Same as the one-argument form, but also skips events whose time is earlier than
     * onAndAfterTime.
     */
    public Cursor getTopNEvents(int limit, long onAndAfterTime) throws SQLException {
        String limitStr = String.valueOf(limit);
        String[] args = {"0", String.valueOf(onAndAfterTime)};
        return mDb.query(true, "events", new String[]{
                        "id", "time", "data", "event_type"},
                "blocked = ? AND time >= ?", args, null, null, "id ASC", limitStr);
    }

    /**
     * Newest rows of one event type by id, with no blocked condition, so blocked and invalidated
     * rows are included.
     */
    public Cursor getLastNEvents(int limit, int type) throws android.database.SQLException {
        String limitStr = String.valueOf(limit);
        String[] args = {String.valueOf(type)};
        return mDb.query(true, "events", new String[]{
                        "id", "time", "data", "event_type"},
                "event_type =?", args, null, null, "id DESC", limitStr);
    }


    /**
     * A package seen for the first time is added to apps with type app, filtered 0 and use_limit
     * 0; a known package reuses its row unchanged. Returns -1 when the app could not be resolved
     * or the database is not open, and otherwise the new session row id.
     */
    public long addCurrentAppSession(AppSession s) throws SQLException {
        App app = new App(s.getPackage_name(), s.getApp_name(), "app", 0,0);
        long appID = getOrAddApp(app);
        if (appID == -1) {
            return appID;
        }
        ContentValues values = new ContentValues();
        values.put("time", s.getTime());
        values.put("app_dur", s.getApp_dur());
        values.put("ref_id", appID);
        if (mDb != null) {
            return mDb.insert("app_sessions", null, values);
        } else {
            return -1;
        }
    }

    /**
     * App ids are cached per package for this batch. A package that fails to resolve is cached as
     * -1, and all its sessions are skipped.
     */
    public long addCurrentAppSessionsList(List<AppSession> sessions) throws SQLException {
        if (mDb == null) {
            return -1;
        }
        // One getOrAddApp call per distinct package in the batch; every later session of that
        // package reads its id from this map.
        Map<String, Long> appIDs = new HashMap<String, Long>();
        SQLiteStatement stmt = mDb.compileStatement("INSERT INTO app_sessions (time,app_dur,ref_id) VALUES (?,?,?);");
        try {
            mDb.beginTransaction();
            for (AppSession session : sessions) {
                if (appIDs.get(session.getPackage_name()) == null) {
                    App app = new App(session.getPackage_name(), session.getApp_name(), "app", 0,0);
                    long appID = getOrAddApp(app);
                    appIDs.put(session.getPackage_name(), appID);
                }
                if (appIDs.get(session.getPackage_name()) == -1) {
                    continue;
                }
                stmt.clearBindings();
                stmt.bindLong(1, session.getTime());
                stmt.bindLong(2, session.getApp_dur());
                stmt.bindLong(3, appIDs.get(session.getPackage_name()));
                stmt.executeInsert();
            }
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e(" addCurrentAppSessionsList " + e.getMessage());
        } finally {
            mDb.endTransaction();
            stmt.close();
        }
        // Returns the input size. Sessions skipped for an unresolved package count in it, and so
        // do the sessions of a rolled-back batch.
        return sessions.size();
    }

    /**
     * Deletes sessions in the half-open range from beginTime up to, but not including, endTime.
     */
    public boolean removeAppSessions(long beginTime, long endTime) throws SQLException {
        String where = "time >= ? AND time< ?";
        String[] args = {String.valueOf(beginTime), String.valueOf(endTime)};
        int count = mDb.delete("app_sessions", where, args);
        return count > 0;
    }

    /**
     * order 0 sorts by total duration and any other value by count, the APP_COUNT alias of
     * COUNT(*); app_sessions has no app_count column to sum.
     */
    public Cursor getCurrentAppSessionsWithTimeConstraint(int order, int limit, int filtered, long beginTime) throws SQLException {
        String orderStr;
        switch (order) {
            case 0:
                orderStr = "SUM(app_dur) DESC";
                break;
            default:
                orderStr = "APP_COUNT DESC";
                break;
        }
        // The argument order follows the placeholders: beginTime, then filtered, then the LIMIT
        // value.
        String[] args = {String.valueOf(beginTime), String.valueOf(filtered), String.valueOf(limit)};
        String query = "SELECT package_name , app_name , SUM(app_dur), COUNT(*) AS APP_COUNT FROM app_sessions AS A INNER JOIN apps AS B ON A.ref_id = B.id WHERE time >= ? AND filtered = ? GROUP BY package_name , app_name ORDER BY " + orderStr + " LIMIT ?;";
        return mDb.rawQuery(query, args);
    }

    /**
     * Every session since beginTime in time order, joined to its app names. Unlike the grouped
     * query it has no filtered condition.
     */
    public Cursor getCurrentAppSessionsWithBeginTime(long beginTime) throws SQLException {
        String[] args = {String.valueOf(beginTime)};
        String query =
                "SELECT time , app_dur , app_name , package_name FROM app_sessions AS A INNER JOIN apps AS B ON A.ref_id = B.id WHERE time >= ?  ORDER BY " +
                        "time" +
                        " ASC" +
                        ";";

        return mDb.rawQuery(query, args);
    }

    /**
     * Returns one row holding the total duration since beginTime over apps with the given filtered
     * value. By SQL rules that sum is NULL when no session matches.
     */
    public Cursor getCurrentAppUsagePerDay(int filtered, long beginTime) throws SQLException {
        String[] args = {String.valueOf(beginTime), String.valueOf(filtered)};
        String query =
                "SELECT SUM(app_dur) FROM app_sessions AS A INNER JOIN apps AS B ON A.ref_id = B.id WHERE time >= ? AND filtered = ?" + " ;";

        return mDb.rawQuery(query, args);
    }

    /**
     * Ascending time with limit 1 yields the earliest session time, or an empty cursor when the
     * table is empty.
     */
    public Cursor getOldestSession() throws SQLException {
        String limit = String.valueOf(1);
        return mDb.query(true, "app_sessions", new String[]{
                        "time"},
                null, null, null, null, "time ASC", limit);
    }


    /**
     * Totals each app over the half-open range. Sessions of 30 and 45 for ref_id 4 give sumApps 75
     * and sumAppCount 2, and rows come largest total first.
     */
    public Cursor makeAggregations(long initialTimestamp, long finalTimestamp) throws SQLException {
        String rawQuery = "SELECT SUM(app_dur) AS sumApps, COUNT(*) AS sumAppCount, ref_id FROM app_sessions WHERE time >= ? AND time < ? GROUP BY ref_id ORDER BY sumApps DESC";
        String[] args = {String.valueOf(initialTimestamp), String.valueOf(finalTimestamp)};
        return mDb.rawQuery(rawQuery, args);
    }


    /**
     * The LEFT OUTER JOIN keeps apps with no sessions, with sumApps NULL. The inner sum covers
     * every row in app_sessions, with no time bound. Only apps with filtered 0 are returned,
     * sorted by name.
     */
    public Cursor getCurrentAppUsageWithAppsUseLimit() throws SQLException {
        String query = "SELECT B.id ,todayApps.sumApps , B.package_name , B.app_name , B.use_limit FROM apps AS B " +
                " LEFT OUTER JOIN (SELECT ref_id , SUM(app_dur) AS sumApps FROM app_sessions GROUP BY ref_id) AS todayApps ON todayApps.ref_id = B.id " +
                "WHERE filtered=0 ORDER BY B.app_name ASC ;";

        return mDb.rawQuery(query, null);
    }


    /**
     * Same join for one package. A package with several apps rows gives one result row per apps
     * row.
     */
    public Cursor getSingleAppUsageWithLimit(String packageName) throws SQLException {
        String query = "SELECT todayApps.sumApps , B.app_name , B.use_limit FROM apps AS B " +
                " LEFT OUTER JOIN (SELECT ref_id , SUM(app_dur) AS sumApps FROM app_sessions GROUP BY ref_id) AS todayApps ON todayApps.ref_id = B.id " +
                "WHERE B.package_name = ?;";
        String[] args = {packageName};

        return mDb.rawQuery(query, args);
    }


    /**
     * Like addCurrentAppSessionsList, but new apps take their type from the session's category,
     * and rows go to cached_app_sessions, where a repeated time and app pair replaces the older
     * row.
     */
    public long addAppSessionsList(List<CachedAppSession> sessions) throws SQLException {
        if (mDb == null) {
            return -1;
        }
        Map<String, Long> appIDs = new HashMap<String, Long>();
        SQLiteStatement stmt = mDb.compileStatement("INSERT INTO cached_app_sessions (source,time,app_dur,ref_id,app_count) VALUES (?,?,?,?,?);");
        try {
            mDb.beginTransaction();
            for (CachedAppSession session : sessions) {
                if (appIDs.get(session.getPackage_name()) == null) {
                    App app = new App(session.getPackage_name(), session.getApp_name(), session.getCategory(), 0, 0);
                    long appID = getOrAddApp(app);
                    appIDs.put(session.getPackage_name(), appID);
                }
                if (appIDs.get(session.getPackage_name()) == -1) {
                    continue;
                }
                stmt.clearBindings();
                stmt.bindLong(1, session.getSource());
                stmt.bindLong(2, session.getTime());
                stmt.bindLong(3, session.getApp_dur());
                stmt.bindLong(4, appIDs.get(session.getPackage_name()));
                stmt.bindLong(5, session.getApp_count());
                stmt.executeInsert();
            }
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e(" addAppSessionsList " + e.getMessage());
        } finally {
            mDb.endTransaction();
            stmt.close();
        }
        return sessions.size();
    }

    /**
     * The AppUsageCount values already carry app ids, so no apps lookup is done. It returns false
     * when the database is not open or the batch rolled back.
     */
    public boolean addInternalAppSessionsList(List<AppUsageCount> sessions) throws SQLException {
        if (mDb == null) {
            return false;
        }

        // The values already carry app ids, so no apps lookup happens. An id with no apps row is
        // still stored, but the joined queries will not show it.
        SQLiteStatement stmt = mDb.compileStatement("INSERT INTO cached_app_sessions (source,time,app_dur,ref_id,app_count) VALUES (?,?,?,?,?);");
        try {
            mDb.beginTransaction();
            for (AppUsageCount session : sessions) {
                stmt.clearBindings();
                stmt.bindLong(1, session.getSource());
                stmt.bindLong(2, session.getTimestamp());
                stmt.bindLong(3, session.getDuration());
                stmt.bindLong(4, session.getAppId());
                stmt.bindLong(5, session.getCount());
                stmt.executeInsert();
            }
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e(" addInternalAppSessionsList " + e.getMessage());
            return false;
        } finally {
            mDb.endTransaction();
            stmt.close();
        }
        return true;
    }


    /**
     * Source 10 drops the source condition, so rows of every source match. The args array then
     * shrinks by one to keep the placeholders in line: with source 3 it is [3, begin, end,
     * filtered, limit], and with 10 it is [begin, end, filtered, limit].
     */
    public Cursor getAppSessionsWithTimeConstraint(int order, int source, int filtered, int limit, long beginTime, long endTime) throws SQLException {
        String orderStr;
        switch (order) {
            case 0:
                orderStr = "SUM(app_dur) DESC";
                break;
            default:
                orderStr = "SUM(app_count) DESC";
                break;
        }
        String where;
        String[] args;
        if (source == 10) {
            where = "time >= ? AND time < ? AND filtered = ?";
            args = new String[]{String.valueOf(beginTime), String.valueOf(endTime), String.valueOf(filtered), String.valueOf(limit)};
        } else {
            where = "source=? AND time >= ? AND time < ? AND filtered = ?";
            args = new String[]{String.valueOf(source), String.valueOf(beginTime), String.valueOf(endTime), String.valueOf(filtered), String.valueOf(limit)};
        }
        String query = "SELECT package_name , app_name , SUM(app_dur), SUM(app_count) FROM cached_app_sessions AS A INNER JOIN apps AS B ON A.ref_id = B.id WHERE " + where + " GROUP BY package_name , app_name ORDER BY " + orderStr + " LIMIT ?;";
        return mDb.rawQuery(query, args);
    }


    /**
     * Gives one row per stored time value with its total duration, newest first. The source
     * handling is the same as in getAppSessionsWithTimeConstraint.
     */
    public Cursor getAppUsagePerDay(int source, int filtered, long beginTime, long endTime) throws SQLException {
        String where;
        String[] args;
        if (source == 10) {
            where = "time >= ? AND time < ? AND filtered = ?";
            args = new String[]{String.valueOf(beginTime), String.valueOf(endTime), String.valueOf(filtered)};
        } else {
            where = "source=? AND time >= ? AND time < ? AND filtered = ?";
            args = new String[]{String.valueOf(source), String.valueOf(beginTime), String.valueOf(endTime), String.valueOf(filtered)};
        }
        String query = "SELECT time , SUM(app_dur) FROM cached_app_sessions AS A INNER JOIN apps AS B ON A.ref_id = B.id WHERE " + where + " GROUP BY time ORDER BY time DESC;";
        return mDb.rawQuery(query, args);
    }

    /**
     * Returns the latest cached session time in a one-row cursor, or an empty cursor when nothing
     * is cached.
     */
    public Cursor getNewestCachedAppSessionTimestamp() throws SQLException {
        return mDb.query("cached_app_sessions", new String[]{
                        "time"},
                null, null, null, null, "time DESC", String.valueOf(1));
    }

    /**
     * Deletes cached sessions older than time; returns true when any were removed.
     */
    public boolean removeOldCachedAppSessions(long time) throws SQLException {
        String where, args[] = {String.valueOf(time)};
        where = "time < ?";
        int count = mDb.delete("cached_app_sessions", where, args);
        return count > 0;
    }

    /**
     * Same half-open range as removeAppSessions, applied to the cached table.
     */
    public boolean removeCachedAppSessions(long beginTime, long endTime) throws SQLException {
        String where = "time >= ? AND time< ?";
        String[] args = {String.valueOf(beginTime), String.valueOf(endTime)};
        int count = mDb.delete("cached_app_sessions", where, args);
        return count > 0;
    }

    /**
     * Returns the new row id, or -1 when the database is not open. Unlike updateOrAddCachedEvent,
     * it adds a row even when one with the same source, type and time exists.
     */
    public long addCachedEvent(CachedEvent event) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("source", event.getSource());
        values.put("event_type", event.getEvent_type());
        values.put("time", event.getTime());
        values.put("descr", event.getDescr());
        values.put("value", event.getValue());
        if (mDb != null) {
            return mDb.insert("cached_events", null, values);
        } else {
            return -1;
        }
    }


    /**
     * The whole list goes in within one transaction. The input size is returned whether or not the
     * transaction committed.
     */
    public long addCachedEventsList(List<CachedEvent> events) throws SQLException {
        if (mDb == null) {
            return -1;
        }
        SQLiteStatement stmt = mDb.compileStatement("INSERT INTO cached_events (source,event_type,time,value,descr) VALUES (?,?,?,?,?);");
        try {
            mDb.beginTransaction();
            for (CachedEvent event : events) {
                stmt.clearBindings();
                stmt.bindLong(1, event.getSource());
                stmt.bindLong(2, event.getEvent_type());
                stmt.bindLong(3, event.getTime());
                stmt.bindString(4, event.getValue());
                stmt.bindString(5, event.getDescr());
                stmt.executeInsert();
            }
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e(" addCachedEventsList " + e.getMessage());
        } finally {
            mDb.endTransaction();
            stmt.close();
        }
        return events.size();
    }

    /**
     * Overwrites the rows that match source, event_type and time. When none match, it inserts and
     * returns the new row id. When any matched it returns 1, whatever the number of rows changed.
     */
    public long updateOrAddCachedEvent(CachedEvent event) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("source", event.getSource());
        values.put("event_type", event.getEvent_type());
        values.put("time", event.getTime());
        values.put("descr", event.getDescr());
        values.put("value", event.getValue());
        String[] args = {values.getAsString("source"),
                values.getAsString("event_type"),
                values.getAsString("time")
        };
        if (mDb != null) {
            int ret = mDb.update("cached_events", values, "source=? AND event_type=? AND time=?", args);
            if (ret == 0) {
                return mDb.insert("cached_events", null, values);
            } else {
                return 1;
            }
        } else {
            return -1;
        }
    }

    /**
     * One placeholder is added per event type, and the types are appended after the time args.
     * With source 3 and two types the args are [3, begin, end, t1, t2] for "... AND event_type IN
     * (?,?)". An empty eventString array throws in makePlaceholders.
     */
    public Cursor getCachedEventsWithTimeConstraint(int source, String[] eventString, long beginTime, long endTime) throws SQLException {
        String where;
        String[] args;
        if (source == 10) {
            where = "time >= ? AND time < ?";
            args = new String[]{String.valueOf(beginTime), String.valueOf(endTime)};
        } else {
            where = "source=? AND time >= ? AND time < ?";
            args = new String[]{String.valueOf(source), String.valueOf(beginTime), String.valueOf(endTime)};
        }
        String query = "SELECT id , source , event_type  , time , descr , value FROM cached_events WHERE " + where + " AND event_type IN (" + makePlaceholders(eventString.length) + ");";
        return mDb.rawQuery(query, concat(args, eventString));
    }

    /**
     * Deletes cached events older than time; returns true when any were removed.
     */
    public boolean removeOldCachedEvents(long time) throws SQLException {
        String where, args[] = {String.valueOf(time)};
        where = "time < ?";
        int count = mDb.delete("cached_events", where, args);
        return count > 0;
    }

    /**
     * Updates every apps row with that package. Returns the number of rows changed, 0 for an
     * unknown package, or -1 when the database is not open.
     */
    public long updateAppFiltered(String packageName, int filtered) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("filtered", filtered);
        String[] args = {packageName};
        if (mDb != null) {
            return mDb.update("apps", values, "package_name=?", args);
        } else {
            return -1;
        }
    }

    /**
     * Same pattern as updateAppFiltered. The stored limit is what
     * getCurrentAppUsageWithAppsUseLimit and getSingleAppUsageWithLimit read back as use_limit.
     */
    public long updateAppUseLimit(String packageName, int useLimit) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("use_limit", useLimit);
        String[] args = {packageName};
        if (mDb != null) {
            return mDb.update("apps", values, "package_name=?", args);
        } else {
            return -1;
        }
    }


    /**
     * Looks the package up and returns the first matching id. When there is no match, or the
     * lookup throws, it inserts the app and returns the id that insert gives. The package name
     * comes from getClass_name.
     */
    public long getOrAddApp(App app) throws SQLException {

        ContentValues values = new ContentValues();
        values.put("package_name", app.getClass_name());
        values.put("app_name", app.getApp_name());
        values.put("type", app.getType());
        values.put("filtered", app.getFiltered());
        values.put("use_limit", app.getUse_limit());

        String[] args = {values.getAsString("package_name")};

        if (mDb != null) {
            Cursor cursor = null;
            long rowId = -1;
            try {
                cursor = mDb.query("apps", new String[]{"id"}, "package_name=?", args,
                        null, null, null, null);
                if (cursor.moveToFirst()) {
                    rowId = cursor.getLong(cursor.getColumnIndex("id"));
                }
            } catch (Exception ex) {
                Timber.e("Exception in getOrAddApp: " + ex.getMessage());
                rowId = -1;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (rowId != -1) {
                return rowId;
            } else {
                return mDb.insert("apps", null, values);
            }
        } else {
            return -1;
        }
    }

    /**
     * The map keeps one App per package, and the last one in the list wins; HashMap order decides
     * the order of the inserts. No existing rows are checked. The input size is returned,
     * duplicates included.
     */
    public long addAppsList(List<App> apps) throws SQLException {
        if (mDb == null) {
            return -1;
        }
        Map<String, App> appsMap = new HashMap<String, App>();
        for (App app : apps) {
            appsMap.put(app.getClass_name(), app);
        }
        SQLiteStatement stmt = mDb.compileStatement("INSERT INTO apps (package_name,app_name,type,filtered,use_limit) VALUES (?,?,?,?,?);");
        try {
            mDb.beginTransaction();
            for (App app : appsMap.values()) {
                stmt.clearBindings();
                stmt.bindString(1, app.getClass_name());
                stmt.bindString(2, app.getApp_name());
                stmt.bindString(3, app.getType());
                stmt.bindLong(4, app.getFiltered());
                stmt.bindLong(5, app.getUse_limit());
                stmt.executeInsert();
            }
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e(" addAppsList " + e.getMessage());
        } finally {
            mDb.endTransaction();
            stmt.close();
        }
        return apps.size();
    }

    /**
     * Returns up to limit apps of one type with the given filtered value. No ORDER BY is given, so
     * row order is not fixed.
     */
    public Cursor getApps(String type, int filtered, int limit) throws SQLException {
        String where = "type =? AND filtered =?";
        String[] args = {type, String.valueOf(filtered)};
        return mDb.query("apps", new String[]{"id", "package_name", "app_name", "type", "filtered", "use_limit"}
                , where, args, null, null, null, String.valueOf(limit));
    }

    /**
     * Grouping by the same column the WHERE clause fixes gives at most one row, which holds the
     * summed call, sms and whatsapp figures.
     */
    public Cursor getAggregatedContactsByGranularity(int granularity) throws SQLException {
        String where = "granularity=?";
        String[] args = {String.valueOf(granularity)},
                projection = {"granularity", "SUM (call_dur)", "SUM (sms_length)", "SUM (whatsapp_length)",
                        "SUM (call_count)", "SUM (sms_count)", "SUM (whatsapp_count)"};
        return mDb.query("contacts", projection, where, args, "granularity", null, null, null);
    }

    /**
     * Returns n question marks separated by commas. For len 3 the result is "?,?,?", and the
     * buffer is sized len*2-1 = 5 characters. Zero or less throws because "IN ()" would be invalid
     * SQL.
     */
    String makePlaceholders(int len) {
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * Returns a new array with first's items followed by second's.
     * getCachedEventsWithTimeConstraint relies on this order to line the args up with its
     * placeholders.
     */
    String[] concat(String[] first, String[] second) {
        int firstLen = first.length;
        int secondLen = second.length;
        String[] result = new String[firstLen + secondLen];

        System.arraycopy(first, 0, result, 0, firstLen);
        System.arraycopy(second, 0, result, firstLen, secondLen);

        return result;
    }

    /**
     * Gives 7 unless onUpgrade has run since the class was loaded; the field is static and is not
     * kept on disk.
     */
    public static int getOldDatabaseVersion() {
        return OLD_VERSION;
    }
}
