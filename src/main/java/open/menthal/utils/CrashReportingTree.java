/*
 * A Timber tree that forwards info, warning, error and assert logs to Crashlytics as breadcrumbs
 * and drops verbose and debug ones.
 */
package open.menthal.utils;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

public class CrashReportingTree extends Timber.Tree {
    @Override
    protected void log(int priority, String tag, String message, Throwable t) {

        if (priority == Log.VERBOSE || priority == Log.DEBUG) {
            return;
        }
        // Every kept priority becomes a breadcrumb "tag message"; only ERROR with a throwable is
        // recorded as a non-fatal exception.
        FirebaseCrashlytics.getInstance().log(tag + " " + message);
        if (t != null) {
            if (priority == Log.ERROR) {
                FirebaseCrashlytics.getInstance().recordException(t);
            } else if (priority == Log.WARN) {
                // A warning adds a second, time-stamped breadcrumb carrying the throwable's
                // message, or the log message when there is no throwable.
                FirebaseCrashlytics.getInstance().log("Warning at time: " + System.currentTimeMillis() + " " + t.getMessage());
            }
        } else if (priority == Log.WARN) {
            FirebaseCrashlytics.getInstance().log("Warning at time: " + System.currentTimeMillis() + " message: " + message);
        }
    }
}
