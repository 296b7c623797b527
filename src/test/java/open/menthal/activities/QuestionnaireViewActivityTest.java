package open.menthal.activities;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import open.menthal.R;
import open.menthal.testing.Participant;
import open.menthal.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireViewActivityTest {

    private final Phone phone = new Phone();

    @Test
    public void aSubmittedQuestionnaireIsRecordedAndAsksTheQueueToSend() {
        Participant.install(phone, 60);
        Participant.join(phone);
        Participant.wifi(phone, true);
        assertEquals(0, Participant.held().size());

        phone.start(new Intent(phone.app(), QuestionnaireViewActivity.class));
        for (int question = 1; question <= 20; question++) {
            int id = phone.app().getResources().getIdentifier("radioGroupQ" + question, "id", phone.app().getPackageName());
            if (id != 0) {
                RadioGroup group = phone.screen().findViewById(id);
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    if (group.getChildAt(i) instanceof RadioButton) {
                        group.check(group.getChildAt(i).getId());
                    }
                }
            }
        }
        ((EditText) phone.screen().findViewById(R.id.editTextQ18)).setText("30");
        phone.tap(phone.app().getString(R.string.questionnaire_submit));

        Participant.Row answers = Participant.events(phone).get(Participant.events(phone).size() - 1);
        assertEquals(1200, answers.type);
        assertEquals(50, Participant.held().size());
    }
}
