package open.menthal.activities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import open.menthal.R;
import open.menthal.testing.Phone;
import open.menthal.utils.MurmurasPrefManager;
import open.menthal.utils.PreferencesNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import studyserver.StudyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JoiningTheStudyTest {

    private final Phone phone = new Phone();

    private void toRegistration() {
        phone.launch();
        phone.waitFor(Duration.ofSeconds(5));
        phone.tap(phone.app().getString(R.string.create_account));
    }

    @Test
    public void createAccountStoresTheServersCodeAndOpensRegistration() {
        toRegistration();
        assertEquals(MurmurasRegisterActivity.class, phone.screen().getClass());
        String code = MurmurasPrefManager.getInstance().getStringDynamicKey("study_user_onboarding_code").getOr("none");
        List<StudyServer.Participant> participants = Phone.server().participants();
        assertEquals(participants.get(participants.size() - 1).code, code);
    }

    @Test
    public void acceptWithAnEmailJoinsTheStudy() {
        toRegistration();
        String email = "joiner" + System.nanoTime() + "@example.org";
        phone.type("editTextEmailAddress", email);
        phone.tap(phone.app().getString(R.string.agree_terms));
        phone.tap(phone.app().getString(R.string.accept));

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
    public void anEmailUsedTwiceIsRefused() {
        String email = "twice" + System.nanoTime() + "@example.org";
        toRegistration();
        phone.type("editTextEmailAddress", email);
        phone.tap(phone.app().getString(R.string.agree_terms));
        phone.tap(phone.app().getString(R.string.accept));

        Phone second = new Phone();
        second.launch();
        second.waitFor(Duration.ofSeconds(5));
        // the first participant is logged in now; the second one starts over from the login screen
        second.start(new android.content.Intent(second.app(), MurmurasLoginActivity.class));
        second.tap(second.app().getString(R.string.create_account));
        second.type("editTextEmailAddress", email);
        second.tap(second.app().getString(R.string.agree_terms));
        second.tap(second.app().getString(R.string.accept));
        assertEquals("Error: 403 Mail address already used", ShadowToast.getTextOfLatestToast());
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    private List<Integer> eventTypes() {
        List<Integer> types = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(phone.app().getDatabasePath("eventsData").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT event_type FROM events", null)) {
            while (cursor.moveToNext()) {
                types.add(cursor.getInt(0));
            }
        } finally {
            db.close();
        }
        return types;
    }
}
