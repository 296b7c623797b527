package open.menthal.fragments;

import android.app.Application;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.List;

import open.menthal.R;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.App;
import open.menthal.testing.Participant;
import open.menthal.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static open.menthal.testing.Participant.day;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PageSlidingTabStripPrefsFragmentTest {

    private final Participant participant = new Participant();
    private final Phone phone = participant.phone;
    private final Application app = phone.app();

    @Test
    public void hiddenAppsComeBackAndLimitsAreSwitchedAndPickedInTheTabs() {
        participant.join().story().open();
        // Game hidden from Top apps, as a participant does there
        DbRxJavaManipulator.getInstance().updateAppFilteredByPackageNameObservable("com.example.game", 1).subscribe();
        phone.drawer("Filters & limits");
        List<Fragment> tabs = participant.content().getChildFragmentManager().getFragments();
        assertTrue(phone.texts().containsAll(Arrays.asList(app.getString(R.string.app_filtered_title), app.getString(R.string.app_limit_title))));

        ListView limits = tabs.get(1).getView().findViewById(R.id.listView);
        assertEquals(2, limits.getChildCount());
        View chat = limits.getChildAt(0);
        assertEquals("Chat", ((TextView) chat.findViewById(R.id.name)).getText().toString());
        ((CheckBox) chat.findViewById(R.id.checkBox)).performClick();
        phone.settle();
        assertEquals(1800, limit("com.example.chat"));
        assertEquals("0h 30m", ((TextView) limits.getChildAt(0).findViewById(R.id.time)).getText().toString());
        limits.getChildAt(0).findViewById(R.id.checkBox).performClick();
        phone.settle();
        assertEquals(0, limit("com.example.chat"));

        limits.getChildAt(1).findViewById(R.id.time).performClick();
        phone.settle();
        assertEquals(30, ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPickerMinute)).getValue());
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPickerHour)).setValue(1);
        phone.tap(app.getString(R.string.set));
        assertEquals(5400, limit("com.example.news"));
        assertTrue(((CheckBox) limits.getChildAt(1).findViewById(R.id.checkBox)).isChecked());

        ListView hidden = tabs.get(0).getView().findViewById(R.id.listView);
        assertEquals("Game", ((TextView) hidden.getChildAt(0).findViewById(R.id.name)).getText().toString());
        hidden.getChildAt(0).performLongClick();
        phone.tap(app.getString(R.string.yes));
        assertEquals(0, hidden.getAdapter().getCount());
        // back in the statistics: the day Game alone was used is in the chart again
        phone.drawer("Phone time");
        assertEquals(8, participant.chart().size());
    }

    @Test
    public void bothTabsShowTheirListsAgainWhenSwitchedBackTo() {
        participant.join().story().open();
        DbRxJavaManipulator.getInstance().updateAppFilteredByPackageNameObservable("com.example.game", 1).subscribe();
        phone.drawer("Filters & limits");
        List<Fragment> tabs = participant.content().getChildFragmentManager().getFragments();
        String limitsTab = app.getString(R.string.app_limit_title), hiddenTab = app.getString(R.string.app_filtered_title);
        phone.tap(limitsTab);
        phone.tap(hiddenTab);
        assertEquals(Arrays.asList("Game"), names(tabs.get(0)));
        phone.tap(limitsTab);
        assertEquals(Arrays.asList("Chat", "News"), names(tabs.get(1)));
    }

    @Test
    public void aLimitRowScrolledToShowsItsOwnAppWhenTheAppIsGone() {
        for (int i = 0; i < 12; i++) {
            participant.install("com.example.app" + i, "App " + (char) ('a' + i)).use("com.example.app" + i, day(2, 8).plusMinutes(i * 5), day(2, 8).plusMinutes(i * 5 + 2));
        }
        participant.join().story().open();
        phone.drawer("Filters & limits");
        phone.tap(app.getString(R.string.app_limit_title));
        ListView limits = participant.content().getChildFragmentManager().getFragments().get(1).getView().findViewById(R.id.listView);
        // News, the last row, is uninstalled while the list shows; scrolling brings its row
        shadowOf(app.getPackageManager()).deletePackage("com.example.news");
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.news", null);
        for (int i = 0; i < 20; i++) {
            limits.scrollListBy(100);
        }
        View news = limits.getChildAt(limits.getChildCount() - 1);
        assertEquals("News", ((TextView) news.findViewById(R.id.name)).getText().toString());
        ((CheckBox) news.findViewById(R.id.checkBox)).performClick();
        assertEquals(1800, limit("com.example.news"));
    }

    private List<String> names(Fragment tab) {
        ListView list = tab.getView().findViewById(R.id.listView);
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private int limit(String packageName) {
        phone.settle();
        for (App app : DbRxJavaManipulator.getInstance().getAppsObservable("app", 0, 10).blockingFirst()) {
            if (app.getClass_name().equals(packageName)) {
                return app.getUse_limit();
            }
        }
        return -1;
    }
}
