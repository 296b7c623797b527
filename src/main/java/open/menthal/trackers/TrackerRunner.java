package open.menthal.trackers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import open.menthal.bus.eventbusevents.StartTrackerEvent;
import open.menthal.bus.eventbusevents.StopTrackerEvent;
import open.menthal.receivers.RestartProcReceiver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * The trackers of the process. It is on the bus from its first use, so the hand-over reaches the
 * trackers whether it comes through TrackingService or TrackingIntentService: it starts or stops
 * the tracker named in each StartTrackerEvent or StopTrackerEvent. While a tracker runs, a checker
 * alarm every 15 minutes asks RestartProcReceiver to restart TrackingService if it is gone.
 */
public class TrackerRunner {

    private static TrackerRunner instance;

    private final Context context;
    /**
     * Keyed by the tracker names of the hand-over. trackContent has no entry: content is tracked
     * by the accessibility service the user enables.
     */
    private final Map<String, Tracker> trackers = new HashMap<>();

    private TrackerRunner(Context context) {
        this.context = context;
        trackers.put("trackSession", new SessionTracker(context));
        trackers.put("trackApps", new AppsTracker(context));
        trackers.put("trackGeo", new GeoTracker(context));
        trackers.put("trackMood", new MoodTracker(context));
    }

    static synchronized TrackerRunner getInstance(Context context) {
        if (instance == null) {
            instance = new TrackerRunner(context.getApplicationContext());
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartTrackerEvent(StartTrackerEvent event) {
        Tracker tracker = trackers.get(event.getTrackerName());
        if (tracker != null && !tracker.isRunning()) {
            Timber.d("start %s", event.getTrackerName());
            tracker.start();
            // A tracker may decline to start, e.g. geo without the location permission.
            if (tracker.isRunning()) {
                scheduleChecker();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStopTrackerEvent(StopTrackerEvent event) {
        Tracker tracker = trackers.get(event.getTrackerName());
        if (tracker != null && tracker.isRunning()) {
            Timber.d("stop %s", event.getTrackerName());
            tracker.stop();
            if (!isRunning()) {
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getCheckerIntent());
            }
        }
    }

    boolean isRunning() {
        for (Tracker tracker : trackers.values()) {
            if (tracker.isRunning()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scheduling again replaces the alarm of the same PendingIntent, so there is never more than
     * one.
     */
    private void scheduleChecker() {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, getCheckerIntent());
    }

    private PendingIntent getCheckerIntent() {
        Intent checkerIntent = new Intent(context, RestartProcReceiver.class);
        checkerIntent.putExtra("checker", true);
        return PendingIntent.getBroadcast(context, 0, checkerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
