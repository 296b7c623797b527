package open.menthal.trackers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.CachedEvent;
import open.menthal.services.DataCheckerIntentService;
import open.menthal.services.EventQueueIntentService;
import open.menthal.utils.RxUtil;

import org.joda.time.DateTime;

import timber.log.Timber;

/**
 * Tracks phone sessions: screen on, screen off and user present (unlock) become events 1005, 1006
 * and 1014 with an empty payload. Screen-ons and unlocks are also counted in today's cached
 * events 1005 and 1014, and DataCheckerIntentService gets each one for its day counters and
 * notifications.
 */
public class SessionTracker implements Tracker {

    private final Context context;
    private BroadcastReceiver receiver;

    SessionTracker(Context context) {
        this.context = context;
    }

    @Override
    public void start() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    writeSessionEvent(1005);
                } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    writeSessionEvent(1006);
                } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                    writeSessionEvent(1014);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(receiver, filter);
    }

    @Override
    public void stop() {
        context.unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public boolean isRunning() {
        return receiver != null;
    }

    private void writeSessionEvent(int eventType) {
        Timber.d("session event: %s", eventType);
        DbRxJavaManipulator.getInstance().createEventFromArrayListObservable(System.currentTimeMillis(), new ArrayList<String>(), eventType)
                .observeOn(Schedulers.io())
                .subscribe((i) -> {
                }, RxUtil::generalErrorHandler);

        if (eventType != 1006) {
            // One row per day and type, stamped with the start of the day: the increment finds it
            // from that time on, and the readers' day ranges start there.
            CachedEvent todayCount = new CachedEvent(0, eventType, new DateTime().withTimeAtStartOfDay().getMillis(), "1", "");
            DbRxJavaManipulator.getInstance().incrementOrAddCachedEventObservable(todayCount)
                    .observeOn(Schedulers.io())
                    .subscribe((i) -> {
                    }, RxUtil::generalErrorHandler);
        }

        Intent checkerIntent = new Intent(context, DataCheckerIntentService.class);
        checkerIntent.putExtra("command", "changePreference");
        checkerIntent.putExtra("event_type", eventType);
        checkerIntent.putExtra("sender", "menthal/SessionTracker");
        DataCheckerIntentService.enqueueWork(context, checkerIntent);

        Intent sendIntent = new Intent(context, EventQueueIntentService.class);
        sendIntent.putExtra("command", "send");
        sendIntent.putExtra("sender", "menthal/SessionTracker");
        sendIntent.putExtra("priority", 3);
        EventQueueIntentService.enqueueWork(context, sendIntent);
    }
}
