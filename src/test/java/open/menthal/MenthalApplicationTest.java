package open.menthal;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class MenthalApplicationTest {

    /** The repeat interval of the periodic work waiting under the unique name. */
    private static long interval(String uniqueName) throws Exception {
        WorkManagerImpl workManager = (WorkManagerImpl) WorkManager.getInstance(RuntimeEnvironment.getApplication());
        List<WorkInfo> work = workManager.getWorkInfosForUniqueWork(uniqueName).get();
        assertEquals(uniqueName, 1, work.size());
        assertFalse(uniqueName, work.get(0).getState().isFinished());
        // Room's tables are not read on the main thread
        WorkSpec spec = Executors.newSingleThreadExecutor().submit(
                () -> workManager.getWorkDatabase().workSpecDao().getWorkSpec(work.get(0).getId().toString())).get();
        return spec.isPeriodic() ? spec.intervalDuration : -1;
    }

    @Test
    public void theAppSchedulesItsPeriodicWorkAtItsStart() throws Exception {
        assertEquals(TimeUnit.HOURS.toMillis(1), interval("menthalPeriodicHeartbeatWorker"));
        assertEquals(TimeUnit.MINUTES.toMillis(30), interval("menthalPeriodicUploadWorker"));
        assertEquals(TimeUnit.MINUTES.toMillis(15), interval("menthalStatisticsWorker"));
    }
}
