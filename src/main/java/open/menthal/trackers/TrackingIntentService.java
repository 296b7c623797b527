package open.menthal.trackers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.JobIntentService;

import open.menthal.bus.eventbusevents.StartTrackerEvent;
import open.menthal.bus.eventbusevents.StopTrackerEvent;
import open.menthal.utils.PreferencesNames;
import open.menthal.utils.TodayDataChecker;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Hands tracker changes over to the trackers on job id 1002: for the tracker named in the
 * "trackerName" extra, or for every tracker with "all", it reads the tracker's flag and posts a
 * StartTrackerEvent when the flag is on and a StopTrackerEvent when it is off. Each hand-over also
 * runs the daily check of today's data, which does its work once a day.
 */
public class TrackingIntentService extends JobIntentService {

    /**
     * Tracker names as the callers send them, each with the key of its flag in the main
     * preferences file.
     */
    private static final String[][] TRACKER_FLAGS = {
            {"trackContent", PreferencesNames.getPreferenceTrackContent()},
            {"trackSession", PreferencesNames.getPreferenceTrackSession()},
            {"trackGeo", PreferencesNames.getPreferenceTrackGeoLocation()},
            {"trackApps", PreferencesNames.getPreferenceTrackApps()},
            {"trackMood", PreferencesNames.getPreferenceTrackMood()}
    };

    public static void enqueueWork(Context context, Intent work) {
        JobIntentService.enqueueWork(context, TrackingIntentService.class, 1002, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Timber.d("%s from %s", intent.getStringExtra("trackerName"), intent.getStringExtra("sender"));
        postTrackerEvents(this, intent.getStringExtra("trackerName"));
        TodayDataChecker.getInstance(this).checkTodayData();
    }

    /**
     * A flag that was never written counts as off. An unknown name posts nothing.
     */
    static void postTrackerEvents(Context context, String trackerName) {
        TrackerRunner.getInstance(context);
        SharedPreferences preferences = context.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
        for (String[] trackerFlag : TRACKER_FLAGS) {
            if ("all".equals(trackerName) || trackerFlag[0].equals(trackerName)) {
                if (preferences.getBoolean(trackerFlag[1], false)) {
                    EventBus.getDefault().post(new StartTrackerEvent(trackerFlag[0]));
                } else {
                    EventBus.getDefault().post(new StopTrackerEvent(trackerFlag[0]));
                }
            }
        }
    }
}
