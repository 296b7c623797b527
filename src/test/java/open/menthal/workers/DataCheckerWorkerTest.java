package open.menthal.workers;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkManager;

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
public class DataCheckerWorkerTest {

    private final Phone phone = new Phone();

    private void run(String command) {
        Data input = new Data.Builder().putString(DataCheckerWorker.COMMAND, command).build();
        assertEquals(Result.success(), new DataCheckerWorker(phone.app(), Participant.work(input)).doWork());
        phone.settle();
    }

    private List<Integer> types() {
        List<Integer> types = new ArrayList<>();
        for (Participant.Row row : Participant.events(phone)) {
            types.add(row.type);
        }
        return types;
    }

    @Test
    public void eachCommandRecordsItsEventsAndStartsTheUpload() throws Exception {
        Participant.install(phone, 3);
        WorkManager.getInstance(phone.app()).cancelUniqueWork("menthalOnceUploadWorker").getResult().get();
        List<Integer> before = types();

        run(DataCheckerWorker.COMMAND_SEND_DEVICE_FEATURES);
        run(DataCheckerWorker.COMMAND_SEND_INSTALLED_APPS);
        run("changePreference");
        run("changePreference");

        List<Integer> added = new ArrayList<>(types().subList(before.size(), types().size()));
        // the app's periodic heartbeat may beat meanwhile
        added.removeIf(type -> type == 3333);
        assertEquals(List.of(1021, 1008, 1008, 1008, 1008, 1023), added);
        assertTrue(Participant.work(phone, "menthalOnceUploadWorker").contains(androidx.work.WorkInfo.State.ENQUEUED));
    }
}
