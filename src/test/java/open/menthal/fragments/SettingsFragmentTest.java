package open.menthal.fragments;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import java.util.List;

import open.menthal.R;
import open.menthal.activities.MurmurasRegisterActivity;
import open.menthal.activities.SettingsActivity;
import open.menthal.testing.Phone;
import open.menthal.trackers.Trackers;
import open.menthal.utils.MurmurasPrefManager;
import open.menthal.utils.PreferencesNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import studyserver.StudyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private final Phone phone = new Phone();

    @Test
    public void aBoxChangeHandsItsTrackerOverAndMirrorsTheFlags() {
        Trackers.joinStudy(phone);
        Trackers.handedOver(phone);
        phone.tap(phone.app().getString(R.string.pref_track_session_title));
        // session and content off: apps goes off with them
        assertEquals(List.of("trackSession", "trackApps"), Trackers.handedOver(phone));
        assertFalse(murmuras(MurmurasPrefManager.getPreferenceTrackSession()));
        assertFalse(murmuras(MurmurasPrefManager.getPreferenceTrackApps()));
        assertFalse(Trackers.running("trackSession") || Trackers.running("trackApps"));

        phone.tap(phone.app().getString(R.string.pref_track_session_title));
        assertTrue(Trackers.handedOver(phone).contains("trackSession"));
        assertTrue(murmuras(MurmurasPrefManager.getPreferenceTrackSession()));
        assertTrue(murmuras(MurmurasPrefManager.getPreferenceTrackPhoneSession()));
        assertTrue(Trackers.running("trackSession") && Trackers.running("trackApps"));
    }

    @Test
    public void leavingTheScreenHandsAllOver() {
        Trackers.joinStudy(phone);
        Trackers.handedOver(phone);
        phone.up();
        assertEquals(List.of("all"), Trackers.handedOver(phone));
        assertTrue(Trackers.running("trackSession") && Trackers.running("trackApps") && Trackers.running("trackMood"));
        assertFalse(Trackers.running("trackGeo"));
    }

    @Test
    public void locationWithoutThePermissionAsksForItAndWithItStartsGeo() {
        Trackers.joinStudy(phone);
        Trackers.handedOver(phone);
        phone.tap(phone.app().getString(R.string.pref_track_geo_location_title));
        assertTrue(phone.texts().contains(phone.app().getString(R.string.settings_requirements)));
        assertTrue(Trackers.handedOver(phone).isEmpty());
        phone.tap(phone.app().getString(R.string.cancel));
        assertFalse(Trackers.preferences(phone).getBoolean(PreferencesNames.getPreferenceTrackGeoLocation(), true));

        shadowOf(phone.app()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION");
        phone.tap(phone.app().getString(R.string.pref_track_geo_location_title));
        assertEquals("trackGeo", Trackers.handedOver(phone).get(0));
        assertTrue(Trackers.running("trackGeo"));
        assertTrue(murmuras(MurmurasPrefManager.getPreferenceTrackGeoLocation()));
    }

    @Test
    public void contentNeedsTheDeclaredAccessibilityServiceAndTakesSessionAlong() {
        Trackers.joinStudy(phone);
        String seenAds = phone.app().getString(R.string.pref_track_content_title);
        phone.tap(seenAds);
        assertEquals(phone.app().getString(R.string.alert_toast_accessibility_service), ShadowToast.getTextOfLatestToast());
        phone.tap(phone.app().getString(R.string.cancel));
        assertFalse(Trackers.preferences(phone).getBoolean(PreferencesNames.getPreferenceTrackContent(), true));

        List<ResolveInfo> declared = phone.app().getPackageManager().queryIntentServices(
                new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(phone.app().getPackageName()), 0);
        String service = phone.app().getPackageName() + "/" + declared.get(0).serviceInfo.name;
        Settings.Secure.putString(phone.app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other.app/.Reader:" + service);
        phone.tap(phone.app().getString(R.string.pref_track_session_title));
        phone.tap(seenAds);
        assertTrue(Trackers.preferences(phone).getBoolean(PreferencesNames.getPreferenceTrackContent(), false));
        assertTrue(Trackers.preferences(phone).getBoolean(PreferencesNames.getPreferenceTrackSession(), false));
        assertTrue(murmuras(MurmurasPrefManager.getPreferenceTrackContent()));
        assertTrue(Trackers.running("trackSession"));
    }

    @Test
    public void aUserWhoHasNotJoinedGetsTheNewTermsWhoseOkFetchesAStudyCode() {
        Trackers.preferences(phone).edit().putBoolean(PreferencesNames.getIsLoggedIn(), true).commit();
        phone.start(new Intent(phone.app(), SettingsActivity.class));
        assertTrue(phone.texts().contains(phone.app().getString(R.string.new_terms_dialog_title)));
        phone.tap(phone.app().getString(R.string.ok));
        assertEquals(MurmurasRegisterActivity.class, phone.screen().getClass());
        List<StudyServer.Participant> participants = Phone.server().participants();
        assertEquals(participants.get(participants.size() - 1).code,
                MurmurasPrefManager.getInstance().getStringDynamicKey("study_user_onboarding_code").getOr(null));
    }

    @Test
    public void aScreenTurnedBeforeTheStudyCodeComesAsksForTheNewTermsAgain() {
        Trackers.preferences(phone).edit().putBoolean(PreferencesNames.getIsLoggedIn(), true).commit();
        phone.start(new Intent(phone.app(), SettingsActivity.class));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.screen().recreate();
        phone.settle();
        assertEquals(SettingsActivity.class, phone.screen().getClass());
        assertTrue(phone.texts().contains(phone.app().getString(R.string.new_terms_dialog_title)));
    }

    private static boolean murmuras(String key) {
        return (boolean) MurmurasPrefManager.getInstance().getBooleanDynamicKey(key).getOr(false);
    }
}
