package open.menthal.fragments;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import open.menthal.R;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.testing.Participant;
import open.menthal.view.helpers.DateTimeHelper;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static open.menthal.testing.Participant.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppTimelineFragmentTest {

    private final Participant participant = new Participant();

    @Test
    public void theLastThreeDaysSessionsWithTheScreenEventsBetweenThemUnderDayHeaders() {
        participant.join();
        // too short to show, and an app without a launcher: neither shows, nor their day
        participant.use("com.example.chat", day(2, 9), day(2, 9).plusSeconds(2));
        participant.use("com.example.gone", day(2, 10), day(2, 11));
        participant.story();
        // screen-on and lock as SessionTracker writes them: before the first session none shows,
        // between two sessions one marker
        event(day(3, 8), 1005).event(day(1, 11).plusMinutes(30), 1006).event(day(1, 11).plusMinutes(58), 1005);
        participant.open();
        participant.phone.drawer("Timeline");

        SimpleDateFormat header = new SimpleDateFormat("dd-MMMM-yyyy");
        DateTime today = participant.now.minusMinutes(4);
        assertEquals(Arrays.asList(header.format(day(3, 0).toDate()), "09:00 Game", "20:00 Chat",
                "day", "10:00 Chat", "event", "12:00 News",
                "day", DateTimeHelper.millisecondsToHourMinute(today.getMillis()) + " News"), rows());
    }

    @Test
    public void aScreenEventMarkerShowsWhicheverRowWasBoundBeforeIt() {
        participant.join().story();
        event(day(3, 12), 1006).event(day(1, 11).plusMinutes(30), 1006);
        participant.open();
        participant.phone.drawer("Timeline");
        // rows: Game, event, Chat, Chat, event, News, News; the later marker bound, then the
        // earlier one, as when the list scrolls back up
        assertEquals(View.VISIBLE, bound(4).findViewById(R.id.ll_row_timeline).getVisibility());
        assertEquals(View.VISIBLE, bound(1).findViewById(R.id.ll_row_timeline).getVisibility());
    }

    @SuppressWarnings("unchecked")
    private View bound(int position) {
        RecyclerView timeline = participant.phone.screen().findViewById(R.id.rv_app_timeline);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) timeline.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(timeline, 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    private AppTimelineFragmentTest event(DateTime time, int eventType) {
        DbRxJavaManipulator.getInstance().createEventFromArrayListObservable(time.getMillis(), new ArrayList<String>(), eventType).subscribe();
        return this;
    }

    /**
     * Each row of the timeline as it is bound from the top: its day header if shown (a new day
     * after the first is only marked "day", as its label depends on the phone's clock), then
     * "time app" with the app's icon as the marker, or "event" for a screen-event marker.
     */
    @SuppressWarnings("unchecked")
    private List<String> rows() {
        RecyclerView timeline = participant.phone.screen().findViewById(R.id.rv_app_timeline);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) timeline.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(timeline, 0);
            adapter.onBindViewHolder(holder, i);
            View row = holder.itemView;
            if (row.findViewById(R.id.ll_header_layout).getVisibility() == View.VISIBLE) {
                rows.add(rows.isEmpty() ? ((TextView) row.findViewById(R.id.txt_header)).getText().toString() : "day");
            }
            if (row.findViewById(R.id.ll_row_timeline).getVisibility() != View.VISIBLE) {
                continue;
            }
            TextView time = row.findViewById(R.id.txt_usage_start_time);
            if (time.getVisibility() == View.VISIBLE) {
                assertTrue(ReflectionHelpers.getField(row.findViewById(R.id.view_timeline), "marker") instanceof BitmapDrawable);
                rows.add(time.getText() + " " + ((TextView) row.findViewById(R.id.txt_app_name)).getText());
            } else {
                rows.add("event");
            }
        }
        return rows;
    }
}
