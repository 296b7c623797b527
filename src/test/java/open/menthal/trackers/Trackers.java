package open.menthal.trackers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;


import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import open.menthal.R;
import open.menthal.testing.Participant;
import open.menthal.testing.Phone;
import open.menthal.utils.PreferencesNames;

import org.greenrobot.eventbus.EventBus;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test access to the trackers' process singleton, and the user's way to the trackers.
 */
public final class Trackers {

    /**
     * A process started anew holds neither the trackers nor the bus subscriptions of before.
     */
    public static void forget() {
        try {
            field(EventBus.class, "defaultInstance").set(null, null);
            field(TrackerRunner.class, "instance").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether the tracker of that hand-over name runs in this process.
     */
    @SuppressWarnings("unchecked")
    public static boolean running(String trackerName) {
        try {
            Object runner = field(TrackerRunner.class, "instance").get(null);
            return runner != null && ((Map<String, Tracker>) field(TrackerRunner.class, "trackers").get(runner)).get(trackerName).isRunning();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * From the app's start: joins the study, lands on the settings and dismisses the accessibility
     * dialog shown there.
     */
    public static void joinStudy(Phone phone) {
        Participant.join(phone);
        phone.tap(phone.app().getString(R.string.cancel));
    }

    /**
     * The tracker names sent to TrackingService since the last call.
     */
    public static List<String> handedOver(Phone phone) {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(phone.app()).getNextStartedService()) != null) {
            if (TrackingService.class.getName().equals(intent.getComponent().getClassName())) {
                names.add(intent.getStringExtra("trackerName"));
            }
        }
        return names;
    }

    public static SharedPreferences preferences(Phone phone) {
        return phone.app().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
    }

    /**
     * The rows of a query on the events database, each row's columns joined by "|".
     */
    public static List<String> rows(Phone phone, String sql) {
        List<String> rows = new ArrayList<>();
        for (List<String> row : Participant.query(phone, sql)) {
            rows.add(String.join("|", row));
        }
        return rows;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
