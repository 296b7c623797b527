/*
 * A timeline of app sessions and screen lock and unlock events is built and shown in a
 * RecyclerView. Creating the view starts a chain: the session query runs first, its handler
 * filters the sessions and then starts the event query, and the event handler adds events that
 * come after the first session. Both handlers write into the shared list mAppTimelineData and set
 * one flag each. Sorting and display happen only once both flags are set. The list is then ordered
 * by time, each run of events is cut down to one entry, and the view scrolls to the newest entry.
 */
package open.menthal.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import open.menthal.R;
import open.menthal.adapter.AppTimelineAdapter;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.AppSession;
import open.menthal.models.AppTimeline;
import open.menthal.models.MenthalEvent;
import open.menthal.utils.RxUtil;

import timber.log.Timber;

public class AppTimelineFragment extends Fragment {

    private CompositeDisposable compositeSubscription = new CompositeDisposable();
    /**
     * Holds session entries and event entries together; it is reset each time the view is created.
     */
    private List<AppTimeline> mAppTimelineData = new ArrayList<>();
    /**
     * Set once sessions have been added. Sorting and display wait for this flag and for
     * isEventsDataFilled, and it stays false when no session survives filtering.
     */
    boolean isAppSessionDataFilled = false;
    boolean isEventsDataFilled = false;

    ProgressBar mProgressbar;
    RecyclerView rvAppTimeline;
    AppTimelineAdapter mTimeLineViewAdapter;
    View noDataLayout;
    TextView txtNoDataMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_app_timeline, container, false);
        initTimeLineView(v);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disposes whichever query in the chain is still in flight, so its result never reaches
        // the views after pause.
        if (compositeSubscription.size() > 0) compositeSubscription.clear();
    }


    private void initTimeLineView(View v) {
        rvAppTimeline = v.findViewById(R.id.rv_app_timeline);
        mTimeLineViewAdapter = new AppTimelineAdapter(getActivity());
        rvAppTimeline.setAdapter(mTimeLineViewAdapter);
        rvAppTimeline.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        noDataLayout = v.findViewById(R.id.no_data_layout);
        txtNoDataMessage = v.findViewById(R.id.textView1);
        mProgressbar = v.findViewById(R.id.progressBar);
        // The progress bar shows and the list stays hidden until the cross-fade in
        // sortAndUpdateDataForTimeLineView.
        mProgressbar.setVisibility(View.VISIBLE);
        rvAppTimeline.setVisibility(View.GONE);
        // A recreated view loads again from the start, so what an earlier view loaded is dropped.
        mAppTimelineData.clear();
        isAppSessionDataFilled = isEventsDataFilled = false;
        fetchAppSessionsFromDB();
    }

    private void fetchAppSessionsFromDB() {
        // Both queries share this start: 04:00:00 three days ago. A call at 10:15 gives three days
        // earlier at 04:00:00; milliseconds keep their current value.
        long minus3DaysTime = getTimeForAppSessionsToFetch(-3);
        compositeSubscription.add(
                DbRxJavaManipulator.getInstance()
                        .getCurrentAppSessionsWithBeginTimeObservable(minus3DaysTime)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                appSessions -> useCurrentAppSessions(appSessions),
                                throwable -> RxUtil.generalErrorHandler(throwable)
                        )
        );
    }

    private void fetchEventsFromDB() {
        // screen lock (1006) and screen unlock (1005) events
        ArrayList<String> eventsType = new ArrayList<>();
        // The type codes are passed as strings here and compared as ints in fillEventsData.
        eventsType.add(String.valueOf(1006));
        eventsType.add(String.valueOf(1005));

        long minus3DaysTime = getTimeForAppSessionsToFetch(-3);
        // Events run up to the moment of the call.
        long currentTime = Calendar.getInstance().getTimeInMillis();
        compositeSubscription.add(
                DbRxJavaManipulator.getInstance()
                        .getEventsWithTimeConstraintObservable(eventsType, minus3DaysTime, currentTime)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                menthalEvents -> useCachedEvents(menthalEvents),
                                throwable -> RxUtil.generalErrorHandler(throwable)
                        )
        );
    }

    /**
     * Every branch ends by starting the event query. It comes after the sessions because
     * fillEventsData compares events against the session entries already in the list.
     */
    private void useCurrentAppSessions(List<AppSession> usageData) {

        if (usageData == null || usageData.size() <= 0) {
            txtNoDataMessage.setText(getString(R.string.app_timeline_no_data));
            showContentOrLoadingIndicator(mProgressbar, noDataLayout);
        } else {

            // Keeps only sessions whose getApp_dur() is strictly above 2, so a session of exactly
            // 2 is dropped.
            List<AppSession> appSessionList = removeAppSessionsByDuration(usageData, 2);
            // Keeps only packages for which the package manager returns a launch intent; a package
            // with no launcher entry gets null and is dropped.
            appSessionList = removeLauncherAppSessions(appSessionList);

            // Both filters can leave nothing, which is handled like an empty query result.
            if (appSessionList == null || appSessionList.size() <= 0) {
                txtNoDataMessage.setText(getString(R.string.app_timeline_no_data));
                showContentOrLoadingIndicator(mProgressbar, noDataLayout);
            } else {
                fillAppSessionsData(appSessionList);
                sortAndUpdateDataForTimeLineView();
            }
        }

        fetchEventsFromDB();
    }

    /**
     * Runs when the event query returns; after filling, the timeline can be sorted and shown.
     */
    private void useCachedEvents(List<MenthalEvent> cachedEvents) {
        fillEventsData(cachedEvents);
        sortAndUpdateDataForTimeLineView();
    }

    private List<AppSession> removeAppSessionsByDuration(List<AppSession> appSessionList, int minimumDuration) {
        List<AppSession> tempList = new ArrayList<>();
        for (int i = 0; i < appSessionList.size(); i++) {
            if (appSessionList.get(i).getApp_dur() > minimumDuration) {
                tempList.add(appSessionList.get(i));
            }
        }
        return tempList;
    }

    private List<AppSession> removeLauncherAppSessions(List<AppSession> appSessionList) {
        List<AppSession> tempList = new ArrayList<>();
        for (int i = 0; i < appSessionList.size(); i++) {
            Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(appSessionList.get(i).getPackage_name());
            if (launchIntent != null) {
                tempList.add(appSessionList.get(i));
            }
        }
        return tempList;
    }

    /**
     * Shifts today by offSet days and sets the clock to 04:00:00, leaving milliseconds unchanged.
     */
    private long getTimeForAppSessionsToFetch(int offSet) {

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, offSet);
        cal.set(Calendar.HOUR_OF_DAY, 4);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * The argument order is loading view then content view: the first fades out and is set to
     * GONE, the second fades in, each over a fixed 500 ms.
     */
    private void showContentOrLoadingIndicator(final View loadingView, final View contentView) {
        int shortAnimTime = 500;
        try {
            contentView.setAlpha(0f);
            contentView.setVisibility(View.VISIBLE);
            contentView.animate()
                    .alpha(1f)
                    .setDuration(shortAnimTime)
                    .setListener(null);
            loadingView.animate()
                    .alpha(0f)
                    .setDuration(shortAnimTime)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loadingView.setVisibility(View.GONE);
                        }
                    });
        } catch (NullPointerException ex) {
            Timber.e(ex.getMessage());
        }
    }

    /**
     * Each session becomes an entry tagged "session"; removeConsecutiveEvents matches on that
     * exact string.
     */
    private void fillAppSessionsData(List<AppSession> appSessionList) {
        for (int i = 0; i < appSessionList.size(); i++) {
            mAppTimelineData.add(new AppTimeline(appSessionList.get(i).getTime(), appSessionList.get(i).getApp_dur(),
                    appSessionList.get(i).getPackage_name(), appSessionList.get(i).getApp_name(), "session"));
        }
        isAppSessionDataFilled = true;
    }

    private void fillEventsData(List<MenthalEvent> cachedEvents) {
        for (int i = 0; i < cachedEvents.size(); i++) {
            // Entries are still in query order here, so index 0 is the first session returned.
            // Only events later than it are kept: if that session starts at 09:00, an 08:30 unlock
            // is dropped. With no sessions every event is dropped, and types other than 1005 and
            // 1006 are skipped.
            if (mAppTimelineData.size() > 0 && cachedEvents.get(i).getTime() > mAppTimelineData.get(0).getTime()) {
                if (cachedEvents.get(i).getType() == 1005) {
                    mAppTimelineData.add(new AppTimeline(cachedEvents.get(i).getTime(), getResources().getString(R.string.event_screen_unlock),
                            cachedEvents.get(i).getType(), "event"));
                } else if (cachedEvents.get(i).getType() == 1006) {
                    mAppTimelineData.add(new AppTimeline(cachedEvents.get(i).getTime(), getResources().getString(R.string.event_screen_lock),
                            cachedEvents.get(i).getType(), "event"));
                }
            }
        }
        // Set even when no event was added, so an empty event list still lets the timeline show.
        isEventsDataFilled = true;
    }

    private void sortAndUpdateDataForTimeLineView() {
        // The call made from the session branch returns here without effect because the events
        // flag is still false; only the call after the events arrive sorts and shows the list.
        if (isAppSessionDataFilled && isEventsDataFilled) {
            Collections.sort(mAppTimelineData, new Comparator<AppTimeline>() {
                @Override
                public int compare(AppTimeline timeline, AppTimeline timeline2) {
                    // Ascending by time; Collections.sort is stable, so entries with equal times
                    // keep the order they were added in.
                    return Long.valueOf(timeline.getTime()).compareTo(Long.valueOf(timeline2.getTime()));
                }
            });
            // The field is replaced by the filtered copy, which the adapter then receives.
            mAppTimelineData = removeConsecutiveEvents(mAppTimelineData);
            mTimeLineViewAdapter.setAppTimelineData(mAppTimelineData);
            mTimeLineViewAdapter.notifyDataSetChanged();
            showContentOrLoadingIndicator(mProgressbar, rvAppTimeline);
            // Scrolls to the last entry, which is the most recent after the ascending sort.
            rvAppTimeline.scrollToPosition(mAppTimelineData.size() - 1);
        }
    }

    /* keeps every session entry and only the first entry of each run of
       consecutive non-session entries */
    private List<AppTimeline> removeConsecutiveEvents(List<AppTimeline> timelineData) {
        // Example: session, unlock, lock, session becomes session, unlock, session, because the
        // lock directly follows another event.
        List<AppTimeline> tempList = new ArrayList<>();
        boolean previousWasEvent = false;
        for (int i = 0; i < timelineData.size(); i++) {
            if (timelineData.get(i).getTimeline_type().equals("session")) {
                tempList.add(timelineData.get(i));
                previousWasEvent = false;
            } else {
                if (!previousWasEvent) {
                    tempList.add(timelineData.get(i));
                }
                previousWasEvent = true;
            }
        }
        return tempList;
    }
}
