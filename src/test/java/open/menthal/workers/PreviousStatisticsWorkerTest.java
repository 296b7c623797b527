package open.menthal.workers;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.AppSession;
import open.menthal.models.CachedAppSession;
import open.menthal.testing.Participant;
import open.menthal.testing.Phone;
import open.menthal.utils.MurmurasPrefManager;
import open.menthal.utils.PreferencesNames;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviousStatisticsWorkerTest {

    private final Phone phone = new Phone();

    private void run() {
        assertEquals(Result.success(), new PreviousStatisticsWorker(phone.app(), Participant.work(Data.EMPTY)).doWork());
    }

    /** The usage times the type-134 events hold (their fourth value), in the order recorded. */
    private List<String> recordedUsage() {
        List<String> times = new ArrayList<>();
        for (List<String> row : Participant.query(phone, "SELECT data FROM events WHERE event_type = 134 ORDER BY id")) {
            times.add(new Gson().fromJson(row.get(0), String[].class)[3]);
        }
        return times;
    }

    /** Joins; the user gives usage access. */
    private ShadowUsageStatsManager join() {
        Participant.join(phone);
        shadowOf(phone.app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), phone.app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        return shadowOf(phone.app().getSystemService(UsageStatsManager.class));
    }

    @Test
    public void theUsageStatisticsBecomeEventsAppSessionsAndDailyAggregates() {
        ShadowUsageStatsManager usage = join();
        // the settings screen copies its phone sessions switch on
        MurmurasPrefManager.getInstance().getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackSession()).put(true).apply();
        long today = new DateTime().withTimeAtStartOfDay().getMillis();
        long yesterday = new DateTime().withTimeAtStartOfDay().minusDays(1).getMillis();
        long[] times = {yesterday + 36_000_000L, yesterday + 37_200_000L, yesterday + 39_600_000L, yesterday + 39_900_000L};
        usage.addEvent("org.example.chat", times[0], Event.MOVE_TO_FOREGROUND);
        usage.addEvent("org.example.chat", times[1], Event.MOVE_TO_BACKGROUND);
        usage.addEvent("org.example.maps", times[2], Event.MOVE_TO_FOREGROUND);
        usage.addEvent("org.example.maps", times[3], Event.MOVE_TO_BACKGROUND);
        long now = System.currentTimeMillis();
        usage.addEvent("org.example.maps", now - 600_000L, Event.MOVE_TO_FOREGROUND);
        usage.addEvent("org.example.maps", now - 300_000L, Event.MOVE_TO_BACKGROUND);

        run();

        assertEquals(List.of("" + times[0], "" + times[1], "" + times[2], "" + times[3], "" + (now - 600_000L), "" + (now - 300_000L)), recordedUsage());
        // what the timeline and the top-apps screens read
        List<AppSession> sessions = DbRxJavaManipulator.getInstance().getCurrentAppSessionsWithBeginTimeObservable(yesterday).blockingFirst();
        assertEquals(3, sessions.size());
        assertEquals("org.example.chat " + times[0] + " 1200", sessions.get(0).getPackage_name() + " " + sessions.get(0).getTime() + " " + sessions.get(0).getApp_dur());
        List<CachedAppSession> top = DbRxJavaManipulator.getInstance().getAppSessionsWithTimeConstraintObservable(0, 10, 0, 20, yesterday, today).blockingFirst();
        assertEquals("org.example.chat 1200, org.example.maps 300",
                top.get(0).getPackage_name() + " " + top.get(0).getApp_dur() + ", " + top.get(1).getPackage_name() + " " + top.get(1).getApp_dur());
        // today's counter takes today's session only
        assertEquals(300, phone.app().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE)
                .getInt(PreferencesNames.getTodayPreference() + "133length", 0));

        // a later run records what happened since; the past days are not rebuilt again
        long later = System.currentTimeMillis() - 60_000L;
        usage.addEvent("org.example.chat", later, Event.MOVE_TO_FOREGROUND);
        run();
        List<String> recorded = recordedUsage();
        assertEquals(List.of("" + times[0], "" + times[1], "" + times[2]), recorded.subList(0, 3));
        assertEquals("" + later, recorded.get(recorded.size() - 1));
        assertEquals(3, DbRxJavaManipulator.getInstance().getCurrentAppSessionsWithBeginTimeObservable(yesterday).blockingFirst().size());
    }

    @Test
    public void eachSessionAcrossMidnightIsSplitAtItsOwnMidnight() {
        ShadowUsageStatsManager usage = join();
        // Chat from 23:30 to 00:20, four and two days back
        long today = new DateTime().withTimeAtStartOfDay().getMillis();
        for (int daysBack : new int[]{3, 1}) {
            long midnight = new DateTime(today).minusDays(daysBack).getMillis();
            usage.addEvent("org.example.chat", midnight - 1_800_000L, Event.MOVE_TO_FOREGROUND);
            usage.addEvent("org.example.chat", midnight + 1_200_000L, Event.MOVE_TO_BACKGROUND);
        }

        run();

        List<List<String>> days = new ArrayList<>();
        for (int daysBack = 4; daysBack >= 1; daysBack--) {
            days.add(List.of("" + new DateTime(today).minusDays(daysBack).getMillis(), daysBack % 2 == 0 ? "1800" : "1200"));
        }
        assertEquals(days, Participant.query(phone, "SELECT time, app_dur FROM cached_app_sessions ORDER BY time"));
    }
}
