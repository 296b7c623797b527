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
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Phone phone = new Phone();
    private final List<String> handedOver = new ArrayList<>();

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onStart(StartTrackerEvent event) {
        handedOver.add("start " + event.getTrackerName());
    }

    @Subscribe
    public void onStop(StopTrackerEvent event) {
        handedOver.add("stop " + event.getTrackerName());
    }

    private SharedPreferences preferences() {
        return phone.app().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
    }

    /** What "all" hands over: each tracker started or stopped as its flag says. */
    private List<String> byTheFlags() {
        List<String> expected = new ArrayList<>();
        String[][] trackers = {{"trackContent", "track_content"}, {"trackSession", "track_session"},
                {"trackGeo", "track_geo_location"}, {"trackApps", "track_apps"}, {"trackMood", "track_mood"}};
        for (String[] tracker : trackers) {
            expected.add((preferences().getBoolean(tracker[1], false) ? "start " : "stop ") + tracker[0]);
        }
        return expected;
    }

    private List<Integer> typesSince(long time) {
        List<Integer> types = new ArrayList<>();
        for (Participant.Row row : Participant.events(phone)) {
            if (row.time >= time && row.type != 3333) {
                types.add(row.type);
            }
        }
        return types;
    }

    @Test
    public void anUpgradeIsRecordedHandsTheTrackersOverAndChecksTheDataLater() {
        Participant.join(phone);
        handedOver.clear();
        long upgraded = System.currentTimeMillis();

        phone.app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(phone.app().getPackageName()));
        phone.settle();

        assertEquals(List.of(1015), typesSince(upgraded));
        assertFalse(preferences().getBoolean(PreferencesNames.getDBMigrationNeeded(), true));
        assertEquals(byTheFlags(), handedOver);
        assertEquals(1356998401000L, preferences().getLong(PreferencesNames.getLastCheck(), 0));

        phone.waitFor(Duration.ofSeconds(30));
        assertTrue(preferences().getLong(PreferencesNames.getLastCheck(), 0) >= new DateTime().withTimeAtStartOfDay().getMillis());
        phone.waitFor(Duration.ofSeconds(150));
        assertEquals(List.of(1015, 1021, 1008), typesSince(upgraded));
    }

    @Test
    public void aShutdownIsRecorded() {
        long shutdown = System.currentTimeMillis();
        phone.app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        phone.settle();
        assertEquals(List.of(1013), typesSince(shutdown));
    }

    @Test
    public void afterABootTheTrackersAreHandedOverAsTheirFlagsSay() {
        Participant.join(phone);
        preferences().edit().putBoolean(PreferencesNames.getProcessKilled(), true).commit();
        handedOver.clear();

        phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        phone.settle();

        assertEquals(byTheFlags(), handedOver);
        assertFalse(preferences().getBoolean(PreferencesNames.getProcessKilled(), true));
    }
}
