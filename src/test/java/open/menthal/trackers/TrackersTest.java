package open.menthal.trackers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import open.menthal.R;
import open.menthal.activities.MoodActivity;
import open.menthal.bus.eventbusevents.NewLimitsEvent;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.AppSession;
import open.menthal.receivers.RestartProcReceiver;
import open.menthal.testing.Phone;
import open.menthal.utils.PreferencesNames;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackersTest {

    private static final String CHAT = "com.example.chat";

    private final Phone phone = new Phone();

    @Test
    public void sessionTurnsScreenAndUnlockBroadcastsIntoEventsAndTodaysCountsWhileOn() {
        Trackers.joinStudy(phone);
        phone.up();
        broadcast(Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT,
                Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT);
        String sessionEvents = "SELECT event_type FROM events WHERE event_type IN (1005, 1006, 1014) ORDER BY id";
        assertEquals(List.of("1006", "1005", "1014", "1006", "1005", "1014"), Trackers.rows(phone, sessionEvents));
        long midnight = new DateTime().withTimeAtStartOfDay().getMillis();
        assertEquals(List.of("1005|" + midnight + "|2", "1014|" + midnight + "|2"),
                Trackers.rows(phone, "SELECT event_type, time, value FROM cached_events WHERE event_type IN (1005, 1014) ORDER BY event_type"));
        assertEquals(2, Trackers.preferences(phone).getInt(PreferencesNames.getTodayPreference() + "1005", 0));
        assertEquals(2, Trackers.preferences(phone).getInt(PreferencesNames.getTodayPreference() + "1014", 0));

        phone.menu(phone.app().getString(R.string.settings));
        phone.tap(phone.app().getString(R.string.pref_track_session_title));
        phone.up();
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(6, Trackers.rows(phone, sessionEvents).size());
    }

    @Test
    public void appsStoresAnEndedAppSessionAndAddsItToTodaysAppTime() throws InterruptedException {
        Trackers.joinStudy(phone);
        phone.up();
        long start = System.currentTimeMillis();
        // the usage stats hold only what has happened
        Thread.sleep(1100);
        usage().addEvent(CHAT, start, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage().addEvent(CHAT, start + 1000, UsageEvents.Event.MOVE_TO_BACKGROUND);
        phone.waitFor(Duration.ofSeconds(5));
        assertEquals(List.of(CHAT + "|" + start + "|1"),
                Trackers.rows(phone, "SELECT package_name, time, app_dur FROM app_sessions JOIN apps ON ref_id = apps.id"));
        assertEquals(1, Trackers.preferences(phone).getInt(PreferencesNames.getTodayPreference() + "132length", 0));
    }

    @Test
    public void appsShowsTheLimitToastOnceForAnAppPastTheLimitsReloadedOnNewLimits() throws InterruptedException {
        Trackers.joinStudy(phone);
        phone.up();
        DbRxJavaManipulator db = DbRxJavaManipulator.getInstance();
        db.addCurrentAppSessionObservable(new AppSession(new DateTime().withTimeAtStartOfDay().getMillis(), 120, CHAT, "Chat")).blockingFirst();
        db.updateAppUseLimitByPackageNameObservable(CHAT, 60).blockingFirst();
        usage().addEvent(CHAT, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        Thread.sleep(10);
        int toasts = ShadowToast.shownToastCount();
        phone.waitFor(Duration.ofSeconds(5));
        assertEquals(toasts, ShadowToast.shownToastCount());

        EventBus.getDefault().post(new NewLimitsEvent());
        phone.settle();
        phone.waitFor(Duration.ofSeconds(10));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(phone.app().getString(R.string.app_limit, "Chat"), text.getText().toString());
    }

    @Test
    public void geoStoresFixesAs1077AsTheMapReadsThemWhileOn() {
        Trackers.joinStudy(phone);
        shadowOf(phone.app()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION");
        String location = phone.app().getString(R.string.pref_track_geo_location_title);
        phone.tap(location);
        LocationManager locationManager = (LocationManager) phone.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location(LocationManager.GPS_PROVIDER, 50.73, 7.1));
        phone.settle();
        String fixes = "SELECT value, descr FROM cached_events WHERE event_type = 1077";
        assertEquals(List.of("50.73 7.1|gps 12.0"), Trackers.rows(phone, fixes));

        phone.tap(location);
        shadowOf(locationManager).simulateLocation(location(LocationManager.NETWORK_PROVIDER, 52.5, 13.4));
        phone.settle();
        assertEquals(1, Trackers.rows(phone, fixes).size());
    }

    @Test
    public void moodAsksOnAnUnlockAtMostEveryThreeHoursAndTheQuestionOpensMoodActivity() throws Exception {
        Trackers.joinStudy(phone);
        phone.up();
        NotificationManager notifications = (NotificationManager) phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        broadcast(Intent.ACTION_USER_PRESENT);
        Notification question = shadowOf(notifications).getNotification(0);
        assertEquals(phone.app().getString(R.string.mood_notification_title), shadowOf(question).getContentTitle());

        notifications.cancel(0);
        broadcast(Intent.ACTION_USER_PRESENT);
        assertNull(shadowOf(notifications).getNotification(0));

        question.contentIntent.send();
        phone.settle();
        assertEquals(MoodActivity.class, phone.screen().getClass());
    }

    @Test
    public void theServiceRunsTheFlaggedTrackersWithACheckerAlarmAndStopsItselfWhenNoneRuns() {
        Trackers.joinStudy(phone);
        ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class,
                new Intent().putExtra("trackerName", "all")).create().startCommand(0, 1);
        assertTrue(Trackers.running("trackSession") && Trackers.running("trackApps") && Trackers.running("trackMood"));
        assertFalse(Trackers.running("trackGeo") || shadowOf(service.get()).isStoppedBySelf());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) phone.app().getSystemService(Context.ALARM_SERVICE));
        Intent checker = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(RestartProcReceiver.class.getName(), checker.getComponent().getClassName());
        assertTrue(checker.getBooleanExtra("checker", false));

        Trackers.preferences(phone).edit().putBoolean(PreferencesNames.getPreferenceTrackSession(), false)
                .putBoolean(PreferencesNames.getPreferenceTrackApps(), false)
                .putBoolean(PreferencesNames.getPreferenceTrackMood(), false).commit();
        // a sticky restart brings no intent
        service.get().onStartCommand(null, 0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(Trackers.running("trackSession") || Trackers.running("trackApps") || Trackers.running("trackMood"));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    private void broadcast(String... actions) {
        for (String action : actions) {
            phone.app().sendBroadcast(new Intent(action));
        }
        phone.settle();
    }

    private ShadowUsageStatsManager usage() {
        return shadowOf((UsageStatsManager) phone.app().getSystemService(Context.USAGE_STATS_SERVICE));
    }

    private static Location location(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(12f);
        return location;
    }
}
