package open.menthal.workers;

import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import open.menthal.R;
import open.menthal.activities.MoodActivity;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.testing.Participant;
import open.menthal.testing.Participant.Row;
import open.menthal.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UploadWorkerTest {

    private final Phone phone = new Phone();

    private Result upload() {
        Result result = new UploadWorker(phone.app(), Participant.work(Data.EMPTY)).doWork();
        phone.settle();
        return result;
    }

    /** The ids of the rows recorded since the terms were accepted, the ones the upload takes. */
    private List<Long> recorded() {
        List<Long> ids = new ArrayList<>();
        for (Row row : Participant.sinceTerms(phone)) {
            ids.add(row.id);
        }
        return ids;
    }

    private List<Integer> blocked(List<Long> ids) {
        List<Integer> states = new ArrayList<>();
        for (Row row : Participant.events(phone)) {
            if (ids.contains(row.id)) {
                states.add(row.blocked);
            }
        }
        return states;
    }

    private void answerMood() {
        phone.start(new Intent(phone.app(), MoodActivity.class));
        phone.tap(phone.app().getString(R.string.mood_save));
    }

    @Test
    public void recordedEventsReachTheServerOnceAndAreMarkedSent() {
        Participant.join(phone);
        answerMood();
        List<Long> recorded = recorded();
        assertTrue(recorded.size() >= 5);

        assertEquals(Result.success(), upload());
        assertEquals(Result.success(), upload());

        assertEquals(recorded, Participant.held());
        assertEquals(Collections.nCopies(recorded.size(), 3), blocked(recorded));
    }

    @Test
    public void aRejectedEventIsInvalidatedAndTheRestGoThrough() {
        Participant.join(phone);
        ArrayList<String> data = new ArrayList<>();
        data.add("from a newer version");
        long rejected = DbRxJavaManipulator.getInstance().createEventFromArrayListObservable(System.currentTimeMillis(), data, 4242).blockingFirst();
        answerMood();
        List<Long> recorded = recorded();
        assertTrue(recorded.indexOf(rejected) > 0 && recorded.indexOf(rejected) < recorded.size() - 1);

        assertEquals(Result.retry(), upload());
        assertEquals(new ArrayList<Long>(), Participant.held());
        assertEquals(rejected, Participant.events(phone, 2).get(0).id);
        assertEquals(1, Participant.events(phone, 2).size());

        // the retry releases the rest of the batch, the next run sends it
        assertEquals(Result.success(), upload());
        assertEquals(Result.success(), upload());
        recorded.remove(rejected);
        assertEquals(recorded, Participant.held());
    }

    @Test
    public void otherAnswersAndALostConnectionKeepTheEventsForLater() throws Exception {
        Participant.join(phone);
        answerMood();
        List<Long> recorded = recorded();
        int[] status = {503};
        Phone.server().stop();
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        other.createContext("/", exchange -> {
            if (status[0] == 0) {
                exchange.close();
                return;
            }
            byte[] body = "{\"detail\":\"Service unavailable\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            assertEquals(Result.failure(), upload());
            assertEquals(Collections.nCopies(recorded.size(), 0), blocked(recorded));
            status[0] = 0;
            assertEquals(Result.failure(), upload());
            assertEquals(Collections.nCopies(recorded.size(), 0), blocked(recorded));
        } finally {
            other.stop(0);
            Phone.server().start();
        }
        assertEquals(Result.success(), upload());
        assertEquals(recorded, Participant.held());
    }
}
