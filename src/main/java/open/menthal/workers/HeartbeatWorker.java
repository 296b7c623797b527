/*
 * Records an hourly heartbeat and then starts the follow-up workers. Each run inserts an empty
 * event of type 3333 and then triggers PreviousStatisticsWorker and UploadWorker. setPeriodicWork
 * registers a one-hour periodic schedule, and triggerWork enqueues a single immediate run. Both
 * use KEEP, so repeated calls do not stack duplicate work.
 */
package open.menthal.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import open.menthal.MenthalApplication;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.utils.RxUtil;

import timber.log.Timber;

public class HeartbeatWorker extends Worker {
    private static String TAG_PERIODIC = "menthal_periodic_heartbeat_worker";
    private static String TAG_ONCE = "menthal_once_heartbeat_worker";
    private static String uniqueWorkPeriodicName = "menthalPeriodicHeartbeatWorker";
    private static String uniqueWorkOnceName = "menthalOnceHeartbeatWorker";

    public HeartbeatWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Timber.d("Doing work here");
        writeToFile(MenthalApplication.getContext(), 3333, new ArrayList<>(), "Menthal/MurmurasHeartbeatWorker");
        // The insert above is only subscribed to, so these workers may start before the heartbeat
        // row is stored.
        PreviousStatisticsWorker.triggerWork();
        UploadWorker.triggerWork();
        return Result.success();
    }

    public static void setPeriodicWork() {
        PeriodicWorkRequest myWorkRequest
                = new PeriodicWorkRequest.Builder(HeartbeatWorker.class, 1, TimeUnit.HOURS)
                .addTag(TAG_PERIODIC)
                .build();
        // KEEP leaves an existing periodic schedule with this name, and its timing, unchanged when
        // this is called again.
        WorkManager
                .getInstance(MenthalApplication.getContext())
                .enqueueUniquePeriodicWork(uniqueWorkPeriodicName, ExistingPeriodicWorkPolicy.KEEP, myWorkRequest);
    }

    public static void triggerWork() {
        OneTimeWorkRequest myWorkRequest
                = new OneTimeWorkRequest.Builder(HeartbeatWorker.class)
                    .addTag(TAG_ONCE)
                    .build();
        // With KEEP, a trigger is ignored while a one-time heartbeat with the same name is still
        // pending or running.
        WorkManager
                .getInstance(MenthalApplication.getContext())
                .enqueueUniqueWork(uniqueWorkOnceName, ExistingWorkPolicy.KEEP, myWorkRequest);
    }

    /**
     * The context argument is used only in the log line. The insert is fire-and-forget, with
     * errors sent to RxUtil.generalErrorHandler.
     */
    private void writeToFile(Context context, int type, ArrayList list, String tag) {
        Timber.d("type: " + type + " " + "data: " + list.toString() + " context is: "+context);

        long tsLong = Calendar.getInstance().getTimeInMillis();

        DbRxJavaManipulator.getInstance()
                .createEventFromArrayListObservable(tsLong, list, type)
                .observeOn(Schedulers.io()).subscribe(aLong -> {

        }, throwable -> RxUtil.generalErrorHandler(throwable));
    }
}
