package open.menthal.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import open.menthal.bus.eventbusevents.StartTrackerEvent;
import open.menthal.bus.eventbusevents.StopTrackerEvent;
import open.menthal.testing.Participant;
import open.menthal.testing.Phone;
import open.menthal.utils.PreferencesNames;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Phone phone = new Phone();
    private final SharedPreferences preferences = phone.app().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
    private final List<String> handedOver = new ArrayList<>();

    @Subscribe
    public void onStart(StartTrackerEvent event) {
        handedOver.add("start " + event.getTrackerName());
    }

    @Subscribe
    public void onStop(StopTrackerEvent event) {
        handedOver.add("stop " + event.getTrackerName());
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
    }

    /** Joins, then listens to the hand-over to the trackers. */
    private long join() {
        Participant.join(phone);
        EventBus.getDefault().register(this);
        return System.currentTimeMillis();
    }

    /** What "all" hands over: each tracker started or stopped as its flag says. */
    private List<String> byTheFlags() {
        List<String> expected = new ArrayList<>();
        String[][] trackers = {{"trackContent", "track_content"}, {"trackSession", "track_session"},
                {"trackGeo", "track_geo_location"}, {"trackApps", "track_apps"}, {"trackMood", "track_mood"}};
        for (String[] tracker : trackers) {
            expected.add((preferences.getBoolean(tracker[1], false) ? "start " : "stop ") + tracker[0]);
        }
        return expected;
    }

    private List<List<String>> since(long time) {
        return Participant.query(phone, "SELECT event_type FROM events WHERE event_type <> 3333 AND time >= " + time);
    }

    @Test
    public void anUpgradeIsRecordedHandsTheTrackersOverWithTheDaysCheckAndSendsLater() {
        long upgraded = join();
        phone.app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(phone.app().getPackageName()));
        phone.settle();

        assertEquals(List.of(List.of("1015")), since(upgraded));
        assertFalse(preferences.getBoolean(PreferencesNames.getDBMigrationNeeded(), true));
        assertEquals(byTheFlags(), handedOver);
        // the day's check, its stamp reset, runs again with the hand-over
        assertEquals(true, preferences.getLong(PreferencesNames.getLastCheck(), 0) > upgraded);

        phone.waitFor(Duration.ofSeconds(180));
        assertEquals(List.of(List.of("1015"), List.of("1021"), List.of("1008")), since(upgraded));
    }

    @Test
    public void aShutdownIsRecorded() {
        long shutdown = System.currentTimeMillis();
        phone.app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertEquals(List.of(List.of("1013")), since(shutdown));
    }

    @Test
    public void afterABootTheTrackersAreHandedOverAsTheirFlagsSay() {
        join();
        preferences.edit().putBoolean(PreferencesNames.getProcessKilled(), true).commit();

        phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        phone.settle();

        assertEquals(byTheFlags(), handedOver);
        assertFalse(preferences.getBoolean(PreferencesNames.getProcessKilled(), true));
    }
}
