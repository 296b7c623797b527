package open.menthal.testing;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import open.menthal.R;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.CachedEvent;
import open.menthal.utils.MurmurasPrefManager;
import open.menthal.view.HorizontalBarChartView;
import open.menthal.workers.PreviousStatisticsWorker;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import studyserver.StudyServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A participant who joins the study from the app's start, the phone use the app records, the
 * phone's apps and Wi-Fi, the events database and the events the study server holds.
 */
public class Participant {


    public final Phone phone = new Phone();

    /** The story's News ran from four to one minute before this time. */
    public final DateTime now = new DateTime();

    /** Joins, and closes the settings' dialog. */
    public Participant join() {
        join(phone);
        phone.tap(phone.app().getString(R.string.cancel));
        return this;
    }

    /** Taps the app's icon: the drawer with its first entry. */
    public Participant open() {
        phone.launch();
        phone.waitFor(Duration.ofSeconds(5));
        return this;
    }

    /** Chat, News and Game installed and used on past days and today, then recorded. */
    public Participant story() {
        install("com.example.chat", "Chat").install("com.example.news", "News").install("com.example.game", "Game");
        use("com.example.chat", day(1, 10), day(1, 11)).use("com.example.news", day(1, 12), day(1, 12).plusMinutes(20));
        use("com.example.game", day(3, 9), day(3, 9).plusMinutes(30)).use("com.example.chat", day(3, 20), day(3, 20).plusMinutes(10));
        use("com.example.news", day(10, 8), day(10, 9).plusMinutes(30)).use("com.example.game", day(20, 18), day(20, 18).plusMinutes(45));
        use("com.example.news", now.minusMinutes(4), now.minusMinutes(1));
        return record();
    }

    public Participant install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packages = shadowOf(phone.app().getPackageManager());
        packages.installPackage(info);
        packages.setApplicationIcon(packageName, new BitmapDrawable(phone.app().getResources(),
                Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
        return this;
    }

    /** The app in front from one time to the other, as usage statistics report it. */
    public Participant use(String packageName, DateTime from, DateTime to) {
        UsageStatsManager usage = (UsageStatsManager) phone.app().getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(packageName, from.getMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage).addEvent(packageName, to.getMillis(), UsageEvents.Event.MOVE_TO_BACKGROUND);
        return this;
    }

    /** The given hour of the day so many days back. */
    public static DateTime day(int daysBack, int hour) {
        return new DateTime().withTimeAtStartOfDay().minusDays(daysBack).plusHours(hour);
    }

    /** The app's worker reads the usage statistics, as WorkManager runs it after joining. */
    public Participant record() {
        new PreviousStatisticsWorker(phone.app(), work(Data.EMPTY)).doWork();
        phone.settle();
        return this;
    }

    /**
     * Runs the steps on the day before, as far as the app's daily check can tell: Joda's clock,
     * which the check reads, goes back a day. Stamps taken from the system clock stay today's.
     */
    public static void yesterday(Runnable steps) {
        DateTimeUtils.setCurrentMillisOffset(-24 * 3_600_000L);
        try {
            steps.run();
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    /**
     * Screen-ons (1005) or unlocks (1014) of a past day, counted as SessionTracker counts today's;
     * the count goes to the first row of that type from the day on, so older days come first.
     */
    public Participant count(int eventType, int daysBack, int times) {
        for (int i = 0; i < times; i++) {
            DbRxJavaManipulator.getInstance().incrementOrAddCachedEventObservable(
                    new CachedEvent(0, eventType, day(daysBack, 0).getMillis(), "1", "")).subscribe();
        }
        phone.settle();
        return this;
    }

    /** The phone's broadcasts of screen on, off and unlock. */
    public Participant broadcast(String... actions) {
        for (String action : actions) {
            phone.app().sendBroadcast(new Intent(action));
        }
        phone.settle();
        return this;
    }

    public Fragment content() {
        return ((FragmentActivity) phone.screen()).getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Picks a position of the action bar's range spinner. */
    public Participant range(int position) {
        phone.screen().getActionBar().setSelectedNavigationItem(position);
        phone.waitFor(Duration.ofSeconds(2));
        return this;
    }

    /** The texts the time-on-phone chart draws: each row's label, then its value. */
    public List<String> chart() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 1200, Bitmap.Config.ARGB_8888));
        ((HorizontalBarChartView) phone.screen().findViewById(R.id.horiz_bc_view)).draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        return texts;
    }


    /** Joins the study as a user does from the app's icon: account, an e-mail, the terms, accept. */
    public static void join(Phone phone) {
        phone.launch();
        phone.waitFor(Duration.ofSeconds(5));
        phone.tap(phone.app().getString(R.string.create_account));
        phone.type("editTextEmailAddress", "p" + System.nanoTime() + "@example.org");
        phone.tap(phone.app().getString(R.string.agree_terms));
        phone.tap(phone.app().getString(R.string.accept));
    }

    /** Installs apps with a launcher icon: org.example.app0 "App 0" and so on. */
    public static void install(Phone phone, int apps) {
        for (int i = 0; i < apps; i++) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "org.example.app" + i;
            info.activityInfo.name = "org.example.app" + i + ".Main";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = info.activityInfo.packageName;
            info.activityInfo.applicationInfo.nonLocalizedLabel = "App " + i;
            shadowOf(phone.app().getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
        }
    }

    public static void wifi(Phone phone) {
        shadowOf(phone.app().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Parameters as WorkManager hands them to a worker it runs. */
    public static WorkerParameters work(Data input) {
        return new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(), new WorkerParameters.RuntimeExtras(),
                0, 0, Executors.newSingleThreadExecutor(), null, null, null, null);
    }

    /** Whether work is waiting under the given unique name of WorkManager. */
    public static boolean enqueued(Phone phone, String uniqueName) throws Exception {
        for (WorkInfo info : WorkManager.getInstance(phone.app()).getWorkInfosForUniqueWork(uniqueName).get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                return true;
            }
        }
        return false;
    }

    /** The rows a query of the events database (the stand-in's unencrypted file) gives, as texts. */
    public static List<List<String>> query(Phone phone, String sql) {
        phone.settle();
        List<List<String>> rows = new ArrayList<>();
        if (!phone.app().getDatabasePath("eventsData").exists()) {
            return rows;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(phone.app().getDatabasePath("eventsData").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.add(c.getString(i));
                }
                rows.add(row);
            }
        } finally {
            db.close();
        }
        return rows;
    }

    /** The ids of the events recorded since the terms were accepted: the ones that go to the server. */
    public static List<Long> sinceTerms(Phone phone) {
        long accepted = MurmurasPrefManager.getInstance().getLongDynamicKey("eula_data_privacy_terms_accepted_timestamp").getOr(0L);
        List<Long> ids = new ArrayList<>();
        for (List<String> row : query(phone, "SELECT id FROM events WHERE time >= " + accepted + " ORDER BY id")) {
            ids.add(Long.valueOf(row.get(0)));
        }
        return ids;
    }

    /** The ids, given by the phone, of the events the study server holds for this participant. */
    public static List<Long> held() {
        String code = MurmurasPrefManager.getInstance().getStringDynamicKey("study_user_onboarding_code").getOr(null);
        List<Long> ids = new ArrayList<>();
        for (StudyServer.Event event : Phone.server().events()) {
            if (event.participantCode.equals(code)) {
                ids.add(event.phoneBasedId);
            }
        }
        return ids;
    }
}
