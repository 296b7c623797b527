package open.menthal.trackers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import open.menthal.R;
import open.menthal.activities.MoodActivity;
import open.menthal.bus.eventbusevents.NewNotificationEvent;
import open.menthal.utils.PreferencesNames;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * Asks for the mood: at the first unlock (the 1014 NewNotificationEvent of DataCheckerIntentService)
 * at least three hours after the last question, it shows notification 0, which opens
 * MoodActivity. Public, as EventBus only calls subscribers of public classes.
 */
public class MoodTracker implements Tracker {

    private static final long QUESTION_INTERVAL = 3 * 60 * 60 * 1000;
    private static final String LAST_QUESTION = "mood_last_question";
    private static final String CHANNEL_ID = "mood";

    private final Context context;
    private boolean running;

    MoodTracker(Context context) {
        this.context = context;
    }

    @Override
    public void start() {
        EventBus.getDefault().register(this);
        running = true;
    }

    @Override
    public void stop() {
        EventBus.getDefault().unregister(this);
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Subscribe
    public void onNewNotificationEvent(NewNotificationEvent event) {
        if (event.getEventType() != 1014) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (now - preferences.getLong(LAST_QUESTION, 0) < QUESTION_INTERVAL) {
            return;
        }
        preferences.edit().putLong(LAST_QUESTION, now).apply();
        Timber.d("asking for the mood");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.mood_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent moodIntent = PendingIntent.getActivity(context, 0, new Intent(context, MoodActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.mood_notification_title))
                .setContentText(context.getString(R.string.mood_notification_text))
                .setContentIntent(moodIntent)
                .setAutoCancel(true);
        // MoodActivity cancels id 0.
        notificationManager.notify(0, builder.build());
    }
}
