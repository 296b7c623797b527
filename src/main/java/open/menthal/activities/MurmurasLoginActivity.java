package open.menthal.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import okhttp3.ResponseBody;

import open.menthal.MenthalApplication;
import open.menthal.R;
import open.menthal.communication.MurmurasRestClient;
import open.menthal.communication.models.MenthalParticipantOnboarding;
import open.menthal.utils.ConnectivityCheckerUtils;
import open.menthal.utils.FontsUtils;
import open.menthal.utils.MurmurasPrefManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Onboarding screen. After a connectivity check it asks the server for participant onboarding
 * data. On success it stores the code and moves on to registration.
 */
public class MurmurasLoginActivity extends BaseActivity {

    private Context appContext;
    private View progressBar;
    private View dataLayout;
    private Button createAccountButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_murmuras_login);

        progressBar = findViewById(R.id.login_spinner);
        dataLayout = findViewById(R.id.data_layout);

        createAccountButton = findViewById(R.id.create_account_button);
        createAccountButton.setTypeface(FontsUtils.LATO_LIGHT(this));

    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        Timber.d("onResume()");
        // Play Services are rechecked on every resume, so the error dialog can come back after the
        // user returns from resolving it.
        checkPlayServices();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Hides the form and shows the spinner before the connectivity check, so the spinner is
     * already visible on both paths.
     */
    public void onCreateAccountButtonClicked(View view) {
        dataLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        if (ConnectivityCheckerUtils.checkInternetConnection(appContext)) {
            checkStudy();
        } else {
            showAlertDialog();
        }
    }

    /**
     * The request callbacks run later. They restore the button on any error, but on success the
     * screen is left by starting registration.
     */
    protected void checkStudy() {
        makeButtonsInvisible();
        MurmurasRestClient.get().getMenthalParticipantOnboarding().enqueue(new Callback<MenthalParticipantOnboarding>() {
            @Override
            public void onResponse(Call<MenthalParticipantOnboarding> call, Response<MenthalParticipantOnboarding> response) {
                if (response.isSuccessful()) {
                    MenthalParticipantOnboarding participantAccept = response.body();
                    Timber.d("participantAccept: %s", participantAccept);
                    Timber.d("response headers: %s", response.headers());
                    // A successful response can still have an empty body. In that case only a
                    // toast is shown and the button stays hidden.
                    if (participantAccept != null){
                        logIn(participantAccept);
                    } else {
                        Toast.makeText(getApplicationContext(), "Error: " + response.code() + " " + response.message(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    int statusCode = response.code();
                    ResponseBody errorBody = response.errorBody();
                    Timber.d("Error status code: %s response message: %s body: %s", statusCode, response.message() ,errorBody);
                    makeButtonsVisible();
                    // The server's 404 and 400 are shown as an invalid code and an already used
                    // code. Any other status shows the server message.
                    if (statusCode == 404){
                        Toast.makeText(getApplicationContext(), "Error: " + statusCode + " Invalid login code", Toast.LENGTH_LONG).show();
                    } else if (statusCode == 400){
                        Toast.makeText(getApplicationContext(), "Error: " + statusCode + " Login code already used", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + response.message(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<MenthalParticipantOnboarding> call, Throwable t) {
                Timber.e(t);
                makeButtonsVisible();
                // The finally block always runs, so a generic "Error." toast follows the detailed
                // one, or appears alone if building the detailed one threw.
                try {
                    Toast.makeText(getApplicationContext(), "Error: " + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Timber.e(e);
                } finally {
                    Toast.makeText(getApplicationContext(), "Error. " , Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void logIn(MenthalParticipantOnboarding menthalParticipantOnboarding) {
        // The onboarding code is written to preferences before navigating, so the registration
        // screen can read it under this key.
        if (menthalParticipantOnboarding != null ) {
            MurmurasPrefManager.getInstance()
                    .getStringDynamicKey("study_user_onboarding_code")
                    .put(menthalParticipantOnboarding.getCode()).apply();
            showMurmurasRegisterActivity();
        }
    }

    private void showMurmurasRegisterActivity() {
        // Finishing first keeps this screen off the back stack. The activity is still valid for
        // startActivity right after finish().
        finish();
        startActivity(new Intent(appContext, MurmurasRegisterActivity.class));
    }

    public void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false).setTitle(getString(R.string.no_connection)).setMessage(getString(R.string.no_internet_message))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent dataRoamingSettingsIntent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                        try {
                            // Request code 100 opens the data roaming settings. If no activity
                            // handles that action, the user gets a toast instead.
                            startActivityForResult(dataRoamingSettingsIntent, 100);
                        } catch (ActivityNotFoundException e){
                            showToast("Activity not found. Please check your settings and turn data on");
                        }
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining only closes the dialog and does not restore the form.
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Posts to the UI thread so it can be called from any thread. It uses the application context,
     * so the toast does not depend on this activity being alive.
     */
    public void showToast(final String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MenthalApplication.getContext(),
                        result, Toast.LENGTH_LONG).show();
            }
        });
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                // 9000 is the request code for the Play Services resolution dialog.
                googleApiAvailability.getErrorDialog(this, resultCode, 9000)
                        .show();
            } else {
                Timber.d("This device is not supported");
                Toast.makeText(this, "Google Play Services are not available on this device.",
                        Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Only the button and the spinner are switched here, and the spinner becomes INVISIBLE rather
     * than GONE, so the layout keeps its space.
     */
    private void makeButtonsVisible() {
        createAccountButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void makeButtonsInvisible() {
        createAccountButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

}
