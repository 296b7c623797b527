package open.menthal.fragments;

import android.content.Context;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import open.menthal.R;
import open.menthal.testing.Participant;
import open.menthal.testing.Phone;
import open.menthal.utils.PreferencesNames;
import open.menthal.utils.TitleValueEntity;
import open.menthal.view.SpiderWebChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowViewConfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    private final Phone phone = new Phone();

    @Test
    public void theStoredTraitsAreDrawnAndListedOutOfTen() throws Exception {
        join();
        // the traits and the flag as the questionnaire stores them
        phone.app().getSharedPreferences(PreferencesNames.getPersonalityPreferences(), Context.MODE_PRIVATE).edit()
                .putString(PreferencesNames.getPersonalityExtraversion(), "8")
                .putString(PreferencesNames.getPersonalityAgreeableness(), "9")
                .putString(PreferencesNames.getPersonalityConscientiousness(), "10")
                .putString(PreferencesNames.getPersonalityNeuroticism(), "4")
                .putString(PreferencesNames.getPersonalityOpenness(), "5").commit();
        phone.app().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE).edit()
                .putBoolean(PreferencesNames.getQuestionnaireResults(), true).commit();
        phone.launch();
        phone.waitFor(Duration.ofSeconds(5));
        phone.drawer("Profile");

        List<String> texts = phone.texts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Extraversion 8/10", "Agreeableness 9/10",
                "Conscientiousness 10/10", "Openness 5/10", "Neuroticism 4/10")));
        assertFalse(texts.contains(phone.app().getString(R.string.questionnaire_analyzed)));
        assertEquals(Arrays.asList("Extrav. 8.0", "Agreeabl. 9.0", "Conscient. 10.0", "Openness 5.0", "Neurotic. 4.0"), chart());
    }

    @Test
    public void withoutAQuestionnaireTheProfileSaysSoAndPointsToTheMenu() {
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        join();
        phone.launch();
        phone.waitFor(Duration.ofSeconds(5));
        phone.drawer("Profile");

        List<String> texts = phone.texts();
        assertTrue(texts.toString(), texts.contains(phone.app().getString(R.string.no_personality_data)));
        assertTrue(texts.contains(phone.app().getString(R.string.arrow_to_menu)));
        assertFalse(texts.contains("Extraversion 0/10"));
    }

    private void join() {
        Participant.join(phone);
        phone.back();
    }

    /** The web chart's one series, as "title value". */
    private List<String> chart() throws ReflectiveOperationException {
        Field data = SpiderWebChart.class.getDeclaredField("data");
        data.setAccessible(true);
        List<String> series = new ArrayList<>();
        for (Object object : ((List<List<?>>) data.get(phone.screen().findViewById(R.id.spiderwebchart))).get(0)) {
            TitleValueEntity entity = (TitleValueEntity) object;
            series.add(entity.getTitle() + " " + entity.getValue());
        }
        return series;
    }
}
