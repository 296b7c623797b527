package open.menthal.receivers;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import open.menthal.testing.Phone;
import open.menthal.trackers.TrackingService;
import open.menthal.trackers.Trackers;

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
    public void theCheckerAlarmRestartsTrackingInANewProcessAndTheServiceOnlyWhenItIsGone() {
        Trackers.joinStudy(phone);
        phone.up();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) phone.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm checker = alarms.peekNextScheduledAlarm();
        Trackers.forget();
        Trackers.handedOver(phone);

        alarms.fireAlarm(checker);
        phone.settle();
        assertEquals(List.of("all"), Trackers.handedOver(phone));
        assertTrue(Trackers.running("trackSession") && Trackers.running("trackApps") && Trackers.running("trackMood"));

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
