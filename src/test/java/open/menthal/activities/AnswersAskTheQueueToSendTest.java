package open.menthal.activities;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.List;

import open.menthal.R;
import open.menthal.testing.Participant;
import open.menthal.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * A mood answer and a questionnaire are recorded and ask the event queue to send: on Wi-Fi, with
 * more than fifty events waiting, the queue sends fifty.
 */
@RunWith(RobolectricTestRunner.class)
public class AnswersAskTheQueueToSendTest {

    private final Phone phone = new Phone();

    private void joinWithManyEventsWaiting() {
        Participant.install(phone, 60);
        Participant.join(phone);
        Participant.wifi(phone);
        assertEquals(0, Participant.held().size());
    }

    private List<String> last() {
        return Participant.query(phone, "SELECT event_type, data FROM events ORDER BY id DESC LIMIT 1").get(0);
    }

    @Test
    public void aSavedMood() {
        joinWithManyEventsWaiting();
        phone.start(new Intent(phone.app(), MoodActivity.class));
        phone.tap(phone.app().getString(R.string.mood_save));

        assertEquals(List.of("1011", "[\"2.5\"]"), last());
        assertEquals(50, Participant.held().size());
    }

    @Test
    public void aSubmittedQuestionnaire() {
        joinWithManyEventsWaiting();
        phone.start(new Intent(phone.app(), QuestionnaireViewActivity.class));
        for (int question = 1; question <= 20; question++) {
            RadioGroup group = phone.screen().findViewById(phone.app().getResources()
                    .getIdentifier("radioGroupQ" + question, "id", phone.app().getPackageName()));
            if (group != null) {
                group.check(group.getChildAt(0).getId());
            }
        }
        ((EditText) phone.screen().findViewById(R.id.editTextQ18)).setText("30");
        phone.tap(phone.app().getString(R.string.questionnaire_submit));

        assertEquals("1200", last().get(0));
        assertEquals(50, Participant.held().size());
    }
}
