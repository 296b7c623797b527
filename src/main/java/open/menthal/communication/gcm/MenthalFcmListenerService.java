/*
 * Receives Firebase Cloud Messaging messages and only logs them at debug level through Timber:
 * first the sender, then each data key, then each key and value entry. No other action is taken on
 * a message.
 */
package open.menthal.communication.gcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import timber.log.Timber;

public class MenthalFcmListenerService extends FirebaseMessagingService {

    public MenthalFcmListenerService() {}

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Timber.d("From: " + remoteMessage.getFrom());

        // Log the keys and entries of the data payload.
        Map<String, String> data = remoteMessage.getData();
        for (String key: data.keySet()) { Timber.d("key: %s", key.toString()); }
        for (Map.Entry<String, String> entry: data.entrySet()) { Timber.d("entry: %s", entry.toString()); }

    }
}
