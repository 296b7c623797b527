package open.menthal.fragments;

import android.content.Intent;

import io.reactivex.Scheduler;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import open.menthal.R;

import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.CachedEvent;
import open.menthal.services.DataCheckerIntentService;
import open.menthal.testing.Participant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static open.menthal.testing.Participant.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SummaryFragmentTest {

    private final Participant participant = new Participant();

    @Test
    public void eachRangeOfTheSpinnerShowsItsFavouriteAppUnlocksAndAds() {
        participant.join().story().count(1014, 10, 4).count(1014, 1, 2).count(1005, 1, 5);
        // an ad seen in Facebook three days ago, as ContentHandler stores it
        DbRxJavaManipulator.getInstance().addCachedEventObservable(
                new CachedEvent(0, 66, day(3, 12).getMillis(), "com.facebook.katana", "Shop\nBuy now")).subscribe();
        participant.open().broadcast(Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT, Intent.ACTION_SCREEN_OFF,
                Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT, Intent.ACTION_SCREEN_ON);
        participant.phone.drawer("Summary");

        expect("Today", "News with 3 minutes, that is 100% of your 3 minutes", 3, 2, 0);
        participant.range(1);
        expect("Yesterday", "Chat with 1 hour, that is 75% of your 1 hour 20 minutes", 5, 2, 0);
        participant.range(2);
        expect("Last 7 days", "Chat with 1 hour 10 minutes, that is 58% of your 2 hours", 5, 2, 1);
        participant.range(3);
        expect("Last 30 days", "News with 1 hour 50 minutes, that is 43% of your 4 hours 15 minutes", 5, 6, 1);
        participant.range(0);
        expect("Today", "News with 3 minutes, that is 100% of your 3 minutes", 3, 2, 0);
    }

    @Test
    public void theTimesTakeTodaysCorrectionOfTheTwoMeasurements() {
        participant.join().story();
        // the statistics count 3 minutes today, the live tracker half of that: the times take 75 %
        DataCheckerIntentService.enqueueWork(participant.phone.app(), new Intent(participant.phone.app(), DataCheckerIntentService.class)
                .putExtra("command", "changePreference").putExtra("event_type", 132).putExtra("length", 90));
        participant.open().phone.drawer("Summary");
        participant.range(1);

        List<String> texts = participant.phone.texts();
        assertTrue(texts.toString(), texts.contains("Your most used app was Chat with 45 minutes, that is 75% of your 1 hour on the phone."));
    }

    @Test
    public void aRangePickedWhileTheOneBeforeIsStillLoadingShowsOnlyItsOwnFigures() {
        participant.join().count(1014, 10, 4).open();
        participant.phone.drawer("Summary");
        // the database busy with earlier work while Last 30 days and then Today are picked
        CountDownLatch picked = new CountDownLatch(1);
        ReflectionHelpers.<Scheduler>getStaticField(DbRxJavaManipulator.class, "mScheduler").scheduleDirect(() -> {
            try {
                picked.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        for (int position : new int[]{3, 0}) {
            participant.phone.screen().getActionBar().setSelectedNavigationItem(position);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        picked.countDown();
        participant.phone.waitFor(Duration.ofSeconds(2));

        List<String> texts = participant.phone.texts();
        assertTrue(texts.toString(), texts.contains("Today"));
        assertTrue(texts.toString(), texts.contains(participant.phone.app().getString(R.string.no_unlocks)));
        assertEquals("0", texts.get(texts.indexOf("☎") + 1));
    }

    private void expect(String range, String favourite, int screenOns, int unlocks, int ads) {
        List<String> texts = participant.phone.texts();
        assertTrue(texts.toString(), texts.contains(range));
        assertTrue(texts.toString(), texts.contains("Your most used app was " + favourite + " on the phone."));
        assertTrue(texts.toString(), texts.contains("The screen was turned on " + screenOns + " times and unlocked " + unlocks + " times."));
        assertEquals(String.valueOf(unlocks), texts.get(texts.indexOf("☎") + 1));
        assertTrue(texts.toString(), texts.contains(ads == 0 ? "No ads recorded for this period." : "You saw " + ads + " ads in social media apps."));
    }
}
