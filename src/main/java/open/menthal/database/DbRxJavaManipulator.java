/*
 * Wraps an encrypted events database adapter in a lazily created singleton and exposes each
 * operation as an RxJava Observable. Each public method builds a Callable, wraps it with RxUtil
 * and subscribes it on one shared single-thread scheduler, so the database bodies run one after
 * another. Every callable except the migration one first calls unlockDatabase, which opens the
 * database with the passphrase kept in shared preferences, tries a passphrase restored from an
 * encrypted file once, and otherwise deletes and rekeys the database. Most callables turn cursor
 * rows into model objects, close the cursor in a finally block, and log failures through Timber
 * rather than throw. The aggregation and score methods call other callables directly through
 * call() on the same thread, write derived rows back, and may post a NewLimitsEvent on EventBus.
 */
package open.menthal.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import net.sqlcipher.SQLException;

import open.menthal.MenthalApplication;
import open.menthal.bus.eventbusevents.NewLimitsEvent;
import open.menthal.models.App;
import open.menthal.models.AppSession;
import open.menthal.models.AppUsageCount;
import open.menthal.models.CachedAppSession;
import open.menthal.models.CachedEvent;
import open.menthal.models.MenthalEvent;
import open.menthal.utils.CryptoUtils;
import open.menthal.utils.PreferencesNames;
import open.menthal.utils.RxUtil;
import open.menthal.utils.ScoreUtils;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

@SuppressWarnings({"unused", "MagicNumber"})

public class DbRxJavaManipulator {
    // Set once by the static initializer below and read only by getCallerClassAndMethodName.
    private static final int CLIENT_CODE_STACK_INDEX;

    // Static but assigned in the constructor, so getPassphrase and unlockDatabase rely on
    // getInstance having run once; the instance methods that reach them can only be called on that
    // instance.
    private static SharedPreferences preferences;
    private static Scheduler mScheduler;
    // Assigned in the constructor and again in unlockDatabase if still null; all callables share
    // this one adapter.
    private static EventsDbAdapter mDbEventsAdapter;
    private static DbRxJavaManipulator mInstance;
    // True after a passphrase restored from file has been written to preferences and not yet
    // proven by a successful open. While it is true, a failed open skips the restore and goes
    // straight to deleting and rekeying the database, so restoring is tried at most once between
    // successes.
    private static boolean passwordReset;
    // Taken from the application when the instance is built; the constructor and the passphrase
    // helpers read preferences and files through it.
    private Context mContext = MenthalApplication.getContext();
    // Used only to turn the raw ArrayList of createEventFromArrayList into the JSON text stored
    // with an event.
    private Gson GSON = new Gson();

    // Position of this class in the stack trace, used to find the caller of getInstance()
    static {
        // Runs when the class is first loaded, so the trace is the one that triggered class
        // loading.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        int i = 0;

        for (StackTraceElement aTrace : trace) {
            // i is raised before the check, so it ends as the index of the first frame from this
            // class plus one. A match at index 2 gives 3, and with no match i equals the trace
            // length.
            ++i;
            if (aTrace.getClassName().equals(DbRxJavaManipulator.class.getName())) {
                break;
            }
        }

        CLIENT_CODE_STACK_INDEX = i;
    }

    private DbRxJavaManipulator() {
        // The preferences file name comes from PreferencesNames, the same name restorePass and
        // savePassPhraseToFile use to read the username.
        preferences = mContext.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
        mDbEventsAdapter = EventsDbAdapter.getInstance(mContext);
    }

    public static String getCallerClassAndMethodName() {
        // Reads the frame at CLIENT_CODE_STACK_INDEX + 1 of the current stack and returns "method
        // class". Which method that is depends on how deep the present call chain is compared with
        // the one seen at class loading. With the index at 3 it reads frame 4.
        StackTraceElement element = Thread.currentThread().getStackTrace()[CLIENT_CODE_STACK_INDEX + 1];
        return element.getMethodName() + " " + element.getClassName();
    }

    // Synchronized so that concurrent first callers share one instance, and so one instance sets
    // the static preferences and adapter.
    public static synchronized DbRxJavaManipulator getInstance() {
        if (mInstance == null) {
            mInstance = new DbRxJavaManipulator();
            Timber.d("INSTANCE is null");
        }
        // Runs on every call, walking the stack each time, to log who asked for the instance.
        Timber.d("Call from: %s", getCallerClassAndMethodName());
        return mInstance;
    }

    // All Observables subscribe on this one single-thread executor. That makes every database
    // callable in this class run one at a time, in order of subscription. Synchronized so that
    // concurrent first calls make one executor.
    private synchronized Scheduler getScheduler() {
        if (mScheduler == null) {
            // The executor is built once and kept for the life of the process; all callables in
            // this class are queued onto its single thread.
            mScheduler = Schedulers.from(Executors.newSingleThreadExecutor());
        }
        return mScheduler;
    }

    // Opens the database; on failure tries the passphrase restored from file once, otherwise recreates the database
    private synchronized void unlockDatabase() {
        // Guards against a null adapter so the open below has something to act on.
        if (mDbEventsAdapter == null) {
            mDbEventsAdapter = EventsDbAdapter.getInstance(mContext);
        }
        // Each callable calls this first, so the open check is what keeps repeated calls cheap
        // once the database is open.
        if (mDbEventsAdapter.isOpen()) {
            return;
        }
        try {
            // A fresh install keys its new database with a random passphrase of its own; a
            // database made under the built-in default before keeps opening with that default.
            if (!preferences.contains(PreferencesNames.getPassphrase()) && !mContext.getDatabasePath("eventsData").exists()) {
                createAndStorePassphrase(mContext);
            }
            // With no stored passphrase this opens with the placeholder that getPassphrase
            // returns.
            mDbEventsAdapter.open(getPassphrase());
            // A successful open clears the flag, so a later failure may again try the
            // file-restored passphrase.
            passwordReset = false;
        } catch (SQLException e) {
            // A SQLException whose message is "not an error" skips the restore attempt and falls
            // through to deleting and rekeying the database.
            if (!e.getMessage().equals("not an error")) {
                String restoredPassphrase = restorePass(mContext);
                // Restores only if the file gave a non-empty string and no restore has been tried
                // since the last successful open.
                if (restoredPassphrase != null && restoredPassphrase.length() != 0 && !passwordReset) {
                    String passphrase = getPassphrase();
                    if (passphrase == null) {
                        Timber.e("Passphrase is null.");
                    } else if (passphrase.equals("default-passphrase-placeholder")) {
                        Timber.e("Passphrase is default passphrase. Not good!");
                    } else {
                        Timber.e("Passphrase is different than null and default.");
                    }
                    Timber.e("Exception in unlockDatabase1: " + e.toString());
                    // Stores the restored passphrase and returns without opening. The next
                    // unlockDatabase call opens with it, and if that fails too, the set flag sends
                    // it down the delete path instead.
                    savePassPhraseInPrefs(restoredPassphrase);
                    passwordReset = true;
                    return;
                }
            } else {
                Timber.e("Exception in unlockDatabase1. Not an error bullshit: " + e.toString());
            }
            Timber.e("Exception in unlockDatabase1. We have already tried to fix it once: " + e.toString());
            Timber.e(e.getMessage());
            // Closes the adapter before deleting its file. Deleting drops every stored event,
            // session and app row.
            if (mDbEventsAdapter.isOpen()) {
                mDbEventsAdapter.close();
            }
            mDbEventsAdapter.deleteDb();
            // Keys the next database with a fresh random passphrase in preferences and file. This
            // method does not reopen; the next unlockDatabase call opens with the new passphrase.
            createAndStorePassphrase(mContext);
        } catch (Exception e) {
            e.getMessage().equals("not an error");
            // Exceptions other than SQLException are only logged, and the database stays as it
            // was.
            Timber.e("Exception in unlockDatabase2: " + e.toString());
        }
    }

    private void createAndStorePassphrase(Context context) {
        // Twenty random characters from CryptoUtils become the new passphrase.
        String randomString = CryptoUtils.getInstance(context).getRandomString(20);
        // Preferences are written before the file, and getPassphrase reads only preferences, so
        // opening works even when the file write below fails and is only logged.
        savePassPhraseInPrefs(randomString);
        savePassPhraseToFile(context, randomString);
        // A newly created passphrase starts a fresh cycle in which a restore from file may be
        // tried again.
        passwordReset = false;
    }

    private String restorePass(Context context) {
        String passphrase = null;
        // Looks up the username the same way savePassPhraseToFile does, so both pass the same
        // first argument to CryptoUtils as long as the stored username has not changed between
        // saving and restoring; "default" is used when none is stored.
        String username = context.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE).getString(PreferencesNames.getUsername(), "default");
        // try-with-resources closes the reader chain and the stream even when reading or
        // decrypting throws.
        try (FileInputStream fileInputStream = context.openFileInput(".test");
             InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            // Only the first line of the private file is read, matching the single encrypted
            // string savePassPhraseToFile writes.
            passphrase = bufferedReader.readLine();
            passphrase = CryptoUtils.decrypt(username, passphrase);
        } catch (IOException e) {
            Timber.e(e.getMessage());
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
        // Null when the file cannot be opened or read; unlockDatabase treats null or empty as
        // nothing to restore.
        return passphrase;
    }

    private void savePassPhraseToFile(Context context, String passphrase) {
        String username = context.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE).getString(PreferencesNames.getUsername(), "default");
        try {
            // MODE_PRIVATE overwrites any earlier content, so the file holds only the latest
            // passphrase.
            FileOutputStream fileOutputStream = context.openFileOutput(".test", Context.MODE_PRIVATE);
            // getBytes uses the platform charset, the same one the InputStreamReader in
            // restorePass decodes with.
            fileOutputStream.write(CryptoUtils.encrypt(username, passphrase).getBytes());
            fileOutputStream.close();
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
    }

    private void savePassPhraseInPrefs(String passphrase) {
        // apply updates the in-memory preferences at once and writes to disk later, so a
        // getPassphrase call right after already sees the new value.
        preferences.edit().putString(PreferencesNames.getPassphrase(), passphrase).apply();
    }

    // This reports false when migration throws, as when it fails.
    private Callable<Boolean> migrateDb() {
        // Unlike the other callables this one does not call unlockDatabase; it gives the stored
        // passphrase, or the placeholder, straight to the adapter's migration.
        return () -> {
            try {
                Timber.d("Trying to migrate");
                return mDbEventsAdapter.migrateDb(getPassphrase());
            } catch (Exception e) {
                Timber.e("Exception in removeEvents: " + e.getMessage());
            }
            return false;
        };
    }

    // The public methods below all follow this shape: RxUtil wraps the callable, and subscribeOn
    // makes its subscription, and so the callable's body, run on the single database thread.
    public Observable<Boolean> migrateDbObservable() {
        return RxUtil.makeObservableFromCallable(migrateDb())
                .subscribeOn(getScheduler());
    }

    // The placeholder is returned when no passphrase is stored, as for a database made before
    // unlockDatabase stored one for each new database. unlockDatabase checks for this exact string
    // when it logs.
    private String getPassphrase() {
        return preferences.
                getString(PreferencesNames.getPassphrase(), "default-passphrase-placeholder");
    }

    private Callable<Long> createEventFromArrayList(final long time, final ArrayList arrayList, final int eventType) {
        return () -> {
            unlockDatabase();
            long eventId = 0;
            try {
                // The list is stored as Gson JSON text, so a list holding "a" and 1 becomes
                // ["a",1]. Returns the adapter's id, or 0 when the insert throws.
                eventId = mDbEventsAdapter.createEvent(time, GSON.toJson(arrayList), eventType);
            } catch (Exception e) {
                Timber.e("Exception in createEventFromArrayList: " + e.getMessage());
            }
            return eventId;
        };
    }

    public Observable<Long> createEventFromArrayListObservable(long time, ArrayList arrayList, int eventType) {
        return RxUtil.makeObservableFromCallable(createEventFromArrayList(time, arrayList, eventType))
                .subscribeOn(getScheduler());
    }

    private Callable<Long> createEventsFromArrayListList(List<MenthalEvent> menthalEventList) {
        return () -> {
            unlockDatabase();
            long result = 0;
            try {
                // Returns whatever the adapter reports for the list, or 0 when it throws.
                result = mDbEventsAdapter.createEventsFromList(menthalEventList);
            } catch (Exception e) {
                Timber.e("Exception in createEventsFromArrayListList: " + e.getMessage());
            }
            return result;
        };
    }

    public Observable<Long> createEventsFromArrayListListObservable(List<MenthalEvent> list) {
        return RxUtil.makeObservableFromCallable(createEventsFromArrayListList(list))
                .subscribeOn(getScheduler());
    }

    private Callable<List<MenthalEvent>> getTopNEvents(final int size, final long fromTimestamp) {
        return () -> {
            unlockDatabase();
            List<MenthalEvent> events = new ArrayList<>();
            long[] ids;
            Cursor cursor = null;
            try {
                // size and fromTimestamp are passed unchanged to the adapter, which decides
                // ordering and filtering.
                cursor = mDbEventsAdapter.getTopNEvents(size, fromTimestamp);
                if (cursor.moveToFirst()) {
                    // Sized by the row count, so the index i below stays within the array for
                    // every row.
                    ids = new long[cursor.getCount()];
                    // Column positions are looked up once, before the loop, and must match the
                    // adapter's column names; a missing name gives -1.
                    int idIndex = cursor.getColumnIndex("id");
                    int timeIndex = cursor.getColumnIndex("time");
                    int dataIndex = cursor.getColumnIndex("data");
                    int typeIndex = cursor.getColumnIndex("event_type");
                    int i = 0;
                    do {
                        MenthalEvent menthalEvent = new MenthalEvent(cursor.getLong(idIndex), cursor.getLong(timeIndex), cursor.getString(dataIndex), cursor.getInt(typeIndex));
                        events.add(menthalEvent);
                        ids[i] = menthalEvent.getId();
                        ++i;
                    } while (cursor.moveToNext());
                    // Each returned event is marked blocked through the adapter, once all rows
                    // have been read. If reading throws partway, the rows read so far are still
                    // returned but none are blocked.
                    mDbEventsAdapter.blockEvents(ids);
                }
            } catch (Exception e) {
                Timber.e("Exception in getTopNEvents: %s", e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return events;
        };
    }

    public Observable<List<MenthalEvent>> getTopNEventsObservable(int size, long fromTimestamp) {
        return RxUtil.makeObservableFromCallable(getTopNEvents(size, fromTimestamp))
                .subscribeOn(getScheduler());
    }

    private Callable<List<MenthalEvent>> getLastNEvents(final int size, final int eventType) {
        return () -> {
            unlockDatabase();
            List<MenthalEvent> events = new ArrayList<>();
            Cursor cursor = null;
            try {
                // Reads the same columns as getTopNEvents, but leaves the events unblocked, so
                // calling it does not change stored state.
                cursor = mDbEventsAdapter.getLastNEvents(size, eventType);
                if (cursor.moveToFirst()) {
                    int idIndex = cursor.getColumnIndex("id");
                    int timeIndex = cursor.getColumnIndex("time");
                    int dataIndex = cursor.getColumnIndex("data");
                    int typeIndex = cursor.getColumnIndex("event_type");
                    do {
                        events.add(new MenthalEvent(cursor.getLong(idIndex), cursor.getLong(timeIndex), cursor.getString(dataIndex), cursor.getInt(typeIndex)));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Timber.e("Exception in getLastNEvents: %s", e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return events;
        };
    }

    public Observable<List<MenthalEvent>> getLastNEventsObservable(int size, int eventType) {
        return RxUtil.makeObservableFromCallable(getLastNEvents(size, eventType))
                .subscribeOn(getScheduler());
    }

    private Callable<List<MenthalEvent>> getEventsWithTimeConstraint(final ArrayList<String> eventTypes, final long beginTimeInterval, final long endTimeInterval) {
        return () -> {
            unlockDatabase();
            List<MenthalEvent> events = new ArrayList<>();
            long[] ids;
            Cursor cursor = null;
            try {
                Timber.d("run query");
                // Event types go to the adapter as strings; begin and end are passed unchanged.
                cursor = mDbEventsAdapter.getEventsWithTimeConstraint(eventTypes, beginTimeInterval, endTimeInterval);
                Timber.d("cursor rows count: %s", cursor.getCount());
                if (cursor.moveToFirst()) {
                    ids = new long[cursor.getCount()];
                    int idIndex = cursor.getColumnIndex("id");
                    int timeIndex = cursor.getColumnIndex("time");
                    int dataIndex = cursor.getColumnIndex("data");
                    int typeIndex = cursor.getColumnIndex("event_type");
                    int i = 0;
                    do {
                        MenthalEvent menthalEvent = new MenthalEvent(cursor.getLong(idIndex), cursor.getLong(timeIndex), cursor.getString(dataIndex), cursor.getInt(typeIndex));
                        events.add(menthalEvent);
                        ids[i] = menthalEvent.getId();
                        ++i;
                    } while (cursor.moveToNext());
                    // Like getTopNEvents, marks every returned event blocked once all rows are
                    // read, and blocks none if reading throws first.
                    mDbEventsAdapter.blockEvents(ids);
                }
            } catch (Exception e) {
                Timber.e("Exception in getAllEvents: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return events;
        };
    }

    public Observable<List<MenthalEvent>> getEventsWithTimeConstraintObservable(ArrayList<String> eventTypes, long beginTimeInterval, long endTimeInterval) {
        Timber.d("getEventsWithTimeConstraintObservable");
        return RxUtil.makeObservableFromCallable(getEventsWithTimeConstraint(eventTypes, beginTimeInterval, endTimeInterval))
                .subscribeOn(getScheduler());
    }

    private Callable<Boolean> blockEvents(final long[] keySet, final long block) {
        return () -> {
            unlockDatabase();
            try {
                // The block value is passed through unchanged for every id in keySet.
                mDbEventsAdapter.setBlockEvents(keySet, block);
            } catch (Exception e) {
                Timber.e("Exception in blockEvents: %s", e.getMessage());
            }
            // Returns true whether or not the adapter call threw; failures show only in the log.
            return true;
        };
    }

    public Observable<Boolean> blockEventsObservable(long[] keySet, long block) {
        return RxUtil.makeObservableFromCallable(blockEvents(keySet, block))
                .subscribeOn(getScheduler());
    }

    private Callable<Boolean> removeAllBlocks() {
        return () -> {
            unlockDatabase();
            try {
                // Clears blocks through the adapter, and returns true even when that throws.
                mDbEventsAdapter.removeAllBlocks();
            } catch (Exception e) {
                Timber.e("Exception in removeAllBlocks: " + e.getMessage());
            }
            return true;
        };
    }

    public Observable<Boolean> removeAllBlocksObservable() {
        return RxUtil.makeObservableFromCallable(removeAllBlocks())
                .subscribeOn(getScheduler());
    }

    private Callable<Boolean> invalidate(final long[] keySet) {
        return () -> {
            unlockDatabase();
            try {
                // Invalidates one id at a time; an exception stops the loop, so ids before the
                // failing one stay invalidated and later ones are untouched.
                for (long id : keySet) {
                    mDbEventsAdapter.invalidateEvent(id);
                }
            } catch (Exception e) {
                Timber.e("Exception in invalidate: " + e.getMessage());
            }
            return true;
        };
    }

    public Observable<Boolean> invalidateObservable(long[] keySet) {
        return RxUtil.makeObservableFromCallable(invalidate(keySet))
                .subscribeOn(getScheduler());
    }

    private Callable<Integer> getEventsCount() {
        return () -> {
            unlockDatabase();
            // There is no catch here, so an adapter exception leaves call() and reaches the
            // Observable that RxUtil built.
            return mDbEventsAdapter.getEventsCount();
        };
    }

    public Observable<Integer> getEventsCountObservable() {
        return RxUtil.makeObservableFromCallable(getEventsCount())
                .subscribeOn(getScheduler());
    }

    private Callable<Long> getFirstEventTimestamp() {
        return () -> {
            Cursor cursor = null;
            unlockDatabase();
            // Defaults to the current time, which is what is returned when the table is empty or
            // the query throws.
            long firstEventTime = System.currentTimeMillis();
            try {
                // Takes the first row from the single-argument overload of the adapter's
                // getTopNEvents and reads only its time column.
                cursor = mDbEventsAdapter.getTopNEvents(1);
                if (cursor.moveToFirst()) {
                    firstEventTime = cursor.getLong(cursor.getColumnIndex("time"));
                }

            } catch (Exception e) {
                Timber.e("Exception in getFirstEventTimestamp: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return firstEventTime;
        };
    }

    public Observable<Long> getFirstEventTimestampObservable() {
        return RxUtil.makeObservableFromCallable(getFirstEventTimestamp())
                .subscribeOn(getScheduler());
    }

    private Callable<Boolean> addCachedEvent(final CachedEvent cachedEvent) {
        return () -> {
            unlockDatabase();
            try {
                // Returns true even if the adapter call throws.
                mDbEventsAdapter.addCachedEvent(cachedEvent);
            } catch (Exception e) {
                Timber.e("Exception in addCachedEvent: " + e.getMessage());
            }
            return true;
        };
    }

    public Observable<Boolean> addCachedEventObservable(CachedEvent cachedEvent) {
        return RxUtil.makeObservableFromCallable(addCachedEvent(cachedEvent))
                .subscribeOn(getScheduler());
    }

    private Callable<Boolean> addCachedEventsList(final List<CachedEvent> events) {
        return () -> {
            unlockDatabase();
            try {
                // Hands the whole list to the adapter in one call; a failure is logged and true is
                // still returned.
                mDbEventsAdapter.addCachedEventsList(events);
            } catch (Exception e) {
                Timber.e("Exception in addCachedEventsList: " + e.getMessage());
            }
            return true;
        };
    }

    public Observable<Boolean> addCachedEventsListObservable(final List<CachedEvent> events) {
        return RxUtil.makeObservableFromCallable(addCachedEventsList(events))
                .subscribeOn(getScheduler());
    }

    private Callable<Boolean> updateOrAddCachedEvent(final CachedEvent cachedEvent) {
        return () -> {
            unlockDatabase();
            try {
                // Delegates the choice between updating and inserting to the adapter;
                // incrementOrAddCachedEvent and saveMscore reuse this callable directly.
                mDbEventsAdapter.updateOrAddCachedEvent(cachedEvent);
            } catch (Exception e) {
                Timber.e("Exception in updateOrAddCachedEvent: " + e.getMessage());
            }
            return true;
        };
    }

    public Observable<Boolean> updateOrAddCachedEventObservable(CachedEvent cachedEvent) {
        return RxUtil.makeObservableFromCallable(updateOrAddCachedEvent(cachedEvent))
                .subscribeOn(getScheduler());
    }

    private Callable<Boolean> incrementOrAddCachedEvent(final CachedEvent event) {
        return () -> {
            unlockDatabase();
            // The single event type is wrapped as a one-element string array, the form
            // getCachedEventsWithTimeConstraint expects.
            String type[] = new String[]{String.valueOf(event.getEvent_type())};
            try {
                // Calls the query callable directly on this thread, since it is already running on
                // the database thread; the inner unlockDatabase returns at once because the
                // database is open. The search covers the event's source and type from the event's
                // time up to now.
                List<CachedEvent> eventsList = getCachedEventsWithTimeConstraint(event.getSource(), type, event.getTime(), System.currentTimeMillis()).call();
                if (eventsList.size() > 0) {
                    Timber.d("Id of event: " + eventsList.get(0).getId() + " event type: " + eventsList.get(0).getEvent_type() + " old value: " + eventsList.get(0).getValue());
                    // The first matching row's value must parse as an int; a stored "4" is written
                    // back as "5". A non-numeric value throws NumberFormatException, which is
                    // logged, and nothing is written.
                    int val = Integer.valueOf(eventsList.get(0).getValue());
                    // Copies source, type, time and descr from the found row and changes only the
                    // value.
                    CachedEvent newEvent = new CachedEvent(eventsList.get(0).getSource(), eventsList.get(0).getEvent_type(), eventsList.get(0).getTime(), String.valueOf(val + 1), eventsList.get(0).getDescr());
                    updateOrAddCachedEvent(newEvent).call();
                } else {
                    Timber.d("Adding the event with type: " + event.getEvent_type() + " and value: " + event.getValue());
                    // With no matching row the given event is stored as it is, with its own
                    // starting value.
                    updateOrAddCachedEvent(event).call();
                }
            } catch (Exception e) {
                Timber.e("Exception in incrementOrAddCachedEvent:  " + e.getMessage());
            }
            return true;
        };
    }

    public Observable<Boolean> incrementOrAddCachedEventObservable(CachedEvent event) {
        return RxUtil.makeObservableFromCallable(incrementOrAddCachedEvent(event))
                .subscribeOn(getScheduler());
    }

    private Callable<List<CachedEvent>> getCachedEventsWithTimeConstraint(final int source, final String[] eventTypes, final long beginTimeInterval, final long endTimeInterval) {
        return () -> {
            unlockDatabase();
            List<CachedEvent> events = new ArrayList<>();
            Cursor cursor = null;
            try {
                Timber.d("run query");
                // Source, types and both time bounds are passed to the adapter, which does the
                // filtering.
                cursor = mDbEventsAdapter.getCachedEventsWithTimeConstraint(source, eventTypes, beginTimeInterval, endTimeInterval);
                Timber.d("cursor rows count: %s", cursor.getCount());
                if (cursor.moveToFirst()) {
                    int idIndex = cursor.getColumnIndex("id");
                    int timeIndex = cursor.getColumnIndex("time");
                    int descrIndex = cursor.getColumnIndex("descr");
                    int typeIndex = cursor.getColumnIndex("event_type");
                    int sourceIndex = cursor.getColumnIndex("source");
                    int valueIndex = cursor.getColumnIndex("value");
                    do {
                        // Builds each CachedEvent from six named columns; id and time are read as
                        // long, source and type as int.
                        events.add(new CachedEvent(cursor.getLong(idIndex), cursor.getInt(sourceIndex), cursor.getInt(typeIndex), cursor.getLong(timeIndex), cursor.getString(valueIndex), cursor.getString(descrIndex)));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Timber.e("Exception in getCachedEventsWithTimeConstraint: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return events;
        };
    }

    public Observable<List<CachedEvent>> getCachedEventsWithTimeConstraintObservable(int source, String[] eventTypes, long beginTimeInterval, long endTimeInterval) {
        Timber.d("getCachedEventsWithTimeConstraintObservable");
        return RxUtil.makeObservableFromCallable(getCachedEventsWithTimeConstraint(source, eventTypes, beginTimeInterval, endTimeInterval))
                .subscribeOn(getScheduler());
    }

    private Callable<Boolean> addCurrentAppSession(final AppSession appSession) {
        return () -> {
            unlockDatabase();
            try {
                // Returns true even if the adapter call throws.
                mDbEventsAdapter.addCurrentAppSession(appSession);
            } catch (Exception e) {
                Timber.e("Exception in addCurrentAppSession: " + e.getMessage());
            }
            return true;
        };
    }

    public Observable<Boolean> addCurrentAppSessionObservable(AppSession appSession) {
        return RxUtil.makeObservableFromCallable(addCurrentAppSession(appSession))
                .subscribeOn(getScheduler());
    }

    private Callable<Boolean> addCurrentAppSessionsList(final List<AppSession> appSessions) {
        return () -> {
            unlockDatabase();
            try {
                // Adds the whole list in one adapter call, and returns true even if that throws.
                mDbEventsAdapter.addCurrentAppSessionsList(appSessions);
            } catch (Exception e) {
                Timber.e("Exception in addCurrentAppSession: " + e.getMessage());
            }
            return true;
        };
    }

    public Observable<Boolean> addCurrentAppSessionsListObservable(final List<AppSession> appSessions) {
        return RxUtil.makeObservableFromCallable(addCurrentAppSessionsList(appSessions))
                .subscribeOn(getScheduler());
    }

    // Aggregates day by day backwards from the given day, at most 31 days and not past the oldest session
    private Callable<Boolean> makeAggregationsForTimePeriod(final long timestamp) {
        return () -> {
            unlockDatabase();
            // Day bounds are built at local midnight from year, month and day, so the hour of the
            // given timestamp is dropped.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            GregorianCalendar fromDay = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            GregorianCalendar toDay = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // For a timestamp at 15:00 on day D, the first window runs from midnight of D-1 to
            // midnight of D.
            fromDay.add(Calendar.DATE, -1);
            // Called directly on this thread; with no sessions or on error it returns now, so for
            // a timestamp on the current day the loop runs zero times.
            long oldestSessionTime = getOldestSession().call();
            int i = 0;
            while (oldestSessionTime < toDay.getTimeInMillis()) {
                // i runs from 0 to 30, giving at most 31 windows.
                if (i > 30) {
                    break;
                }
                // Aggregates the window [fromDay, toDay); its boolean result is not checked, so
                // the loop goes on after a failed day.
                makeAggregations(fromDay.getTimeInMillis(), toDay.getTimeInMillis()).call();
                // Shifting both bounds with Calendar.DATE keeps them at local midnight across
                // daylight-saving changes, where subtracting a fixed 24 hours would drift.
                fromDay.add(Calendar.DATE, -1);
                toDay.add(Calendar.DATE, -1);
                i++;
            }
            if (i > 0) {
                // Posted only when at least one day was aggregated.
                EventBus.getDefault().post(new NewLimitsEvent());
            }
            return true;
        };
    }

    public Observable<Boolean> makeAggregationsForTimePeriodObservable(final long timestamp) {
        return RxUtil.makeObservableFromCallable(makeAggregationsForTimePeriod(timestamp))
                .subscribeOn(getScheduler());
    }

    private Callable<Boolean> saveMscore(final long time) {
        return () -> {
            unlockDatabase();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            // Local midnight of the given day ends the window, and the window starts one calendar
            // day earlier.
            GregorianCalendar gregorianCalendar = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            long windowEnd = gregorianCalendar.getTimeInMillis();
            gregorianCalendar.add(Calendar.DATE, -1);
            long windowStart = gregorianCalendar.getTimeInMillis();
            Cursor cursor = null;
            int appUsage = 0;
            int screenOnCount = 0;
            int callCount = 0;
            int smsCount = 0;
            try {
                // Takes column index 1 of the first row from the adapter's per-day usage query for
                // source 10, the same position getAppUsagePerDay reads usage from.
                cursor = mDbEventsAdapter.getAppUsagePerDay(10, 0, windowStart, windowEnd);
                if (cursor.moveToFirst()) {
                    appUsage = cursor.getInt(1);
                }
            } catch (Exception e) {
                Timber.e("Exception in saveMscore0: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                    // Nulling after close keeps the next finally from closing this cursor a second
                    // time if the next query throws before it assigns a new one.
                    cursor = null;
                }
            }
            // Each of the three reads has its own try, so one failing leaves only its own count at
            // 0 and the score is still computed.
            try {
                cursor = mDbEventsAdapter.getCachedEventsWithTimeConstraint(10, new String[]{String.valueOf(1005)}, windowStart, windowEnd);
                if (cursor.moveToFirst()) {
                    // The cached value is stored as text and parsed back into an int here.
                    screenOnCount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("value")));
                }
            } catch (Exception e) {
                Timber.e("Exception in saveMscore1: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
            try {
                cursor = mDbEventsAdapter.getAggregatedContactsByGranularity(0);
                if(cursor.moveToFirst()){
                    // Both counts come from fixed positions in the first row: index 5 for smsCount
                    // and index 4 for callCount.
                    smsCount = cursor.getInt(5);
                    callCount = cursor.getInt(4);
                }
            } catch (Exception e) {
                Timber.e("Exception in saveMscore2: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            float score = ScoreUtils.calculateScore(appUsage, callCount, smsCount, screenOnCount);
            // Stores the score as text with source 0, type 1099, the window start as its time, and
            // the literal string "null" as descr. Through updateOrAddCachedEvent, a second run for
            // the same day goes to the adapter's update-or-add path.
            updateOrAddCachedEvent(new CachedEvent(0, 1099, windowStart, String.valueOf(score), "null")).call();
            return true;
        };
    }

    public Observable<Boolean> saveMscoreObservable(long time) {
        return RxUtil.makeObservableFromCallable(saveMscore(time))
                .subscribeOn(getScheduler());
    }

    private Callable<Long> getOldestSession() {
        return () -> {
            unlockDatabase();
            // Defaults to now, which makes the aggregation loop run no windows when there are no
            // sessions or the query throws.
            long oldestSessionTime = System.currentTimeMillis();
            Cursor cursor = null;
            try {
                cursor = mDbEventsAdapter.getOldestSession();
                if (cursor.moveToFirst()) {
                    oldestSessionTime = cursor.getLong(cursor.getColumnIndex("time"));
                }
            } catch (Exception e) {
                Timber.e("Exception in getOldestSession");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return oldestSessionTime;
        };
    }

    private Callable<Boolean> makeAggregations(final long fromTimestamp, final long toTimestamp) {
        return () -> {
            unlockDatabase();
            List<AppUsageCount> appUsageCounts = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = mDbEventsAdapter.makeAggregations(fromTimestamp, toTimestamp);
                if (cursor.moveToFirst()) {
                    // Reads the summed duration, app reference id and summed count per row, as
                    // named by the adapter's aggregation query.
                    int durationIndex = cursor.getColumnIndex("sumApps");
                    int appIdIndex = cursor.getColumnIndex("ref_id");
                    int countIndex = cursor.getColumnIndex("sumAppCount");
                    do {
                        int duration = cursor.getInt(durationIndex);
                        long appId = cursor.getLong(appIdIndex);
                        int count = cursor.getInt(countIndex);
                        // Each aggregate gets id 0 and is stamped with the window start, so one
                        // day's rows share fromTimestamp.
                        AppUsageCount appUsageCount = new AppUsageCount(0, duration, appId, count, fromTimestamp);
                        appUsageCounts.add(appUsageCount);
                        Timber.d("appUsage aPPid:" + appId + " count: " + count + " duration: " + duration);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Timber.e("Exception in makeAggregations 1: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            try {
                // The list is stored even when the read above failed, in which case it is empty.
                if (mDbEventsAdapter.addInternalAppSessionsList(appUsageCounts)) {
                    Calendar calendar = Calendar.getInstance();
                    GregorianCalendar currentGregorianCalendar = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    // Builds the cutoff as local midnight four days before today.
                    currentGregorianCalendar.add(Calendar.DATE, -4);
                    // Raw sessions are deleted only when both bounds are before the cutoff. With
                    // today's midnight T, a window ending at T minus 4 days is kept because its
                    // end equals the cutoff, while one ending at T minus 5 days is removed. The
                    // method returns false when the removal reports failure.
                    if ((fromTimestamp < currentGregorianCalendar.getTimeInMillis() && toTimestamp < currentGregorianCalendar.getTimeInMillis()) && !mDbEventsAdapter.removeAppSessions(fromTimestamp, toTimestamp)) {
                        return false;
                    }
                    return true;
                }
                // False when the adapter reports the aggregates were not stored; no sessions are
                // removed then.
                return false;
            } catch (Exception e) {
                Timber.e("Exception in makeAggregations 2: " + e.getMessage());
            }
            return true;
        };
    }

    private Callable<Boolean> removeAppSessions(final long fromTimestamp, final long toTimestamp) {
        return () -> {
            unlockDatabase();
            try {
                // Returns false only when the adapter reports failure; an exception is logged and
                // the method returns true.
                if (!mDbEventsAdapter.removeAppSessions(fromTimestamp, toTimestamp)) {
                    return false;
                }
            } catch (Exception e) {
                Timber.e("Exception in removeAppSessions : %s ", e.getMessage());
            }
            return true;
        };
    }

    public Observable<Boolean> removeAppSessionsObservable(long fromTimestamp, long toTimestamp) {
        return RxUtil.makeObservableFromCallable(removeAppSessions(fromTimestamp, toTimestamp))
                .subscribeOn(getScheduler());
    }

    private Callable<App> getSingleAppUsageWithLimit(final String packageName) {
        return () -> {
            unlockDatabase();
            Cursor cursor = null;
            // Stays null when the package has no row or the query throws, so the emitted value can
            // be null.
            App app = null;
            try {
                cursor = mDbEventsAdapter.getSingleAppUsageWithLimit(packageName);
                if (cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex("app_name");
                    int useLimitIndex = cursor.getColumnIndex("use_limit");
                    int usageIndex = cursor.getColumnIndex("sumApps");
                    // Builds the App from the given package name rather than a column, with type
                    // "app".
                    app = new App(packageName, cursor.getString(nameIndex), "app", cursor.getInt(usageIndex), cursor.getInt(useLimitIndex));
                }
            } catch (Exception e) {
                Timber.e(e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return app;
        };
    }

    public Observable<App> getSingleAppUsageWithLimitObservable(String packageName) {
        return RxUtil.makeObservableFromCallable(getSingleAppUsageWithLimit(packageName))
                .subscribeOn(getScheduler());
    }

    private Callable<List<App>> getCurrentAppUsageWithAppsUseLimit() {
        return () -> {
            unlockDatabase();
            List<App> apps = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = mDbEventsAdapter.getCurrentAppUsageWithAppsUseLimit();
                if (cursor.moveToFirst()) {
                    int idIndex = cursor.getColumnIndex("id");
                    int packageIndex = cursor.getColumnIndex("package_name");
                    int nameIndex = cursor.getColumnIndex("app_name");
                    int useLimitIndex = cursor.getColumnIndex("use_limit");
                    int usageIndex = cursor.getColumnIndex("sumApps");
                    do {
                        // Each App carries the summed usage and its use limit; type is always
                        // "app".
                        apps.add(new App(cursor.getLong(idIndex), cursor.getString(packageIndex), cursor.getString(nameIndex), "app", cursor.getInt(usageIndex), cursor.getInt(useLimitIndex)));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Timber.e("Exception in getCurrentAppUsageWithAppsUseLimit: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return apps;
        };
    }

    public Observable<List<App>> getCurrentAppUsageWithAppsUseLimitObservable() {
        return RxUtil.makeObservableFromCallable(getCurrentAppUsageWithAppsUseLimit())
                .subscribeOn(getScheduler());
    }

    private Callable<Boolean> addCachedAppSessionsList(final List<CachedAppSession> cachedAppSessions) {
        return () -> {
            unlockDatabase();
            try {
                // Goes to the adapter's addAppSessionsList, the same table-level call used for
                // cached app sessions.
                mDbEventsAdapter.addAppSessionsList(cachedAppSessions);
            } catch (Exception e) {
                Timber.e("Exception in addCachedAppSessionsList: " + e.getMessage());
            }
            return true;
        };
    }

    public Observable<Boolean> addCachedAppSessionsListObservable(final List<CachedAppSession> cachedAppSessions) {
        return RxUtil.makeObservableFromCallable(addCachedAppSessionsList(cachedAppSessions))
                .subscribeOn(getScheduler());
    }

    private Callable<Boolean> removeCachedAppSessions(final long fromTimestamp, final long toTimestamp) {
        return () -> {
            unlockDatabase();
            try {
                // Returns false only when the adapter reports failure; an exception is logged and
                // true is returned.
                if (!mDbEventsAdapter.removeCachedAppSessions(fromTimestamp, toTimestamp)) {
                    return false;
                }
            } catch (Exception e) {
                Timber.e("Exception in removeCachedAppSessions : %s ", e.getMessage());
            }
            return true;
        };
    }

    public Observable<Boolean> removeCachedAppSessionsObservable(long fromTimestamp, long toTimestamp) {
        return RxUtil.makeObservableFromCallable(removeCachedAppSessions(fromTimestamp, toTimestamp))
                .subscribeOn(getScheduler());
    }

    private Callable<List<CachedAppSession>> getCurrentAppSessionsWithTimeConstraint(final int orderByFlag, final int filtered, final int limit, final long beginTimeInterval) {
        return () -> {
            unlockDatabase();
            List<CachedAppSession> sessions = new ArrayList<>();
            Cursor cursor = null;
            try {
                // The adapter receives limit before filtered, in a different order from this
                // method's parameters.
                cursor = mDbEventsAdapter.getCurrentAppSessionsWithTimeConstraint(orderByFlag, limit, filtered, beginTimeInterval);
                if (cursor.moveToFirst()) {
                    int packageIndex = cursor.getColumnIndex("package_name");
                    int nameIndex = cursor.getColumnIndex("app_name");
                    // These column names must match the adapter query's result names exactly, or
                    // getColumnIndex returns -1.
                    int durationIndex = cursor.getColumnIndex("SUM(app_dur)");
                    int countIndex = cursor.getColumnIndex("APP_COUNT");
                    do {
                        // Each session is tagged with source 10 and with beginTimeInterval as its
                        // time rather than a per-row time.
                        sessions.add(new CachedAppSession(10, beginTimeInterval, cursor.getInt(durationIndex), cursor.getString(nameIndex), cursor.getString(packageIndex), cursor.getInt(countIndex), "app"));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Timber.e("Exception in getCurrentAppSessionsWithTimeConstraint: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return sessions;
        };
    }

    public Observable<List<CachedAppSession>> getCurrentAppSessionsWithTimeConstraintObservable(int orderByFlag, int filtered, int limit, long beginTimeInterval) {
        return RxUtil.makeObservableFromCallable(getCurrentAppSessionsWithTimeConstraint(orderByFlag, filtered, limit, beginTimeInterval))
                .subscribeOn(getScheduler());
    }

    private Callable<List<AppSession>> getCurrentAppSessionsWithBeginTime(final long beginTime) {
        return () -> {
            unlockDatabase();
            List<AppSession> sessions = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = mDbEventsAdapter.getCurrentAppSessionsWithBeginTime(beginTime);
                if (cursor.moveToFirst()) {
                    int packageIndex = cursor.getColumnIndex("package_name");
                    int nameIndex = cursor.getColumnIndex("app_name");
                    int timeIndex = cursor.getColumnIndex("time");
                    int durationIndex = cursor.getColumnIndex("app_dur");
                    do {
                        // Builds one AppSession per row with its own start time and duration.
                        sessions.add(new AppSession(cursor.getLong(timeIndex), cursor.getInt(durationIndex), cursor.getString(packageIndex), cursor.getString(nameIndex)));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Timber.e("Exception in getCurrentAppSessionsWithBeginTime: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return sessions;
        };
    }

    public Observable<List<AppSession>> getCurrentAppSessionsWithBeginTimeObservable(long beginTime) {
        return RxUtil.makeObservableFromCallable(getCurrentAppSessionsWithBeginTime(beginTime))
                .subscribeOn(getScheduler());
    }

    private Callable<List<CachedAppSession>> getAppSessionsWithTimeConstraint(final int orderByFlag, final int source, final int filtered, final int limit, final long beginTimeInterval, final long endTimeInterval) {
        return () -> {
            unlockDatabase();
            List<CachedAppSession> sessions = new ArrayList<>();
            Cursor cursor = null;
            try {
                Timber.d("run query");
                // All six arguments are passed in this method's own order.
                cursor = mDbEventsAdapter.getAppSessionsWithTimeConstraint(orderByFlag, source, filtered, limit, beginTimeInterval, endTimeInterval);
                Timber.d("got results count: %s", cursor.getCount());
                if (cursor.moveToFirst()) {
                    int packageIndex = cursor.getColumnIndex("package_name");
                    int nameIndex = cursor.getColumnIndex("app_name");
                    int durationIndex = cursor.getColumnIndex("SUM(app_dur)");
                    int countIndex = cursor.getColumnIndex("SUM(app_count)");
                    do {
                        // The caller's source and beginTimeInterval are stamped on every session,
                        // with summed duration and count per package.
                        sessions.add(new CachedAppSession(source, beginTimeInterval, cursor.getInt(durationIndex), cursor.getString(nameIndex), cursor.getString(packageIndex), cursor.getInt(countIndex), "app"));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Timber.e("Exception in getAppSessionsWithTimeConstraint: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return sessions;
        };
    }

    public Observable<List<CachedAppSession>> getAppSessionsWithTimeConstraintObservable(int orderByFlag, int source, int filtered, int limit, long beginTimeInterval, long endTimeInterval) {
        return RxUtil.makeObservableFromCallable(getAppSessionsWithTimeConstraint(orderByFlag, source, filtered, limit, beginTimeInterval, endTimeInterval))
                .subscribeOn(getScheduler());
    }

    private Callable<List<CachedAppSession>> getCurrentAppUsagePerDay(final int filtered, final long time) {
        return () -> {
            unlockDatabase();
            List<CachedAppSession> sessions = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = mDbEventsAdapter.getCurrentAppUsagePerDay(filtered, time);
                if (cursor.moveToFirst()) {
                    cursor.getColumnIndex("time");
                    do {
                        // Reads usage from column 0 and stamps each entry with the current time,
                        // not a stored time.
                        sessions.add(new CachedAppSession(System.currentTimeMillis(), cursor.getInt(0)));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Timber.e("Exception in getCurrentAppUsagePerDay: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return sessions;
        };
    }

    public Observable<List<CachedAppSession>> getCurrentAppUsagePerDayObservable(int filtered, long time) {
        return RxUtil.makeObservableFromCallable(getCurrentAppUsagePerDay(filtered, time))
                .subscribeOn(getScheduler());
    }

    private Callable<List<CachedAppSession>> getAppUsagePerDay(final int source, final int filtered, final long beginTimeInterval, final long endTimeInterval) {
        return () -> {
            unlockDatabase();
            List<CachedAppSession> sessions = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = mDbEventsAdapter.getAppUsagePerDay(source, filtered, beginTimeInterval, endTimeInterval);
                if (cursor.moveToFirst()) {
                    int timeIndex = cursor.getColumnIndex("time");
                    do {
                        // Takes time by name and usage from column index 1, the same position
                        // saveMscore reads.
                        sessions.add(new CachedAppSession(cursor.getLong(timeIndex), cursor.getInt(1)));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Timber.e("Exception in getAppUsagePerDay: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return sessions;
        };
    }

    public Observable<List<CachedAppSession>> getAppUsagePerDayObservable(int source, int filtered, long beginTimeInterval, long endTimeInterval) {
        return RxUtil.makeObservableFromCallable(getAppUsagePerDay(source, filtered, beginTimeInterval, endTimeInterval))
                .subscribeOn(getScheduler());
    }

    private Callable<Long> getNewestCachedAppSessionTimestamp() {
        return () -> {
            Cursor cursor = null;
            unlockDatabase();
            // A fixed fallback value is returned when no cached session exists or the query
            // throws.
            long timestamp = 1356998401000L;
            try {
                cursor = mDbEventsAdapter.getNewestCachedAppSessionTimestamp();
                if (cursor.moveToFirst()) {
                    timestamp = cursor.getLong(cursor.getColumnIndex("time"));
                }
            } catch (Exception e) {
                Timber.e("Exception in getNewestCachedAppSessionTimestamp");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return timestamp;
        };
    }

    public Observable<Long> getNewestCachedAppSessionTimestampObservable() {
        return RxUtil.makeObservableFromCallable(getNewestCachedAppSessionTimestamp())
                .subscribeOn(getScheduler());
    }

    private Callable<Boolean> addAppsList(final List<App> apps) {
        return () -> {
            unlockDatabase();
            try {
                // Hands the list to the adapter in one call, and returns true even if that throws.
                mDbEventsAdapter.addAppsList(apps);
            } catch (Exception e) {
                Timber.e("Exception in addAppsList: " + e.getMessage());
            }
            return true;
        };
    }

    public Observable<Boolean> addAppsListObservable(final List<App> apps) {
        return RxUtil.makeObservableFromCallable(addAppsList(apps))
                .subscribeOn(getScheduler());
    }

    private Callable<Boolean> updateAppFilteredByPackageName(final String package_name, final int filtered) {
        return () -> {
            unlockDatabase();
            try {
                // Matches rows by package name; the filtered value is written as given.
                mDbEventsAdapter.updateAppFiltered(package_name, filtered);
            } catch (Exception e) {
                Timber.e("Exception in updateAppFilteredByPackageName: " + e.getMessage());
            }
            return true;
        };
    }

    public Observable<Boolean> updateAppFilteredByPackageNameObservable(final String packageName, final int filtered) {
        return RxUtil.makeObservableFromCallable(updateAppFilteredByPackageName(packageName, filtered))
                .subscribeOn(getScheduler());
    }

    private Callable<Boolean> updateAppUseLimitByPackageName(final String package_name, final int useLimit) {
        return () -> {
            unlockDatabase();
            try {
                // Matches rows by package name and writes the new use limit; failures are only
                // logged.
                mDbEventsAdapter.updateAppUseLimit(package_name, useLimit);
            } catch (Exception e) {
                Timber.e("Exception in updateAppUseLimitByPackageName: " + e.getMessage());
            }
            return true;
        };
    }

    public Observable<Boolean> updateAppUseLimitByPackageNameObservable(final String packageName, final int useLimit) {
        return RxUtil.makeObservableFromCallable(updateAppUseLimitByPackageName(packageName, useLimit))
                .subscribeOn(getScheduler());
    }

    private Callable<List<App>> getApps(final String type, final int filtered, final int limit) {
        return () -> {
            unlockDatabase();
            // limit sizes the list, so a negative limit throws IllegalArgumentException out of
            // call() before any query runs.
            List<App> apps = new ArrayList<>(limit);
            Cursor cursor = null;
            try {
                cursor = mDbEventsAdapter.getApps(type, filtered, limit);
                if (cursor.moveToFirst()) {
                    int idIndex = cursor.getColumnIndex("id");
                    int packageIndex = cursor.getColumnIndex("package_name");
                    int nameIndex = cursor.getColumnIndex("app_name");
                    int typeIndex = cursor.getColumnIndex("type");
                    int filteredIndex = cursor.getColumnIndex("filtered");
                    int useLimitIndex = cursor.getColumnIndex("use_limit");
                    do {
                        // Unlike the usage queries, this reads the stored type and filtered
                        // columns for each app.
                        apps.add(new App(cursor.getLong(idIndex), cursor.getString(packageIndex), cursor.getString(nameIndex), cursor.getString(typeIndex), cursor.getInt(filteredIndex), cursor.getInt(useLimitIndex)));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Timber.e("Exception in getApps: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return apps;
        };
    }

    public Observable<List<App>> getAppsObservable(final String type, final int filtered, final int limit) {
        return RxUtil.makeObservableFromCallable(getApps(type, filtered, limit))
                .subscribeOn(getScheduler());
    }

    private Callable<Boolean> doCleanup() {
        return () -> {
            unlockDatabase();
            Calendar calendar = Calendar.getInstance();
            GregorianCalendar gregorianCalendar = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            long cutoff;
            try {
                // The cutoff is local midnight 365 calendar days before today.
                gregorianCalendar.add(Calendar.DATE, -365);
                cutoff = gregorianCalendar.getTimeInMillis();
                // The three removals run in this order with the same cutoff; if one throws, the
                // later ones are skipped.
                mDbEventsAdapter.cleanEvents(cutoff);
                mDbEventsAdapter.removeOldCachedAppSessions(cutoff);
                mDbEventsAdapter.removeOldCachedEvents(cutoff);
            } catch (Exception e) {
                Timber.e("Exception in doCleanup: " + e.getMessage());
            }
            return true;
        };
    }

    public Observable<Boolean> doCleanupObservable() {
        return RxUtil.makeObservableFromCallable(doCleanup())
                .subscribeOn(getScheduler());
    }
}
