package open.menthal.trackers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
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
 * Runs the trackers. While it runs it is registered on the bus and starts or stops the tracker
 * named in each StartTrackerEvent or StopTrackerEvent; its own start intent is handed over the
 * same way at once, for the tracker in its "trackerName" extra. While a tracker runs, a checker
 * alarm every 15 minutes asks RestartProcReceiver to restart this service if it is gone. When no
 * tracker runs any more it cancels that alarm and stops itself.
 */
public class TrackingService extends Service {

    /**
     * Keyed by the tracker names TrackingIntentService posts. trackContent has no entry: content
     * is tracked by the accessibility service the user enables.
     */
    private final Map<String, Tracker> trackers = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        trackers.put("trackSession", new SessionTracker(this));
        trackers.put("trackApps", new AppsTracker(this));
        trackers.put("trackGeo", new GeoTracker(this));
        trackers.put("trackMood", new MoodTracker(this));
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings no intent; then every tracker follows its flag.
        String trackerName = intent != null ? intent.getStringExtra("trackerName") : "all";
        Timber.d("%s from %s", trackerName, intent != null ? intent.getStringExtra("sender") : "restart");
        // Posted on this thread, so the events reach this service before the call returns.
        TrackingIntentService.postTrackerEvents(this, trackerName);
        stopIfIdle();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        for (Tracker tracker : trackers.values()) {
            if (tracker.isRunning()) {
                tracker.stop();
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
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
            stopIfIdle();
        }
    }

    private void stopIfIdle() {
        for (Tracker tracker : trackers.values()) {
            if (tracker.isRunning()) {
                return;
            }
        }
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(getCheckerIntent());
        stopSelf();
    }

    /**
     * Scheduling again replaces the alarm of the same PendingIntent, so there is never more than
     * one.
     */
    private void scheduleChecker() {
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, getCheckerIntent());
    }

    private PendingIntent getCheckerIntent() {
        Intent checkerIntent = new Intent(this, RestartProcReceiver.class);
        checkerIntent.putExtra("checker", true);
        return PendingIntent.getBroadcast(this, 0, checkerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
