package open.menthal.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;

import open.menthal.R;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.CachedEvent;
import open.menthal.services.EventQueueIntentService;
import open.menthal.utils.FontsUtils;
import open.menthal.utils.RxUtil;
import open.menthal.view.SmileyView;

import timber.log.Timber;

/**
 * Lets the user rate their mood on a slider. The value is stored as an event, sent through the
 * event queue, and also written as the current cached event.
 */
public class MoodActivity extends Activity {

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getApplicationContext();
        // The orientation lock is skipped on exactly one API level. Every other version, older or
        // newer, is still locked to portrait.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            // Set to portrait, except on Android O.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_mood);

        final Button button = findViewById(R.id.moodButton);
        button.setTypeface(FontsUtils.LATO_LIGHT(this));
        final SmileyView smiley = findViewById(R.id.moodSmiley);
        final SeekBar seekBar = findViewById(R.id.moodSlider);
        // Starts the slider at 50, which maps to 2.5 with the division by 20 used below.
        seekBar.setProgress(50);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The smiley is drawn from progress / 20, for example progress 100 gives 5.0. The
                // same scale is used for the stored value, so the drawn face matches what gets
                // saved.
                smiley.invalidate((float) progress/20);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Not needed
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Not needed
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> mood = new ArrayList<>();
                // The payload is the scaled value as a decimal string, for example "2.5", not the
                // raw slider progress.
                mood.add(String.valueOf((float)seekBar.getProgress()/20));
                // 1011 is the mood event type
                writeToFile(1011, mood, "menthal/MoodActivity");
                // The same scaled value is also stored as the current cached event, with an empty
                // sender.
                writeCurrentCachedEvent(1011, String.valueOf((float) seekBar.getProgress()/20), System.currentTimeMillis(), "");
                // Both database writes are asynchronous subscriptions. The activity finishes
                // without waiting for them to complete.
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification with id 0 whenever the screen leaves the foreground.
        notificationManager.cancel(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void writeToFile(int eventType, ArrayList<String> payload, String sender) {
        Timber.d(eventType + " " + payload.toString());

        long currentTime = Calendar.getInstance().getTimeInMillis();

        // The result is ignored and errors go to the general handler, so a failed insert does not
        // stop the send request below from being issued.
        DbRxJavaManipulator.getInstance().createEventFromArrayListObservable(currentTime, payload, eventType)
                .observeOn(Schedulers.io())
                .subscribe(eventId -> {},
                        throwable -> RxUtil.generalErrorHandler(throwable));

        Intent queueIntent = new Intent(mContext, EventQueueIntentService.class);
        queueIntent.putExtra("command", "send");
        queueIntent.putExtra("sender", sender);
        // The queue service receives the command, the sender and priority 3 as intent extras. It
        // is started right after subscribing, without waiting for the insert to finish.
        queueIntent.putExtra("priority", 3);
        EventQueueIntentService.enqueueWork(mContext, queueIntent);
    }

    private void writeCurrentCachedEvent(int eventType, String payload, long timestamp, String sender) {
        Timber.d(timestamp + "  with value: " + payload + " type of event: " + eventType);
        CachedEvent cachedEvent = new CachedEvent(0, eventType, timestamp, payload, sender);
        DbRxJavaManipulator.getInstance().updateOrAddCachedEventObservable(cachedEvent).observeOn(Schedulers.io())
                .subscribe(result -> {},
                        throwable -> RxUtil.generalErrorHandler(throwable));
    }
}
