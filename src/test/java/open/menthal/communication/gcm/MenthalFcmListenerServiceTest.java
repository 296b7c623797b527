package open.menthal.communication.gcm;

import android.content.Intent;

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

@RunWith(RobolectricTestRunner.class)
public class MenthalFcmListenerServiceTest {

    @Test
    public void aPushMessageIsLoggedWithItsSenderAndData() {
        Phone phone = new Phone();
        assertEquals(MenthalFcmListenerService.class.getName(), phone.app().getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(phone.app().getPackageName()), 0).get(0).serviceInfo.name);
        List<String> log = new ArrayList<>();
        Timber.Tree tree = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                log.add(message);
            }
        };
        Timber.plant(tree);
        try {
            Robolectric.buildService(MenthalFcmListenerService.class).create().get()
                    .onMessageReceived(new RemoteMessage("/topics/study", Map.of("survey", "evening")));
        } finally {
            Timber.uproot(tree);
        }
        assertEquals(List.of("From: /topics/study", "key: survey", "entry: survey=evening"), log);
    }
}
