/*
 * Shows, for a chosen period, how many ad events each publisher produced, with the highest count
 * first. The host calls refreshView with a period index. That shows the spinner, empties the list
 * and starts a database query for cached events in that time window. The result arrives on the
 * main thread in useCachedEvents, which filters it through AdDataParser, merges entries per
 * publisher and hands them to the adapter. If nothing usable comes back, the no-data message
 * depends on whether the ContentHandler accessibility service is enabled. onPause disposes any
 * query still in flight, so its result never reaches the views.
 */
package open.menthal.fragments;

import android.animation.AnimatorListenerAdapter;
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
import java.util.GregorianCalendar;
import java.util.List;

import open.menthal.MenthalApplication;
import open.menthal.R;
import open.menthal.adapter.AdViewsAdapter;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.interfaces.FancyInterface;
import open.menthal.models.AppAds;
import open.menthal.models.CachedEvent;
import open.menthal.trackers.content.ContentHandler;
import open.menthal.utils.AccessibilityRunningChecker;
import open.menthal.utils.RxUtil;
import open.menthal.view.helpers.AdDataParser;

import timber.log.Timber;

public class AdViewsFragment extends Fragment implements FancyInterface {

    /**
     * The spinner fades out when data or the no-data message appears, and showLoading restores it
     * to full opacity.
     */
    ProgressBar mProgressbar;
    View noDataLayout;
    TextView txtNoDataMessage;

    /**
     * Holds the pending query from queryData so onPause can dispose it; clear disposes the query
     * but leaves the container usable for later queries.
     */
    private CompositeDisposable compositeSubscription = new CompositeDisposable();
    private AdViewsAdapter mAdapter;

    private RecyclerView dataView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_ad_views, container, false);

        initTimeLineView(root);

        return root;
    }

    private void initTimeLineView(View root) {

        dataView = root.findViewById(R.id.rv_ad_stats);
        dataView.setLayoutManager(new LinearLayoutManager(getActivity() , LinearLayoutManager.VERTICAL , false));

        noDataLayout = root.findViewById(R.id.no_data_layout);
        txtNoDataMessage = root.findViewById(R.id.textView1);

        mProgressbar = root.findViewById(R.id.progressBar);

        mAdapter = new AdViewsAdapter(getActivity());
        dataView.setAdapter(mAdapter);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Disposing here means a result that arrives after pause is dropped instead of touching
        // views.
        if(compositeSubscription.size() > 0){
            compositeSubscription.clear();
        }
    }

    private void useCachedEvents(List<CachedEvent> cachedEvents){

        // A null or empty result and a result with no matching ads both end in the no-data
        // message.
        if(cachedEvents != null && cachedEvents.size() > 0) {

            AdDataParser adParser = AdDataParser.getInstance();
            List<AppAds> filteredAds = adParser.filterOnlyFacebookAndInstagramAds(cachedEvents);
            if(filteredAds != null && filteredAds.size() > 0){


                // Publishers are merged and ranked before display, so each row shows one publisher
                // with its count.
                List<AppAds> newList = countAndSortAds(filteredAds);

                mAdapter.setData(newList);

                mAdapter.notifyDataSetChanged();

                showContentOrLoadingIndicator(mProgressbar, dataView);

            }
            else
                setNoDataMessage();
        }
        else
            setNoDataMessage();


    }

    private void setNoDataMessage(){
        // Picks the message by whether ContentHandler is an enabled accessibility service, then
        // fades the spinner out and the no-data layout in.
        if(AccessibilityRunningChecker.isAccessibilityServiceEnabledHacky(MenthalApplication.getContext(),ContentHandler.class)){
            txtNoDataMessage.setText(getString(R.string.ad_stats_no_data));
        }else {
            txtNoDataMessage.setText(getString(R.string.ad_stats_not_allowed));
        }

        showContentOrLoadingIndicator(mProgressbar,noDataLayout);
    }

    /**
     * Collapses the list to one entry per publisher name. The first entry for a name is kept, and
     * its view count goes up by one for each later entry with that name; the result is then sorted
     * by count, highest first. Example: publishers X, Y, X, X with each count starting at 1 give
     * X=3, Y=1. The kept entries are the input objects themselves, so their counts change in
     * place.
     */
    private List<AppAds> countAndSortAds(List<AppAds> list){

        List<AppAds> newList = new ArrayList<>();
        boolean isNewPublisher;
        for(int j=0; j<list.size();j++) {
            isNewPublisher = true;

            for (int i = 0; i < newList.size(); i++) {
                if (newList.get(i).getPublisher_name().equals(list.get(j).getPublisher_name())) {
                    newList.get(i).setAd_view_count(newList.get(i).getAd_view_count() + 1);
                    isNewPublisher = false;
                }
            }

            if(isNewPublisher){
                newList.add(list.get(j));
            }

        }

        // Comparing second to first gives descending order; Collections.sort is stable, so equal
        // counts keep their first-seen order.
        Collections.sort(newList, new Comparator<AppAds>() {
            @Override
            public int compare(AppAds first, AppAds second) {
               return Integer.valueOf(second.getAd_view_count()).compareTo(first.getAd_view_count());
            }
        });

        return newList;
    }

    @Override
    public void refreshView(int position) {
        showLoading();
        queryData(position-1);
    }

    private void queryData(int position){

        int selection;
        // Maps the index to the number of days to step back from today's midnight.
        switch (position){
            case 0:
                selection = 1;
                break;
            case 1:
                selection = 7;
                break;
            case 2:
                selection = 30;
                break;
            default:
                selection = 0;
        }

        List<String> adAppsList = new ArrayList<>();
        adAppsList.add(String.valueOf(66));

        Calendar dateTo = Calendar.getInstance();
        // Midnight at the start of today, built only from year, month and day.
        Calendar date = new GregorianCalendar(dateTo.get(Calendar.YEAR) , dateTo.get(Calendar.MONTH),dateTo.get(Calendar.DAY_OF_MONTH));

        // For index 0 the window ends at today's midnight instead of now, so it covers exactly
        // yesterday; at 15:00 it runs from yesterday 00:00 to today 00:00. Every other index ends
        // now, so index 1 spans from midnight seven days ago to now.
        long dateToDay = position == 0 ? date.getTimeInMillis() : dateTo.getTimeInMillis();
        date.add(Calendar.DATE, -selection);
        long dateToDayMinusFilter = date.getTimeInMillis();

        // The numeric argument and the single app id string are passed through unchanged. Results
        // come back on the main thread because useCachedEvents touches views, and the subscription
        // is kept so onPause can dispose it.
        compositeSubscription.add(DbRxJavaManipulator.getInstance().getCachedEventsWithTimeConstraintObservable(10,adAppsList.toArray(new String[adAppsList.size()]),dateToDayMinusFilter,dateToDay)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::useCachedEvents, RxUtil::generalErrorHandler));



    }

    private void showLoading(){

        // setAlpha(1f) undoes the earlier fade that left the spinner transparent; any exception
        // from views not yet set up is only logged.
        try {
            noDataLayout.setVisibility(View.GONE);
            mProgressbar.setVisibility(View.VISIBLE);
            mProgressbar.setAlpha(1f);
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
    }

    /**
     * Cross-fades over 500 ms; a NullPointerException, such as from a view not yet looked up, is
     * only logged.
     */
    private void showContentOrLoadingIndicator(final View toHide, final View toShow) {

        try {
            // Set the content view to 0% opacity but visible, so that it is visible (but fully transparent) during the animation.
            toShow.setAlpha(0f);
            toShow.setVisibility(View.VISIBLE);

            // Animate the content view to 100% opacity, and clear any animation listener set on the view.
            toShow.animate().alpha(1f).setDuration(500).setListener(null);

            // Animate the loading view to 0% opacity. After the animation ends, set its visibility to GONE as an optimization step (it won't participate in layout passes,etc.)
            toHide.animate().alpha(0f).setDuration(500)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(android.animation.Animator animation) {
                            toHide.setVisibility(View.GONE);
                        }
                    });
        } catch (NullPointerException e) {
            Timber.e(e.getMessage());
        }
    }

    /**
     * Returns this fragment as the interface through which refreshView is reached.
     */
    public FancyInterface getFancyInterface() {
        return this;
    }
}
