package open.menthal.activities;

import android.app.ActionBar;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import open.menthal.R;
import open.menthal.fragments.AppTimeFragment;
import open.menthal.fragments.AppTimelineFragment;
import open.menthal.fragments.MenthalScoreFragment;
import open.menthal.fragments.MoodFragment;
import open.menthal.fragments.PageSlidingTabStripPrefsFragment;
import open.menthal.fragments.PageSlidingTabStripTopsFragment;
import open.menthal.fragments.ProfileFragment;
import open.menthal.fragments.SeenAdsFragment;
import open.menthal.fragments.SummaryFragment;
import open.menthal.fragments.TestMapViewFragment;
import open.menthal.testing.Participant;
import open.menthal.testing.Phone;
import open.menthal.utils.FontsUtils;
import open.menthal.utils.MurmurasPrefManager;
import open.menthal.utils.PreferencesNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerActivityTest {

    private final Participant participant = new Participant();
    private final Phone phone = participant.phone;
    private final Application app = phone.app();

    @Test
    public void theTenEntriesShowTheirGlyphsOpenTheirScreensAndBackReturnsToTheScore() {
        participant.join().open();
        String[] titles = app.getResources().getStringArray(R.array.drawer_items);
        String[] glyphs = app.getResources().getStringArray(R.array.drawer_icons);
        ListView list = phone.screen().findViewById(R.id.left_drawer);
        assertEquals(10, list.getCount());
        for (int i = 0; i < titles.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.categoryName)).getText().toString());
            TextView glyph = row.findViewById(R.id.iconView);
            assertEquals(glyphs[i], glyph.getText().toString());
            assertSame(FontsUtils.SYMBOL_FONT(app), glyph.getTypeface());
        }
        Class<?>[] screens = {MenthalScoreFragment.class, SummaryFragment.class, AppTimelineFragment.class,
                SeenAdsFragment.class, ProfileFragment.class, PageSlidingTabStripTopsFragment.class,
                AppTimeFragment.class, MoodFragment.class, TestMapViewFragment.class,
                PageSlidingTabStripPrefsFragment.class};
        ActionBar actionBar = phone.screen().getActionBar();
        assertEquals(MenthalScoreFragment.class, participant.content().getClass());
        for (int i = 1; i < titles.length; i++) {
            phone.drawer(titles[i]);
            assertEquals(titles[i], screens[i], participant.content().getClass());
            assertEquals(titles[i].toUpperCase(), actionBar.getTitle().toString());
        }
        phone.back();
        assertEquals(MenthalScoreFragment.class, participant.content().getClass());
        assertEquals("SCORE", actionBar.getTitle().toString());
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, actionBar.getNavigationMode());
    }

    @Test
    public void theMenuOpensSettingsTheQuestionnaireAndTheAboutDialog() {
        participant.join().open();
        phone.drawer("Summary");
        phone.menu(app.getString(R.string.settings));
        assertEquals(SettingsActivity.class, phone.screen().getClass());
        phone.back();
        assertEquals(MenthalScoreFragment.class, participant.content().getClass());

        phone.menu(app.getString(R.string.questionnaire));
        assertEquals(QuestionnaireViewActivity.class, phone.screen().getClass());
        phone.back();

        phone.menu(app.getString(R.string.about));
        String user = MurmurasPrefManager.getInstance().getStringDynamicKey("study_user_onboarding_code").getOr("");
        assertTrue(phone.texts().contains("Hello " + user + " !"));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("https://example.org/study", message.getUrls()[0].getURL());
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void withoutUsageAccessTheDrawerAsksForItAndItsOkTurnsTheTrackingOn() {
        participant.join();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // app use and sessions turned off in the settings
        preferences().edit().putBoolean(PreferencesNames.getPreferenceTrackApps(), false)
                .putBoolean(PreferencesNames.getPreferenceTrackSession(), false).commit();
        participant.open();
        assertTrue(phone.texts().contains(app.getString(R.string.menthal_score_description) + " " + app.getString(R.string.no_app_usage_enabled)));
        phone.tap(app.getString(R.string.ok));
        assertTrue(preferences().getBoolean(PreferencesNames.getPreferenceTrackApps(), false));
        assertTrue(preferences().getBoolean(PreferencesNames.getPreferenceTrackSession(), false));
    }

    @Test
    public void geoTrackingWithoutPermissionGetsTheLocationDialogOnEverySecondReturn() {
        participant.join();
        // as the settings' location box stores it
        preferences().edit().putBoolean(PreferencesNames.getPreferenceTrackGeoLocation(), true).commit();
        participant.open();
        String location = app.getString(R.string.dialog_permissions_track_location);
        assertFalse(phone.texts().contains(location));
        phone.menu(app.getString(R.string.questionnaire));
        phone.back();
        assertTrue(phone.texts().contains(location));
        assertEquals(app.getString(R.string.toast_permissions_track_location), ShadowToast.getTextOfLatestToast());
    }

    private SharedPreferences preferences() {
        return app.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
    }
}
