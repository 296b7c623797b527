package open.menthal.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.SeekBar;

import java.lang.reflect.Field;
import java.time.Duration;

import open.menthal.R;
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
        phone.launch();
        phone.waitFor(Duration.ofSeconds(5));
        phone.tap(phone.app().getString(R.string.create_account));
        phone.tap(phone.app().getString(R.string.agree_terms));
        phone.tap(phone.app().getString(R.string.accept));

        // the mood notification's intent
        MoodActivity mood = (MoodActivity) phone.start(new Intent(phone.app(), MoodActivity.class));
        SmileyView smiley = mood.findViewById(R.id.moodSmiley);
        ((SeekBar) mood.findViewById(R.id.moodSlider)).setProgress(10);
        assertEquals(0.5f, face(smiley), 0f);

        long before = System.currentTimeMillis();
        phone.tap(phone.app().getString(R.string.mood_save));
        long after = System.currentTimeMillis();

        assertTrue(mood.isFinishing());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(phone.app().getDatabasePath("eventsData").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor event = db.rawQuery("SELECT data FROM events WHERE event_type = 1011", null);
             Cursor cached = db.rawQuery("SELECT value, time FROM cached_events WHERE event_type = 1011", null)) {
            assertTrue(event.moveToFirst());
            assertEquals("[\"0.5\"]", event.getString(0));
            assertEquals(1, event.getCount());
            assertTrue(cached.moveToFirst());
            assertEquals("0.5", cached.getString(0));
            assertTrue(cached.getLong(1) >= before && cached.getLong(1) <= after);
            assertEquals(1, cached.getCount());
        } finally {
            db.close();
        }
    }

    private static float face(SmileyView smiley) throws ReflectiveOperationException {
        Field mood = SmileyView.class.getDeclaredField("mood");
        mood.setAccessible(true);
        return mood.getFloat(smiley);
    }

}
