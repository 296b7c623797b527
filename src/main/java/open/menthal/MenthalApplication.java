package open.menthal;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Configuration;

import open.menthal.utils.CrashReportingTree;
import open.menthal.utils.PreferencesNames;
import open.menthal.workers.HeartbeatWorker;
import open.menthal.workers.PreviousStatisticsWorker;
import open.menthal.workers.UploadWorker;

import timber.log.Timber;

/**
 * Keeps the application context for the rest of the app, plants the crash reporting tree and
 * schedules the periodic work. WorkManager initialises itself on demand through
 * {@link Configuration.Provider}.
 */
public class MenthalApplication extends Application implements Configuration.Provider {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Timber.uprootAll();
        Timber.plant(new CrashReportingTree());

        HeartbeatWorker.setPeriodicWork();
        UploadWorker.setPeriodicWork();
        PreviousStatisticsWorker.setPeriodicWork();
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public static Context getContext() {
        return context;
    }

    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * From Android 8 a service may only be started while the app is in the foreground.
     */
    public static boolean canCallStartService() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        return processInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /**
     * Runtime permissions exist from Android 6 on; before that they are granted at install.
     */
    public static boolean canMakeSmores() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Events go to the server only for a logged-in user, who holds the tokens to send them.
     */
    public static boolean shouldMaybeCallJobIntentService() {
        return context.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE)
                .getBoolean(PreferencesNames.getIsLoggedIn(), false);
    }

    /**
     * Leaves a breadcrumb of the screen in use in the crash log.
     */
    public static void recordMenthalUsage(String screenName) {
        Timber.i("Menthal usage: %s", screenName);
    }
}
