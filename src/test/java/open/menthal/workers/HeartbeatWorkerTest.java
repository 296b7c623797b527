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

    private final Phone phone = new Phone();

    private List<WorkInfo.State> tagged(String tag) throws Exception {
        List<WorkInfo.State> states = new ArrayList<>();
        for (WorkInfo info : WorkManager.getInstance(phone.app()).getWorkInfosByTag(tag).get()) {
            states.add(info.getState());
        }
        return states;
    }

    @Test
    public void aHeartbeatIsRecordedThenStatisticsAndUploadAreStarted() throws Exception {
        phone.launch();
        phone.waitFor(Duration.ofSeconds(5));
        String[] started = {"menthal_once_statistics_worker", "menthal_once_upload_worker"};
        for (String tag : started) {
            WorkManager.getInstance(phone.app()).cancelAllWorkByTag(tag).getResult().get();
        }
        long before = System.currentTimeMillis();

        assertEquals(Result.success(), new HeartbeatWorker(phone.app(), Participant.work(Data.EMPTY)).doWork());

        List<Participant.Row> heartbeats = new ArrayList<>();
        for (Participant.Row row : Participant.events(phone)) {
            if (row.time >= before) {
                heartbeats.add(row);
            }
        }
        assertEquals(1, heartbeats.size());
        assertEquals(3333, heartbeats.get(0).type);
        assertEquals("[]", heartbeats.get(0).data);
        for (String tag : started) {
            assertTrue(tag + " " + tagged(tag), tagged(tag).contains(WorkInfo.State.ENQUEUED));
        }
    }
}
