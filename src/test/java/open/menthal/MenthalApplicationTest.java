package open.menthal;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import open.menthal.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class MenthalApplicationTest {

    private final Phone phone = new Phone();

    private long interval(String uniqueName) throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(phone.app()).getWorkInfosForUniqueWork(uniqueName).get();
        assertEquals(uniqueName, 1, work.size());
        assertNotEquals(uniqueName, true, work.get(0).getState().isFinished());
        // Room's tables are not read on the main thread
        WorkSpec spec = Executors.newSingleThreadExecutor().submit(() -> ((WorkManagerImpl) WorkManager.getInstance(phone.app()))
                .getWorkDatabase().workSpecDao().getWorkSpec(work.get(0).getId().toString())).get();
        assertEquals(uniqueName, true, spec.isPeriodic());
        return spec.intervalDuration;
    }

    @Test
    public void theAppSchedulesItsPeriodicWorkAtItsStart() throws Exception {
        assertEquals(TimeUnit.HOURS.toMillis(1), interval("menthalPeriodicHeartbeatWorker"));
        assertEquals(TimeUnit.MINUTES.toMillis(30), interval("menthalPeriodicUploadWorker"));
        assertEquals(TimeUnit.MINUTES.toMillis(15), interval("menthalStatisticsWorker"));
    }
}
