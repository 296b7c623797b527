/*
 * Hosts the app's navigation drawer and swaps one fragment into the content area for each drawer
 * entry, keyed by the entry's title. A tap calls selectItem, which records the position and closes
 * the drawer; the drawer-closed callback then calls setItem to build the fragment. On each resume
 * the activity checks login and migration, and on alternating resumes it checks location
 * permissions and usage-stats access. Pausing swaps in an empty placeholder, and onPostResume
 * rebuilds the first entry, so the screen always comes back on item 0. When a user has not
 * migrated, a terms dialog leads to an async onboarding request, and a returned code opens
 * registration.
 */
package open.menthal.activities;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import open.menthal.MenthalApplication;
import open.menthal.R;
import open.menthal.adapter.DrawerAdapter;
import open.menthal.communication.MurmurasRestClient;
import open.menthal.communication.models.MenthalParticipantOnboarding;
import open.menthal.fragments.AppTimeFragment;
import open.menthal.fragments.AppTimelineFragment;
import open.menthal.fragments.DummySectionFragment;
import open.menthal.fragments.MenthalScoreFragment;
import open.menthal.fragments.MoodFragment;
import open.menthal.fragments.NoDataFragment;
import open.menthal.fragments.PageSlidingTabStripPrefsFragment;
import open.menthal.fragments.PageSlidingTabStripTopsFragment;
import open.menthal.fragments.ProfileFragment;
import open.menthal.fragments.SeenAdsFragment;
import open.menthal.fragments.SummaryFragment;
import open.menthal.fragments.TestMapViewFragment;
import open.menthal.models.DrawerItem;
import open.menthal.utils.FontsUtils;
import open.menthal.utils.MurmurasPrefManager;
import open.menthal.utils.PreferencesNames;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class DrawerActivity extends FragmentActivity {

    ActionBarDrawerToggle mDrawerToggle;
    DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    private List<DrawerItem> drawerItems;
    /**
     * Title shown while the drawer is open; it is fixed to the activity title captured in
     * onCreate.
     */
    private CharSequence mDrawerTitle;
    /**
     * Title of the selected entry, shown again once the drawer closes.
     */
    private CharSequence mTitle;
    private String[] mNavigationItems;
    /**
     * Index of the selected entry in mNavigationItems; setItem reads it to choose the fragment.
     */
    private int position = 0;
    private ActionBar actionBar;
    /**
     * True when the last selectItem picked a different position, so only a real change rebuilds
     * the fragment after the drawer closes.
     */
    private boolean fragmentChanged = false;
    private boolean finishedLoading = false;
    private SharedPreferences sharedPreferences;
    /**
     * Starts at 1, so the first counted resume makes it 2 (even) and runs the usage-access check;
     * after that the check runs on resumes 3, 5 and so on.
     */
    private int appUsageStatisticsSettingsSemaphore = 1;
    /**
     * Starts at 0, so the location check is skipped on the first counted resume and runs on the
     * 2nd, 4th and so on; resumes of an unmigrated user are not counted.
     */
    private int permissionsToastSemaphore = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.d("Drawer");
        final Context context = getApplicationContext();
        sharedPreferences = getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
        try {
            boolean isFirstTime = sharedPreferences.getBoolean(PreferencesNames.getFirstTimeFlag(), false);
            if (isFirstTime) {
                // The questionnaire opens on top, but creation below still goes ahead, so the
                // drawer is ready when the user returns.
                startActivity(new Intent(this, QuestionnaireViewActivity.class));
            }

            // A stored "process killed" flag sends the task to the background once, and the flag
            // is cleared right away so the next launch behaves normally.
            boolean processKilled = getProcessKileed(sharedPreferences);
            if (processKilled) {
                moveTaskToBack(true);
                setProcessKilled(false, sharedPreferences);
            }
            boolean isLoggedIn = sharedPreferences.getBoolean(PreferencesNames.getIsLoggedIn(), false);
            if (!isLoggedIn) {
                Timber.d("On drawer create, USER NOT LOGGED");
                // These flags clear the task that holds this activity and put the entry screen in
                // its place; onCreate still finishes building the UI below.
                Intent intent = new Intent(this, EntryPointActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } catch (NullPointerException e) {
            Timber.e("NullPointerException :%s", e.getMessage());
        }
        // The icon array is read in step with drawer_items, so it needs at least as many entries
        // or the loop throws ArrayIndexOutOfBoundsException.
        String[] icons = getResources().getStringArray(R.array.drawer_icons);
        drawerItems = new ArrayList<>();
        mNavigationItems = getResources().getStringArray(R.array.drawer_items);
        for (int i = 0; i < mNavigationItems.length; i++) {
            drawerItems.add(new DrawerItem(icons[i], mNavigationItems[i]));
        }

        setContentView(R.layout.activity_drawer);

        mDrawerTitle = mTitle = getTitle();
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);
        mDrawerLayout.setFocusableInTouchMode(false);

        try {
            // The platform's title view is looked up by resource name; if it cannot be found or
            // styled, the exception is logged and the default font stays.
            TextView actionTitle = findViewById(getResources().getIdentifier("action_bar_title", "id", "android"));
            actionTitle.setTypeface(FontsUtils.LATO_LIGHT(context));
        } catch (Exception e) {
            Timber.e(e);
        }
        DrawerAdapter adapter = new DrawerAdapter(getBaseContext(), R.layout.row_drawer_list, drawerItems);
        mDrawerList.setAdapter(adapter);
        // A tap only records the choice and closes the drawer; the fragment itself is built in
        // onDrawerClosed.
        mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                selectItem(i);
            }
        });


        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // The toggle ties the home button and drawer icon to the drawer's open and closed state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

            // Rebuilding the fragment here, after the drawer has finished closing, rather than on
            // the tap, means a tap on the current entry leaves the fragment as it is.
            public void onDrawerClosed(View view) {
                setTitle(mTitle);
                invalidateOptionsMenu();
                if (fragmentChanged) {
                    setItem();
                }
            }


            public void onDrawerOpened(View drawerView) {
                setTitle(mDrawerTitle);
                invalidateOptionsMenu();
            }
        };

        // Registering the toggle as listener is what makes the overridden open and close callbacks
        // run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public void onPause() {
        // Replacing the content with a placeholder releases the current screen's fragment while
        // paused; commitAllowingStateLoss avoids the exception thrown when state has already been
        // saved.
        DummySectionFragment dummyFragment = new DummySectionFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content, dummyFragment, "dummy").commitAllowingStateLoss();
        // Runs the replace at once instead of queuing it, so the swap is done before the pause
        // completes.
        getSupportFragmentManager().executePendingTransactions();
        System.gc();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Login is checked again on every resume because the flag can change while another
            // activity is in front.
            SharedPreferences sharedPrefs = getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
            boolean isLoggedIn = sharedPrefs.getBoolean(PreferencesNames.getIsLoggedIn(), false);
            if (!isLoggedIn) {
                Timber.d("On drawer resume, USER NOT LOGGED");
                Intent intent = new Intent(this, EntryPointActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                // Permission prompts only apply to migrated users; checkMenthalMigration shows the
                // new-terms dialog itself and returns false otherwise.
                boolean isUserMigrated = checkMenthalMigration();
                if (isUserMigrated) {
                    permissionsToastSemaphore++;
                    if (permissionsToastSemaphore % 2 == 0) {  // every 2nd run
                        checkPreferencesAndPermissions();
                    }

                    appUsageStatisticsSettingsSemaphore++;
                    if (appUsageStatisticsSettingsSemaphore % 2 == 0) { // every 2nd run
                        // Usage-stats access is granted through AppOps, not as a runtime
                        // permission, so its mode is read directly and only MODE_ALLOWED counts as
                        // granted.
                        AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                                android.os.Process.myUid(), getPackageName());

                        boolean granted = mode == AppOpsManager.MODE_ALLOWED;
                        if (!granted) {
                            showAppUsageDialog();
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            Timber.e("NullPointerException : %s", e.getMessage());
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Because onPause swapped in the placeholder, this always rebuilds the first entry:
        // selectItem(0) points position at item 0, and setItem finds no visible fragment with that
        // tag and creates a new one.
        selectItem(0);
        setItem();
    }

    /**
     * Returns true when at least one activity can handle the intent, so callers can skip
     * startActivity instead of hitting ActivityNotFoundException.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; on the first entry's visible fragment it takes the
        // default action; on any other entry it returns to the first entry instead of leaving.
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        String tag = mNavigationItems[0];
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (drawerOpen) {
            mDrawerLayout.closeDrawer(mDrawerList);
        } else if (fragment != null && fragment.isVisible()) {
            super.onBackPressed();
        } else {
            selectItem(0);
            setItem();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the drawer indicator in line with the drawer's state once the view state has been
        // restored.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Example: moving from position 0 to 3 sets fragmentChanged true, and tapping 3 again sets it
     * false. The title comes from mNavigationItems, so position must be a valid index there.
     */
    private void selectItem(int position) {
        fragmentChanged = this.position != position;
        this.position = position;
        mDrawerLayout.closeDrawer(mDrawerList);
        mDrawerList.setItemChecked(position, true);
        mTitle = mNavigationItems[position];
        setTitle(mTitle);
    }

    /**
     * Each case tags the new fragment with the entry's title. If a fragment with that tag is
     * already visible, the method returns without replacing it or invalidating the menu. Entries 1
     * and 5 switch the action bar to list navigation, the range spinner their fragments fill, and
     * the rest use standard mode.
     */
    private void setItem() {
        String tag;
        // Stays the fallback only for entry 8, which breaks out early when Play services are
        // missing, so a NoDataFragment is shown under that entry's tag.
        Fragment fragment = new NoDataFragment();
        switch (position) {
            case 0:
                tag = mNavigationItems[0];
                // Unlike the other cases, the navigation mode is reset before the visibility
                // check, so it is restored even when the first entry is already showing.
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                if ((fragment = getSupportFragmentManager().findFragmentByTag(tag)) != null && fragment.isVisible())
                    return;
                fragment = new MenthalScoreFragment();
                break;

            case 1:
                tag = mNavigationItems[1];
                if ((fragment = getSupportFragmentManager().findFragmentByTag(tag)) != null && fragment.isVisible())
                    return;
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                fragment = new SummaryFragment();
                break;
            case 2:
                tag = mNavigationItems[2];
                if ((fragment = getSupportFragmentManager().findFragmentByTag(tag)) != null && fragment.isVisible())
                    return;
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                fragment = new AppTimelineFragment();
                break;

            case 3:
                tag = mNavigationItems[3];
                if ((fragment = getSupportFragmentManager().findFragmentByTag(tag)) != null && fragment.isVisible())
                    return;
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                fragment = new SeenAdsFragment();
                break;
            case 4:
                tag = mNavigationItems[4];
                if ((fragment = getSupportFragmentManager().findFragmentByTag(tag)) != null && fragment.isVisible())
                    return;
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                fragment = new ProfileFragment();
                break;


            case 5:
                tag = mNavigationItems[5];
                if ((fragment = getSupportFragmentManager().findFragmentByTag(tag)) != null && fragment.isVisible())
                    return;
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                fragment = PageSlidingTabStripTopsFragment.newInstance();
                break;


            case 6:
                tag = mNavigationItems[6];
                if ((fragment = getSupportFragmentManager().findFragmentByTag(tag)) != null && fragment.isVisible())
                    return;
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                fragment = new AppTimeFragment();
                break;

            case 7:
                tag = mNavigationItems[7];
                if ((fragment = getSupportFragmentManager().findFragmentByTag(tag)) != null && fragment.isVisible())
                    return;
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                fragment = new MoodFragment();
                break;

            case 8:
                tag = mNavigationItems[8];
                // The availability check runs before the fragment lookup and may show an error
                // dialog or toast on its own.
                if (!checkPlayServices())
                    break;
                if ((fragment = getSupportFragmentManager().findFragmentByTag(tag)) != null && fragment.isVisible())
                    return;
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                fragment = new TestMapViewFragment();
                break;

            case 9:
                tag = mNavigationItems[9];
                if ((fragment = getSupportFragmentManager().findFragmentByTag(tag)) != null && fragment.isVisible())
                    return;
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                fragment = PageSlidingTabStripPrefsFragment.newInstance();
                break;

            default:
                // Positions beyond 9 use a fixed tag, so the same-fragment check still works for
                // them.
                tag = "frag_dummy";
                if ((fragment = getSupportFragmentManager().findFragmentByTag(tag)) != null && fragment.isVisible())
                    return;
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                fragment = new DummySectionFragment();
                break;
        }
        // The synchronous execute attaches the fragment before the options menu is rebuilt, so the
        // menu reflects the new screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, tag).commit();
        getSupportFragmentManager().executePendingTransactions();
        // The first screen is built, so loading has finished and the full menu can be shown.
        finishedLoading = true;
        invalidateOptionsMenu();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Every title is shown upper-cased, so a title "Profile" appears as "PROFILE"; the menu is
        // invalidated because its contents depend on drawer state.
        actionBar.setTitle(title.toString().toUpperCase());
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The full menu is inflated only when finishedLoading is set and the drawer is closed;
        // otherwise the reduced simple_menu is used.
        if (finishedLoading && !mDrawerLayout.isDrawerOpen(mDrawerList)) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu, menu);

            return super.onCreateOptionsMenu(menu);
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.simple_menu, menu);

            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle is asked first, so a home tap it consumes never reaches the switch
        // below.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                    mDrawerLayout.closeDrawer(mDrawerList);
                } else {
                    mDrawerLayout.openDrawer(mDrawerList);
                }
                // Returning false reports the event as unhandled even though the drawer was
                // toggled.
                return false;
            case R.id.menu_settings:
                startSettingsActivity();
                return true;
            case R.id.menu_questionnaire:
                startActivity(new Intent(this, QuestionnaireViewActivity.class));
                return true;
            case R.id.menu_about:
                showAboutDialog();
                return true;
            // The info action is left to the superclass and its result passed through, while
            // unknown ids fall to the default branch and return false.
            case R.id.action_info:

                return super.onOptionsItemSelected(item);

            default:
                super.onOptionsItemSelected(item);
        }
        return false;

    }

    public void showAppUsageDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(DrawerActivity.this);
        builder.setMessage(getString(R.string.menthal_score_description)
                        + " " + getString(R.string.no_app_usage_enabled))
                .setTitle(R.string.settings_requirements);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Timber.d("statisticsTracker");
                // On confirm, every tracking flag is turned on in both the app preferences and the
                // MurmurasPrefManager store before the system usage-access screen opens.
                sharedPreferences.edit().putBoolean(PreferencesNames.getPreferenceTrackApps(), true).apply();
                sharedPreferences.edit().putBoolean(PreferencesNames.getPreferenceTrackSession(), true).apply();

                MurmurasPrefManager.getInstance().getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackSession())
                        .put(true).apply();
                MurmurasPrefManager.getInstance().getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackApps())
                        .put(true).apply();
                MurmurasPrefManager.getInstance().getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackDeviceEvents())
                        .put(true).apply();
                MurmurasPrefManager.getInstance().getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackPhoneSession())
                        .put(true).apply();

                startAppUsageSettingsActivity();
            }
        });
        // Cancelling changes nothing, so while access is still missing the dialog appears again on
        // a later alternating resume.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showLocationDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(DrawerActivity.this);
        builder.setMessage(R.string.dialog_permissions_track_location)
                .setTitle(R.string.settings_requirements);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Confirming opens the app's own settings screen, not the system permission
                // settings.
                startSettingsActivity();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showAboutDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(DrawerActivity.this);
        String username = sharedPreferences.getString(PreferencesNames.getUsername(), null);

        builder.setMessage(R.string.about_text).setTitle("Hello " + username + " !");
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

    }

    private void checkPreferencesAndPermissions() {

        // Location permissions matter only when geo-location tracking is turned on in preferences;
        // otherwise nothing is checked.
        if (sharedPreferences.getBoolean(PreferencesNames.getPreferenceTrackGeoLocation(), false)) {
            boolean hasLocationPermission = MenthalApplication.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            boolean hasBackgroudLocationPermission = true;
            // Background location became a separate permission from Android 10, so on older
            // versions only fine location is required.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10 or newer
                hasBackgroudLocationPermission = MenthalApplication.hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }

            if (hasLocationPermission & hasBackgroudLocationPermission) {
                Timber.d("Permissions are granted for location");
            } else {
                // Both the dialog and a long toast are shown, and they repeat on every alternating
                // resume until the permissions are granted.
                showLocationDialog();
                Toast.makeText(MenthalApplication.getContext(), R.string.toast_permissions_track_location, Toast.LENGTH_LONG).show();
            }
        }

    }

    private boolean checkMenthalMigration() {

        boolean isTermsAccepted = MurmurasPrefManager.getInstance()
                .getBooleanDynamicKey("eula_data_privacy_terms_accepted").getOr(false);
        // The string "empty" is the default for an absent token, so a user counts as migrated only
        // when both the terms flag and some stored token exist.
        String accessToken = MurmurasPrefManager.getInstance()
                .getStringDynamicKey("server_auth_access_token").getOr("empty");

        boolean isAccessToken = !accessToken.equals("empty");
        if (isTermsAccepted && isAccessToken) {
            Timber.d("User migrated");
            return true;
        } else {
            Timber.d("User not migrated");
            // Marks the user as coming from the older app before the terms dialog appears, and it
            // is set again on each unmigrated resume.
            MurmurasPrefManager.getInstance().getBooleanDynamicKey("user_from_menthal").put(true).apply();
            showNewTermsDialog();
            return false;
        }
    }

    public void showNewTermsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DrawerActivity.this);
        builder.setMessage(R.string.new_terms_dialog_text)
                .setTitle(R.string.new_terms_dialog_title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only accepting the new terms starts the onboarding request; cancelling leaves
                // the user unmigrated, so the dialog returns on the next resume.
                checkStudy();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                // User cancelled the dialog
            }
        });
        AlertDialog extendedTermsDialog = builder.create();
        extendedTermsDialog.show();
    }

    protected void checkStudy() {

        // The request runs asynchronously through enqueue, and its callbacks show the result as
        // toasts.
        Call<MenthalParticipantOnboarding> call = MurmurasRestClient.get().getMenthalParticipantOnboarding();
        call.enqueue(new Callback<MenthalParticipantOnboarding>() {
            @Override
            public void onResponse(Call<MenthalParticipantOnboarding> call, Response<MenthalParticipantOnboarding> responseParticipantAccept) {
                if (responseParticipantAccept.isSuccessful()) {
                    MenthalParticipantOnboarding participantAccept = responseParticipantAccept.body();
                    Timber.d("participantAccept: %s", participantAccept);
                    Headers responseHeader = responseParticipantAccept.headers();
                    Timber.d("response headers: %s", responseHeader);
                    // A successful response with no body is treated as an error and reported with
                    // its status code and message.
                    if (participantAccept != null) {
                        logIn(participantAccept);
                    } else {
                        Toast.makeText(MenthalApplication.getContext(), "Error: " + responseParticipantAccept.code() + " " + responseParticipantAccept.message(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    int statusCode = responseParticipantAccept.code();
                    ResponseBody errorBody = responseParticipantAccept.errorBody();
                    Timber.d("Error status code: %s response message: %s body: %s", statusCode, responseParticipantAccept.message(), errorBody);

                    // 404 is shown as an invalid login code and 400 as a code already used; any
                    // other status shows the server's message.
                    if (statusCode == 404) {
                        Toast.makeText(MenthalApplication.getContext(), "Error: " + statusCode + " Invalid login code", Toast.LENGTH_LONG).show();
                    } else if (statusCode == 400) {
                        Toast.makeText(MenthalApplication.getContext(), "Error: " + statusCode + " Login code already used", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(MenthalApplication.getContext(), "Error: " + statusCode + " " + responseParticipantAccept.message(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<MenthalParticipantOnboarding> call, Throwable t) {
                Timber.e(t);
                try {
                    Toast.makeText(MenthalApplication.getContext(), "Error: " + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Timber.e(e);
                } finally {
                    Toast.makeText(MenthalApplication.getContext(), "Error. ", Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    private void logIn(MenthalParticipantOnboarding participantAcceptanceToken) {
        if (participantAcceptanceToken != null) {
            // The onboarding code is saved first, so it is already stored when the registration
            // activity starts.
            MurmurasPrefManager.getInstance().
                    getStringDynamicKey("study_user_onboarding_code")
                    .put(participantAcceptanceToken.getCode())
                    .apply();
            showMurmurasRegisterActivity();
        }
    }

    private void showMurmurasRegisterActivity() {
        startActivity(new Intent(MenthalApplication.getContext(), MurmurasRegisterActivity.class));
    }

    private boolean checkPlayServices() {
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // If Google Play services is not available
        if (resultCode != ConnectionResult.SUCCESS) {
            // Get the error dialog from Google Play services
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // Recoverable errors get Play services' own dialog so the user can install or
                // update; any other error gets a toast, and the method returns false either way.
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000);
                errorDialog.show();
            } else {
                Toast.makeText(this, "GooglePlayServicesNotAvailableException. Google Play Services not available or old. Install or update Google Play Services.",
                        Toast.LENGTH_LONG).show();
            }
            return false;
        } else
            return true;
    }

    private void setProcessKilled(boolean isPreferenceCheckOn, SharedPreferences sharedPrefs) {
        // Sets the flag that onCreate reads to decide whether to move the task to the background.
        sharedPrefs.edit().putBoolean(PreferencesNames.getProcessKilled(), isPreferenceCheckOn).apply();
    }

    private boolean getProcessKileed(SharedPreferences sharedPrefs) {
        return sharedPrefs.getBoolean(PreferencesNames.getProcessKilled(), false);
    }

    private void startSettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void startAppUsageSettingsActivity() {
        Intent intent;
        intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // The usage-access settings screen is opened only when some activity can handle it;
        // otherwise the tap quietly does nothing.
        if (isIntentAvailable(this, intent)) {
            startActivity(intent);
        }
    }
}
