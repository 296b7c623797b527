/*
 * Shows two tabbed pages, an ads timeline and ad views, and drives a daily granularity spinner in
 * the action bar for the second page. onCreateView installs the spinner callbacks, and
 * onViewCreated builds the pager; a page-change listener shows the spinner only on the second page
 * and picks a default entry the first time. Spinner selections are passed to the refresh interface
 * that the adapter stores from the ad views page. When the user has accepted the data EULA and
 * holds a stored access token, the fragment also checks that the content accessibility service is
 * enabled whenever content tracking is on. If it is not enabled, a dialog offers a shortcut to the
 * system accessibility settings.
 */
package open.menthal.fragments;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;
import java.util.Locale;

import open.menthal.MenthalApplication;
import open.menthal.R;
import open.menthal.interfaces.FancyInterface;
import open.menthal.trackers.content.ContentHandler;
import open.menthal.utils.AccessibilityRunningChecker;
import open.menthal.utils.MurmurasPrefManager;
import open.menthal.utils.PreferencesNames;
import open.menthal.view.helpers.PagerSlidingTabStrip;

import timber.log.Timber;

public class SeenAdsFragment extends Fragment implements ActionBar.OnNavigationListener {

    ActionBar actionBar;
    /**
     * One slot, filled with the ad views page's refresh interface by getItem or instantiateItem.
     */
    FancyInterface[] fancyInterface;
    SharedPreferences sharedPreferences;

    PagerSlidingTabStrip mTabsTimeline;
    ViewPager vpTimeline;
    MyPagerAdapter myPagerAdapter;

    // Set once the default filter has been applied when the second page is first shown.
    boolean IS_DEFAULT_FILTER_SELECTED = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fancyInterface = new FancyInterface[1];
        // Main preferences file, read by checkContentCollection for the content-tracking flag.
        this.sharedPreferences = MenthalApplication.getContext().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        actionBar = getActivity().getActionBar();
        ArrayAdapter<CharSequence> mSpinnerAdapter = ArrayAdapter.createFromResource(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo),
                R.array.granularity_array_daily, R.layout.row_generic);
        // The callbacks are installed before the view exists, and the navigation mode is switched
        // later by the page-change listener.
        actionBar.setListNavigationCallbacks(mSpinnerAdapter, this);

        return inflater.inflate(R.layout.fragment_timeline, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTabsTimeline = view.findViewById(R.id.tabs_timeline);
        vpTimeline = view.findViewById(R.id.pager_timeline);

        myPagerAdapter = new MyPagerAdapter(getChildFragmentManager());

        vpTimeline.setAdapter(myPagerAdapter);
        // A limit of 2 covers both pages, so neither is destroyed when the user swipes between
        // them.
        vpTimeline.setOffscreenPageLimit(2);
        mTabsTimeline.setViewPager(vpTimeline);

        // The content check, and its possible dialog, runs only for users who pass the migration
        // check, once per view creation.
        if (checkMenthalMigration()) {
            checkContentCollection();
        }

        vpTimeline.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    // Standard mode hides the spinner on the timeline page.
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

                } else if (position == 1) {
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                    // The default entry, index 2, is applied only the first time this fragment
                    // instance shows page 1; afterwards the user's last choice stays.
                    if(!IS_DEFAULT_FILTER_SELECTED){
                        actionBar.setSelectedNavigationItem(2);
                        IS_DEFAULT_FILTER_SELECTED = true;
                    }
                }
            }
        });

    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Entries still null, for a page not yet created, are skipped.
        for (int j = 0; j < fancyInterface.length; j++) {
            if (fancyInterface[j] != null)
                fancyInterface[j].refreshView(itemPosition);
        }
        return false;
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Get the current "main" segment - usually there is only one actually
            switch (position) {
                case 0:
                    return new AdsTimelineFragment();
                case 1:
                    AdViewsFragment adViewsFragment = new AdViewsFragment();
                    // With an offscreen limit of 2 both pages are built up front, so this entry is
                    // filled soon after the adapter is set; instantiateItem fills it for a page the
                    // pager restores.
                    fancyInterface[0] = adViewsFragment.getFancyInterface();
                    return adViewsFragment;
                default:
                    // getCount returns 2, so only positions 0 and 1 are ever requested.
                    return new AppTimelineFragment();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page the pager restores from its fragment manager does not pass getItem.
            Object item = super.instantiateItem(container, position);
            if (position == 1)
                fancyInterface[0] = ((AdViewsFragment) item).getFancyInterface();
            return item;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.ads_timeline);

                case 1:
                    return getResources().getString(R.string.ad_views);

                default:
                    return "Section " + (position + 1);
            }

        }
    }

    public void showAccessibilityDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_accessibility_service_on)
                .setTitle(R.string.dialog_title_accessibility_service);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                goToAccessibilitySettings();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        if (isSamsungPhoneWithTTS(MenthalApplication.getContext())) {
            Timber.d("Samsung phone");
            // On matching Samsung devices the warning text replaces the message set above.
            builder.setMessage(R.string.dialog_accessibility_service_on_warning);
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Make links in the message clickable
        TextView message = alertDialog.findViewById(android.R.id.message);
        message.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private boolean checkMenthalMigration() {
        boolean userDataEulaAccepted = MurmurasPrefManager.getInstance().getBooleanDynamicKey("eula_data_privacy_terms_accepted").getOr(false);
        // "empty" is the default used when no token is stored, so any stored token counts as
        // existing user data.
        boolean userDataExists = MurmurasPrefManager.getInstance().getStringDynamicKey("server_auth_access_token").getOr("empty").equals("empty") ? false : true;
        if (userDataEulaAccepted && userDataExists) {
            Timber.d("User migrated");
            return true;
        } else {
            Timber.d("User not migrated");
            return false;
        }
    }

    private boolean checkContentCollection() {
        // Nothing is checked unless content tracking is switched on; the dialog appears only when
        // tracking is on but the ContentHandler service is not enabled.
        if (this.sharedPreferences.getBoolean(PreferencesNames.getPreferenceTrackContent(), false)) {
            if (appContentAllowed()) {
                Timber.d("check allowed");
                return true;
            } else {
                Timber.d("check not allowed");
                showAccessibilityDialog();
            }
        }
        return false;
    }

    private boolean appContentAllowed() {
        return AccessibilityRunningChecker.isAccessibilityServiceEnabledHacky(MenthalApplication.getContext(), ContentHandler.class);
    }

    private void goToAccessibilitySettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // The intent is started only when an activity resolves it, and any failure during the
        // start is logged.
        if (isIntentAvailable(MenthalApplication.getContext(), intent)) {
            try {
                startActivity(intent);
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }

    private static boolean isIntentAvailable(final Context context, final Intent intent) {
        if (intent == null || context == null) return false;
        try {
            final PackageManager packageManager = context.getPackageManager();
            final List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            // True when at least one activity in the default category can handle the intent.
            if (list.size() > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isSamsungPhoneWithTTS(Context context) {
        // Lowercasing with Locale.ENGLISH keeps the match independent of the device's locale.
        if (!Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("samsung")) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            // Returns true only if a package named com.samsung.SMT is installed;
            // NameNotFoundException means it is not.
            pm.getApplicationInfo("com.samsung.SMT", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
