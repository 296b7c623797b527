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

import static org.junit.Assert.assertEquals;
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
