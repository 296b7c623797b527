package open.menthal.workers;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;

import java.util.List;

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

    private static MurmurasPrefManager.DynamicKey<String> token(String name) {
        return MurmurasPrefManager.getInstance().getStringDynamicKey(name);
    }

    private StudyServer.Participant participant() {
        String code = MurmurasPrefManager.getInstance().getStringDynamicKey("study_user_onboarding_code").getOr(null);
        for (StudyServer.Participant participant : Phone.server().participants()) {
            if (participant.code.equals(code)) {
                return participant;
            }
        }
        throw new AssertionError("no participant " + code);
    }

    private Result run(androidx.work.Worker worker) {
        Result result = worker.doWork();
        phone.settle();
        return result;
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedAndTheNextUploadSucceeds() {
        Participant.join(phone);
        int pending = Participant.sinceTerms(phone).size();
        token("server_auth_access_token").put("an-access-token-the-server-no-longer-knows").commit();

        assertEquals(Result.failure(), run(new UploadWorker(phone.app(), Participant.work(Data.EMPTY))));
        assertEquals(0, Participant.events(phone, 1).size());
        List<WorkInfo.State> refresh = Participant.work(phone, "menthalOnceAuthTokenWorker");
        assertTrue(refresh.toString(), refresh.contains(WorkInfo.State.ENQUEUED));

        assertEquals(Result.success(), run(new AuthTokenWorker(phone.app(), Participant.work(Data.EMPTY))));
        assertEquals(participant().accessToken, token("server_auth_access_token").getOr(null));

        assertEquals(Result.success(), run(new UploadWorker(phone.app(), Participant.work(Data.EMPTY))));
        assertEquals(pending, Participant.held().size());
    }

    @Test
    public void anUnknownRefreshTokenLeavesTheAccessTokenAsItWas() {
        Participant.join(phone);
        String access = token("server_auth_access_token").getOr(null);
        token("server_auth_refresh_token").put("a-refresh-token-the-server-never-issued").commit();

        assertEquals(Result.failure(), run(new AuthTokenWorker(phone.app(), Participant.work(Data.EMPTY))));
        assertEquals(access, token("server_auth_access_token").getOr(null));
    }
}
