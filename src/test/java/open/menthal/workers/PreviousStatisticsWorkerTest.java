package open.menthal.workers;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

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

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(phone.app().getPackageManager()).installPackage(info);
    }

    private Result run() {
        Result result = new PreviousStatisticsWorker(phone.app(), Participant.work(Data.EMPTY)).doWork();
        phone.settle();
        return result;
    }

    /** The usage times the type-134 events hold, in the order they were recorded. */
    private List<Long> recordedUsage() {
        List<Long> times = new ArrayList<>();
        for (Participant.Row row : Participant.events(phone)) {
            if (row.type == 134) {
                times.add(Long.valueOf(new Gson().fromJson(row.data, String[].class)[3]));
            }
        }
        return times;
    }

    @Test
    public void usageStatisticsBecomeEventsAppSessionsAndDailyAggregates() {
        Participant.join(phone);
        // the user gave usage access and the settings screen switched phone sessions on
        shadowOf(phone.app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), phone.app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        MurmurasPrefManager.getInstance().getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackSession()).put(true).apply();
        install("org.example.chat", "Chat");
        install("org.example.maps", "Maps");
        ShadowUsageStatsManager usage = shadowOf(phone.app().getSystemService(UsageStatsManager.class));
        long yesterday = new DateTime().withTimeAtStartOfDay().minusDays(1).getMillis();
        long today = new DateTime().withTimeAtStartOfDay().getMillis();
        long[] times = {yesterday + 36_000_000L, yesterday + 37_200_000L, yesterday + 39_600_000L, yesterday + 39_900_000L};
        usage.addEvent("org.example.chat", times[0], UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent("org.example.chat", times[1], UsageEvents.Event.MOVE_TO_BACKGROUND);
        usage.addEvent("org.example.maps", times[2], UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent("org.example.maps", times[3], UsageEvents.Event.MOVE_TO_BACKGROUND);

        assertEquals(Result.success(), run());

        assertEquals(List.of(times[0], times[1], times[2], times[3]), recordedUsage());
        // the timeline screen's sessions and the top-apps screen's daily aggregates
        List<AppSession> sessions = DbRxJavaManipulator.getInstance()
                .getCurrentAppSessionsWithBeginTimeObservable(yesterday).blockingFirst();
        assertEquals(2, sessions.size());
        assertEquals("Chat", sessions.get(0).getApp_name());
        assertEquals(times[0], sessions.get(0).getTime());
        assertEquals(1200, sessions.get(0).getApp_dur());
        List<CachedAppSession> top = DbRxJavaManipulator.getInstance()
                .getAppSessionsWithTimeConstraintObservable(0, 10, 0, 20, yesterday, today).blockingFirst();
        assertEquals(2, top.size());
        assertEquals("Chat", top.get(0).getApp_name());
        assertEquals(1200, top.get(0).getApp_dur());
        assertEquals("Maps", top.get(1).getApp_name());
        assertEquals(300, top.get(1).getApp_dur());
        assertEquals(1500, phone.app().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE)
                .getInt(PreferencesNames.getTodayPreference() + "133length", 0));

        // a later run records only what happened since
        long later = System.currentTimeMillis() - 60_000L;
        usage.addEvent("org.example.chat", later, UsageEvents.Event.MOVE_TO_FOREGROUND);
        assertEquals(Result.success(), run());
        List<Long> recorded = recordedUsage();
        assertEquals(List.of(times[0], times[1], times[2]), recorded.subList(0, 3));
        assertEquals(later, (long) recorded.get(recorded.size() - 1));
        assertEquals(2, DbRxJavaManipulator.getInstance().getCurrentAppSessionsWithBeginTimeObservable(yesterday).blockingFirst().size());
    }
}
