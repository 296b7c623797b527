package open.menthal.communication.gcm;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import open.menthal.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MenthalFcmListenerServiceTest {

    private final Phone phone = new Phone();

    @Test
    public void aPushMessageIsLoggedWithItsSenderAndData() {
        List<ResolveInfo> listeners = phone.app().getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(phone.app().getPackageName()), 0);
        assertEquals(MenthalFcmListenerService.class.getName(), listeners.get(0).serviceInfo.name);
        List<String> log = new ArrayList<>();
        Timber.Tree tree = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                log.add(message);
            }
        };
        Timber.plant(tree);
        try {
            MenthalFcmListenerService service = Robolectric.buildService(MenthalFcmListenerService.class).create().get();
            service.onMessageReceived(new RemoteMessage("/topics/study", Map.of("survey", "evening")));
        } finally {
            Timber.uproot(tree);
        }
        assertTrue(log.toString(), log.contains("From: /topics/study"));
        assertTrue(log.toString(), log.contains("key: survey"));
        assertTrue(log.toString(), log.contains("entry: survey=evening"));
    }
}
