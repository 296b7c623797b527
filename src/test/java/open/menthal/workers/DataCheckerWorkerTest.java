package open.menthal.workers;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkManager;

import java.util.List;

import open.menthal.testing.Participant;
import open.menthal.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataCheckerWorkerTest {

    private final Phone phone = new Phone();

    private void run(String command) {
        Data input = new Data.Builder().putString(DataCheckerWorker.COMMAND, command).build();
        assertEquals(Result.success(), new DataCheckerWorker(phone.app(), Participant.work(input)).doWork());
    }

    @Test
    public void eachCommandRecordsItsEventsAndStartsTheUpload() throws Exception {
        Participant.install(phone, 3);
        WorkManager.getInstance(phone.app()).cancelUniqueWork("menthalOnceUploadWorker").getResult().get();

        run(DataCheckerWorker.COMMAND_SEND_DEVICE_FEATURES);
        run(DataCheckerWorker.COMMAND_SEND_INSTALLED_APPS);
        run("changePreference");
        run("changePreference");

        // the app's periodic heartbeat (3333) may beat meanwhile
        assertEquals(List.of(List.of("1021"), List.of("1008"), List.of("1008"), List.of("1008"), List.of("1008"), List.of("1023")),
                Participant.query(phone, "SELECT event_type FROM events WHERE event_type <> 3333 ORDER BY id"));
        assertEquals(1, Participant.query(phone, "SELECT id FROM events WHERE data = '[\"org.example.app2\",\"App 2\"]'").size());
        assertTrue(Participant.enqueued(phone, "menthalOnceUploadWorker"));
    }
}
