package open.menthal.activities;

import android.content.Intent;
import android.widget.SeekBar;

import java.lang.reflect.Field;
import java.util.List;

import open.menthal.R;
import open.menthal.testing.Participant;
import open.menthal.testing.Phone;
import open.menthal.view.SmileyView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MoodActivityTest {

    private final Phone phone = new Phone();

    @Test
    public void theSliderSetsTheFaceAndSaveStoresTheMoodAsksForASendAndCloses() throws Exception {
        Participant.join(phone);

        // the mood notification's intent
        MoodActivity mood = (MoodActivity) phone.start(new Intent(phone.app(), MoodActivity.class));
        SmileyView smiley = mood.findViewById(R.id.moodSmiley);
        ((SeekBar) mood.findViewById(R.id.moodSlider)).setProgress(10);
        assertEquals(0.5f, face(smiley), 0f);

        long before = System.currentTimeMillis();
        phone.tap(phone.app().getString(R.string.mood_save));
        long after = System.currentTimeMillis();

        assertTrue(mood.isFinishing());
        assertEquals(List.of(List.of("[\"0.5\"]")), Participant.query(phone, "SELECT data FROM events WHERE event_type = 1011"));
        List<List<String>> cached = Participant.query(phone, "SELECT value, time FROM cached_events WHERE event_type = 1011");
        assertEquals(1, cached.size());
        assertEquals("0.5", cached.get(0).get(0));
        long time = Long.parseLong(cached.get(0).get(1));
        assertTrue(time >= before && time <= after);
    }

    private static float face(SmileyView smiley) throws ReflectiveOperationException {
        Field mood = SmileyView.class.getDeclaredField("mood");
        mood.setAccessible(true);
        return mood.getFloat(smiley);
    }

}
