package open.menthal.activities;

import android.content.Intent;

import open.menthal.R;
import open.menthal.testing.Participant;
import open.menthal.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MoodActivityTest {

    private final Phone phone = new Phone();

    @Test
    public void aSavedMoodIsRecordedAndAsksTheQueueToSend() {
        Participant.install(phone, 60);
        Participant.join(phone);
        Participant.wifi(phone, true);
        assertEquals(0, Participant.held().size());

        phone.start(new Intent(phone.app(), MoodActivity.class));
        phone.tap(phone.app().getString(R.string.mood_save));

        Participant.Row mood = Participant.events(phone).get(Participant.events(phone).size() - 1);
        assertEquals(1011, mood.type);
        assertEquals("[\"2.5\"]", mood.data);
        assertEquals(50, Participant.held().size());
    }
}
