package open.menthal.activities;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import open.menthal.R;
import open.menthal.testing.Phone;
import open.menthal.trackers.Trackers;
import open.menthal.utils.PreferencesNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Phone phone = new Phone();

    @Test
    public void afterJoiningSettingsIsTheRootWhoseUpLeadsToTheDrawerWhoseMenuLeadsBack() {
        Trackers.joinStudy(phone);
        Activity settings = phone.screen();
        assertEquals(SettingsActivity.class, settings.getClass());
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        for (String key : new String[]{PreferencesNames.getPreferenceTrackContent(), PreferencesNames.getPreferenceTrackSession(),
                PreferencesNames.getPreferenceTrackGeoLocation(), PreferencesNames.getPreferenceTrackApps(), PreferencesNames.getPreferenceTrackMood()}) {
            assertTrue(key, fragment.findPreference(key) instanceof CheckBoxPreference);
        }

        phone.up();
        assertTrue(settings.isFinishing());
        assertEquals(DrawerActivity.class, phone.screen().getClass());

        phone.menu(phone.app().getString(R.string.settings));
        assertEquals(SettingsActivity.class, phone.screen().getClass());
    }
}
