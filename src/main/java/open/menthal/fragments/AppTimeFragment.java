/*
 * Two stored lengths for today are read in onCreate and turned into a percentage factor that is
 * held in a field. Each onResume queries the database over a window that ends at midnight starting
 * today and begins 30 days earlier. The result arrives on the main thread, where each session's
 * duration is scaled by that factor and labelled with its day and month. The labelled points fill
 * the bar chart, or the no-data layout appears when nothing came back. onPause disposes a query
 * still running, so a result never lands after the fragment pauses.
 */
package open.menthal.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import open.menthal.MenthalApplication;
import open.menthal.R;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.CachedAppSession;
import open.menthal.utils.DataPoint;
import open.menthal.utils.FontsUtils;
import open.menthal.utils.MathStatisticsUtils;
import open.menthal.utils.PreferencesNames;
import open.menthal.utils.RxUtil;
import open.menthal.view.HorizontalBarChartView;

import timber.log.Timber;

/**
 * Shows per-day app usage for the 30 days before today as a horizontal bar chart, loaded from the
 * database each time the fragment resumes.
 */
public class AppTimeFragment extends Fragment {

    private CompositeDisposable compositeSubscription = new CompositeDisposable();
    // scale factor derived from the lengths of today's two measurements, 100 when none is stored
    private Double percentageBetweenMeasurements;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = MenthalApplication.getContext().getSharedPreferences(
                PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);

        // Each key is today's preference name with a fixed suffix appended; a missing key reads as
        // 0, and the checks below drop zero or negative values.
        int length1 = sharedPref.getInt(PreferencesNames.getTodayPreference() + "132length", 0);
        int length2 = sharedPref.getInt(PreferencesNames.getTodayPreference() + "133length", 0);
        ArrayList<Integer> measurementsLengths = new ArrayList<Integer>();
        if (length1 > 0) measurementsLengths.add(length1);
        if (length2 > 0) measurementsLengths.add(length2);

        // The helper averages the percentages over the stored lengths (one or two). With no stored
        // length the factor falls back to 100.
        if (measurementsLengths.size() > 0) {
            percentageBetweenMeasurements = MathStatisticsUtils.averagePercentageFromSmallestValues(measurementsLengths);
        } else {
            percentageBetweenMeasurements = 100.0;
        }
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Context mCtx = context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.fragment_bar_charts, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        MenthalApplication.recordMenthalUsage(this.getClass().getCanonicalName());
        Calendar cal = Calendar.getInstance();
        // Only year, month and day are copied, so the time fields are zero and the calendar sits
        // at midnight starting today in the default time zone.
        Calendar startCal = new GregorianCalendar(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DATE));

        // The window ends at midnight starting today, so usage from the current day falls outside
        // it.
        long endTime = startCal.getTimeInMillis();
        // Calendar.add rolls over month and year, so on the 31st of a 31-day month the start falls
        // on the 1st of that month.
        startCal.add(Calendar.DATE, -30);
        long startTime = startCal.getTimeInMillis();

            // The query starts on every resume, as onPause cancels it, so the view always exists
            // when its result arrives through the main-thread observer.
            compositeSubscription.add(
                    DbRxJavaManipulator.getInstance()
                            .getAppUsagePerDayObservable(10, 0, startTime, endTime)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    cachedAppSessions -> useAppSessionsUsage(cachedAppSessions),
                                    throwable -> RxUtil.generalErrorHandler(throwable)
                            )
            );
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing disposes a query still in flight, so no result reaches views after pause. The
        // composite stays usable for the query onResume starts again.
        if (compositeSubscription.size() > 0) compositeSubscription.clear();
    }

    /**
     * Runs on the main thread for every query result; a null or empty list shows the no-data
     * layout instead of the chart.
     */
    private void useAppSessionsUsage(List<CachedAppSession> data) {
        if (data == null || data.size() <= 0) {
            loadNoData();
            return;
        }

        ArrayList<DataPoint<String, Float>> dataPoints = new ArrayList<>();
        // Indexed by Calendar.MONTH, which counts from 0, so January maps to "Jan".
        String months[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        Calendar cal = Calendar.getInstance();
        for (CachedAppSession cachedAppSession : data) {
            cal.setTimeInMillis(cachedAppSession.getTime());
            int minutes = cachedAppSession.getApp_dur();
            Timber.d("CachedAppSession: %s", cachedAppSession.toString());
            // The duration is scaled by factor/100 and rounded up: 45 with a factor of 110 gives
            // 49.5, then 50; a factor of 100 leaves 45 unchanged.
            double modifiedMinutes = Math.ceil((double) minutes * ((double) percentageBetweenMeasurements/100.0));
            // The label is day of month, a space and the short month, so a session on the 5th of
            // March becomes "5 Mar".
            dataPoints.add(new DataPoint( cal.get(Calendar.DAY_OF_MONTH) + " " + months[cal.get(Calendar.MONTH)],
                    (float) modifiedMinutes));
        }
        loadData(dataPoints);
    }

    /**
     * getView() returns null once the view is gone, so the lookups then throw; the exception is
     * caught and only logged.
     */
    private void loadNoData(){
        try {
            View fragmentLayout = getView();
            View noDataLayout = fragmentLayout.findViewById(R.id.no_data_layout);
            View progressBar = fragmentLayout.findViewById(R.id.progressBar);
            // Fades the no-data layout in and the progress bar out.
            showContentOrLoadingIndicator(noDataLayout, progressBar, false);
        } catch (Exception ex) {
            Timber.e(ex.getMessage());
        }
    }

    /**
     * Styles the title and chart, hands the points to the chart, then cross-fades the data layout
     * in over the progress bar; any exception from a missing view is logged and the screen is left
     * as it was.
     */
    private void loadData(ArrayList<DataPoint<String, Float>> drawData) {
        try {
            View fragmentLayout = getView();
            View dataLayout = fragmentLayout.findViewById(R.id.data_layout);
            View progressBar = fragmentLayout.findViewById(R.id.progressBar);
            HorizontalBarChartView barChartView = fragmentLayout.findViewById(R.id.horiz_bc_view);
            TextView title_tv = fragmentLayout.findViewById(R.id.title);
            title_tv.setTypeface(FontsUtils.LATO_REGULAR(getActivity()));
            title_tv.setText(getResources().getString(R.string.time_on_phone));
            barChartView.setTypeface(FontsUtils.LATO_REGULAR(getActivity()));

            barChartView.setData(drawData);

            showContentOrLoadingIndicator(dataLayout, progressBar, true);
        } catch (Exception ex) {
            Timber.e(ex.getMessage());
        }
    }

    /**
     * The first view fades in and the second fades out, both over the platform's long animation
     * duration.
     */
    private void showContentOrLoadingIndicator(final View contentOrData, final View progressOrNoData, boolean showContentLayout) {
        int longAnimTime = getResources().getInteger(android.R.integer.config_longAnimTime);
        try {
            // Starting at alpha 0 while visible makes the view fade in rather than pop in once the
            // animation begins.
            contentOrData.setAlpha(0f);
            contentOrData.setVisibility(View.VISIBLE);

            // A null listener removes any listener left on this view's animator from an earlier
            // fade, which could otherwise hide it when this fade ends.
            contentOrData.animate()
                    .alpha(1f)
                    .setDuration(longAnimTime)
                    .setListener(null);

            progressOrNoData.animate()
                    .alpha(0f)
                    .setDuration(longAnimTime)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The view is set to GONE only after the fade ends, so it disappears
                            // smoothly and then takes no layout space.
                            progressOrNoData.setVisibility(View.GONE);
                        }
                    });
        } catch (NullPointerException ex) {
            Timber.e(ex.getMessage());
        }
    }
}
