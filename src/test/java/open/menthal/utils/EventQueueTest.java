package open.menthal.utils;

import java.util.List;

import open.menthal.testing.Participant;
import open.menthal.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {

    @Test
    public void onWifiTheQueueSendsBatchesOfFiftyWhileMoreThanFiftyWait() {
        Phone phone = new Phone();
        Participant.install(phone, 120);
        Participant.wifi(phone);
        Participant.join(phone);

        // joining records 124 events: the first hundred go, marked sent; the rest wait for the upload worker
        List<Long> recorded = Participant.sinceTerms(phone);
        assertEquals(recorded.subList(0, 100), Participant.held());
        for (List<String> row : Participant.query(phone, "SELECT id, blocked FROM events")) {
            int index = recorded.indexOf(Long.valueOf(row.get(0)));
            assertEquals(index >= 0 && index < 100 ? "3" : "0", row.get(1));
        }
    }
}
