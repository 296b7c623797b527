package open.menthal.utils;

import java.util.ArrayList;
import java.util.List;

import open.menthal.testing.Participant;
import open.menthal.testing.Participant.Row;
import open.menthal.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {

    private final Phone phone = new Phone();

    @Test
    public void onWifiTheQueueSendsBatchesOfFiftyWhileMoreThanFiftyWait() {
        Participant.install(phone, 120);
        Participant.wifi(phone, true);
        Participant.join(phone);

        List<Row> recorded = Participant.sinceTerms(phone);
        List<Long> sent = new ArrayList<>();
        for (Row row : recorded) {
            if (row.blocked == 3) {
                sent.add(row.id);
            } else {
                assertEquals(0, row.blocked);
            }
        }
        assertEquals(100, sent.size());
        assertEquals(sent, Participant.held());
        assertEquals(recorded.subList(0, 100).get(99).id, (long) sent.get(99));
    }
}
