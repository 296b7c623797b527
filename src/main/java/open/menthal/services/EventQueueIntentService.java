/*
 * Throttles uploads of queued events. A "send" request reaches EventQueue only when the stored
 * sending time has passed or the priority is 1, and only when
 * ConnectivityCheckerUtils.checkWifiConnection returns true. After each send the next allowed time
 * moves 5 to 15 minutes ahead. The remaining commands pass straight through to the EventQueue
 * instance.
 */
package open.menthal.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.JobIntentService;

import java.util.Random;

import open.menthal.MenthalApplication;
import open.menthal.utils.ConnectivityCheckerUtils;
import open.menthal.utils.EventQueue;
import open.menthal.utils.PreferencesNames;

import timber.log.Timber;

public class EventQueueIntentService extends JobIntentService {
    private Context mContext;
    private SharedPreferences preferences;

    public static void enqueueWork(Context context, Intent work) {
        // When shouldMaybeCallJobIntentService returns false, the work is dropped without notice
        // and that request produces no send.
        if (MenthalApplication.shouldMaybeCallJobIntentService()) {
            JobIntentService.enqueueWork(context, EventQueueIntentService.class, 1000, work);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        preferences = getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
    }

    /**
     * Re-reads preferences if the field is still null. An unset sending time is read as the fixed
     * default.
     */
    private boolean enoughTimePassed() {
        if (preferences == null) {
            preferences = getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
        }
        long sendingTime = preferences.getLong(PreferencesNames.getSendingTime(), 1356998401000L);
        return sendingTime < System.currentTimeMillis();
    }

    /**
     * Seeded with the current millisecond. nextInt(100) + 1 yields 1 to 100, so the interval is
     * 6000 to 600000 ms.
     */
    private long getRandomInterval() {
        Random randomGenerator = new Random(System.currentTimeMillis());
        int randomInt = randomGenerator.nextInt(100) + 1;
        return randomInt * 6000;
    }

    private void setSendingTime() {
        if (preferences == null) {
            preferences = getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
        }
        // Adds a fixed 300000 ms to the random part. A draw of 50 gives now + 300000 + 300000, ten
        // minutes ahead, and the whole range is 5 min 6 s to 15 min.
        long sendingTime = System.currentTimeMillis() + 300000L + getRandomInterval();
        preferences.edit().putLong(PreferencesNames.getSendingTime(), sendingTime).apply();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            EventQueue eventQueue = EventQueue.getInstance(mContext);

            String command = intent.getStringExtra("command");
            Timber.d(intent.getStringExtra("sender") + "command: " + command);
            if (command == null) {
                return;
            }
            if (command.equals("send")) {
                int priority = intent.getIntExtra("priority", 3);
                // if priority is high send them right away
                if (enoughTimePassed() || priority == 1) {
                    // Do not sendData if we have a restricted connection
                    if (ConnectivityCheckerUtils.checkWifiConnection(this)) {
                        eventQueue.send(priority);
                        // The next slot is set only after a send attempt. Requests rejected by the
                        // connection check do not push the next upload back.
                        setSendingTime();
                    }
                }
            } else if (command.equals("sendDataFromAlarm")) {
                eventQueue.sendDataFromAlarm();
            } else if (command.equals("setBlock(false)")) {
                eventQueue.setBlock(false);
            } else if (command.equals("setBlock(true)")) {
                eventQueue.setBlock(true);
            } else if (command.equals("setSendingInProgress")) {
            }
        } catch (NullPointerException e) {
            Timber.e("NullPointerException: " + e.getMessage());
        }
    }
}
