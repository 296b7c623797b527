/*
 * Reacts to an app upgrade broadcast by restarting this app's background work for a logged-in
 * user. After the package filter and the login check, onReceive records an upgrade event through
 * writeToFile and may queue a database migration. It then restarts tracking and schedules three
 * DataCheckerIntentService commands on a main-thread Handler, at 30 s, 2 min and 3 min. The state
 * it reads or resets lives in the shared preferences file named by PreferencesNames, and the
 * receiver instance keeps nothing between broadcasts.
 */
package open.menthal.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;

import open.menthal.MenthalApplication;
import open.menthal.database.DBMigrationService;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.services.DataCheckerIntentService;
import open.menthal.services.EventQueueIntentService;
import open.menthal.trackers.TrackingIntentService;
import open.menthal.trackers.TrackingService;
import open.menthal.utils.PreferencesNames;
import open.menthal.utils.RxUtil;

import timber.log.Timber;

public class OnUpgradeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The data string carries the package URI, so this filters out broadcasts for other
            // packages; null intents or data are ignored. MY_PACKAGE_REPLACED, sent to this app
            // only, carries no data.
            if (intent != null && (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())
                    || intent.getDataString() != null && intent.getDataString().contains("open.menthal"))) {
                Timber.d(" APP UPGRADED");
                // Login state is read from the app-wide preferences file. An absent flag counts as
                // logged out, so nothing below runs before a first login.
                SharedPreferences preferences = context.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
                if (preferences.getBoolean(PreferencesNames.getIsLoggedIn(), false)) {
                    final Context applicationContext = context.getApplicationContext();
                    // The Handler is bound to the main looper rather than to this broadcast, so
                    // the delayed tasks below outlive onReceive. They sit in this process's
                    // message queue and run only if the process is still alive when each delay
                    // expires.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    // Stores event type 1015 with an empty payload and the current time. It then
                    // asks EventQueueIntentService to send at priority 3, which that service holds
                    // back until its stored sending time has passed and its connection check
                    // succeeds.
                    writeToFile(1015, new ArrayList<>(), "menthal/onUpgrade", applicationContext);

                    // The migration flag defaults to true. When the key has never been written, a
                    // migration is queued on every upgrade until something stores false.
                    if (preferences.getBoolean(PreferencesNames.getDBMigrationNeeded(), true)) {
                        Timber.d(" APP migration!!");
                        Intent migrationIntent = new Intent(applicationContext, DBMigrationService.class);
                        migrationIntent.putExtra("command", "startMigration");
                        DBMigrationService.enqueueWork(applicationContext, migrationIntent);
                    }

                    // Starting TrackingService directly depends on canCallStartService. The
                    // TrackingIntentService job below is enqueued either way, so tracking work is
                    // still requested when the plain service start is skipped.
                    if (MenthalApplication.canCallStartService()) {
                        Intent startServiceIntent = new Intent(applicationContext, TrackingService.class);
                        startServiceIntent.putExtra("sender", "menthal/onUpgrade");
                        startServiceIntent.putExtra("trackerName", "all");
                        applicationContext.startService(startServiceIntent);
                    }
                    Intent trackingIntent = new Intent(applicationContext, TrackingIntentService.class);
                    trackingIntent.putExtra("sender", "menthal/onUpgrade");
                    trackingIntent.putExtra("trackerName", "all");
                    TrackingIntentService.enqueueWork(applicationContext, trackingIntent);

                    // Delays are in milliseconds: device features after 120000 (2 min), installed
                    // apps after 180000 (3 min) and the today-data check after 30000 (30 s). The
                    // check therefore runs first even though it is posted last.
                    handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Sending deviceFeatures
                                                Intent checkerIntent = new Intent(MenthalApplication.getContext(), DataCheckerIntentService.class);
                                                checkerIntent.putExtra("command", "sendDeviceFeatures");
                                                checkerIntent.putExtra("sender", "menthal/onUpgrade");
                                                DataCheckerIntentService.enqueueWork(MenthalApplication.getContext(), checkerIntent);
                                            }
                                        }, 120000
                    );

                    handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Sending installedApps
                                                Intent checkerIntent = new Intent(MenthalApplication.getContext(), DataCheckerIntentService.class);
                                                checkerIntent.putExtra("command", "sendInstalledApps");
                                                checkerIntent.putExtra("sender", "menthal/onUpgrade");
                                                DataCheckerIntentService.enqueueWork(MenthalApplication.getContext(), checkerIntent);
                                            }
                                        }, 180000
                    );

                    // Both timestamps are overwritten, discarding whatever was stored before. The
                    // value is the same fixed constant that DataCheckerIntentService and
                    // EventQueueIntentService use as their preference defaults.
                    preferences.edit().putLong(PreferencesNames.getLastCheck(), 1356998401000L).apply();
                    preferences.edit().putLong(PreferencesNames.getLastComputeFriendsUpdate(), 1356998401000L).apply();

                    handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Run checker
                                                Intent checkerIntent = new Intent(MenthalApplication.getContext(), DataCheckerIntentService.class);
                                                checkerIntent.putExtra("command", "checkTodayData");
                                                checkerIntent.putExtra("sender", "menthal/onUpgrade");
                                                DataCheckerIntentService.enqueueWork(MenthalApplication.getContext(), checkerIntent);
                                            }
                                        }, 30000
                    );
                }
            }
        } catch (NullPointerException e) {
            // Null pointer failures, such as a null context result, are logged by message only.
            // Any other exception is logged in full, so no failure escapes onReceive.
            Timber.e("NullPointerException: %s", e.getMessage());
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * dataList is handed to createEventFromArrayListObservable together with the current
     * wall-clock time and the type. Results are ignored and errors go to
     * RxUtil.generalErrorHandler. The send job is enqueued right after subscribing, without
     * waiting for the insert to finish.
     */
    public void writeToFile(int type, final ArrayList dataList, String sender, Context context) {
        Timber.d("type: %s data: %s", type, dataList.toString());
        long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
        DbRxJavaManipulator.getInstance().createEventFromArrayListObservable(currentTimeInMillis, dataList, type)
                .observeOn(Schedulers.io())
                .subscribe((i) -> {
                }, RxUtil::generalErrorHandler);

        Intent sendIntent = new Intent(context, EventQueueIntentService.class);
        sendIntent.putExtra("command", "send");
        sendIntent.putExtra("sender", sender);
        sendIntent.putExtra("priority", 3);
        EventQueueIntentService.enqueueWork(context, sendIntent);
    }
}
