package open.menthal.workers;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;

import open.menthal.testing.Participant;
import open.menthal.testing.Phone;
import open.menthal.utils.MurmurasPrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import studyserver.StudyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AuthTokenWorkerTest {

    private final Phone phone = new Phone();

    private static MurmurasPrefManager.DynamicKey<String> key(String name) {
        return MurmurasPrefManager.getInstance().getStringDynamicKey(name);
    }

    private Result run(androidx.work.Worker worker) {
        Result result = worker.doWork();
        phone.settle();
        return result;
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedAndTheNextUploadSucceeds() throws Exception {
        Participant.join(phone);
        int recorded = Participant.sinceTerms(phone).size();
        key("server_auth_access_token").put("an-access-token-the-server-no-longer-takes").commit();

        assertEquals(Result.failure(), run(new UploadWorker(phone.app(), Participant.work(Data.EMPTY))));
        assertTrue(Participant.enqueued(phone, "menthalOnceAuthTokenWorker"));

        assertEquals(Result.success(), run(new AuthTokenWorker(phone.app(), Participant.work(Data.EMPTY))));
        String code = key("study_user_onboarding_code").getOr(null);
        for (StudyServer.Participant participant : Phone.server().participants()) {
            if (participant.code.equals(code)) {
                assertEquals(participant.accessToken, key("server_auth_access_token").getOr(null));
            }
        }

        assertEquals(Result.success(), run(new UploadWorker(phone.app(), Participant.work(Data.EMPTY))));
        assertEquals(recorded, Participant.held().size());
    }
}
