package open.menthal.activities;

import android.content.Context;

import java.time.Duration;

import open.menthal.testing.Phone;
import open.menthal.utils.PreferencesNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EntryPointActivityTest {

    @Test
    public void freshInstallEndsOnTheLoginScreen() {
        Phone phone = new Phone();
        phone.launch();
        phone.waitFor(Duration.ofSeconds(5));
        assertEquals(MurmurasLoginActivity.class, phone.screen().getClass());
    }

    @Test
    public void loggedInUserEndsOnTheDrawer() {
        Phone phone = new Phone();
        phone.app().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE)
                .edit().putBoolean(PreferencesNames.getIsLoggedIn(), true).commit();
        phone.launch();
        phone.waitFor(Duration.ofSeconds(5));
        assertEquals(DrawerActivity.class, phone.screen().getClass());
    }
}
