/*
 * Runs a single data-collection command, chosen by the "command" input key, as queued WorkManager
 * work. It can check today's data, reset per-day preference counters once per day, gather device
 * features, or list launcher apps. Collected values are turned into typed events through
 * DbRxJavaManipulator, and each write is followed by a call to UploadWorker.triggerWork. All
 * requests share one unique name with APPEND, so commands run one after another in the order they
 * were triggered.
 */
package open.menthal.workers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import open.menthal.MenthalApplication;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.MenthalEvent;
import open.menthal.utils.MurmurasPrefManager;
import open.menthal.utils.RxUtil;
import open.menthal.utils.TimeUtils;
import open.menthal.utils.TodayDataChecker;

import org.joda.time.DateTime;

import timber.log.Timber;

public class DataCheckerWorker extends Worker {
    private static String TAG_ONCE = "menthal_once_data_checker_worker";
    private static String uniqueWorkOnceName = "menthalOnceDataCheckerWorker";
    /**
     * COMMAND is the input-data key, and the COMMAND_* constants are the values it can hold.
     * "changePreference" and "clearPreferences" are matched as plain literals in doWork.
     */
    public static String COMMAND = "command";
    public static String COMMAND_CHECK_TODAY_DATA = "checkTodayData";
    public static String COMMAND_SEND_DEVICE_FEATURES = "sendDeviceFeatures";
    public static String COMMAND_SEND_INSTALLED_APPS = "sendInstalledApps";
    private Gson GSON = new Gson();

    public DataCheckerWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Timber.d("Performing long running task in scheduled job");
        try {
            TodayDataChecker dataChecker = TodayDataChecker.getInstance(getApplicationContext());
            String dataCheckerCommand = getInputData().getString(COMMAND);
            Timber.d("%s from %s", dataCheckerCommand, getInputData().getString("sender"));
            // When no command is supplied, the worker does nothing and still reports success. An
            // unrecognised command also falls through every branch to success.
            if(dataCheckerCommand == null){
                return Result.success();
            }
            if (dataCheckerCommand.equals(COMMAND_CHECK_TODAY_DATA)) {
                dataChecker.checkTodayData();
            } else if (dataCheckerCommand.equals("changePreference")) {
                // This runs at most once per calendar day. If the stored next-day boundary has
                // passed, the boundary moves to tomorrow's midnight before the reset. For example,
                // a call at 10:00 after yesterday's stored midnight sets tomorrow 00:00, clears
                // the counters and logs the timezone. Later calls that same day skip the block
                // because the boundary is still in the future.
                long currentMillis = System.currentTimeMillis();
                if (getNextDay() < currentMillis) {
                    setNextDay(new DateTime().plusDays(1).withTimeAtStartOfDay().getMillis());
                    clearTodayPreferences();
                    writeTimezone();
                }
            } else if (dataCheckerCommand.equals("clearPreferences")) {
                clearTodayPreferences();
            } else if (dataCheckerCommand.equals(COMMAND_SEND_DEVICE_FEATURES)) {
                writeDeviceFeatures();
            } else if (dataCheckerCommand.equals(COMMAND_SEND_INSTALLED_APPS)) {
                sendInstalledApps();
            }
        } catch (NullPointerException e) {
            Timber.e("NullPointerException: %s", e.getMessage());
        }
        return Result.success();
    }

    private long getNextDay(){
        // The long literal is returned when no boundary has been stored yet.
        return MurmurasPrefManager.getInstance().getLongDynamicKey(MurmurasPrefManager.getNextDay()).getOr(1356998401000L);
    }

    private void setNextDay(long nextDay){
        MurmurasPrefManager.getInstance().getLongDynamicKey(MurmurasPrefManager.getNextDay()).put(nextDay).apply();
    }

    /**
     * Removes four per-day integer entries whose keys are the today prefix plus a fixed suffix. A
     * single apply() on the manager follows the removals.
     */
    private void clearTodayPreferences(){
        MurmurasPrefManager.getInstance().getIntDynamicKey(MurmurasPrefManager.getTodayPreference() + 1005).remove();
        MurmurasPrefManager.getInstance().getIntDynamicKey(MurmurasPrefManager.getTodayPreference() + 1014).remove();
        MurmurasPrefManager.getInstance().getIntDynamicKey(MurmurasPrefManager.getTodayPreference() + "132length").remove();
        MurmurasPrefManager.getInstance().getIntDynamicKey(MurmurasPrefManager.getTodayPreference() + "133length").remove();
        MurmurasPrefManager.getInstance().apply();
    }

    /**
     * APPEND queues this request behind any unfinished work with the same unique name, so
     * successive commands are not dropped or replaced.
     */
    public static void triggerWork(Data inputData) {
        OneTimeWorkRequest myWorkRequest
                = new OneTimeWorkRequest.Builder(DataCheckerWorker.class)
                .setInputData(inputData)
                .addTag(TAG_ONCE)
                .build();
        WorkManager
                .getInstance(MenthalApplication.getContext())
                .enqueueUniqueWork(uniqueWorkOnceName, ExistingWorkPolicy.APPEND, myWorkRequest);
    }

    /**
     * Builds one type-1008 event per launcher activity, holding a JSON array of [packageName,
     * label]. An app with several launcher activities therefore yields several events. Entries are
     * flushed in batches: once the list grows past 1000, a copy is written and the list is
     * cleared. The remainder is written after the loop.
     */
    public void sendInstalledApps() {
        PackageManager pm = MenthalApplication.getContext().getPackageManager();
        Intent appIntent = new Intent(Intent.ACTION_MAIN, null);
        appIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<MenthalEvent> appList = new ArrayList<>();

        try {
            List<ResolveInfo> resolveInfoList = MenthalApplication.getContext().getPackageManager().queryIntentActivities(appIntent, 0);
            for (int i = 0; i < resolveInfoList.size(); i++) {
                ArrayList<String> details = new ArrayList<>();
                ActivityInfo activityInfo = resolveInfoList.get(i).activityInfo;
                String app_name = pm.getApplicationLabel(resolveInfoList.get(i).activityInfo.applicationInfo).toString();

                details.add(activityInfo.packageName);
                details.add(app_name);

                String detailsProcessed = GSON.toJson(details);
                appList.add(new MenthalEvent(detailsProcessed, 1008));

                if (appList.size() > 1000) {
                    // A copy is passed so that clearing appList right after does not alter the
                    // list handed to the asynchronous write.
                    writeListToFile(new ArrayList<>(appList));
                    appList.clear();
                }
            }
            writeListToFile(appList);
        } catch (Exception e) {
            Timber.e("Exception e: %s", e.getMessage());
        }
    }

    /**
     * Writes a type-1021 event holding the SDK/release string, the device name and the operator
     * name, in that order. If one lookup throws, the values gathered before it are still written.
     */
    public void writeDeviceFeatures() {
        ArrayList<String> deviceFeatures = new ArrayList<>();
        try {
            deviceFeatures.add(getAndroidVersion());
            deviceFeatures.add(getDeviceName());
            deviceFeatures.add(getOperatorName());
        } catch (Exception e) {
            Timber.e("Exception e: %s", e.getMessage());
        }

        writeToFile(1021, deviceFeatures, "Menthal/DataCheckerWorker");
    }

    public void writeTimezone() {

        // The list holds the value from TimeUtils, the raw system clock, and the default zone's
        // offset in milliseconds at this instant. That offset includes daylight saving time when
        // it is in effect.
        long correctTime = TimeUtils.getInstance().getCorrectTime();
        ArrayList<Object> timezoneList = new ArrayList<>();

        try {
            timezoneList.add(correctTime);
            timezoneList.add(System.currentTimeMillis());
            timezoneList.add(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
        } catch (Exception e) {
            Timber.e("Exception e: %s", e.getMessage());
        }

        writeToFile(1023, timezoneList, "Menthal/DataCheckerWorker");
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Prefixing is avoided when the model already begins with the manufacturer. For example,
        // manufacturer "acme" with model "acme X1" gives "Acme X1", and model "X1" gives "Acme
        // X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public String getOperatorName() {
        String simOperatorName = "";
        String operatorName = "";
        try {
            TelephonyManager manager = ((TelephonyManager) MenthalApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE));
            operatorName = manager.getNetworkOperatorName();
            simOperatorName = manager.getSimOperatorName();
        } catch (Exception e) {
            Timber.e("Exception e: %s", e.getMessage());
        }

        // An empty network operator name returns just the SIM operator name; otherwise both names
        // are joined with a space. An empty SIM name then leaves a trailing space.
        if (TextUtils.isEmpty(operatorName)) { //sometimes operator name is null
            return simOperatorName;
        }

        return operatorName + " " + simOperatorName;
    }

    public String getAndroidVersion() {
        return Build.VERSION.SDK_INT + " " + Build.VERSION.RELEASE;
    }

    private String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    private void writeToFile(int type, ArrayList list, String tag) {
        Timber.d("type: %s data: %s",type,list.toString());

        long tsLong = Calendar.getInstance().getTimeInMillis();

        // The insert is subscribed to without waiting for it. The emitted value is ignored, and
        // errors go to RxUtil.generalErrorHandler.
        DbRxJavaManipulator.getInstance()
                .createEventFromArrayListObservable(tsLong, list, type)
                .observeOn(Schedulers.io()).subscribe(aLong -> {

        }, throwable -> RxUtil.generalErrorHandler(throwable));
        // The upload is triggered right after subscribing, not after the insert has finished.
        UploadWorker.triggerWork();
    }

    private void writeListToFile(List<MenthalEvent> allAppObjects) {
        // Empty lists are skipped, so a final flush after an exact batch boundary writes nothing
        // and triggers no upload.
        if (allAppObjects.size() == 0) {
            Timber.d("size is zero: %s", allAppObjects.size());
            return;
        }
        Timber.d("Write stuff from SendAppList to db: %s", allAppObjects.size());

        DbRxJavaManipulator.getInstance().createEventsFromArrayListListObservable(allAppObjects)
                .observeOn(Schedulers.io())
                .subscribe(aLong -> {

                }, throwable -> RxUtil.generalErrorHandler(throwable));
        UploadWorker.triggerWork();
    }
}
