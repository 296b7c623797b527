package open.menthal.fragments;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import io.reactivex.Scheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import open.menthal.R;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.CachedAppSession;
import open.menthal.services.DataCheckerIntentService;
import open.menthal.testing.Participant;
import open.menthal.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static open.menthal.testing.Participant.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppUsageFragmentTest {

    private final Participant participant = new Participant();
    private final Phone phone = participant.phone;
    private final Application app = phone.app();

    @Test
    public void topAppsOfEachRangeInOrder() {
        participant.join().story().open();
        phone.drawer("Top apps");
        assertEquals(Arrays.asList("Last 7 days", "Chat 1h 11m", "Game 31m", "News 21m"), rows());
        participant.range(0);
        assertEquals(Arrays.asList("Yesterday", "Chat 1h 1m", "News 21m"), rows());
        participant.range(2);
        assertEquals(Arrays.asList("Last 30 days", "News 1h 51m", "Game 1h 16m", "Chat 1h 11m"), rows());
        participant.range(1);
        assertEquals(Arrays.asList("Last 7 days", "Chat 1h 11m", "Game 31m", "News 21m"), rows());
    }

    @Test
    public void theTimesTakeTodaysCorrectionOfTheTwoMeasurements() {
        participant.join().story();
        // the statistics count 3 minutes today, the live tracker half of that: the times take 75 %
        DataCheckerIntentService.enqueueWork(app, new Intent(app, DataCheckerIntentService.class)
                .putExtra("command", "changePreference").putExtra("event_type", 132).putExtra("length", 90));
        participant.open();
        phone.drawer("Top apps");
        assertEquals(Arrays.asList("Last 7 days", "Chat 53m", "Game 23m", "News 16m"), rows());
    }

    @Test
    public void onlyTheTwentyMostUsedAppsInOrder() {
        participant.join();
        for (int i = 1; i <= 21; i++) {
            participant.use("com.example.app" + i, day(2, 8).plusMinutes(i * 30), day(2, 8).plusMinutes(i * 31));
        }
        participant.record().open();
        phone.drawer("Top apps");
        ListAdapter adapter = list().getAdapter();
        assertEquals(20, adapter.getCount());
        for (int i = 0; i < 20; i++) {
            CachedAppSession row = (CachedAppSession) adapter.getItem(i);
            assertEquals("com.example.app" + (21 - i), row.getPackage_name());
            assertEquals((21 - i) * 60, row.getApp_dur());
        }
    }

    @Test
    public void aHiddenAppLeavesTheListsAndTheStatistics() {
        participant.join().story().open();
        phone.drawer("Top apps");
        participant.range(2);
        longPress("Game");
        phone.tap("Hide from statistics");
        phone.tap(app.getString(R.string.yes));
        assertEquals(Arrays.asList("Last 30 days", "News 1h 51m", "Chat 1h 11m"), rows());

        participant.range(1);
        assertEquals(Arrays.asList("Last 7 days", "Chat 1h 11m", "News 21m"), rows());
        phone.drawer("Summary");
        participant.range(3);
        assertTrue(phone.texts().contains("Your most used app was News with 1 hour 50 minutes, that is 61% of your 3 hours on the phone."));
        phone.drawer("Phone time");
        List<String> chart = participant.chart();
        assertEquals(Arrays.asList("1h 20m", "0h 10m", "1h 30m"), Arrays.asList(chart.get(1), chart.get(3), chart.get(5)));
        assertEquals(6, chart.size());
        phone.drawer("Filters & limits");
        List<String> texts = phone.texts();
        assertEquals(texts.indexOf("Game"), texts.lastIndexOf("Game"));
        assertFalse(texts.contains(app.getString(R.string.app_filtered_no_data)));
    }

    @Test
    public void aLimitIsStoredAndWarnsOnlyWhenTheShownUseIsOverIt() {
        participant.join().story().open();
        phone.drawer("Top apps");
        // the usage shown is the sum of the sessions the app keeps: News 20 minutes yesterday and 3 today
        setLimit("News", 2, "23 minutes");
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals(String.format(app.getString(R.string.app_limit), "News"), ((TextView) toast.findViewById(R.id.text)).getText().toString());

        ShadowToast.reset();
        setLimit("News", 30, "23 minutes");
        assertEquals(0, ShadowToast.shownToastCount());

        phone.drawer("Filters & limits");
        List<String> texts = phone.texts();
        assertEquals("0h 0m", texts.get(texts.indexOf("Chat") + 1));
        assertEquals("0h 30m", texts.get(texts.lastIndexOf("News") + 1));
    }

    /** Long-press on the app's row, "Set a daily limit", the dialog's usage, the minutes picked, Set. */
    private void setLimit(String appName, int minutes, String usage) {
        longPress(appName);
        phone.tap("Set a daily limit");
        assertTrue(phone.texts().contains("Today's usage:  " + usage));
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPickerMinute)).setValue(minutes);
        // the database thread busy with earlier work until the dialog has gone
        Fragment dialog = ((FragmentActivity) phone.screen()).getSupportFragmentManager().findFragmentByTag("limitFragment' fragment");
        ReflectionHelpers.<Scheduler>getStaticField(DbRxJavaManipulator.class, "mScheduler").scheduleDirect(() -> {
            for (int wait = 0; wait < 500 && dialog.isResumed(); wait++) {
                sleep();
            }
        });
        phone.tap(app.getString(R.string.set));
    }

    private void longPress(String appName) {
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(appName)) {
                list.getChildAt(i).performLongClick();
            }
        }
        phone.settle();
    }

    /** The range in the spinner, then each row as name and time. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        rows.add(app.getResources().getStringArray(R.array.granularity_array)[phone.screen().getActionBar().getSelectedNavigationIndex()]);
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(R.id.time)).getText());
        }
        return rows;
    }

    /**
     * The list once its rows show what its adapter holds: the adapter is filled on its own thread.
     */
    private ListView list() {
        ListView list = phone.screen().findViewById(R.id.listView);
        for (int wait = 0; wait < 300; wait++) {
            phone.settle();
            boolean shown = list.getChildCount() > 0 && list.getChildCount() <= list.getAdapter().getCount();
            for (int i = 0; shown && i < list.getChildCount(); i++) {
                shown = ((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString()
                        .equals(((CachedAppSession) list.getAdapter().getItem(i)).getApp_name());
            }
            if (shown) {
                return list;
            }
            sleep();
        }
        return list;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
