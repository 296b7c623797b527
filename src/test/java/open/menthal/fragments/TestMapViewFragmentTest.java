package open.menthal.fragments;

import android.app.AlarmManager;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import open.menthal.R;
import open.menthal.testing.Phone;
import open.menthal.trackers.Trackers;
import open.menthal.utils.MurmurasPrefManager;
import open.menthal.utils.PreferencesNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TestMapViewFragmentTest {

    private final Phone phone = new Phone();

    @Test
    public void theMapsLocationDialogTurnsGeoOnWhichRunsOnceThePermissionIsGranted() {
        Trackers.joinStudy(phone);
        Trackers.up(phone);
        // as the drawer's map entry does once the drawer has closed
        FragmentActivity drawer = (FragmentActivity) phone.screen();
        drawer.getSupportFragmentManager().beginTransaction().replace(R.id.content, new TestMapViewFragment(), "Map").commitNow();
        phone.settle();
        phone.tap(phone.app().getString(R.string.ok));
        assertTrue(phone.app().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE)
                .getBoolean(PreferencesNames.getPreferenceTrackGeoLocation(), false));
        assertTrue((boolean) MurmurasPrefManager.getInstance().getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackGeoLocation()).getOr(false));
        assertEquals("android.permission.ACCESS_FINE_LOCATION", shadowOf(drawer).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(Trackers.running("trackGeo"));

        shadowOf(phone.app()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) phone.app().getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        phone.settle();
        assertTrue(Trackers.running("trackGeo"));
    }
}
