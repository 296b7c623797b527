package open.menthal.receivers;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.AppSession;
import open.menthal.testing.Participant;
import open.menthal.testing.Phone;
import open.menthal.trackers.TrackingService;
import open.menthal.trackers.Trackers;
import open.menthal.utils.ScoreUtils;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackingReceiversTest {

    private final Phone phone = new Phone();

    @Test
    public void theCheckerAlarmRestartsTrackingInANewProcessAndTheServiceOnlyWhenItIsGoneAndChecksTheDay() {
        // joined yesterday, when the apps tracker stored 36 minutes of Chat
        Participant.yesterday(() -> {
            Trackers.joinStudy(phone);
            phone.up();
        });
        long yesterday = new DateTime().withTimeAtStartOfDay().minusDays(1).getMillis();
        DbRxJavaManipulator.getInstance().addCurrentAppSessionObservable(
                new AppSession(yesterday + 36_000_000L, 2160, "org.example.chat", "Chat")).blockingFirst();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) phone.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm checker = alarms.peekNextScheduledAlarm();
        Trackers.forget();
        Trackers.handedOver(phone);

        alarms.fireAlarm(checker);
        phone.settle();
        assertEquals(List.of("all"), Trackers.handedOver(phone));
        assertTrue(Trackers.running("trackSession") && Trackers.running("trackApps") && Trackers.running("trackMood"));
        // the first hand-over of the day ran the daily check: yesterday's totals, the last three days' scores
        assertEquals(List.of(yesterday + "|2160"), Trackers.rows(phone, "SELECT time, app_dur FROM cached_app_sessions"));
        assertEquals(List.of(yesterday + "|" + ScoreUtils.calculateScore(2160, 0, 0, 0), (yesterday - 86_400_000L) + "|0.0",
                (yesterday - 2 * 86_400_000L) + "|0.0"), Trackers.rows(phone, "SELECT time, value FROM cached_events WHERE event_type = 1099 AND time >= "
                + (yesterday - 2 * 86_400_000L) + " ORDER BY time DESC"));

        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(phone.app(), TrackingService.class);
        shadowOf((ActivityManager) phone.app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(service));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        phone.settle();
        assertTrue(Trackers.handedOver(phone).isEmpty());
    }

    @Test
    public void anUpgradeOfThisAppRestartsTheFlaggedTrackers() {
        Trackers.joinStudy(phone);
        Trackers.handedOver(phone);
        // the phone's package broadcast; Robolectric's manifest receivers match no intent data
        OnUpgradeReceiver receiver = new OnUpgradeReceiver();
        receiver.onReceive(phone.app(), new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
        phone.settle();
        assertFalse(Trackers.running("trackSession"));

        receiver.onReceive(phone.app(), new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + phone.app().getPackageName())));
        phone.settle();
        assertEquals(List.of("all"), Trackers.handedOver(phone));
        assertTrue(Trackers.running("trackSession") && Trackers.running("trackApps") && Trackers.running("trackMood"));
    }
}
