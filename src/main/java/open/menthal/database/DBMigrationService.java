/*
 * Copies rows read through CacheDbAdapter into the store behind DbRxJavaManipulator as queued
 * background work. onHandleWork picks a starting step from the command extra. Each step reads one
 * table, submits its rows in batches, and then calls the next step, so entering at one step also
 * runs every later step: events, apps, app sessions, aggregated sessions, then the score for the
 * start of today. Batch writes are subscribed without waiting, and their disposables are gathered
 * in one CompositeDisposable that onDestroy clears; the final score write blocks. Finishing the
 * aggregated-sessions step clears the migration-needed preference flag.
 */
package open.menthal.database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.JobIntentService;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import open.menthal.models.App;
import open.menthal.models.AppSession;
import open.menthal.models.CachedAppSession;
import open.menthal.models.CachedEvent;
import open.menthal.models.MenthalEvent;
import open.menthal.utils.PreferencesNames;
import open.menthal.utils.RxUtil;

import org.joda.time.DateTime;

import timber.log.Timber;

public class DBMigrationService extends JobIntentService {

    /**
     * Unique job ID for this service.
     */
    private static final int JOB_ID = 1005;

    /**
     * Every request goes under the same job ID, so they are all queued to this one service and
     * onHandleWork handles them one after another.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, DBMigrationService.class, JOB_ID, intent);
    }

    private Context mContext;
    private SharedPreferences preferences;
    /**
     * Collects the disposables of the non-blocking batch writes; onDestroy disposes any that are
     * still held.
     */
    private CompositeDisposable compositeSubscription = new CompositeDisposable();

    private CacheDbAdapter cacheDbAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // The context, preferences and adapter are fetched here, before onHandleWork runs, so
        // every step reads through the same shared adapter.
        preferences = getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
        cacheDbAdapter = CacheDbAdapter.getInstance(mContext);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (compositeSubscription.size() > 0){
            compositeSubscription.clear();
        }
    }

    private void setIsDBMigrationNeeded(boolean isDBMigrationNeeded) {
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        preferences.edit().putBoolean(PreferencesNames.getDBMigrationNeeded(), isDBMigrationNeeded).apply();
    }

    /*
     *  Service methods
     */

    private void migrateEventsToEvents(){
        // Entry point for startMigration; it starts the chain at the events step.
        migrateEventsToCachedEvents();
    }

    private void migrateEventsToCachedEvents(){
        List<MenthalEvent> menthalEvents = cacheDbAdapter.getAllMenthalEvents();
        List<CachedEvent> cachedEvents = new ArrayList<>();
        List<CachedEvent> eventsListToMigrate = new ArrayList<>();

        for (MenthalEvent event: menthalEvents){
            // Each event keeps its type, time and data; the first argument is a fixed 0 and the
            // last is an empty string.
            CachedEvent cachedEvent = new CachedEvent(0, event.getType(),
                    event.getTime(), event.getData(), "");
            cachedEvents.add(cachedEvent);
        }

        int size = cachedEvents.size();
        Timber.d(" migrateEventsToCachedEvents size: "+size);
        // Lists of more than 100 are sent in batches of 101: an entry is added, and once the batch
        // holds 101 a copy is submitted and the batch is cleared. With 250 events, batches go out
        // after the 101st and 202nd items, and the last 48 go in the remainder call.
        if (size > 100) {
            for (int i = 0; i <= size-1; i++) {
                eventsListToMigrate.add(cachedEvents.get(i));
                if (eventsListToMigrate.size() > 100) {
                    // A copy is passed because the batch is cleared right after the write is
                    // queued, and the write may not have read it yet.
                    compositeSubscription.add(DbRxJavaManipulator.getInstance().addCachedEventsListObservable(new ArrayList<>(eventsListToMigrate))
                            .observeOn(Schedulers.io())
                            .subscribe((b) -> {}, e -> RxUtil.generalErrorHandler(e)));
                    eventsListToMigrate.clear();
                }
            }

            //Do migration for rest of the list
            compositeSubscription.add(DbRxJavaManipulator.getInstance().addCachedEventsListObservable(eventsListToMigrate)
                    .observeOn(Schedulers.io())
                    .subscribe((b) -> {}, e -> RxUtil.generalErrorHandler(e)));

        } else {
            // With 100 or fewer events, including none, the whole list goes in a single call, so
            // even an empty list is submitted.
            compositeSubscription.add(DbRxJavaManipulator.getInstance().addCachedEventsListObservable(cachedEvents)
                    .observeOn(Schedulers.io())
                    .subscribe((b) -> {}, e -> RxUtil.generalErrorHandler(e)));
        }

        // Called whether or not the event writes have finished, so the reads for the next table
        // start while those writes may still be pending.
        migrateAppsToApps();
    }

    private void migrateAppsToApps() {
        List<App> apps = cacheDbAdapter.getAllApps();
        List<App> appsPortion = new ArrayList<>();
        int size = apps.size();
        Timber.d(" migrateAppsToApps size: "+size);
        // Uses the same batching as the events step: batches of 101 and then a remainder. The
        // remainder is an empty list when the size is a multiple of 101; for example, 202 apps
        // give two full batches and an empty final call.
        if (size > 100) {
            for (int i = 0; i <= size-1; i++) {
                appsPortion.add(apps.get(i));
                if (appsPortion.size() > 100) {
                    compositeSubscription.add(DbRxJavaManipulator.getInstance().addAppsListObservable(new ArrayList<>(appsPortion))
                            .observeOn(Schedulers.io())
                            .subscribe((b) -> {}, e -> RxUtil.generalErrorHandler(e)));
                    appsPortion.clear();
                }
            }
            compositeSubscription.add(DbRxJavaManipulator.getInstance().addAppsListObservable(appsPortion)
                    .observeOn(Schedulers.io())
                    .subscribe((b) -> {}, e -> RxUtil.generalErrorHandler(e)));
        } else{
            compositeSubscription.add(DbRxJavaManipulator.getInstance().addAppsListObservable(apps)
                    .observeOn(Schedulers.io())
                    .subscribe((b) -> {}, e -> RxUtil.generalErrorHandler(e)));
        }
        migrateAppSessionsToAppSessions();
    }

    private void migrateAppSessionsToAppSessions() {
        List<AppSession> appSessionList = cacheDbAdapter.getAllAppSessions();
        List<AppSession> appSessionsPortion = new ArrayList<>();
        int size = appSessionList.size();
        Timber.d(" migrateAppSessionsToAppSessions size: "+size);
        if (size > 100) {
            for (int i = 0; i <= size-1; i++) {
                appSessionsPortion.add(appSessionList.get(i));
                if (appSessionsPortion.size() > 100) {
                    compositeSubscription.add(DbRxJavaManipulator.getInstance().addCurrentAppSessionsListObservable(new ArrayList<>(appSessionsPortion))
                            .observeOn(Schedulers.io())
                            .subscribe((b) -> {}, e -> RxUtil.generalErrorHandler(e)));
                    appSessionsPortion.clear();
                }
            }
            compositeSubscription.add(DbRxJavaManipulator.getInstance().addCurrentAppSessionsListObservable(appSessionsPortion)
                    .observeOn(Schedulers.io())
                    .subscribe((b) -> {}, e -> RxUtil.generalErrorHandler(e)));
        } else {
            compositeSubscription.add(DbRxJavaManipulator.getInstance().addCurrentAppSessionsListObservable(appSessionList)
                    .observeOn(Schedulers.io())
                    .subscribe((b) -> {}, e -> RxUtil.generalErrorHandler(e)));
        }

        // Ends this step by handing over to the aggregated sessions, so a
        // migrateAppSessionsToAppSessions command also finishes the rest of the chain.
        migrateAppSessionsAggToCachedAppSessions();
    }

    private void migrateAppSessionsAggToCachedAppSessions() {
        List<CachedAppSession> cachedAppSessionList = cacheDbAdapter.getAllAppSessionAggr();
        List<CachedAppSession> cachedAppSessionsPortion = new ArrayList<>();
        int size = cachedAppSessionList.size();
        Timber.d(" migrateAppSessionsAggToCachedAppSessions size: "+size);
        if (size > 100) {
            for (int i = 0; i <= size-1; i++) {
                cachedAppSessionsPortion.add(cachedAppSessionList.get(i));
                if (cachedAppSessionsPortion.size() > 100) {
                    compositeSubscription.add(DbRxJavaManipulator.getInstance().addCachedAppSessionsListObservable(new ArrayList<>(cachedAppSessionsPortion))
                            .observeOn(Schedulers.io())
                            .subscribe((b) -> {}, e -> RxUtil.generalErrorHandler(e)));
                    cachedAppSessionsPortion.clear();
                }
            }
            compositeSubscription.add(DbRxJavaManipulator.getInstance().addCachedAppSessionsListObservable(cachedAppSessionsPortion)
                    .observeOn(Schedulers.io())
                    .subscribe((b) -> {}, e -> RxUtil.generalErrorHandler(e)));
        } else {
            compositeSubscription.add(DbRxJavaManipulator.getInstance().addCachedAppSessionsListObservable(cachedAppSessionList)
                    .observeOn(Schedulers.io())
                    .subscribe((b) -> {}, e -> RxUtil.generalErrorHandler(e)));
        }

        //Migrate today's m-score
        migrateMScore(new DateTime().withTimeAtStartOfDay().getMillis());
        // migrateMScore has waited for the writes, so the flag is cleared once they have run.
        setIsDBMigrationNeeded(false);
    }

    /**
     * dayTimestamp is expected to be the start of a day in milliseconds, in the default time zone.
     * This waits until the score is saved. The database runs its writes one at a time in the order
     * they were queued, so the writes queued before it have run by then too, and none is left for
     * onDestroy to drop when the work returns.
     */
    private void migrateMScore(long dayTimestamp) {
        // blockingSubscribe holds this thread until the score write completes or fails. An error
        // goes to the general handler and does not stop the caller, so the flag is still cleared
        // after a failed score write.
        DbRxJavaManipulator.getInstance().saveMscoreObservable(dayTimestamp)
                .observeOn(Schedulers.io())
                .blockingSubscribe((b) -> {}, e -> RxUtil.generalErrorHandler(e));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            // A missing command extra leaves command null, and the equals call below then throws
            // the NullPointerException caught at the end, so the work ends after a log line.
            String command = intent.getStringExtra("command");
            Timber.d("Starting migration in the service.");

            // A command that matches none of the names below does nothing.
            if (command.equals("startMigration")) {
                Timber.d(EventsDbAdapter.getOldDatabaseVersion()+" VERSION");
                // The copy runs only when the reported old database version is 5; any other
                // version just clears the flag.
                if (EventsDbAdapter.getOldDatabaseVersion() == 5) {
                    migrateEventsToEvents();
                } else {
                    setIsDBMigrationNeeded(false);
                }
            } else if (command.equals("migrateEventsToCachedEvents")) {
                migrateEventsToCachedEvents();
            } else if (command.equals("migrateAppsToApps")) {
                migrateAppsToApps();
            } else if (command.equals("migrateEventsToEvents")) {
                migrateEventsToEvents();
            } else if (command.equals("migrateAppSessionsAggToCachedAppSessions")){
                migrateAppSessionsAggToCachedAppSessions();
            } else if (command.equals("migrateAppSessionsToAppSessions")){
                migrateAppSessionsToAppSessions();
            } else if (command.equals("migrateMScore")){
                // Without a timestamp extra, the score day defaults to the start of today in the
                // default time zone; this command does not clear the migration flag.
                long dayMillis = intent.getLongExtra("timestamp", new DateTime().withTimeAtStartOfDay().getMillis());
                migrateMScore(dayMillis);
            }
        } catch (NullPointerException e) {
            Timber.e("NullPointerException: "+e.getMessage());
        }
    }
}
