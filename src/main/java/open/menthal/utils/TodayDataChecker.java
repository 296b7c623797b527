package open.menthal.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import io.reactivex.schedulers.Schedulers;

import open.menthal.database.DbRxJavaManipulator;
import open.menthal.services.DataCheckerIntentService;

import org.joda.time.DateTime;

/**
 * Brings the data of the days before today up to date once a day: the daily app aggregates and
 * the scores of the last three days, which the score screen shows. It also has the day rolled
 * over when today's counters belong to a past day.
 */
public class TodayDataChecker {

    private static TodayDataChecker instance;
    private final Context context;
    private final SharedPreferences preferences;

    private TodayDataChecker(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
    }

    public static synchronized TodayDataChecker getInstance(Context context) {
        if (instance == null) {
            instance = new TodayDataChecker(context);
        }
        return instance;
    }

    public void checkTodayData() {
        // A changePreference without an event type only rolls the day over when it is due.
        Intent rollOverIntent = new Intent(context, DataCheckerIntentService.class);
        rollOverIntent.putExtra("command", "changePreference");
        rollOverIntent.putExtra("sender", "menthal/TodayDataChecker");
        DataCheckerIntentService.enqueueWork(context, rollOverIntent);

        DateTime today = new DateTime().withTimeAtStartOfDay();
        if (preferences.getLong(PreferencesNames.getLastCheck(), 1356998401000L) >= today.getMillis()) {
            return;
        }
        // Each score is computed for the day before the given time, from that day's aggregates;
        // the database runs these one after another in this order.
        DbRxJavaManipulator database = DbRxJavaManipulator.getInstance();
        database.makeAggregationsForTimePeriodObservable(today.getMillis())
                .observeOn(Schedulers.io())
                .subscribe(ignored -> {
                }, RxUtil::generalErrorHandler);
        for (int daysBack = 0; daysBack < 3; daysBack++) {
            database.saveMscoreObservable(today.minusDays(daysBack).getMillis())
                    .observeOn(Schedulers.io())
                    .subscribe(ignored -> {
                    }, RxUtil::generalErrorHandler);
        }
        preferences.edit().putLong(PreferencesNames.getLastCheck(), new DateTime().getMillis()).apply();
    }
}
