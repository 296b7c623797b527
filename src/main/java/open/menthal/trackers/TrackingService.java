package open.menthal.trackers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import timber.log.Timber;

/**
 * Keeps the process running while trackers run. Its start intent is handed over at once, for the
 * tracker in its "trackerName" extra, as TrackingIntentService does; when no tracker runs any
 * more it stops itself.
 */
public class TrackingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings no intent; then every tracker follows its flag.
        String trackerName = intent != null ? intent.getStringExtra("trackerName") : "all";
        Timber.d("%s from %s", trackerName, intent != null ? intent.getStringExtra("sender") : "restart");
        // Posted on this thread, so the trackers have followed the flags before the call returns.
        TrackingIntentService.postTrackerEvents(this, trackerName);
        if (!TrackerRunner.getInstance(this).isRunning()) {
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
