/*
 * Shows the ad events recorded from 04:00 three days ago until now as a scrollable list. The
 * database query starts as soon as the view is built in initTimeLineView. The result reaches
 * useCachedEvents on the main thread, which filters it through AdDataParser, hands it to the
 * adapter and scrolls to the end. If nothing comes back, the message shown depends on whether the
 * ContentHandler accessibility service is enabled. The query is disposed in onDestroyView.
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
import java.util.List;

import open.menthal.MenthalApplication;
import open.menthal.R;
import open.menthal.adapter.AdsTimelineAdapter;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.AppAds;
import open.menthal.models.CachedEvent;
import open.menthal.trackers.content.ContentHandler;
import open.menthal.utils.AccessibilityRunningChecker;
import open.menthal.utils.RxUtil;
import open.menthal.view.helpers.AdDataParser;

import timber.log.Timber;

public class AdsTimelineFragment extends Fragment {

    RecyclerView rvTopAds;
    ProgressBar mProgressbar;
    View noDataLayout;
    TextView txtNoDataMessage;

    AdsTimelineAdapter mTopAdsAdapter;

    /**
     * Holds the single query started in initTimeLineView so onDestroyView can dispose it.
     */
    private CompositeDisposable compositeSubscription = new CompositeDisposable();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_ads_timeline, container, false);

        initTimeLineView(root);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The query starts only with the view, so it is cancelled with the view, not on pause.
        if(compositeSubscription.size() > 0){
            compositeSubscription.clear();
        }
    }

    /**
     * Runs during onCreateView: it looks up the views, shows the spinner, hides the list and
     * starts the query, so every view exists before any result is delivered.
     */
    private void initTimeLineView(View root) {

        rvTopAds = root.findViewById(R.id.rv_top_ads);
        rvTopAds.setLayoutManager(new LinearLayoutManager(getActivity() , LinearLayoutManager.VERTICAL , false));
        mTopAdsAdapter = new AdsTimelineAdapter(getActivity());
        rvTopAds.setAdapter(mTopAdsAdapter);

        noDataLayout = root.findViewById(R.id.no_data_layout);
        txtNoDataMessage = root.findViewById(R.id.textView1);

        mProgressbar = root.findViewById(R.id.progressBar);
        mProgressbar.setVisibility(View.VISIBLE);

        // The list stays GONE until showContentOrLoadingIndicator fades it in.
        rvTopAds.setVisibility(View.GONE);

        List<String> adAppsList = new ArrayList<>();
        adAppsList.add(String.valueOf(66));

        // The window starts at 04:00 three calendar days before today and ends at the current
        // moment.
        long dateToDayMinusFilter = getTimeForAdEventsToFetch(-3);
        long dateToDay = Calendar.getInstance().getTimeInMillis();

        compositeSubscription.add(DbRxJavaManipulator.getInstance().getCachedEventsWithTimeConstraintObservable(10,adAppsList.toArray(new String[adAppsList.size()]),dateToDayMinusFilter,dateToDay)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::useCachedEvents, RxUtil::generalErrorHandler));

    }

    /**
     * Shifts now by the given number of days (a negative value goes back), then sets the clock to
     * 04:00:00; milliseconds keep their current value. Example: called at 15:20 with -3, it gives
     * 04:00:00 three days earlier.
     */
    private long getTimeForAdEventsToFetch(int days){
        Calendar date = Calendar.getInstance();

        date.add(Calendar.DATE, days);
        date.set(Calendar.HOUR_OF_DAY, 4);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);

        return date.getTimeInMillis();

    }

    private void useCachedEvents(List<CachedEvent> cachedEvents){

        // A null or empty result and a result with no matching ads both end in the no-data
        // message.
        if(cachedEvents != null && cachedEvents.size() > 0) {

            AdDataParser adParser = AdDataParser.getInstance();
            List<AppAds> filteredAds = adParser.filterOnlyFacebookAndInstagramAds(cachedEvents);
            if(filteredAds != null && filteredAds.size() > 0){
                mTopAdsAdapter.setAdsDataList(filteredAds);
                mTopAdsAdapter.notifyDataSetChanged();

                // Jumps to the final item, so the list opens at the last entry of the data rather
                // than the first.
                rvTopAds.scrollToPosition(filteredAds.size()-1);

                showContentOrLoadingIndicator(mProgressbar, rvTopAds);

            }
            else
                setNoDataMessage();
        }
        else
            setNoDataMessage();


    }


    /**
     * Picks the message by whether ContentHandler is an enabled accessibility service, then fades
     * the spinner out and the no-data layout in.
     */
    private void setNoDataMessage(){
        if(AccessibilityRunningChecker.isAccessibilityServiceEnabledHacky(MenthalApplication.getContext(),ContentHandler.class)){
            txtNoDataMessage.setText(getString(R.string.app_ads_no_data));
        }else {
            txtNoDataMessage.setText(getString(R.string.app_ads_not_allowed));
        }

        showContentOrLoadingIndicator(mProgressbar,noDataLayout);
    }

    /**
     * Cross-fades over 500 ms; a NullPointerException is only logged.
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

}
