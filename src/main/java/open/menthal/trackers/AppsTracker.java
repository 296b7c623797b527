package open.menthal.trackers;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import open.menthal.R;
import open.menthal.bus.eventbusevents.NewLimitsEvent;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.App;
import open.menthal.models.AppSession;
import open.menthal.models.CachedAppSession;
import open.menthal.services.DataCheckerIntentService;
import open.menthal.utils.RxUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

import timber.log.Timber;

/**
 * Tracks app sessions: every few seconds it reads the usage events since the last look. A session
 * runs from an app's MOVE_TO_FOREGROUND to its MOVE_TO_BACKGROUND, or to the foreground of another
 * app; a background followed in the same look by a foreground of the same app (a change of
 * activity) keeps the session going. Each ended session is stored as a current app session in
 * seconds, split at midnight as PreviousStatisticsWorker does, and today's part goes to
 * DataCheckerIntentService as a type 132 length. An app used today past its use limit gets the
 * limit toast once a day; the limits are reloaded on NewLimitsEvent. Public, as EventBus only
 * calls subscribers of public classes.
 */
public class AppsTracker implements Tracker {

    private static final long POLL_INTERVAL = 5000;

    private final Context context;
    private final Handler handler;
    private final Runnable poll = this::poll;
    private boolean running;
    private long lastPollTime;

    private String currentPackage;
    private String currentAppName;
    private long sessionStart;
    /**
     * When the current app went to the background in this look, or 0.
     */
    private long backgroundTime;

    /**
     * Apps with a use limit in seconds, by package name.
     */
    private final Map<String, App> limitedApps = new HashMap<>();
    private final Set<String> toastedToday = new HashSet<>();
    private long toastDay;

    AppsTracker(Context context) {
        this.context = context;
        handler = new Handler(context.getMainLooper());
    }

    @Override
    public void start() {
        running = true;
        // Earlier usage is PreviousStatisticsWorker's job.
        lastPollTime = System.currentTimeMillis();
        EventBus.getDefault().register(this);
        loadLimits();
        handler.postDelayed(poll, POLL_INTERVAL);
    }

    @Override
    public void stop() {
        running = false;
        handler.removeCallbacks(poll);
        EventBus.getDefault().unregister(this);
        if (currentPackage != null) {
            endSession(System.currentTimeMillis());
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewLimitsEvent(NewLimitsEvent event) {
        loadLimits();
    }

    private void loadLimits() {
        DbRxJavaManipulator.getInstance().getCurrentAppUsageWithAppsUseLimitObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(apps -> {
                    limitedApps.clear();
                    for (App app : apps) {
                        // A limit of 0 means no limit.
                        if (app.getUse_limit() > 0) {
                            limitedApps.put(app.getClass_name(), app);
                        }
                    }
                }, RxUtil::generalErrorHandler);
    }

    private void poll() {
        long now = System.currentTimeMillis();
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager != null) {
            // Without usage access this yields no events.
            UsageEvents events = usageStatsManager.queryEvents(lastPollTime, now);
            UsageEvents.Event event = new UsageEvents.Event();
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                String packageName = event.getPackageName();
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    if (packageName.equals(currentPackage)) {
                        backgroundTime = 0;
                    } else {
                        if (currentPackage != null) {
                            endSession(backgroundTime != 0 ? backgroundTime : event.getTimeStamp());
                        }
                        currentPackage = packageName;
                        currentAppName = getAppName(packageName);
                        sessionStart = event.getTimeStamp();
                    }
                } else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND && packageName.equals(currentPackage)) {
                    backgroundTime = event.getTimeStamp();
                }
            }
        }
        lastPollTime = now;
        if (backgroundTime != 0) {
            endSession(backgroundTime);
        }
        checkLimit(now);
        handler.postDelayed(poll, POLL_INTERVAL);
    }

    private void endSession(long end) {
        long start = sessionStart;
        long midnight = new DateTime(end).withTimeAtStartOfDay().getMillis();
        if (start < midnight) {
            // The part before midnight belongs to the day before.
            addSession(start, midnight);
            start = midnight;
        }
        int seconds = addSession(start, end);

        Intent checkerIntent = new Intent(context, DataCheckerIntentService.class);
        checkerIntent.putExtra("command", "changePreference");
        checkerIntent.putExtra("event_type", 132);
        checkerIntent.putExtra("length", seconds);
        checkerIntent.putExtra("sender", "menthal/AppsTracker");
        DataCheckerIntentService.enqueueWork(context, checkerIntent);

        currentPackage = null;
        backgroundTime = 0;
    }

    private int addSession(long start, long end) {
        // Out-of-order timestamps give a zero length, as in PreviousStatisticsWorker.
        int seconds = end > start ? (int) ((end - start) / 1000) : 0;
        AppSession appSession = new AppSession(start, seconds, currentPackage, currentAppName);
        Timber.d("app session: %s", appSession);
        DbRxJavaManipulator.getInstance().addCurrentAppSessionObservable(appSession)
                .observeOn(Schedulers.io())
                .subscribe((i) -> {
                }, RxUtil::generalErrorHandler);
        return seconds;
    }

    /**
     * Today's usage of the app in front is its sessions stored since midnight plus the running
     * one.
     */
    private void checkLimit(long now) {
        long today = new DateTime(now).withTimeAtStartOfDay().getMillis();
        if (toastDay != today) {
            toastedToday.clear();
            toastDay = today;
        }
        if (currentPackage == null || !limitedApps.containsKey(currentPackage) || toastedToday.contains(currentPackage)) {
            return;
        }
        final App app = limitedApps.get(currentPackage);
        final long runningSeconds = (now - Math.max(sessionStart, today)) / 1000;
        DbRxJavaManipulator.getInstance().getCurrentAppSessionsWithTimeConstraintObservable(0, 0, Integer.MAX_VALUE, today)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sessions -> {
                    long usedSeconds = runningSeconds;
                    for (CachedAppSession session : sessions) {
                        if (app.getClass_name().equals(session.getPackage_name())) {
                            usedSeconds += session.getApp_dur();
                        }
                    }
                    if (usedSeconds > app.getUse_limit() && toastedToday.add(app.getClass_name())) {
                        showToast(app.getApp_name());
                    }
                }, RxUtil::generalErrorHandler);
    }

    /**
     * The same toast as the limit screens show: the app named on a black background.
     */
    private void showToast(String appName) {
        View layout = LayoutInflater.from(context).inflate(R.layout.toast_usage_limit, null);
        layout.setBackgroundColor(Color.BLACK);
        TextView textView = layout.findViewById(R.id.text);
        textView.setText(String.format(context.getString(R.string.app_limit), appName));
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    private String getAppName(String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "(unknown)";
        }
    }
}
