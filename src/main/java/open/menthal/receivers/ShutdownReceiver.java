/*
 * Records event type 1013 with an empty payload and the current time whenever this receiver is
 * triggered.
 */
package open.menthal.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;

import open.menthal.database.DbRxJavaManipulator;
import open.menthal.utils.RxUtil;

import timber.log.Timber;

public class ShutdownReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        writeToFile(1013, new ArrayList<>(), "menthal/ShutdownReceiver", context.getApplicationContext());
    }

    /**
     * Unlike the upgrade receiver's writeToFile, this one only stores the event and enqueues no
     * EventQueueIntentService send. The event waits for a later send request.
     */
    public void writeToFile(int type, final ArrayList dataList, String sender, Context context) {
        Timber.d(type + " " + dataList.toString());
        long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
        DbRxJavaManipulator.getInstance().createEventFromArrayListObservable(currentTimeInMillis, dataList, type)
                .observeOn(Schedulers.io())
                .subscribe((i) -> {
                }, RxUtil::generalErrorHandler);
    }
}
