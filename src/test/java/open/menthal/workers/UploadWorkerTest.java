package open.menthal.workers;

import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import open.menthal.R;
import open.menthal.activities.MoodActivity;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.testing.Participant;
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

    /** Answers a mood; the events of joining and the mood wait. */
    private List<Long> answerMood() {
        phone.start(new Intent(phone.app(), MoodActivity.class));
        phone.tap(phone.app().getString(R.string.mood_save));
        return Participant.sinceTerms(phone);
    }

    /** The blocked states of the rows: 0 waiting, 1 being sent, 2 invalid, 3 sent. */
    private List<String> blocked(List<Long> ids) {
        List<String> states = new ArrayList<>();
        for (List<String> row : Participant.query(phone, "SELECT id, blocked FROM events ORDER BY id")) {
            if (ids.contains(Long.valueOf(row.get(0)))) {
                states.add(row.get(1));
            }
        }
        return states;
    }

    @Test
    public void theRecordedEventsReachTheServerOnceAndAreMarkedSent() {
        Participant.join(phone);
        List<Long> recorded = answerMood();

        assertEquals(Result.success(), upload());
        assertEquals(Result.success(), upload());

        assertEquals(recorded, Participant.held());
        assertEquals(Collections.nCopies(recorded.size(), "3"), blocked(recorded));
    }

    @Test
    public void anEventTheServerRejectsIsInvalidatedAndTheRestGoThrough() {
        Participant.join(phone);
        ArrayList<String> data = new ArrayList<>();
        data.add("of a newer version");
        // an event type the server does not know, recorded between the others
        long rejected = DbRxJavaManipulator.getInstance().createEventFromArrayListObservable(System.currentTimeMillis(), data, 4242).blockingFirst();
        List<Long> recorded = answerMood();
        assertTrue(recorded.indexOf(rejected) > 0);

        assertEquals(Result.retry(), upload());
        assertEquals(List.of(), Participant.held());
        assertEquals(List.of("2"), blocked(List.of(rejected)));

        // the retry releases the rest of the batch, the next run sends it
        assertEquals(Result.success(), upload());
        assertEquals(Result.success(), upload());
        recorded.remove(rejected);
        assertEquals(recorded, Participant.held());
    }

    @Test
    public void otherAnswersAndALostConnectionKeepTheEventsForLater() throws Exception {
        Participant.join(phone);
        List<Long> recorded = answerMood();
        int[] status = {503};
        Phone.server().stop();
        HttpServer unavailable = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        unavailable.createContext("/", exchange -> {
            if (status[0] != 0) {
                exchange.sendResponseHeaders(status[0], 2);
                exchange.getResponseBody().write("{}".getBytes());
            }
            exchange.close();
        });
        unavailable.start();
        try {
            assertEquals(Result.failure(), upload());
            assertEquals(Collections.nCopies(recorded.size(), "0"), blocked(recorded));
            status[0] = 0; // the connection breaks without an answer
            assertEquals(Result.failure(), upload());
            assertEquals(Collections.nCopies(recorded.size(), "0"), blocked(recorded));
        } finally {
            unavailable.stop(0);
            Phone.server().start();
        }
        assertEquals(Result.success(), upload());
        assertEquals(recorded, Participant.held());
    }
}
