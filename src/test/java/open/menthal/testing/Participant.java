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
 * start, the phone's apps and Wi-Fi, the events database and the events the study server holds.
 */
public final class Participant {

    private Participant() {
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
