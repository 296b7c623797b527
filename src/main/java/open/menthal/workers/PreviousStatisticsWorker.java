package open.menthal.workers;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import open.menthal.MenthalApplication;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.AppSession;
import open.menthal.models.MenthalEvent;
import open.menthal.models.MurmurasUsageEvent;
import open.menthal.services.DataCheckerIntentService;
import open.menthal.services.EventQueueIntentService;
import open.menthal.utils.MurmurasPrefManager;
import open.menthal.utils.PreferencesNames;
import open.menthal.utils.RxUtil;

import org.joda.time.DateTime;
import org.joda.time.Instant;

import timber.log.Timber;

/**
 * Computes the previous AppSessions and Aggregations.
 *
 * Periodically checks for stuff ...
 */
public class PreviousStatisticsWorker extends Worker {
    private static String uniqueWorkPeriodicName = "menthalStatisticsWorker";
    private static String uniqueWorkOnceName = "menthalOnceStatisticsWorker";
    private static String TAG_PERIODIC = "menthal_periodic_statistics_worker";
    private static String TAG_ONCE = "menthal_once_statistics_worker";

    /**
     * Used only to make timestamps readable in debug logs. Nothing parsed or stored depends on
     * this pattern.
     */
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("d-MM-yyyy HH:mm:ss MMM", Locale.getDefault());


    private PackageManager packageManager;
    private ApplicationInfo applicationInfo;
    private long startTimeFromObservable = 0L;

    private Gson GSON = new Gson();

    public PreviousStatisticsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Works out a start time, reads the usage events from that point to now and stores them as
     * MenthalEvents. It then saves where it stopped so the next run resumes from there, and always
     * ends by asking the event queue to send, even below API 21.
     */
    @NonNull
    @Override
    public Result doWork() {
        Timber.d("Doing work here");

        // check the following things
        // 1. Is this the first time? (done)
        // 2. are we able to gather the necessary data? - if not we quit since this is not our first time
        // 3. In doing so we have to use app_name and package usage_stats_events
        // 3.1. use them to run simulateMonitoringThreadService

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            packageManager = MenthalApplication.getContext().getPackageManager();
            applicationInfo = MenthalApplication.getContext().getApplicationInfo();

            UsageStatsManager usageStatsManager = (UsageStatsManager) MenthalApplication.getContext().getSystemService("usagestats");

            Calendar endTime = Calendar.getInstance();

            // Check if if it is the first time
            boolean termsAccepted = MurmurasPrefManager.getInstance().getBooleanDynamicKey("eula_data_privacy_terms_accepted").getOr(false);

            // This one end time bounds the query below and is also the default for missing start
            // preferences, so a start equal to it means "not set".
            long endTimeInMillis = endTime.getTimeInMillis();

            // Get last known stored event now, as soon as possible.
            // We check which event was stored last, so past statistics are not recalculated
            // for time where everything has been stored already.
            DbRxJavaManipulator.getInstance().getLastNEventsObservable(5, 134)
                    .observeOn(Schedulers.io())
                    .blockingSubscribe(events -> {

                        Timber.d("we are here and waiting for value");

                        Timber.d("size of list: %s", events.size());

                        // means the list is not empty
                        if (events.size() > 0) {
                            for (MenthalEvent event : events) {
                                Timber.d("event: %s", event.toString());
                            }

                            // data for the last 5 events stored
                            // we take the first event and set its timestamp as start time
                            try {
                                // get the data of the first event
                                Timber.d("event: %s", events.get(0).toString());

                                // The stored data is the JSON array written further down as type,
                                // name, package/class, timestamp, "". That is why index 3 is read
                                // as the timestamp.
                                String[] dataArray = GSON.fromJson(events.get(0).getData(), String[].class);

                                // index 3 holds the timestamp of the app usage event
                                Timber.d("time from data: %s", dataArray[3]);

                                // A malformed or short array throws here. The catch keeps
                                // startTimeFromObservable at 0, so the stored last timestamp is
                                // used instead.
                                long timeStamp = Long.valueOf(dataArray[3]);
                                // set it globally
                                startTimeFromObservable = timeStamp - 500;

                                Timber.d("new value for lastTimestamp: %s", startTimeFromObservable);

                            } catch (Exception ex) {
                                Timber.e(ex);
                            }
                        }
                    }, RxUtil::generalErrorHandler);

            // Get if this is first upgrade
            boolean firstUpgradeFromPreviousVersion = MurmurasPrefManager.getInstance().getBooleanDynamicKey("compute_previous_statistics_on_upgrade").getOr(true);

            // This is very important - make sure to get it as soon as possible
            long lastComputedTimeStamp = MurmurasPrefManager.getInstance().getLongDynamicKey("compute_previous_statistics_last_timestamp").getOr(endTimeInMillis);
            // if precomputing has already started
            long startTimeInMillis = startTimeFromObservable != 0 ? startTimeFromObservable : lastComputedTimeStamp;

            // On the first run after an upgrade, both of the earlier choices are overridden. The
            // start becomes the terms-accepted time, or the study start if that is not set.
            if (firstUpgradeFromPreviousVersion) {
                // TODO maybe create step, where the app should be restarted?
                // the idea is, to start the normal version
                startTimeInMillis = MurmurasPrefManager.getInstance().getLongDynamicKey("eula_data_privacy_terms_accepted_timestamp")
                        .getOr(endTime.getTimeInMillis());

                // The getter returns endTime when the key is absent, so equality here means no
                // terms timestamp was stored.
                if (startTimeInMillis == endTime.getTimeInMillis()) {
                    Timber.d("termsAccepted is empty, use the studyTimestampStart as the start time");
                    startTimeInMillis = MurmurasPrefManager.getInstance().getLongDynamicKey("study_date_start")
                            .getOr(endTime.getTimeInMillis());
                } else {
                    Timber.d("termsAccepted is not empty, use it as the start time");
                }

                // The flag is cleared so later runs fall back to the incremental start time.
                MurmurasPrefManager.getInstance().getBooleanDynamicKey("compute_previous_statistics_on_upgrade").put(false);
            }

            // we don't collect usage events that might be in the database
            boolean firstUpgradeToThisOne = MurmurasPrefManager.getInstance().getBooleanDynamicKey("compute_previous_statistics_on_registration").getOr(false);

            // A full 30-day recomputation only happens once the terms are accepted and the
            // registration flag is set.
            if (termsAccepted && firstUpgradeToThisOne) {

                // information to check: can we gather the necessary data.
                if (usageStatsManager != null) {

                    AppOpsManager appOpsManager = (AppOpsManager) MenthalApplication.getContext().getSystemService(Context.APP_OPS_SERVICE);

                    // Check if app is granted usage permission
                    boolean granted =
                            appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), MenthalApplication.getContext().getPackageName()) == AppOpsManager.MODE_ALLOWED;

                    if (granted) {
                        Timber.d("we can collect necessary data");

                        // it is important to set it to false immediately, if exceptions get thrown.
                        MurmurasPrefManager.getInstance().getBooleanDynamicKey("compute_previous_statistics_on_registration").put(false).apply();

                        // start 30 days in the past
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DAY_OF_YEAR, -30);
                        // This widens the event query below to the same 30 days that
                        // simulateMonitoringThreadService uses.
                        startTimeInMillis = cal.getTimeInMillis();

                        // try to gather usage events and lock.
                        simulateMonitoringThreadService();

                    } else {
                        Timber.d("we cannot collect necessary data");
                    }
                } else {
                    Timber.d("usm is null");
                }

            }

            Timber.d("Range start from observable: %s", dateFormat.format(startTimeFromObservable));
            Timber.d("Range start: %s", dateFormat.format(lastComputedTimeStamp));
            Timber.d("Range end: %s", dateFormat.format(endTimeInMillis));

            Timber.d("startTime: %s", dateFormat.format(startTimeInMillis));
            Timber.d("endTime: %s", dateFormat.format(endTimeInMillis));

            Timber.d("Usage events: ");

            // get usage events in time range

            // in order to correctly compute AppSessions we need everything that happened in between
            // how do we know when the accessibility service or monitoring thread service stops running?
            // are there gaps in between?
            // same counts for unlocking and locking
            // otherwise we just use the information from the UsageEvents and compute Appsessions from it.

            // list to hold all the information - we need it to store it in database later
            List<MenthalEvent> list = new ArrayList<>();

            // For writing to db
            long timeInMillis = Calendar.getInstance().getTimeInMillis();

            if (usageStatsManager != null) {
                // If start is not before end, for example when every start preference fell back to
                // endTime, the query covers no time and the loop does nothing.
                UsageEvents events = usageStatsManager.queryEvents(startTimeInMillis, endTimeInMillis);
                // iterate over events
                while (events.hasNextEvent()) {

                    // A fresh Event object is made on each pass because the object is added by
                    // reference into the data built below.
                    UsageEvents.Event eventRaw = new UsageEvents.Event();
                    events.getNextEvent(eventRaw);

                    // Standby bucket changes are not stored, but they still advance
                    // lastComputedTimeStamp further down.
                    if (eventRaw.getEventType() != UsageEvents.Event.STANDBY_BUCKET_CHANGED) {

                        String packageName = eventRaw.getPackageName();

                        String app_name = getAppName(packageName);

                        Timber.d("Event: " + eventRaw.getEventType() + " " + app_name + " " + packageName + " "
                                + eventRaw.getTimeStamp() + " " + dateFormat.format(eventRaw.getTimeStamp()) + " " + eventRaw.getClassName());

                        // The order of these fields must match the reader, which takes index 3 as
                        // the timestamp.
                        ArrayList<Object> dataToWrite = new ArrayList<>();

                        dataToWrite.add(eventRaw.getEventType());
                        dataToWrite.add(app_name);
                        dataToWrite.add(packageName + "/" + eventRaw.getClassName());
                        dataToWrite.add(eventRaw.getTimeStamp());
                        dataToWrite.add("");

                        // 134 is the same event type that is read back at the start of doWork to
                        // find the last stored event.
                        list.add(new MenthalEvent(timeInMillis, GSON.toJson(dataToWrite), 134));

                        // write to db in chunks, then empty the list
                        if (list.size() > 5000) {

                            if (termsAccepted && MurmurasPrefManager.getInstance().getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackSession()).getOr(false)) {
                                writeListToFile(list);
                            }
                            // Clearing here is only possible because writeListToFile copies the
                            // list before its asynchronous write.
                            list.clear();
                        }

                    }

                    // update - we should use a background service to constantly check if
                    // something happens
                    lastComputedTimeStamp = eventRaw.getTimeStamp();


                }

                // write remaining stuff to file!
                if (termsAccepted && MurmurasPrefManager.getInstance().getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackSession()).getOr(false)) {
                    writeListToFile(list);
                }

                // store latest computed past statistics as soon as possible
                MurmurasPrefManager.getInstance().getLongDynamicKey("compute_previous_statistics_last_timestamp").put((lastComputedTimeStamp - 500)).apply();

            } else {
                Timber.d("usm is null");
            }

        }

        startEventQueueSending();

        // if we are done Indicate whether the work finished successfully with the Result
        return Result.success();
    }

    public static void setPeriodicWork() {
        Timber.d("set periodic work");
        // Work only runs when the battery is not low, so a due run may be postponed.
        Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .build();

        // This periodic work request will only be run given that the above constraints are met
        PeriodicWorkRequest periodicRequest = new PeriodicWorkRequest.Builder(PreviousStatisticsWorker.class, 15L, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .addTag(TAG_PERIODIC)
                .build();

        // KEEP leaves an existing schedule under this name untouched, so calling this again does
        // not reset the interval.
        WorkManager.getInstance(MenthalApplication.getContext()).enqueueUniquePeriodicWork(uniqueWorkPeriodicName, ExistingPeriodicWorkPolicy.KEEP, periodicRequest);
    }

    public static void triggerWork() {
        Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .build();


        Timber.d("trigger work");

        // This work request will only be run given that the above constraints are met
        // delay somehow
        final OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(PreviousStatisticsWorker.class)
                .setInitialDelay(5L, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .addTag(TAG_ONCE)
                .build();
        // KEEP ignores this request while one with the same name is still pending or running.
        WorkManager.getInstance(MenthalApplication.getContext()).enqueueUniqueWork(uniqueWorkOnceName, ExistingWorkPolicy.KEEP, workRequest);
    }

    public static void cancelAllWork() {
        WorkManager.getInstance(MenthalApplication.getContext()).cancelUniqueWork(uniqueWorkOnceName);
        WorkManager.getInstance(MenthalApplication.getContext()).cancelUniqueWork(uniqueWorkPeriodicName);
    }

    // We need the app name and the package path
    // Maybe I can move this into a general utils app or whatever
    private String getAppName(String packageName) {

        try {
            // This also overwrites the applicationInfo field. A missing or null package name is
            // caught and falls back to "(unknown)".
            applicationInfo = packageManager.getApplicationInfo(String.valueOf(packageName), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            Timber.d(e);
            applicationInfo = null;
        } catch (final NullPointerException e) {
            Timber.d(e);
            applicationInfo = null;
        }
        return (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)").toString();
    }

    private void startEventQueueSending() {
        Intent sendIntent = new Intent(MenthalApplication.getContext(), EventQueueIntentService.class);
        sendIntent.putExtra("command", "send");
        sendIntent.putExtra("sender", "Menthal/PreviousStatisticsWorker");
        sendIntent.putExtra("priority", 3);

        EventQueueIntentService.enqueueWork(MenthalApplication.getContext(), sendIntent);
    }

    private void writeListToFile(List<MenthalEvent> listToWrite) {
        if (listToWrite.size() == 0) {
            Timber.d("size is zero: %s", listToWrite.size());
            return;
        }
        // The copy is written asynchronously, because the caller clears the original list right
        // after this returns.
        List<MenthalEvent> listClone = new ArrayList<>(listToWrite);

        Timber.d("Write stuff from previous statistics to db: %s", listClone.size());

        DbRxJavaManipulator.getInstance().createEventsFromArrayListListObservable(listClone)
                .observeOn(Schedulers.io())
                .subscribe((status) -> {

                }, RxUtil::generalErrorHandler);
    }


    /**
     * Rebuilds app sessions for the last 30 days by pairing each foreground event with a later
     * background event of the same package. It splits any session that crosses midnight, replaces
     * the stored sessions in that range and recomputes the aggregations.
     */
    private void simulateMonitoringThreadService() {

        // start 30 days in the past
        Calendar startTime = Calendar.getInstance();
        startTime.add(Calendar.DAY_OF_YEAR, -30);

        // Simulate MonitoringThreadService.Run
        Calendar endTime = Calendar.getInstance();

        List<AppSession> appSessions = new ArrayList<>();
        int usageSecondsToAdd = 0;

        UsageStatsManager usageStatsManager = (UsageStatsManager) MenthalApplication.getContext().getSystemService("usagestats");

        UsageEvents.Event event;
        // These two deques run in parallel: package names for matching, and the events that carry
        // the start timestamps.
        Deque<String> outOfOrdersHelper;
        Deque<MurmurasUsageEvent> usageEventsList;
        boolean foregroundEvent;
        boolean backgroundEvent;
        event = new UsageEvents.Event();
        outOfOrdersHelper = new ArrayDeque<>();
        usageEventsList = new ArrayDeque<>();
        long startSession = 0L;

        long nextDayMidnight = 0L;
        // Today's counter (133) takes only today's part of the 30 days read here.
        long todayMidnight = new DateTime().withTimeAtStartOfDay().getMillis();


        if (usageStatsManager != null) {
            // UsageStatsManager can query for all events that happened between startTime and endTime
            Timber.d("startTime: %s", dateFormat.format(startTime.getTimeInMillis()));
            Timber.d("endTime: %s", dateFormat.format(endTime.getTimeInMillis()));

            UsageEvents usageEventsListTimeSpan = usageStatsManager.queryEvents(startTime.getTimeInMillis(), endTime.getTimeInMillis());

            // Iterate List of UsageEvents for events of watched app foreground and background to
            // create app sessions
            while (usageEventsListTimeSpan.hasNextEvent()) {

                usageEventsListTimeSpan.getNextEvent(event);

                int eventType = event.getEventType();
                if (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND || eventType == UsageEvents.Event.MOVE_TO_BACKGROUND
                        || eventType == UsageEvents.Event.ACTIVITY_STOPPED) {
                    // update newest event
                    foregroundEvent = false;
                    backgroundEvent = false;
                    if (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        foregroundEvent = true;
                    } else {
                        backgroundEvent = true;
                    }
                    String eventPackageName = event.getPackageName();
                    // Events with a blank package name are ignored entirely.
                    if (!eventPackageName.trim().isEmpty()) {

                        long timestamp = event.getTimeStamp();

                        if (foregroundEvent) {
                            // event is foregroundEvent if it has MOVE_TO_FOREGROUND
                            // we save the name of its package and when it happened in help variables
                            if (usageEventsList.size() >= 3) {
                                // Try to tackle out of order events problem
                                usageEventsList.clear();
                            }
                            if (outOfOrdersHelper.size() >= 3) {
                                outOfOrdersHelper.clear();
                            }

                            outOfOrdersHelper.addLast(eventPackageName);
                            usageEventsList.addLast(new MurmurasUsageEvent(eventPackageName, timestamp, eventType));
                        }
                        if (backgroundEvent) {
                            // event is background if it is MOVE_TO_BACKGROUND or ACTIVITY_STOPPED
                            // we add to user the usage the last event sessions
                            if (outOfOrdersHelper.peekFirst() != null && outOfOrdersHelper.peekFirst().equals(eventPackageName)) {
                                MurmurasUsageEvent foregroundUsageEvent = usageEventsList.pollFirst();
                                outOfOrdersHelper.removeFirst();
                                if (foregroundUsageEvent != null) {
                                    startSession = foregroundUsageEvent.getTimestamp();
                                }
                                // the midnight after the session's own start
                                nextDayMidnight = new DateTime(Instant.ofEpochMilli(startSession)).plusDays(1).withTimeAtStartOfDay().getMillis();
                                long sessionTime;

                                ApplicationInfo applicationInfo;
                                try {
                                    applicationInfo = packageManager.getApplicationInfo(eventPackageName, 0);
                                } catch (final PackageManager.NameNotFoundException | NullPointerException e) {
                                    applicationInfo = null;
                                }
                                final String appName = (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)").toString();

                                // we need it to know if it is midnight between start and now
                                long now = timestamp;


                                // means that start session happened on day one and now on day two
                                if (startSession <= nextDayMidnight && nextDayMidnight < now) {
                                    Timber.d("NEXT DAY: %s now: %s Second should be larger", nextDayMidnight, now);

                                    // First we add it for the first day
                                    long timeUntilMidnight = nextDayMidnight - startSession;
                                    sessionTime = (int) timeUntilMidnight / 1000;
                                    appSessions.add(new AppSession(startSession, (int) sessionTime, eventPackageName, appName));

                                    // then for the next day
                                    // From midnight until the time the event ends
                                    long timeFromMidnightOnwards = (now - nextDayMidnight);
                                    sessionTime = (int) timeFromMidnightOnwards / 1000;
                                    // add to list
                                    appSessions.add(new AppSession(nextDayMidnight, (int) sessionTime, eventPackageName, appName));
                                    if (now >= todayMidnight) {
                                        usageSecondsToAdd = (int) sessionTime;
                                    }
                                } else {
                                    // If the timestamps are out of order, the session is recorded
                                    // with zero length instead of a negative one.
                                    if (now > startSession) {
                                        sessionTime = (int) (now - startSession) / 1000;
                                    } else {
                                        // TODO I have to do more research on this
                                        sessionTime = 0;
                                    }

                                    appSessions.add(new AppSession(startSession, (int) sessionTime, eventPackageName, appName));
                                    if (startSession >= todayMidnight) {
                                        usageSecondsToAdd += sessionTime;
                                    }
                                }

                            }
                        }
                    }
                }
            }

        }

        // Usage seconds are only reported once a username is stored, which means it differs from
        // the default "menthal_unknown".
        boolean allowToSendAppSessionsToServer = !MenthalApplication.getContext().getSharedPreferences(
                PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE).getString(PreferencesNames.getUsername(), "menthal_unknown")
                .equals("menthal_unknown");
        if (allowToSendAppSessionsToServer) {

            Intent intent = new Intent(getApplicationContext(), DataCheckerIntentService.class);
            intent.putExtra("command", "changePreference");
            intent.putExtra("event_type", 133);
            intent.putExtra("length", usageSecondsToAdd);
            intent.putExtra("sender", "Menthal/PreviousStatisticsWorker");
            DataCheckerIntentService.enqueueWork(getApplicationContext(), intent);
        }



        Timber.d("results from previous statistics app session computation");

        for (AppSession session : appSessions) {
            Timber.d(session.toString());
        }

        long startToMethod = 0;
        long endToMethod = 0;

        // The range comes from the first and last session start times. With no sessions, both stay
        // 0.
        if (appSessions.size() > 0) {
            startToMethod = appSessions.get(0).getTime();
            endToMethod = appSessions.get(appSessions.size() - 1).getTime();
        }


        // Now it should be ok to store app sessions.
        CompositeDisposable compositeDisposable = new CompositeDisposable();
        // remove entries between smallest and largest [not necessary?]
        compositeDisposable.add(DbRxJavaManipulator.getInstance().removeCachedAppSessionsObservable(startToMethod, endToMethod)
                .observeOn(Schedulers.io())
                .subscribe((result) -> {
                    Timber.d("1 done: %s", result);
                }, RxUtil::generalErrorHandler));

        compositeDisposable.add(DbRxJavaManipulator.getInstance().removeAppSessionsObservable(startToMethod, endToMethod)
                .observeOn(Schedulers.io())
                .subscribe((result) -> {
                    Timber.d("2 done: %s", result);
                }, RxUtil::generalErrorHandler));

        compositeDisposable.add(DbRxJavaManipulator.getInstance().addCurrentAppSessionsListObservable(appSessions)
                .observeOn(Schedulers.io())
                .subscribe((result) -> {
                    Timber.d("3 done: %s", result);
                }, RxUtil::generalErrorHandler));

        compositeDisposable.add(DbRxJavaManipulator.getInstance().makeAggregationsForTimePeriodObservable(endTime.getTimeInMillis())
                .observeOn(Schedulers.io())
                .subscribe((result) -> {
                    Timber.d("4 done: %s", result);
                }, RxUtil::generalErrorHandler));
    }
}
