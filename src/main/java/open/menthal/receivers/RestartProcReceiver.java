/*
 * Restarts tracking for a logged-in user when this receiver is triggered, choosing between two
 * checks by the boolean extra "checker". With checker set, it looks through ActivityManager for a
 * running TrackingService and starts one if none is found. Otherwise it starts tracking only when
 * the processKilled preference flag is set, and then clears that flag. Both branches end by
 * enqueuing a TrackingIntentService job for all trackers.
 */
package open.menthal.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import open.menthal.MenthalApplication;
import open.menthal.trackers.TrackingIntentService;
import open.menthal.trackers.TrackingService;
import open.menthal.utils.PreferencesNames;

import timber.log.Timber;

public class RestartProcReceiver extends BroadcastReceiver {
    /**
     * Assigned at the start of every onReceive, before the helper methods read or write it.
     * getProcessKilled and setProcessKilled throw on a null field if called before that
     * assignment.
     */
    SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            preferences = context.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
            if (preferences.getBoolean(PreferencesNames.getIsLoggedIn(), false)) {
                Context appContext = context.getApplicationContext();
                // A null intent makes this call throw. The catch below logs it, so that broadcast
                // ends without enqueuing any tracking work.
                if (intent.getBooleanExtra("checker", false)) {
                    Timber.d("Restarting tracking service?");
                    if (!isMyServiceRunning()) {
                        Timber.d("Yes!");
                        if (MenthalApplication.canCallStartService()) {
                            Intent restartTracking = new Intent(appContext, TrackingService.class);
                            restartTracking.putExtra("sender", "menthal/RestartProcReceiver");
                            restartTracking.putExtra("trackerName", "all");
                            appContext.startService(restartTracking);
                        }
                    } else {
                        Timber.d("No!");
                    }
                } else {
                    if (getProcessKilled()) {
                        Timber.d("Process was killed, restart tracking services and process");

                        if (MenthalApplication.canCallStartService()) {
                            Intent restartTracking = new Intent(appContext, TrackingService.class);
                            restartTracking.putExtra("sender", "menthal/RestartProcReceiver");
                            restartTracking.putExtra("trackerName", "all");
                            appContext.startService(restartTracking);
                        }

                        // The flag is cleared after the start attempt even when
                        // canCallStartService refused it. A later broadcast without the checker
                        // extra then will not retry the start.
                        setProcessKilled(false);

                    }
                }
                Timber.d("Call tracking intent service");

                Intent checkerIntent = new Intent(appContext, TrackingIntentService.class);
                checkerIntent.putExtra("sender", "menthal/RestartProcReceiver");
                checkerIntent.putExtra("trackerName", "all");
                TrackingIntentService.enqueueWork(appContext, checkerIntent);

            }
        } catch (Exception e) {
            Timber.e(e.toString());
        }
    }

    private boolean getProcessKilled() {
        return preferences.getBoolean(PreferencesNames.getProcessKilled(), false);
    }

    private void setProcessKilled(boolean killed) {
        preferences.edit().putBoolean(PreferencesNames.getProcessKilled(), killed).apply();
    }

    /**
     * Compares each running service's class name with TrackingService's fully qualified name, and
     * Integer.MAX_VALUE puts no cap on the list size. Returns false when no ActivityManager is
     * available, which makes the caller start the service.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) MenthalApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (TrackingService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
