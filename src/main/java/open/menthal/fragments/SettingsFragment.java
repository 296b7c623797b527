/*
 * Shows the tracking settings screen and keeps its checkboxes in line with granted permissions,
 * accepted terms and the enabled accessibility service. onCreate loads the preference layout;
 * onResume clears boxes whose permissions are missing and sends users who are not both accepted
 * and registered to the new terms dialog. Only then does it register the change listener, which
 * onPause removes again. Each change to a tracker key sends that tracker's name to TrackingService
 * (when canCallStartService allows it) and to TrackingIntentService, then copies the current box
 * values into MurmurasPrefManager keys. Accepting the terms dialog starts an asynchronous
 * onboarding request; a successful answer stores a code and opens the register activity.
 */
package open.menthal.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import open.menthal.MenthalApplication;
import open.menthal.R;
import open.menthal.activities.MurmurasRegisterActivity;
import open.menthal.communication.MurmurasRestClient;
import open.menthal.communication.models.MenthalParticipantOnboarding;
import open.menthal.trackers.TrackingIntentService;
import open.menthal.trackers.TrackingService;
import open.menthal.trackers.content.ContentHandler;
import open.menthal.utils.AccessibilityRunningChecker;
import open.menthal.utils.MurmurasPrefManager;
import open.menthal.utils.PreferencesNames;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * The fragment is its own change listener, so it reacts to preference edits only between the
 * registration at the end of onResume and the unregistration in onPause.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request code passed to startActivityForResult when the accessibility settings are opened,
     * and matched again in onActivityResult.
     */
    public static int ACTION_ACCESSIBILITY_PERMISSION_REQUEST_CODE = 3243;

    /**
     * Preference file read and written by the listener, the dialogs and updateTrackingPreferences;
     * it is set in onCreate, so every later callback depends on onCreate having run.
     */
    SharedPreferences sharedPreferences;
    /**
     * Built in onCreate: fine location on every version, plus background location and activity
     * recognition from Android 10 (API 29) on.
     */
    ArrayList<String> requiredPermissions;
    /**
     * Application context rather than the hosting activity; the dialogs use getActivity() instead,
     * since an AlertDialog needs an activity window.
     */
    private Context mContext;

    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before any findPreference call; the later lookups cast their results to
        // CheckBoxPreference, so the layout must declare those keys as checkboxes.
        addPreferencesFromResource(R.xml.preferences);

        mContext = MenthalApplication.getContext();
        // This is the same named file the change listener is registered on.
        sharedPreferences = mContext.getSharedPreferences(PreferencesNames.getPreferencesName(),Context.MODE_PRIVATE);

        requiredPermissions = new ArrayList<>();
        requiredPermissions.add("android.permission.ACCESS_FINE_LOCATION");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requiredPermissions.add("android.permission.ACCESS_BACKGROUND_LOCATION");
            requiredPermissions.add("android.permission.ACTIVITY_RECOGNITION");
        }
    }


    @Override
    public void onStart(){
        super.onStart();
        Timber.d("onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.d("onResume");

        // Unchecks session tracking when the usage stats permission is not granted.

        Calendar now = Calendar.getInstance();
        // Time the terms were accepted. The current time is the fallback, so with no stored
        // timestamp the difference below is 0 and the usage-stats check is skipped.
        long eula_date = MurmurasPrefManager.getInstance().getLongDynamicKey("eula_data_privacy_terms_accepted_timestamp")
                .getOr(now.getTimeInMillis());


        // Acts only when acceptance lies more than 10000 ms in the past. Example: accepted at
        // 1,000,000 and now 1,012,000 gives 12,000, so the check runs; at 1,005,000 it gives 5,000
        // and the box is left as it is.
        if (now.getTimeInMillis() - eula_date > 10000){
            CheckBoxPreference trackSessionPreference = (CheckBoxPreference) findPreference(PreferencesNames.getPreferenceTrackSession());
            if (trackSessionPreference.isChecked()){
                AppOpsManager appOps = (AppOpsManager) MenthalApplication.getContext()
                        .getSystemService(Context.APP_OPS_SERVICE);
                // checkOpNoThrow returns a mode instead of throwing; any mode other than
                // MODE_ALLOWED, MODE_DEFAULT included, counts as not granted below.
                int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), MenthalApplication.getContext().getPackageName());

                boolean granted = mode == AppOpsManager.MODE_ALLOWED;

                if (!granted)
                    trackSessionPreference.setChecked(false);
            }
        }

        CheckBoxPreference trackLocationPreference = (CheckBoxPreference) findPreference(PreferencesNames.getPreferenceTrackGeoLocation());

        // Only a checked box is tested; an unchecked box stays unchecked whatever permissions are
        // held.
        if( trackLocationPreference.isChecked() ){
            boolean granted = MenthalApplication.hasPermission("android.permission.ACCESS_FINE_LOCATION");

            // From Android 10 on, fine location alone is not enough: background location must also
            // be granted, or the box is cleared.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if(granted) 
                    if (!MenthalApplication.hasPermission("android.permission.ACCESS_BACKGROUND_LOCATION") )
                        granted = false;
            }


            if (!granted)
                trackLocationPreference.setChecked(false);
        }

        // Both conditions must hold: the terms flag stored as true and a token that differs from
        // the fallback.
        boolean userFromMenthal = MurmurasPrefManager.getInstance()
                .getBooleanDynamicKey("eula_data_privacy_terms_accepted")
                .getOr(false);

        String token = MurmurasPrefManager.getInstance()
                .getStringDynamicKey("server_auth_access_token")
                .getOr("empty");

        // A missing token yields the fallback "empty", so that string serves as the not-registered
        // marker; a stored token equal to "empty" also counts as unregistered.
        boolean userRegistered = !token.equals("empty");

        // This is the same test checkMenthalMigration makes, so inside checkContentCollection the
        // migration step passes and only the stored content flag and the accessibility service
        // decide the result.
        if (userFromMenthal && userRegistered){
            CheckBoxPreference trackContentPreference = (CheckBoxPreference) findPreference(PreferencesNames.getPreferenceTrackContent());
            if (trackContentPreference.isChecked()){
                Timber.d("checked");
                // May show the accessibility dialog and a toast as a side effect; a false result
                // clears the box here.
                boolean allowed = checkContentCollection();
                if (allowed) {
                    Timber.d("allowed");
                    trackContentPreference.setChecked(true);
                } else {
                    Timber.d("not allowed");
                    trackContentPreference.setChecked(false);
                }
            } else{
                Timber.d("unchecked");
            }
        } else {

            // Not accepted or not registered: the flag is written and the terms dialog is shown
            // again on every resume until both conditions hold.
            MurmurasPrefManager.getInstance()
                    .getBooleanDynamicKey("user_from_menthal")
                    .put(true).apply();

            showNewTermsDialog();
        }



        // Registered last, so none of the setChecked calls above reach onSharedPreferenceChanged;
        // only later edits, including those made from the dialogs, do.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Falls back to the application context if the field is still unset when a change arrives.
        if (mContext == null)
            mContext = MenthalApplication.getContext();

        // Every tracker branch sends the same two extras, sender and trackerName, first to
        // TrackingService when canCallStartService allows it and then to TrackingIntentService
        // through enqueueWork.
        if (key.equals(PreferencesNames.getPreferenceTrackContent())){
            Timber.d("track content");

            if(MenthalApplication.canCallStartService()) {
                Intent startContentService = new Intent(mContext, TrackingService.class);
                startContentService.putExtra("sender", "menthal/SettingsFragment");
                startContentService.putExtra("trackerName", "trackContent");
                mContext.startService(startContentService);
            }

            Intent startContentIntentService = new Intent(mContext, TrackingIntentService.class);
            startContentIntentService.putExtra("sender", "menthal/SettingsFragment");
            startContentIntentService.putExtra("trackerName", "trackContent");

            TrackingIntentService.enqueueWork(mContext, startContentIntentService);

            // With content tracking on, the checks run again and the session box is set to the
            // content box's value. The result of checkContentCollection is ignored here, and a
            // session box that changes calls this listener again under the session key.
            CheckBoxPreference trackContentPreference = (CheckBoxPreference) findPreference(PreferencesNames.getPreferenceTrackContent());
            if (trackContentPreference.isChecked()){
                Timber.d("checked again");
                checkContentCollection();
                CheckBoxPreference trackSessionPreference = (CheckBoxPreference) findPreference(PreferencesNames.getPreferenceTrackSession());
                trackSessionPreference.setChecked(trackContentPreference.isChecked());
            } else {
                Timber.d("unchecked again");
            }

        } else if (key.equals(PreferencesNames.getPreferenceTrackSession())){
            Timber.d("track session");
            if(MenthalApplication.canCallStartService()) {
                Intent startSessionService = new Intent(mContext, TrackingService.class);
                startSessionService.putExtra("sender", "menthal/SettingsFragment");
                startSessionService.putExtra("trackerName", "trackSession");
                mContext.startService(startSessionService);
            }

            Intent startSessionIntentService = new Intent(mContext, TrackingIntentService.class);
            startSessionIntentService.putExtra("sender", "menthal/SettingsFragment");
            startSessionIntentService.putExtra("trackerName", "trackSession");

            TrackingIntentService.enqueueWork(mContext, startSessionIntentService);
        } else if (key.equals(PreferencesNames.getPreferenceTrackGeoLocation())){

            // Same permission rule as in onResume: fine location, plus background location from
            // Android 10 on.
            boolean hasPermission = MenthalApplication.hasPermission("android.permission.ACCESS_FINE_LOCATION");

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if(hasPermission)
                    if (!MenthalApplication.hasPermission("android.permission.ACCESS_BACKGROUND_LOCATION"))
                        hasPermission = false;
            }

            // The trackers are told only when the permissions are held; without them nothing is
            // sent and, at most, the dialog below appears.
            if (hasPermission) {

                if (MenthalApplication.canCallStartService()) {
                    Intent startGeoService = new Intent(mContext, TrackingService.class);
                    startGeoService.putExtra("sender", "menthal/SettingsFragment");
                    startGeoService.putExtra("trackerName", "trackGeo");
                    mContext.startService(startGeoService);
                }

                Intent startGeoIntentService = new Intent(mContext, TrackingIntentService.class);
                startGeoIntentService.putExtra("sender", "menthal/SettingsFragment");
                startGeoIntentService.putExtra("trackerName", "trackGeo");

                TrackingIntentService.enqueueWork(mContext, startGeoIntentService);
            } else {
                // The dialog is shown only while the geo-location box is still checked and
                // permission is missing.
                if( MenthalApplication.canMakeSmores() ) {
                    CheckBoxPreference trackGeoPreference = (CheckBoxPreference) findPreference(PreferencesNames.getPreferenceTrackGeoLocation());
                    if (trackGeoPreference.isChecked()) {
                        showLocationDialog();
                    }
                }
            }
        } else if (key.equals(PreferencesNames.getPreferenceTrackApps())){
            Timber.d("track apps");

            if(MenthalApplication.canCallStartService()) {
                Intent startAppsService = new Intent(mContext, TrackingService.class);
                startAppsService.putExtra("sender", "menthal/SettingsFragment");
                startAppsService.putExtra("trackerName", "trackApps");
                mContext.startService(startAppsService);
            }


            Intent startAppsIntentService = new Intent(mContext, TrackingIntentService.class);
            startAppsIntentService.putExtra("sender", "menthal/SettingsFragment");
            startAppsIntentService.putExtra("trackerName", "trackApps");

            TrackingIntentService.enqueueWork(mContext, startAppsIntentService);
        } else if (key.equals(PreferencesNames.getPreferenceTrackMood())){
            if(MenthalApplication.canCallStartService()) {
                Intent startMoodService = new Intent(mContext, TrackingService.class);
                startMoodService.putExtra("sender", "menthal/SettingsFragment");
                startMoodService.putExtra("trackerName", "trackMood");
                mContext.startService(startMoodService);
            }

            Intent startMoodIntentService = new Intent(mContext, TrackingIntentService.class);
            startMoodIntentService.putExtra("sender", "menthal/SettingsFragment");
            startMoodIntentService.putExtra("trackerName", "trackMood");

            TrackingIntentService.enqueueWork(mContext, startMoodIntentService);
        }

        // Runs after every key, including keys no branch matches, so the MurmurasPrefManager
        // copies follow each edit.
        updateTrackingPreferences();
    }

    @Override
    public void onPause(){
        super.onPause();

        // Unregistered first, so no change made after this point reaches the listener.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

        Timber.d("called onPause");

        // On leaving the screen every tracker is addressed at once with trackerName "all", again
        // through both services.
        if(MenthalApplication.canCallStartService()) {
            Intent stopAllService = new Intent(mContext, TrackingService.class);
            stopAllService.putExtra("sender", "menthal/SettingsFragment" + "onPause()");
            stopAllService.putExtra("trackerName", "all");

            mContext.startService(stopAllService);
        }

        Intent stopAllIntentService = new Intent(mContext, TrackingIntentService.class);
        stopAllIntentService.putExtra("sender", "menthal/SettingsFragment" + "onPause()");
        stopAllIntentService.putExtra("trackerName", "all");

        TrackingIntentService.enqueueWork(mContext, stopAllIntentService);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        Timber.d("activity for result code: %s", requestCode);

        // Returning from the accessibility settings only logs here; the content box is checked
        // again when onResume runs as the fragment comes back.
        if (requestCode == ACTION_ACCESSIBILITY_PERMISSION_REQUEST_CODE){
            Timber.d("on activity result accessibility");
        }
    }

    /**
     * The permission list is filled only while the geo box is checked. An unchecked box leaves it
     * empty, and askForPermissionsTrigger then requests nothing. Answers come back to
     * onRequestPermissionsResult under code 11108.
     */
    private void checkLocationPermission() {
        if (MenthalApplication.canMakeSmores()) {
            ArrayList<String> permissionList = new ArrayList<>();
            CheckBoxPreference trackGeoPreference = (CheckBoxPreference) findPreference(PreferencesNames.getPreferenceTrackGeoLocation());
            if (trackGeoPreference.isChecked()) {
                permissionList.add("android.permission.ACCESS_FINE_LOCATION");
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permissionList.add("android.permission.ACCESS_BACKGROUND_LOCATION");
                    permissionList.add("android.permission.ACTIVITY_RECOGNITION");
                }
            }
            askForPermissionsTrigger(permissionList, 11108);
        }
    }

    /**
     * OK starts the onboarding request in checkStudy. Cancel only clears the content box, which,
     * when it was checked, triggers the listener and updates the copied keys.
     */
    public void showNewTermsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.new_terms_dialog_text)
                .setTitle(R.string.new_terms_dialog_title);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                checkStudy();

            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                CheckBoxPreference trackContentPreference = (CheckBoxPreference) findPreference(PreferencesNames.getPreferenceTrackContent());

                trackContentPreference.setChecked(false);

            }
        });

        builder.create().show();
    }

    /**
     * OK asks for the location permissions through checkLocationPermission; Cancel clears the geo
     * box so it agrees with the missing permission.
     */
    public void showLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.dialog_permissions_track_location)
                .setTitle(R.string.settings_requirements);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                checkLocationPermission();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                CheckBoxPreference trackGeoPreference = (CheckBoxPreference) findPreference(PreferencesNames.getPreferenceTrackGeoLocation());
                if(trackGeoPreference.isChecked())
                    trackGeoPreference.setChecked(false);
            }
        });

        builder.create().show();
    }

    /**
     * OK opens the system accessibility settings and stores the content flag as true; Cancel
     * clears the content box.
     */
    public void showAccessibilityDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.dialog_accessibility_service_on)
                .setTitle(R.string.dialog_title_accessibility_service);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                goToAccessibilitySettings();
                sharedPreferences.edit().putBoolean(PreferencesNames.getPreferenceTrackContent(), true).apply();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                CheckBoxPreference trackContentPreference = (CheckBoxPreference) findPreference(PreferencesNames.getPreferenceTrackContent());
                if(trackContentPreference.isChecked())
                    trackContentPreference.setChecked(false);
            }
        });

        // Set after the buttons but before create(), so this message replaces the one set above.
        if (isSamsungPhoneWithTTS(MenthalApplication.getContext())){
            Timber.d("Samsung phone");
            builder.setMessage(R.string.dialog_accessibility_service_on_warning);
        }

        builder.create().show();
    }




    @TargetApi(Build.VERSION_CODES.M)
    void askForPermissionsTrigger(ArrayList<String> permissionStringList, int permissionTrigger) {
        if (permissionStringList.size() > 0) {
            requestPermissions(permissionStringList.toArray(new String [0]), permissionTrigger);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 11108:
                // Only a denied fine location permission clears the geo box; the other permissions
                // in the request change nothing here.
                for (String permission : permissions) {
                    if (!MenthalApplication.hasPermission(permission)) {
                        switch (permission) {
                            case "android.permission.ACCESS_FINE_LOCATION":
                                CheckBoxPreference trackGeoSettings = (CheckBoxPreference) findPreference(PreferencesNames.getPreferenceTrackGeoLocation());
                                trackGeoSettings.setChecked(false);

                        }
                    }
                }
                break;

            // Same outcome for this code: without fine location the geo box is cleared.
            case 11103:
                if( !MenthalApplication.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
                    CheckBoxPreference trackGeoSettings = (CheckBoxPreference) findPreference(PreferencesNames.getPreferenceTrackGeoLocation());
                    trackGeoSettings.setChecked(false);
                }

                break;

            // Other request codes go to the default handling.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults );
        }
    }


    /**
     * Returns true only when the stored content flag is true, checkMenthalMigration passes and the
     * accessibility service for ContentHandler is on. Example: flag true, migrated, service off
     * gives false plus the accessibility dialog and a toast; flag true but not migrated gives
     * false plus the terms dialog; flag false gives false with no dialog.
     */
    private boolean checkContentCollection(){
        if (sharedPreferences.getBoolean(PreferencesNames.getPreferenceTrackContent(), false)){

            if (checkMenthalMigration()) {

                boolean accessibilityServiceEnabled = appContentAllowed();

                if (accessibilityServiceEnabled) {
                    Timber.d("check allowed");
                    return true;
                } else {
                    Timber.d("check not allowed");

                    showAccessibilityDialog();
                    showToast(R.string.alert_toast_accessibility_service);
                }


            }
        }
        return false;
    }

    private boolean appContentAllowed(){
        // Asks AccessibilityRunningChecker whether the accessibility service tied to
        // ContentHandler is enabled.
        return AccessibilityRunningChecker.isAccessibilityServiceEnabledHacky(MenthalApplication.getContext(), ContentHandler.class);
    }


    private void goToAccessibilitySettings(){
        Intent intent = new Intent (Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // If no activity answers the settings intent nothing happens and no toast appears; only a
        // failed start shows the not-available toast.
        if (isIntentAvailable(getActivity().getApplicationContext(), intent)){
            try {
                startActivityForResult(intent, ACTION_ACCESSIBILITY_PERMISSION_REQUEST_CODE);
            }
            catch (Exception e){
                showToast(R.string.toast_settings_not_available);
            }
        }
    }

    /**
     * Null arguments and any exception from the package manager both count as unavailable;
     * otherwise at least one default-category match is required.
     */
    private static boolean isIntentAvailable(Context context, Intent intent) {
        if (intent == null || context == null)
            return false;

        try {
            final PackageManager mgr = context.getPackageManager();
            List<ResolveInfo> list = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * The manufacturer test comes first; only then is the package looked up, and a
     * NameNotFoundException yields false. Locale.ENGLISH keeps the lowercasing independent of the
     * device language.
     */
    public static boolean isSamsungPhoneWithTTS(Context context){
        if (!Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("samsung"))
            return false;
        try{
            context.getPackageManager().getApplicationInfo("com.samsung.SMT", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    private void showToast(int settingsStringId){
        // Needs the fragment to be attached, because getActivity() supplies the context.
        Toast.makeText(getActivity().getApplicationContext(), settingsStringId, Toast.LENGTH_LONG).show();
    }

    // adopt menthal preferences to murmuras
    private void updateTrackingPreferences() {

        // The session box drives a single key directly.
        boolean menthalTrackSession = sharedPreferences.getBoolean(PreferencesNames.getPreferenceTrackSession(),false);
        Timber.d("menthalTrackSession: %s", menthalTrackSession);
        MurmurasPrefManager.getInstance()
                .getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackSession())
                .put(menthalTrackSession).apply();

        // The geo box sets two keys: geo-location and activity.
        boolean menthalTrackGeo = sharedPreferences.getBoolean(PreferencesNames.getPreferenceTrackGeoLocation(),false);
        Timber.d("menthalTrackGeo: %s", menthalTrackGeo);
        MurmurasPrefManager.getInstance()
                .getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackGeoLocation())
                .put(menthalTrackGeo).apply();
        MurmurasPrefManager.getInstance()
                .getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackActivity())
                .put(menthalTrackGeo).apply();

        // The content box sets three keys: content, app phone content and realtime sessions.
        boolean menthalTrackContent = sharedPreferences.getBoolean(PreferencesNames.getPreferenceTrackContent(),false);
        Timber.d("menthalTrackContent: %s", menthalTrackContent);
        MurmurasPrefManager.getInstance()
                .getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackContent())
                .put(menthalTrackContent).apply();
        MurmurasPrefManager.getInstance()
                .getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackAppPhoneContent())
                .put(menthalTrackContent).apply();

        MurmurasPrefManager.getInstance()
                .getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackRealtimeSessions())
                .put(menthalTrackContent).apply();

        Timber.d("before setting apps");
        // Apps, device events and phone session follow the OR of content and session: session on
        // with content off still turns them on, and only both off turns them off. The apps box is
        // written to match, which can call the listener again under the apps key.
        if (!menthalTrackContent && !menthalTrackSession){
            MurmurasPrefManager.getInstance()
                    .getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackApps())
                    .put(false).apply();
            MurmurasPrefManager.getInstance()
                    .getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackDeviceEvents())
                    .put(false).apply();
            MurmurasPrefManager.getInstance()
                    .getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackPhoneSession())
                    .put(false).apply();
            sharedPreferences.edit().putBoolean(
                    PreferencesNames.getPreferenceTrackApps(), false).apply();
        } else {
            MurmurasPrefManager.getInstance()
                    .getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackApps())
                    .put(true).apply();
            MurmurasPrefManager.getInstance()
                    .getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackDeviceEvents())
                    .put(true).apply();
            MurmurasPrefManager.getInstance()
                    .getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackPhoneSession())
                    .put(true).apply();
            sharedPreferences.edit().putBoolean(
                    PreferencesNames.getPreferenceTrackApps(), true).apply();
        }
        Timber.d("after setting apps");

    }

    /**
     * Sends the onboarding request asynchronously; Retrofit on Android delivers these callbacks on
     * the main thread, so the toasts can be shown directly. A successful response with a body goes
     * to logIn; an empty body, an error status or a failure each end in a toast.
     */
    protected void checkStudy() {
        MurmurasRestClient
                .get()
                .getMenthalParticipantOnboarding()
                .enqueue(new Callback<MenthalParticipantOnboarding>() {
                    @Override
                    public void onResponse(Call<MenthalParticipantOnboarding> call, Response<MenthalParticipantOnboarding> response) {
                        if(response.isSuccessful()){
                            MenthalParticipantOnboarding participantAccept = response.body();
                            Timber.d("participantAccept: %s", participantAccept);
                            Timber.d("response headers: %s",response.headers());

                            if ( participantAccept != null ){
                                logIn(participantAccept);
                            } else {
                                Toast.makeText(MenthalApplication.getContext(), "Error: " + response.code() +" "+ response.message(), Toast.LENGTH_LONG).show();
                            }

                        } else {
                            int statusCode  = response.code();
                            ResponseBody errorBody = response.errorBody();
                            Timber.d("Error status code: %s response message: %s body: %s" , statusCode, response.message(), errorBody);
                            // 404 and 400 get their own texts; any other status shows its code and
                            // message.
                            if (statusCode == 404){
                                Toast.makeText(MenthalApplication.getContext(), "Error: " + statusCode +" Invalid login code" , Toast.LENGTH_LONG).show();
                            } else if(statusCode == 400) {
                                Toast.makeText(MenthalApplication.getContext(), "Error: " + statusCode + " Login code already used", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(MenthalApplication.getContext(), "Error: " + statusCode + " " + response.message(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<MenthalParticipantOnboarding> call, Throwable t) {
                        Timber.e(t);
                        // The finally block shows a second, generic toast every time, including
                        // after the first toast succeeded.
                        try{
                            Toast.makeText(MenthalApplication.getContext(), "Error: " + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        } catch (Exception e){
                            Timber.e(e);
                        } finally {
                            Toast.makeText(MenthalApplication.getContext(), "Error. ", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Same test as in onResume. When it fails, the method also writes user_from_menthal and shows
     * the terms dialog, so a false result always comes with that dialog.
     */
    private boolean checkMenthalMigration(){

        boolean userFromMenthal = MurmurasPrefManager.getInstance()
                .getBooleanDynamicKey("eula_data_privacy_terms_accepted")
                .getOr(false);

        String token = MurmurasPrefManager.getInstance()
                .getStringDynamicKey("server_auth_access_token")
                .getOr("empty");

        boolean userRegistered = !token.equals("empty");

        if (userFromMenthal && userRegistered) {
            Timber.d("User migrated");
            return true;
        } else {
            Timber.d("User not migrated");

            MurmurasPrefManager.getInstance()
                    .getBooleanDynamicKey("user_from_menthal")
                    .put(true).apply();

            showNewTermsDialog();

            return false;
        }

    }

    /**
     * The onboarding code is stored before the register activity opens, so it is available to that
     * activity. A null argument does nothing. A fragment the user has left opens nothing; the
     * screen then shown asks for the new terms again.
     */
    private void logIn(MenthalParticipantOnboarding participantOnboarding) {
        if(participantOnboarding != null) {
            MurmurasPrefManager.getInstance()
                    .getStringDynamicKey("study_user_onboarding_code").put(participantOnboarding.getCode()).apply();
            showMurmurasRegisterActivity();
        }
    }

    private void showMurmurasRegisterActivity() {
        Intent intent = new Intent(MenthalApplication.getContext(), MurmurasRegisterActivity.class);
        // The callback can arrive after the fragment has left its activity, and startActivity on a
        // fragment that is not attached throws, hence the isAdded guard.
        if (isAdded())
            startActivity(intent);
    }
}
