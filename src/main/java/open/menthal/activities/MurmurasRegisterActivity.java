/*
 * Registers a study participant and hands off to the settings screen. The accept handler checks
 * connectivity, then the terms checkbox, then the email, and sends an onboarding request. A
 * successful response stores tokens, study dates and default tracking flags, queues background
 * data jobs, writes an encrypted passphrase file and opens settings. The username and passphrase
 * fields are filled on the accept tap and read again in the asynchronous success path, so the tap
 * must happen first. Consent and account details are also recorded as events through writeToFile.
 */
package open.menthal.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NavUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;

import okhttp3.ResponseBody;

import open.menthal.MenthalApplication;
import open.menthal.R;
import open.menthal.communication.MurmurasRestClient;
import open.menthal.communication.models.ParticipantOnboarding;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.services.DataCheckerIntentService;
import open.menthal.utils.ConnectivityCheckerUtils;
import open.menthal.utils.CryptoUtils;
import open.menthal.utils.MurmurasPrefManager;
import open.menthal.utils.PreferencesNames;
import open.menthal.utils.RxUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Nothing in this class registers the public View-taking click handlers as listeners, so they are
 * reached only through click bindings set up outside this class.
 */
public class MurmurasRegisterActivity extends BaseActivity {

    EditText editTextEmailAddress;
    CheckBox checkBoxAgreeTerms;
    ProgressBar progressBar;
    LinearLayout buttonsLinearLayout;
    TextView textViewDataPrivacy;
    TextView textViewTermsOfUse;
    TextView textViewStudyInfo;

    private Context applicationContext;

    /**
     * Both fields are null until the first accept tap sets them, and each later tap overwrites
     * them; saveAndStartStudy reads them when the server answers.
     */
    private String username;
    private String passphrase;
    /**
     * Collects the subscriptions created by writeToFile so they can be disposed together.
     */
    CompositeDisposable compositeSubscription = new CompositeDisposable();
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applicationContext = getApplicationContext();
        // Shared by the account helpers below; getPassphrase fetches it again if it is still null.
        preferences = applicationContext.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);

        invalidateOptionsMenu();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.registration_title);
        }

        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_murmuras_register);

        progressBar = findViewById(R.id.login_spinner);
        textViewStudyInfo = findViewById(R.id.textViewStudyInfo);
        textViewTermsOfUse = findViewById(R.id.textViewTermsOfUse);
        textViewDataPrivacy = findViewById(R.id.textViewDataPrivacy);
        editTextEmailAddress = findViewById(R.id.editTextEmailAddress);
        checkBoxAgreeTerms = findViewById(R.id.checkBoxAgreeTerms);
        progressBar = findViewById(R.id.progressBar);

        buttonsLinearLayout = findViewById(R.id.buttonsLinearLayout);

        // The string resources hold HTML markup, which Html.fromHtml turns into styled text.
        textViewStudyInfo.setText(Html.fromHtml(getString(R.string.greetings)));
        textViewDataPrivacy.setText(Html.fromHtml(getString(R.string.data_privacy_agreement)));
        textViewTermsOfUse.setText(Html.fromHtml(getString(R.string.terms_of_use)));

        // Without LinkMovementMethod, links inside the converted HTML would show but not respond
        // to taps.
        textViewDataPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        textViewTermsOfUse.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * INVISIBLE rather than GONE keeps the layout stable and stops the buttons being tapped again
     * while a request is in flight.
     */
    private void showProgressBar() {
        buttonsLinearLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Used on every error path so the user can correct input and tap accept again.
     */
    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
        buttonsLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Only logs and shows a toast; nothing is stored and the user stays on this screen.
     */
    public void onRejectButtonClick(View view) {
        Timber.d("rejected terms");
        Toast.makeText(this, R.string.toast_decline_register_terms, Toast.LENGTH_LONG).show();
    }

    private boolean checkEmail(String email) {
        if (email.length() > 5) {
            Matcher validEmail = Patterns.EMAIL_ADDRESS.matcher(email);
            return validEmail.matches();
        } else {
            return false;
        }
    }

    /**
     * The checks run in a fixed order, connectivity, then terms, then email. An offline device
     * only sees the dialog, and consent is not recorded in that case.
     */
    public void onAcceptButtonClick(View view) {

        if (ConnectivityCheckerUtils.checkInternetConnection(applicationContext)) {
            Timber.d("accepted terms");

            // Both values are read before the checkbox test, so they refresh on every online tap,
            // even one that fails validation.
            passphrase = getPassphrase();
            // Falls back to "unknown" when no onboarding code is stored; that value then appears
            // in dummy addresses and the request.
            username = MurmurasPrefManager.getInstance().getStringDynamicKey("study_user_onboarding_code").getOr("unknown");

            // checkRequiredCheckboxes has side effects. It stores the checkbox state and a
            // timestamp and logs an event on each call, whether ticked or not.
            if (checkRequiredCheckboxes()) {
                String email = editTextEmailAddress.getText().toString();
                if (!email.isEmpty()) {
                    if (checkEmail(email)) {
                        // The address is put under email_address before the request is sent, so it
                        // is there even if enrollment later fails.
                        MurmurasPrefManager.getInstance().getStringDynamicKey("email_address").put(email);
                        showProgressBar();
                        enrollOnServer(email);
                    } else {
                        Timber.d("bad email address");
                        Toast.makeText(this, R.string.toast_register_bad_email_address, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // empty mail address -> use dummy address
                    String menthalApiUsername = preferences.getString(PreferencesNames.getUsername(), "menthal_unknown");
                    String emailAddress;
                    if (menthalApiUsername.equals("menthal_unknown")) {
                        emailAddress = "menthal+" + username + "@participants.example";
                    } else {
                        emailAddress = "menthal_existing+" + username + "@participants.example";
                    }

                    // Logs the stored Menthal username, or "menthal_unknown", with the class name
                    // as event type 1111.
                    ArrayList<Object> params = new ArrayList<>();
                    params.add(this.getLocalClassName());
                    params.add("user_from_menthal");
                    params.add(menthalApiUsername);
                    writeToFile(1111, params);

                    showProgressBar();
                    enrollOnServer(emailAddress);
                }
            } else {
                // Terms not ticked: the request is not sent, though the unticked state was already
                // stored by checkRequiredCheckboxes.
                Toast.makeText(this, R.string.toast_register_not_agreed, Toast.LENGTH_LONG).show();
            }
        } else {
            showAlertDialog();
        }

    }

    private boolean checkRequiredCheckboxes() {
        boolean isChecked = checkBoxAgreeTerms.isChecked();

        // The timestamp is taken and saved on every call, so it reflects the latest tap rather
        // than the moment of agreement.
        long now = Calendar.getInstance().getTimeInMillis();

        MurmurasPrefManager.getInstance()
                .getBooleanDynamicKey("eula_data_privacy_terms_accepted")
                .put(isChecked).apply();

        MurmurasPrefManager.getInstance()
                .getLongDynamicKey("eula_data_privacy_terms_accepted_timestamp")
                .put(now).apply();

        ArrayList<Object> params = new ArrayList<>();
        params.add(this.getLocalClassName());
        params.add("eula_data_privacy_terms_accepted");
        params.add(isChecked);
        writeToFile(1111, params);

        return isChecked;
    }

    /**
     * Turns on messaging auto-init, delivery metrics export and crash collection before sending,
     * so these stay on even if enrollment fails. The request carries only the user id and email.
     * The callback runs asynchronously; on Android, Retrofit delivers it on the main thread, which
     * the toast and view calls rely on.
     */
    private void enrollOnServer(String emailAddress) {
        Timber.d("good email address: %s", emailAddress);

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(true);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Reads the same key and default as the username field, so both normally match.
        final String userId = MurmurasPrefManager.getInstance().getStringDynamicKey("study_user_onboarding_code").getOr("unknown");
        ParticipantOnboarding participantOnboard = new ParticipantOnboarding(
                null, null, userId, null, null, null, emailAddress, null);
        MurmurasRestClient.get().putParticipantOnboarding(userId, participantOnboard)
                .enqueue(new Callback<ParticipantOnboarding>() {
                    @Override
                    public void onResponse(Call<ParticipantOnboarding> call, Response<ParticipantOnboarding> response) {
                        if (response.isSuccessful()) {
                            ParticipantOnboarding participantAccept = response.body();
                            Timber.d("participantAccept: %s", participantAccept);

                            Timber.d("response headers: %s", response.headers());

                            // A 2xx response with no parsable body is treated as an error and
                            // shows the HTTP code and message.
                            if (participantAccept == null) {
                                hideProgressBar();
                                Toast.makeText(getApplicationContext(), "Error: " + response.code() + " " + response.message(), Toast.LENGTH_LONG).show();
                            } else {
                                saveAndStartStudy(participantAccept);
                            }
                        } else {
                            // Non-2xx path: the progress bar is hidden first so the buttons return
                            // even if reading the error body throws.
                            int statusCode = response.code();
                            hideProgressBar();

                            Timber.d("Error status code: %s response message: %s", statusCode, response.message());

                            ResponseBody responseBody = response.errorBody();
                            try {
                                // The error body is read only for logging; any exception here is
                                // caught so the toast below still shows.
                                String messageString = new String(responseBody.bytes());
                                Timber.d("message: %s", messageString);
                            } catch (Exception e) {
                                Timber.e(e);
                            }

                            // A 403 is shown as "Mail address already used"; every other status
                            // shows the server's reason phrase.
                            if (statusCode == 403) {
                                Toast.makeText(getApplicationContext(), "Error: " + statusCode + " Mail address already used", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + response.message(), Toast.LENGTH_LONG).show();
                            }



                        }
                    }

                    @Override
                    public void onFailure(Call<ParticipantOnboarding> call, Throwable t) {
                        Timber.e(t);
                        hideProgressBar();
                        try {
                            Toast.makeText(getApplicationContext(), "Error: " + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Timber.e(e);
                        } finally {
                            Toast.makeText(getApplicationContext(), "Error. ",Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * The study runs from midnight today to the current moment five years on. Registering at 14:30
     * gives a start of 00:00:00.000 today and an end at 14:30 on the same date five years later.
     */
    private void saveAndStartStudy(ParticipantOnboarding participantAccept) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, 5);
        long studyDateEnd = cal.getTimeInMillis();

        Calendar todayMidnight = Calendar.getInstance();
        todayMidnight.set(Calendar.HOUR_OF_DAY, 0);
        todayMidnight.set(Calendar.MINUTE, 0);
        todayMidnight.set(Calendar.SECOND, 0);
        todayMidnight.set(Calendar.MILLISECOND, 0);
        long studyDateStart = todayMidnight.getTimeInMillis();

        MurmurasPrefManager.getInstance()
                .getLongDynamicKey("study_date_start").put(studyDateStart).apply();
        MurmurasPrefManager.getInstance()
                .getLongDynamicKey("study_date_end").put(studyDateEnd).apply();

        // Access and refresh tokens from the response are stored for later authenticated calls.
        MurmurasPrefManager.getInstance()
                .getStringDynamicKey("server_auth_access_token").put(participantAccept.getToken().getAccess()).apply();
        MurmurasPrefManager.getInstance()
                .getStringDynamicKey("server_auth_refresh_token").put(participantAccept.getToken().getRefresh()).apply();

        MurmurasPrefManager.getInstance()
                .getBooleanDynamicKey("compute_previous_statistics_on_registration")
                .put(true).apply();

        // Tracking defaults are written before the background jobs below are queued.
        setDefaultPreferences();

        // Three jobs go to DataCheckerIntentService with the same sender and differ only in the
        // command extra.
        Intent checkTodayDataIntent = new Intent(MenthalApplication.getContext(), DataCheckerIntentService.class);
        checkTodayDataIntent.putExtra("command", "checkTodayData");
        checkTodayDataIntent.putExtra("sender", "menthal/RegisterActivity");
        DataCheckerIntentService.enqueueWork(MenthalApplication.getContext(), checkTodayDataIntent);

        Intent sendDeviceFeaturesIntent = new Intent(MenthalApplication.getContext(), DataCheckerIntentService.class);
        sendDeviceFeaturesIntent.putExtra("command", "sendDeviceFeatures");
        sendDeviceFeaturesIntent.putExtra("sender", "menthal/RegisterActivity");
        DataCheckerIntentService.enqueueWork(MenthalApplication.getContext(), sendDeviceFeaturesIntent);

        Intent sendInstalledAppsIntent = new Intent(MenthalApplication.getContext(), DataCheckerIntentService.class);
        sendInstalledAppsIntent.putExtra("command", "sendInstalledApps");
        sendInstalledAppsIntent.putExtra("sender", "menthal/RegisterActivity");
        DataCheckerIntentService.enqueueWork(MenthalApplication.getContext(), sendInstalledAppsIntent);

        // The username preference is overwritten with the server's code, replacing the Menthal
        // username that onAcceptButtonClick read for the dummy address.
        setLoggedInInPreferences();
        setUserInPreferences(participantAccept.getCode());

        // Only written when no ".test" file exists, so an existing passphrase file is kept. The
        // content is encrypted with the username and passphrase captured on the accept tap.
        if (!passphraseFileExists(MenthalApplication.getContext())) {
            savePassPhraseToFile(passphrase);
        }

        // Hides only the progress bar; the buttons stay invisible because the settings screen is
        // opened next.
        showHideProgress();
        showSettingsView();
    }

    /**
     * The flags clear the task, so Back from settings does not return to registration.
     */
    private void showSettingsView() {
        Intent registrationSuccess = new Intent(MurmurasRegisterActivity.this, SettingsActivity.class);
        registrationSuccess.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(registrationSuccess);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the action bar goes to the parent activity; other items go to the base class.
        if (item.getItemId() == android.R.id.home) {
            goToMainScreen();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void goToMainScreen() {
        NavUtils.navigateUpFromSameTask(MurmurasRegisterActivity.this);
    }

    /**
     * The dialog can't be dismissed by tapping outside it. "Yes" opens the system data roaming
     * settings with request code 100, and "No" just closes it.
     */
    public void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MurmurasRegisterActivity.this);
        builder.setCancelable(false)
                .setTitle(getString(R.string.no_connection))
                .setMessage(getString(R.string.no_internet_message))
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent roamingIntent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                                startActivityForResult(roamingIntent, 100);
                            }
                        }
                )
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Posts to the UI thread so it can be called from any thread.
     */
    public void showHideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns the stored passphrase, or a fixed default string when none has been saved.
     */
    private String getPassphrase() {
        if (preferences == null) {
            preferences = getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
        }

        return preferences.getString(PreferencesNames.getPassphrase(), "idonthaveacat");
    }

    private void setLoggedInInPreferences() {
        preferences.edit().putBoolean(PreferencesNames.getIsLoggedIn(), true).apply();
    }

    private void setUserInPreferences(String user) {
        preferences.edit().putString(PreferencesNames.getUsername(), user).apply();
    }

    private void setDefaultPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PreferencesNames.getPreferenceTrackContent(), true);
        editor.putBoolean(PreferencesNames.getPreferenceTrackApps(), true);
        editor.putBoolean(PreferencesNames.getPreferenceTrackSession(), true);
        editor.putBoolean(PreferencesNames.getPreferenceTrackMood(), true);
        editor.apply();
    }

    /**
     * Looks for the app-private ".test" file that savePassPhraseToFile creates.
     */
    private boolean passphraseFileExists(Context context) {

        File passFile = context.getFileStreamPath(".test");
        return passFile.exists();
    }

    /**
     * Any failure is only logged, so registration goes on without the file.
     */
    private void savePassPhraseToFile(String passphrase) {

        try {
            FileOutputStream fileStream = MurmurasRegisterActivity.this.openFileOutput(".test", MODE_PRIVATE);
            fileStream.write(CryptoUtils.encrypt(username, passphrase).getBytes());
            fileStream.close();
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
    }

    /**
     * Records an event through DbRxJavaManipulator rather than writing a file, using the current
     * time, the given params and event type. The result is ignored, and errors go to
     * RxUtil.generalErrorHandler.
     */
    private void writeToFile(int eventType, ArrayList<Object> params) {
        Timber.d(eventType + " " + params.toString());

        long timeStamp = Calendar.getInstance().getTimeInMillis();

        Disposable sub = DbRxJavaManipulator.getInstance().createEventFromArrayListObservable(timeStamp, params, eventType)
                .observeOn(Schedulers.io()).subscribe(
                        event -> {
                        },
                        RxUtil::generalErrorHandler
                );

        // Kept in the composite so the subscription can be disposed with the others.
        compositeSubscription.add(sub);
    }
}
