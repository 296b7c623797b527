/*
 * Shows a monthly calendar chart of the values from events of type 1011 over about the last 90
 * days. onAttach starts the database query, and its result arrives on the main thread in useData.
 * useData averages the values per calendar day into data points and passes them to loadData, or
 * shows the no-data layout when the result is empty. loadData shows the latest month and wires
 * previous and next buttons that step between months holding data. The query is disposed in
 * onDestroy.
 */
package open.menthal.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import open.menthal.MenthalApplication;
import open.menthal.R;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.CachedEvent;
import open.menthal.utils.DataPoint;
import open.menthal.utils.FontsUtils;
import open.menthal.utils.RxUtil;
import open.menthal.view.CalendarChartView;

import org.joda.time.DateTime;

import timber.log.Timber;

public class MoodFragment extends Fragment {

    /**
     * Holds the single query started in onAttach.
     */
    private CompositeDisposable compositeSubscription = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // from is midnight 90 days before today, while until is the current moment, so events from
        // earlier today are included.
        Calendar now = Calendar.getInstance();
        Calendar fromDay = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        long until = System.currentTimeMillis();
        fromDay.add(Calendar.DAY_OF_MONTH, -90);
        long from = fromDay.getTimeInMillis();
        // Results go to useData on the main thread, and errors go to RxUtil.generalErrorHandler.
        Disposable eventsSubscription = DbRxJavaManipulator.getInstance()
                .getCachedEventsWithTimeConstraintObservable(10, new String[]{"1011"}, from, until)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::useData, e -> RxUtil.generalErrorHandler(e));
        compositeSubscription.add(eventsSubscription);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Turns on the options menu callbacks; this class adds no menu items of its own.
        setHasOptionsMenu(true);
        return inflater.inflate(
                R.layout.fragment_mood_calendar, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        MenthalApplication.recordMenthalUsage(getClass().getCanonicalName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The query starts only in onAttach, so it is dropped when the fragment goes, not when it
        // pauses.
        if (compositeSubscription.size() > 0)
            compositeSubscription.clear();
    }

    /**
     * Groups the events by day of year and averages them. Each event adds one point that carries
     * the mean of the values seen so far for its day, so a day with values 2 then 4 yields points
     * of 2.0 and 3.0. A null or empty result shows the no-data layout.
     */
    private void useData(List<CachedEvent> data) {
        if (data != null && data.size() > 0) {
            // DAY_OF_YEAR runs from 1 to 366, so index 366 needs arrays of length 367; index 0
            // stays unused.
            float[] valuesPerDay = new float[367];
            int[] numberOfValuesPerDay = new int[367];
            List<DataPoint<DateTime, Float>> datapoints = new ArrayList<>();
            Calendar calendar = Calendar.getInstance();

            for (CachedEvent event : data) {
                // Values are stored as strings and parsed to floats here.
                float value = Float.valueOf(event.getValue());
                calendar.setTimeInMillis(event.getTime());
                // Takes the day of year in the device's default time zone from a calendar that is
                // reused for every event.
                int day = calendar.get(Calendar.DAY_OF_YEAR);
                valuesPerDay[day] += value;
                numberOfValuesPerDay[day]++;
                Timber.d("Day of year " + day + " event time: " + event.getTime() + " event value: "
                        + event.getValue() + " event type: " + event.getEvent_type() + " total values: "
                        + valuesPerDay[day] + " number of values: " + numberOfValuesPerDay[day]);
                datapoints.add(new DataPoint<>(new DateTime(event.getTime()), valuesPerDay[day] / numberOfValuesPerDay[day]));
            }
            loadData(datapoints);
        } else {
            loadNoData();
        }
    }

    /**
     * Shows the no-data layout in place of the loading frame. Any exception, such as one from a
     * null view, is logged and nothing changes.
     */
    private void loadNoData() {
        try {
            View chartContainer = getView();
            // Content which appears if there is no data.
            View noDataLayout = chartContainer.findViewById(R.id.no_data_layout);
            FrameLayout loadingFrame = chartContainer.findViewById(R.id.loading_frame);
            showContentOrLoadingIndicator(noDataLayout, loadingFrame, false);
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
    }

    /**
     * Shows the chart for the month of the last point and sets up month navigation. useData only
     * calls this with a non-empty list, and the last element is treated as the most recent date.
     */
    private void loadData(final List<DataPoint<DateTime, Float>> eventsList) {
        try {
            View chartContainer = getView();
            final TextView title = chartContainer.findViewById(R.id.calendarMonth);
            final ImageButton previousMonthButton = chartContainer.findViewById(R.id.previousMonth);
            final ImageButton nextMonthButton = chartContainer.findViewById(R.id.nextMonth);
            final CalendarChartView ccv = chartContainer.findViewById(R.id.calendarChartView);
            LinearLayout chartContent = chartContainer.findViewById(R.id.data_layout);
            FrameLayout loadingFrame = chartContainer.findViewById(R.id.loading_frame);
            showContentOrLoadingIndicator(chartContent, loadingFrame, true);

            Calendar time = Calendar.getInstance();
            time.setTime(eventsList.get(eventsList.size() - 1).label.toDate());
            // Months are compared as year*12 plus the month index. December of year Y-1 gives
            // Y*12-1, which is less than January of year Y at Y*12+0.
            int currentMonth = time.get(Calendar.YEAR) * 12 + time.get(Calendar.MONTH);
            // Determine the previous month in comparison to the recent date.
            int previousMonth = -1;
            int i = 0;
            // Scans forward from the first point and stops at the first point in an earlier month.
            // Only whether such a point exists is used, to decide whether to show the previous
            // button.
            while (i < eventsList.size()) {
                time.setTime(eventsList.get(i).label.toDate());
                // Compares months together with their years, so a month of the year before counts
                // as "previous".
                if (time.get(Calendar.YEAR) * 12 + time.get(Calendar.MONTH) < currentMonth) {
                    previousMonth = time.get(Calendar.MONTH);
                    break;
                }
                i++;
            }
            // Determine the next month in comparison to the recent date.
            int nextMonth = -1;
            // Scans backward from the last point for any point in a later month, to decide whether
            // to show the next button.
            int h = eventsList.size() - 1;
            while (h >= 0) {
                time.setTime(eventsList.get(h).label.toDate());
                if (currentMonth < time.get(Calendar.YEAR) * 12 + time.get(Calendar.MONTH)) {
                    nextMonth = time.get(Calendar.MONTH);
                    break;
                }
                h--;
            }

            if (previousMonth != -1)
                previousMonthButton.setVisibility(View.VISIBLE);
            if (nextMonth != -1)
                nextMonthButton.setVisibility(View.VISIBLE);

            // Final copies let the anonymous listeners capture these values. Both listeners use
            // the same Calendar as scratch space.
            final List<DataPoint<DateTime, Float>> finalEventsList = eventsList;
            final Calendar finalTime = time;
            final ImageButton finalPreviousMonthButton = previousMonthButton;
            final ImageButton finalNextMonthButton = nextMonthButton;
            // The index of a point in the shown month; the buttons move on from it.
            final int[] shown = {eventsList.size() - 1};

            // Moves to the latest month that comes before the shown one. Once the earliest month
            // is shown, only "next" is offered.
            previousMonthButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Reads the month of the shown point again, then scans backward from the end
                    // for the first point in an earlier month. If there is none, the click does
                    // nothing.
                    finalTime.setTime(finalEventsList.get(shown[0]).label.toDate());
                    int currentMonth = finalTime.get(Calendar.YEAR) * 12 + finalTime.get(Calendar.MONTH);
                    int previousMonth = -1;
                    int i = finalEventsList.size() - 1;
                    while (i >= 0) {
                        finalTime.setTime(finalEventsList.get(i).label.toDate());
                        if (finalTime.get(Calendar.YEAR) * 12 + finalTime.get(Calendar.MONTH) < currentMonth) {
                            previousMonth = finalTime.get(Calendar.MONTH);
                            break;
                        }
                        i--;
                    }
                    if (previousMonth == -1)
                        return;
                    // The found point becomes the shown one, so the next click continues from its
                    // month.
                    shown[0] = i;
                    // Disable the previous once we've reached the end.
                    finalPreviousMonthButton.setVisibility(finalEventsList.get(0).label.toString("yyyyMM")
                            .equals(finalEventsList.get(i).label.toString("yyyyMM")) ? View.INVISIBLE : View.VISIBLE);
                    // A move back means a later month exists, so next is always shown.
                    finalNextMonthButton.setVisibility(View.VISIBLE);
                    title.setText(finalEventsList.get(i).label.toString("MMMM YYYY"));
                    // The chart gets the found point's date as the month to draw and the whole
                    // list as its data.
                    ccv.setData(finalEventsList.get(i).label, finalEventsList);
                    ccv.invalidate();
                }
            });

            // Moves to the earliest month that comes after the shown one. Once the latest month is
            // shown, only "previous" is offered.
            nextMonthButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Runs the same scan in the other direction, forward from the start, for the
                    // first point in a later month.
                    finalTime.setTime(finalEventsList.get(shown[0]).label.toDate());
                    int currentMonth = finalTime.get(Calendar.YEAR) * 12 + finalTime.get(Calendar.MONTH);
                    int nextMonth = -1;
                    int h = 0;
                    while (h < finalEventsList.size()) {
                        finalTime.setTime(finalEventsList.get(h).label.toDate());
                        if (currentMonth < finalTime.get(Calendar.YEAR) * 12 + finalTime.get(Calendar.MONTH)) {
                            nextMonth = finalTime.get(Calendar.MONTH);
                            break;
                        }
                        h++;
                    }
                    if (nextMonth == -1)
                        return;
                    shown[0] = h;
                    // Disable the next once we've reached the end.
                    finalPreviousMonthButton.setVisibility(View.VISIBLE);
                    finalNextMonthButton.setVisibility(finalEventsList.get(finalEventsList.size() - 1).label.toString("yyyyMM")
                            .equals(finalEventsList.get(h).label.toString("yyyyMM")) ? View.INVISIBLE : View.VISIBLE);

                    title.setText(finalEventsList.get(h).label.toString("MMMM YYYY"));
                    ccv.setData(finalEventsList.get(h).label, finalEventsList);
                    ccv.invalidate();
                }
            });

            // In the initial state the title and the chart show the month of the last point.
            title.setText(eventsList.get(eventsList.size() - 1).label.toString("MMMM YYYY"));
            ccv.setTypeface(FontsUtils.LATO_LIGHT(getActivity()));
            ccv.setData(eventsList.get(eventsList.size() - 1).label, eventsList);
            ccv.invalidate();
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
    }

    /**
     * Fades contentView from transparent to opaque and fades the loading view to transparent over
     * the platform's long animation time. The loading view is set to GONE when its fade ends, so
     * it no longer takes up layout space.
     */
    private void showContentOrLoadingIndicator(View contentView, View loadingView, boolean show) {
        // Uses the platform's long animation duration.
        int longAnimTime = getResources().getInteger(android.R.integer.config_longAnimTime);
        try {
            // Fade in the content and fade out the loading indicator.
            contentView.setAlpha(0f);
            contentView.setVisibility(View.VISIBLE);
            contentView.animate()
                    .alpha(1f)
                    .setDuration(longAnimTime)
                    .setListener(null);
            loadingView.animate()
                    .alpha(0f)
                    .setDuration(longAnimTime)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loadingView.setVisibility(View.GONE);
                        }
                    });
        } catch (NullPointerException e) {
            Timber.e(e.getMessage());
        }
    }
}
