package open.menthal.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import open.menthal.R;
import open.menthal.testing.Participant;
import open.menthal.testing.Phone;
import open.menthal.utils.MurmurasPrefManager;
import open.menthal.utils.PreferencesNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import studyserver.StudyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JoiningTheStudyTest {

    private final Phone phone = new Phone();

    private void toRegistration() {
        phone.launch();
        phone.waitFor(Duration.ofSeconds(5));
        phone.tap(phone.app().getString(R.string.create_account));
    }

    private void accept(String email) {
        phone.type("editTextEmailAddress", email);
        phone.tap(phone.app().getString(R.string.agree_terms));
        phone.tap(phone.app().getString(R.string.accept));
    }

    private String code() {
        return MurmurasPrefManager.getInstance().getStringDynamicKey("study_user_onboarding_code").getOr("none");
    }

    @Test
    public void createAccountStoresTheServersCodeAndOpensRegistration() {
        toRegistration();
        assertEquals(MurmurasRegisterActivity.class, phone.screen().getClass());
        assertEquals(last(Phone.server().participants()).code, code());
    }

    @Test
    public void createAccountWithoutConnectionShowsTheDialog() {
        phone.launch();
        phone.waitFor(Duration.ofSeconds(5));
        shadowOf((ConnectivityManager) phone.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        phone.tap(phone.app().getString(R.string.create_account));
        assertTrue(phone.texts().contains(phone.app().getString(R.string.no_internet_message)));
        assertEquals(MurmurasLoginActivity.class, phone.screen().getClass());
    }

    @Test
    public void acceptWithAnEmailJoinsTheStudy() {
        toRegistration();
        String email = "joiner" + System.nanoTime() + "@example.org";
        accept(email);

        assertEquals(SettingsActivity.class, phone.screen().getClass());
        StudyServer.Participant joined = last(Phone.server().participants());
        assertEquals(email, joined.email);
        assertEquals(joined.accessToken, MurmurasPrefManager.getInstance().getStringDynamicKey("server_auth_access_token").getOr(null));
        assertEquals(joined.refreshToken, MurmurasPrefManager.getInstance().getStringDynamicKey("server_auth_refresh_token").getOr(null));
        assertTrue(phone.app().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE)
                .getBoolean(PreferencesNames.getIsLoggedIn(), false));
        List<Integer> types = eventTypes();
        for (int type : new int[]{1111, 1008, 1021, 1023}) {
            assertTrue("event " + type + " in " + types, types.contains(type));
        }
        assertTrue(phone.app().getFileStreamPath(".test").exists());
    }

    @Test
    public void theEventsDatabaseOfAFreshInstallIsKeyedWithAPassphraseOfItsOwn() {
        toRegistration();
        accept("");

        File file = phone.app().getDatabasePath("eventsData");
        String passphrase = phone.app().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE)
                .getString(PreferencesNames.getPassphrase(), null);
        SQLiteDatabase.openOrCreateDatabase(file, passphrase, null, null).close();
        assertThrows(SQLException.class, () -> SQLiteDatabase.openOrCreateDatabase(file, "default-passphrase-placeholder", null, null));
    }

    @Test
    public void anEmptyEmailJoinsWithTheDummyAddress() {
        toRegistration();
        accept("");
        assertEquals("menthal+" + code() + "@participants.example", last(Phone.server().participants()).email);
    }

    @Test
    public void registrationRefusesWhatTheCodeRefuses() {
        toRegistration();
        phone.tap(phone.app().getString(R.string.accept));
        assertEquals(phone.app().getString(R.string.toast_register_not_agreed), ShadowToast.getTextOfLatestToast());

        accept("not-an-address");
        assertEquals(phone.app().getString(R.string.toast_register_bad_email_address), ShadowToast.getTextOfLatestToast());

        phone.tap(phone.app().getString(R.string.reject));
        assertEquals(phone.app().getString(R.string.toast_decline_register_terms), ShadowToast.getTextOfLatestToast());
        assertEquals(MurmurasRegisterActivity.class, phone.screen().getClass());
    }

    @Test
    public void theServersRefusalsShowTheirMessages() {
        String email = "twice" + System.nanoTime() + "@example.org";
        toRegistration();
        accept(email);

        phone.start(new Intent(phone.app(), MurmurasLoginActivity.class));
        phone.tap(phone.app().getString(R.string.create_account));
        accept(email);
        assertEquals("Error: 403 Mail address already used", ShadowToast.getTextOfLatestToast());

        MurmurasPrefManager.getInstance().getStringDynamicKey("study_user_onboarding_code").put("unknown-code").apply();
        phone.type("editTextEmailAddress", "other" + System.nanoTime() + "@example.org");
        phone.tap(phone.app().getString(R.string.accept));
        assertEquals("Error: 404 Not Found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLoggedInUserWhoHasNotJoinedGetsTheNewTermsAndRegistration() {
        phone.app().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE)
                .edit().putBoolean(PreferencesNames.getIsLoggedIn(), true).commit();
        phone.launch();
        phone.waitFor(Duration.ofSeconds(5));
        assertTrue(phone.texts().contains(phone.app().getString(R.string.new_terms_dialog_text)));
        phone.tap(phone.app().getString(R.string.ok));
        assertEquals(MurmurasRegisterActivity.class, phone.screen().getClass());
        assertEquals(last(Phone.server().participants()).code, code());
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    private List<Integer> eventTypes() {
        List<Integer> types = new ArrayList<>();
        for (List<String> row : Participant.query(phone, "SELECT event_type FROM events")) {
            types.add(Integer.valueOf(row.get(0)));
        }
        return types;
    }
}
