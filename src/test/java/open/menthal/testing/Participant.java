package open.menthal.testing;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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
import open.menthal.utils.MurmurasPrefManager;

import org.robolectric.shadows.ShadowNetworkInfo;

import studyserver.StudyServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of the background work share: a participant who joined the study from the app's
 * start, the rows of the events table, the phone's Wi-Fi and the parameters WorkManager hands a
 * worker.
 */
public final class Participant {

    /** One row of the events table; blocked: 0 pending, 1 being sent, 2 invalid, 3 sent. */
    public static final class Row {
        public final long id;
        public final int type;
        public final int blocked;
        public final long time;
        public final String data;

        Row(Cursor c) {
            id = c.getLong(0);
            type = c.getInt(1);
            blocked = c.getInt(2);
            time = c.getLong(3);
            data = c.getString(4);
        }
    }

    private Participant() {
    }

    /** Joins the study as a user does from the app's icon: account, terms, an e-mail, accept. */
    public static void join(Phone phone) {
        phone.launch();
        phone.waitFor(Duration.ofSeconds(5));
        phone.tap(phone.app().getString(R.string.create_account));
        phone.type("editTextEmailAddress", "p" + System.nanoTime() + "@example.org");
        phone.tap(phone.app().getString(R.string.agree_terms));
        phone.tap(phone.app().getString(R.string.accept));
    }

    /** Installs the given number of apps with a launcher icon. */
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

    /** The events table in the order of its ids, read as the unencrypted stand-in file. */
    public static List<Row> events(Phone phone) {
        phone.settle();
        List<Row> rows = new ArrayList<>();
        if (!phone.app().getDatabasePath("eventsData").exists()) {
            return rows;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(phone.app().getDatabasePath("eventsData").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT id, event_type, blocked, time, data FROM events ORDER BY id", null)) {
            while (c.moveToNext()) {
                rows.add(new Row(c));
            }
        } finally {
            db.close();
        }
        return rows;
    }

    /** The rows with one of the given blocked states. */
    public static List<Row> events(Phone phone, int blocked) {
        List<Row> rows = new ArrayList<>();
        for (Row row : events(phone)) {
            if (row.blocked == blocked) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The rows recorded since the terms were accepted: the ones that go to the server. */
    public static List<Row> sinceTerms(Phone phone) {
        long accepted = MurmurasPrefManager.getInstance().getLongDynamicKey("eula_data_privacy_terms_accepted_timestamp").getOr(0L);
        List<Row> rows = new ArrayList<>();
        for (Row row : events(phone)) {
            if (row.time >= accepted) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The phone-side ids of the events the study server holds for this phone's participant. */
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

    public static void wifi(Phone phone, boolean connected) {
        ConnectivityManager cm = phone.app().getSystemService(ConnectivityManager.class);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /** Parameters as WorkManager hands them to a worker it runs. */
    public static WorkerParameters work(Data input) {
        return new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(), new WorkerParameters.RuntimeExtras(),
                0, 0, Executors.newSingleThreadExecutor(), null, null, null, null);
    }

    /** The states of the work enqueued under the given unique name. */
    public static List<WorkInfo.State> work(Phone phone, String uniqueName) {
        List<WorkInfo.State> states = new ArrayList<>();
        try {
            for (WorkInfo info : WorkManager.getInstance(phone.app()).getWorkInfosForUniqueWork(uniqueName).get()) {
                states.add(info.getState());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return states;
    }
}
