package open.menthal.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ScrollView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import open.menthal.R;
import open.menthal.testing.Participant;
import open.menthal.testing.Phone;
import open.menthal.utils.PreferencesNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireViewActivityTest {

    /** Questions 1 to 17; then age 30, gender 2 (male), device 1 (yes). */
    private static final int[] FIRST = {2, 5, 1, 3, 4, 4, 2, 5, 1, 3, 3, 4, 3, 2, 5, 0, 1};
    /** Other answers to the ten inventory items, questions 1 to 10. */
    private static final int[] SECOND = {5, 1, 4, 2, 3, 1, 5, 2, 4, 3};

    private final Phone phone = new Phone();

    @Test
    public void aCompleteFormIsStoredSentScoredByTheTenItemRuleAndFlagged() {
        Participant.join(phone);
        phone.back();
        phone.launch();
        phone.waitFor(Duration.ofSeconds(5));
        phone.menu(phone.app().getString(R.string.questionnaire));

        for (int q = 1; q <= 17; q++) {
            answer(q, FIRST[q - 1]);
        }
        phone.type("editTextQ18", "30");
        answer(19, 2);
        answer(20, 1);
        phone.tap(phone.app().getString(R.string.questionnaire_submit));

        assertEquals(phone.app().getString(R.string.questionnaire_complete), ShadowToast.getTextOfLatestToast());
        assertEquals("[\"1\",\"2\",\"5\",\"1\",\"3\",\"4\",\"4\",\"2\",\"5\",\"1\",\"3\",\"3\",\"4\",\"3\",\"2\",\"5\",\"0\",\"1\",\"30\",\"2\",\"1\"]",
                questionnaireEvents().get(0));
        assertTrue(prefs(PreferencesNames.getPreferencesName()).getBoolean(PreferencesNames.getQuestionnaireResults(), false));
        assertEquals(rule(FIRST), traits());

        // the participant answers the inventory again, otherwise
        for (int q = 1; q <= 10; q++) {
            answer(q, SECOND[q - 1]);
        }
        phone.tap(phone.app().getString(R.string.questionnaire_submit));
        assertEquals(2, questionnaireEvents().size());
        assertEquals(rule(SECOND), traits());
    }

    @Test
    public void theFirstLeftOutQuestionIsScrolledToAndNamedAndNothingIsStored() {
        phone.start(new Intent(phone.app(), QuestionnaireViewActivity.class));
        for (int q = 1; q <= 17; q++) {
            if (q != 3 && q != 14) {
                answer(q, FIRST[q - 1]);
            }
        }
        ScrollView scroll = phone.screen().findViewById(R.id.questionnaireScrollView);
        View heading14 = phone.screen().findViewById(R.id.questionnaire_q14);
        assertFalse(inView(scroll, heading14));

        submitAndExpectQuestion(3);
        answer(3, 1);
        submitAndExpectQuestion(14);
        assertTrue(inView(scroll, heading14));
        answer(14, 2);
        submitAndExpectQuestion(18);
        phone.type("editTextQ18", "30");
        submitAndExpectQuestion(19);
        answer(19, 0);
        submitAndExpectQuestion(20);

        assertFalse(prefs(PreferencesNames.getPreferencesName()).getBoolean(PreferencesNames.getQuestionnaireResults(), false));
        assertTrue(prefs(PreferencesNames.getPersonalityPreferences()).getAll().isEmpty());
    }

    /** The ten-item inventory: each trait is its item minus its reversed item, plus 6. */
    private static List<String> rule(int[] a) {
        List<String> traits = new ArrayList<>();
        traits.add(String.valueOf(a[5] - a[0] + 6)); // extraversion: 6 outgoing, 1 reserved
        traits.add(String.valueOf(a[1] - a[6] + 6)); // agreeableness: 2 trusting, 7 finds fault
        traits.add(String.valueOf(a[7] - a[2] + 6)); // conscientiousness: 8 thorough, 3 lazy
        traits.add(String.valueOf(a[8] - a[3] + 6)); // neuroticism: 9 nervous, 4 relaxed
        traits.add(String.valueOf(a[9] - a[4] + 6)); // openness: 10 imagination, 5 few artistic interests
        return traits;
    }

    private List<String> traits() {
        SharedPreferences personality = prefs(PreferencesNames.getPersonalityPreferences());
        List<String> traits = new ArrayList<>();
        for (String key : new String[]{PreferencesNames.getPersonalityExtraversion(), PreferencesNames.getPersonalityAgreeableness(),
                PreferencesNames.getPersonalityConscientiousness(), PreferencesNames.getPersonalityNeuroticism(),
                PreferencesNames.getPersonalityOpenness()}) {
            traits.add(personality.getString(key, null));
        }
        return traits;
    }

    private void answer(int question, int tag) {
        int id = phone.app().getResources().getIdentifier("radioQ" + question + "_" + tag, "id", phone.app().getPackageName());
        phone.screen().findViewById(id).performClick();
    }

    private void submitAndExpectQuestion(int number) {
        phone.tap(phone.app().getString(R.string.questionnaire_submit));
        ScrollView scroll = phone.screen().findViewById(R.id.questionnaireScrollView);
        for (int frame = 0; frame < 30; frame++) {
            scroll.computeScroll();
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        assertEquals(phone.app().getString(R.string.questionnaire_error_not_filled, number), ShadowToast.getTextOfLatestToast());
    }

    private static boolean inView(ScrollView scroll, View heading) {
        int top = heading.getTop() + ((View) heading.getParent()).getTop();
        return top >= scroll.getScrollY() && top + heading.getHeight() <= scroll.getScrollY() + scroll.getHeight();
    }

    private SharedPreferences prefs(String name) {
        return phone.app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private List<String> questionnaireEvents() {
        List<String> data = new ArrayList<>();
        for (List<String> row : Participant.query(phone, "SELECT data FROM events WHERE event_type = 1200 ORDER BY id")) {
            data.add(row.get(0));
        }
        return data;
    }

}
