package open.menthal.workers;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import open.menthal.testing.Participant;
import open.menthal.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatWorkerTest {

    @Test
    public void aHeartbeatIsRecordedThenStatisticsAndUploadAreStarted() throws Exception {
        Phone phone = new Phone();
        phone.launch();
        phone.waitFor(Duration.ofSeconds(5));
        WorkManager workManager = WorkManager.getInstance(phone.app());
        String[] started = {"menthal_once_statistics_worker", "menthal_once_upload_worker"};
        for (String tag : started) {
            workManager.cancelAllWorkByTag(tag).getResult().get();
        }
        long before = System.currentTimeMillis();

        assertEquals(Result.success(), new HeartbeatWorker(phone.app(), Participant.work(Data.EMPTY)).doWork());

        assertEquals(List.of(List.of("3333", "[]")), Participant.query(phone, "SELECT event_type, data FROM events WHERE time >= " + before));
        for (String tag : started) {
            List<WorkInfo.State> states = new ArrayList<>();
            for (WorkInfo work : workManager.getWorkInfosByTag(tag).get()) {
                states.add(work.getState());
            }
            assertTrue(tag, states.contains(WorkInfo.State.ENQUEUED));
        }
    }
}
