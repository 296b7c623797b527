/*
 * Shows a summary screen for a time range picked from the action bar's list navigation. The screen
 * has a greeting, the most used app and its share of phone time, unlock and screen-on counts, and
 * a count of ads. Each selection resets the counters and starts five database queries. Their
 * results arrive on the main thread and update shared fields. The usage-total and ad handlers then
 * call setDataAndDisplay, which redraws every section from the current fields, so the screen
 * repaints as results come in, in any order. onResume shows the loading indicator, recomputes
 * percentageBetweenMeasurements and queries the selected range again; onPause and a new selection
 * drop pending queries.
 */
package open.menthal.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import open.menthal.models.AppAds;
import open.menthal.models.CachedAppSession;
import open.menthal.models.CachedEvent;
import open.menthal.models.Contact;
import open.menthal.utils.FontsUtils;
import open.menthal.utils.MathStatisticsUtils;
import open.menthal.utils.PreferencesNames;
import open.menthal.utils.RxUtil;
import open.menthal.view.helpers.AdDataParser;
import open.menthal.view.helpers.DateTimeHelper;

import timber.log.Timber;

/**
 * Implements OnNavigationListener so that picking an item in the action bar list triggers the
 * queries for that range.
 */
public class SummaryFragment extends Fragment implements
        ActionBar.OnNavigationListener{
    private View loadingFrame;

    private LinearLayout dataLayout;
    ActionBar actionBar;
    /**
     * Total seconds of app use in the selected range; it is the divisor for the favourite app's
     * percentage and also gates that section.
     */
    private int timeOnPhone;
    /**
     * Boxed and null until computePercentagedMeasurements runs; the session handlers unbox it, so
     * it must be set before their results arrive.
     */
    private Double percentageBetweenMeasurements;
    private int screenOnCount;
    private int userPresentCount;

    /**
     * First record of the session query; setApps reads its package, name and duration.
     */
    CachedAppSession appSession;
    private int totalAdsViewed;

    private CompositeDisposable compositeSubscription = new CompositeDisposable();

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Starts from zeroed counters each time the fragment is attached.
        clearVariables();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);

        // Uses the platform ActionBar of the host activity, so that activity must provide one.
        actionBar = getActivity().getActionBar();
        ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), android.R.style.Theme_Holo);
        // Item 0 of this adapter selects today, and every later item is passed on to queryData as
        // position minus one.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(ctw, R.array.granularity_array_daily, R.layout.row_generic);
        actionBar.setListNavigationCallbacks(adapter, this);

        View rootView = inflater.inflate(R.layout.fragment_summary, container, false);
        dataLayout = rootView.findViewById(R.id.data_layout);
        loadingFrame = rootView.findViewById(R.id.progressBar);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden here and faded back in by showContentOrLoadingIndicator once setDataAndDisplay
        // has run.
        dataLayout.setVisibility(View.GONE);
        dataLayout.invalidate();
        loadingFrame.setVisibility(View.VISIBLE);
        MenthalApplication.recordMenthalUsage(getClass().getCanonicalName());
        // Recomputed on every resume so the session handlers use the current day's preference
        // values.
        computePercentagedMeasurements();
        // The queries onPause dropped start again for the range the spinner shows.
        onNavigationItemSelected(actionBar.getSelectedNavigationIndex(), 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disposes pending queries so their callbacks do not redraw views after the fragment
        // pauses.
        if (compositeSubscription.size() > 0)
            compositeSubscription.clear();
    }

    /**
     * Resets every displayed figure so values from the previously selected range cannot show in
     * the new one.
     */
    private void clearVariables() {
        timeOnPhone = 0;
        screenOnCount = 0;
        userPresentCount = 0;
        totalAdsViewed = 0;
        new Contact();
        new Contact();

        appSession = new CachedAppSession();
    }

    /**
     * Both event queries land here, and the first event's type picks the counter: type 1014 sums
     * into userPresentCount and 1005 into screenOnCount. Each event's value is parsed as an int,
     * for example "3" and "2" give 5. It does not redraw; the counts show on the next
     * setDataAndDisplay.
     */
    private void useCachedEvents(List<CachedEvent> cachedEvents) {
        Timber.d("useCachedEvents");
        if(cachedEvents != null && cachedEvents.size() > 0)
        {
            CachedEvent sample = cachedEvents.get(0);
            if(sample.getEvent_type() == 1014)
            {   userPresentCount = 0;
                for(CachedEvent cachedEvent : cachedEvents)
                {
                    userPresentCount += Integer.parseInt(cachedEvent.getValue());
                }
            }
            else if(sample.getEvent_type() == 1005)
            {
                screenOnCount = 0;
                for(CachedEvent cachedEvent : cachedEvents)
                {
                    screenOnCount += Integer.parseInt(cachedEvent.getValue());
                }
            }
        }
    }

    /**
     * Takes the first session as the favourite app; an empty or null list leaves a fresh, empty
     * CachedAppSession.
     */
    private void useAppSessions(List<CachedAppSession> appUsageList) {
        Timber.d("useAppSessions");
        appSession = new CachedAppSession();
        if(appUsageList != null && appUsageList.size() > 0)
        {
            appSession = appUsageList.get(0);

            int dur = appSession.getApp_dur();
            double limitedDur = Math.ceil(dur *(percentageBetweenMeasurements/100));
            appSession.setApp_dur((int) limitedDur);
        }
    }

    /**
     * Sums the durations, each taken at today's correction, into timeOnPhone, for example
     * 600 + 1200 = 1800 s at 100 %, then redraws all sections.
     */
    private void useAppSessionsUsage(List<CachedAppSession> appSessions) {
        Timber.d("useAppSessionsUsage");
        timeOnPhone = 0;
        if(appSessions != null && appSessions.size() > 0)
        {
            for(CachedAppSession appUsage : appSessions)
            {
                int dur = appUsage.getApp_dur();
                double limitedDur = Math.ceil(dur *(percentageBetweenMeasurements/100));
                timeOnPhone += (int) limitedDur;
            }
        }
        setDataAndDisplay();
    }

    /**
     * Today's counterpart of useAppSessions; it also falls back to an empty session when no rows
     * come back.
     */
    private void useCurrentAppSessions(List<CachedAppSession> currentAppSessions) {
        Timber.d("useCurrentAppSessions");
        appSession = new CachedAppSession();
        if(currentAppSessions != null && currentAppSessions.size() > 0)
        {
            appSession = currentAppSessions.get(0);

            int dur = appSession.getApp_dur();
            double limitedDur = Math.ceil(dur *(percentageBetweenMeasurements/100));
            appSession.setApp_dur((int) limitedDur);
        }
    }

    /**
     * Today's counterpart of useAppSessionsUsage; it resets and sums timeOnPhone, then redraws.
     */
    private void useCurrentAppsUsage(List<CachedAppSession> currentAppSessions) {
        Timber.d("useCurrentAppsUsage");
        timeOnPhone = 0;
        if(currentAppSessions != null && currentAppSessions.size() > 0)
        {
            for(CachedAppSession appSession : currentAppSessions)
            {
                int dur = appSession.getApp_dur();
                double limitedDur = Math.ceil(dur *(percentageBetweenMeasurements/100));
                timeOnPhone += (int) limitedDur;
            }
        }
        getContactsFromSharedPrefs();

        setDataAndDisplay();
    }

    /**
     * Counts only the events AdDataParser keeps from filterOnlyFacebookAndInstagramAds; an empty
     * or null list leaves the count at 0.
     */
    private void usedCacheEventsForAds(List<CachedEvent> adClicks) {
        Timber.d("usedCacheEventsForAds");
        totalAdsViewed = 0;
        if(adClicks != null && adClicks.size() > 0) {
            List<AppAds> filteredFacebookAndInstagramAds = AdDataParser.getInstance().filterOnlyFacebookAndInstagramAds(adClicks);
            totalAdsViewed = filteredFacebookAndInstagramAds.size();
        }
        setDataAndDisplay();
    }

    /**
     * Returns early when the fragment has no activity, because query results can arrive after it
     * has detached; otherwise every section is rebuilt from the fields.
     */
    private void setDataAndDisplay() {
        Timber.d("setDataAndDisplay");
        Context context = getActivity();
        if(context == null)
            return;

        final SharedPreferences prefs = context.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
        final View rootView = getView();
        setGreetings(rootView, prefs ,context);
        setApps(rootView, context);
        setUnlocks(rootView, prefs);
        setViewedAds(rootView, context);
        showContentOrLoadingIndicator();
    }

    /**
     * Sets the symbol typeface on the greeting icon and shows the dear string as the greeting.
     */
    private void setGreetings(View rootView, SharedPreferences prefs, Context context) {
        Timber.d("setGreetings");
        TextView greetingLeader = rootView.findViewById(R.id.greeting);
        TextView greetingIcon = rootView.findViewById(R.id.greeting_icon);
        greetingIcon.setTypeface(FontsUtils.SYMBOL_FONT(getActivity()));
        String name = prefs.getString(PreferencesNames.getUsername(), context.getString(R.string.unknown));
        String text = context.getString(R.string.dear);
        greetingLeader.setText(text);
    }

    /**
     * When timeOnPhone is positive, looks up the favourite app's icon and computes its share as a
     * truncated percentage, for example 900 s of 3600 s gives 25. Otherwise it shows no_app_data.
     * Any exception is logged by the outer catch.
     */
    private void setApps(View rootView, Context context) {
        Timber.d("setApps");
        try {

            //Favourite app
            TextView favouriteAppText = rootView.findViewById(R.id.favouriteapp);
            TextView appicon = rootView.findViewById(R.id.appsicon);
            appicon.setTypeface(FontsUtils.SYMBOL_FONT(getActivity()));
            String text = context.getString(R.string.no_app_data);
            Drawable drawable = null;
            ImageView favouriteAppImage = rootView.findViewById(R.id.favouriteappimage);
            if(timeOnPhone > 0)
            {
                PackageManager manager = context.getPackageManager();
                try {
                    // Either caught exception leaves drawable null, so the image ends up cleared
                    // at the later setImageDrawable.
                    drawable = manager.getApplicationIcon(appSession.getPackage_name());
                } catch (PackageManager.NameNotFoundException e) {
                    Timber.e("Exception: %s", e.getLocalizedMessage());
                }catch(NullPointerException e)
                {
                    Timber.e("Exception npe: %s", e.getLocalizedMessage());
                }
                if(drawable != null)
                    favouriteAppImage.setImageDrawable(drawable);
                String appName = appSession.getApp_name();
                text = String.format(getResources().getString(R.string.most_used_app),
                        appName,
                        DateTimeHelper.secondsToVerboseText(appSession.getApp_dur()),
                        (int) (((float)appSession.getApp_dur()/(float)timeOnPhone)*100f),
                        DateTimeHelper.secondsToVerboseText(timeOnPhone));
            }
            // Also runs when there is no data, so a null drawable clears any icon left over from
            // an earlier range.
            favouriteAppImage.setImageDrawable(drawable);
            // Html.fromHtml lets the format strings carry markup into the TextView.
            favouriteAppText.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
    }

    private void setUnlocks(View rootView, SharedPreferences prefs) {
        Timber.d("setUnlocks");

        //Unlocks
        TextView unlocksText = rootView.findViewById(R.id.unlockssummary);
        TextView unlocksTextIcon = rootView.findViewById(R.id.unlockicon);
        unlocksTextIcon.setTypeface(FontsUtils.SYMBOL_FONT(getActivity()));
        TextView unlocksNumber = rootView.findViewById(R.id.unlockssummarynumber);
        String text = this.getString(R.string.no_info_unlocks);
        // Uses the combined format if either counter is nonzero and the no_unlocks text otherwise;
        // the large number always shows userPresentCount.
        if (userPresentCount != 0 || screenOnCount != 0) {
            text = String.format(getResources().getString(R.string.all_unlocks_info),
                    screenOnCount,
                    userPresentCount);
        } else {
            text = this.getString(R.string.no_unlocks);
        }
        unlocksText.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
        unlocksNumber.setText(String.valueOf(userPresentCount));

    }

    private void setViewedAds(View rootView, Context context) {
        Timber.d("setViewedAds");

        TextView viewedAdsText = rootView.findViewById(R.id.ad_view_summary); //viewed
        TextView viewedAdsIcon = rootView.findViewById(R.id.ad_view_icon);
        viewedAdsIcon.setTypeface(FontsUtils.SYMBOL_FONT(context));
        TextView viewedAdsNumber = rootView.findViewById(R.id.ad_view_summarynumber);
        String noAdInfo = this.getString(R.string.no_info_ads);
        // Zero ads shows the no_info_ads text; any other count is formatted into
        // total_ads_watched.
        String text = totalAdsViewed != 0 ? String.format(getResources().getString(R.string.total_ads_watched), totalAdsViewed) : noAdInfo;
        viewedAdsText.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
        viewedAdsNumber.setText(String.valueOf(totalAdsViewed));
    }

    /**
     * Cross-fades from the loading indicator to the data layout over the platform's long animation
     * time.
     */
    private void showContentOrLoadingIndicator() {
        int animationDuration = getResources().getInteger(android.R.integer.config_longAnimTime);

        try {
            // Set the content view to 0% opacity but visible, so that it is visible
            // (but fully transparent) during the animation.
            dataLayout.setAlpha(0f);
            dataLayout.setVisibility(View.VISIBLE);

            // Animate the content view to 100% opacity, and clear any animation
            // listener set on the view.
            dataLayout.animate()
                    .alpha(1f)
                    .setDuration(animationDuration)
                    .setListener(null);

            // Animate the loading view to 0% opacity. After the animation ends,
            // set its visibility to GONE.
            loadingFrame.animate()
                    .alpha(0f)
                    .setDuration(animationDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Set to GONE after the fade so the indicator no longer takes up
                            // layout space.
                            loadingFrame.setVisibility(View.GONE);
                        }
                    });
        } catch (NullPointerException e)
        {
            // A NullPointerException here, for example from missing views, is logged and the
            // cross-fade is skipped.
            Timber.e(e.getMessage());
        }

    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Drops the queries of the range shown before and clears the counters, then picks the
        // range: position 0 queries today, and any later position maps to queryData(position - 1).
        if (compositeSubscription.size() > 0)
            compositeSubscription.clear();
        clearVariables();

        if (itemPosition > 0){
            queryData(itemPosition - 1);
        } else{
            queryTodayData();
        }
        return false;
    }

    /**
     * Queries from local midnight today up to now, for example from 00:00 to 14:30 when called at
     * 14:30.
     */
    private void queryTodayData() {
        Timber.d("queryTodayData");
        Calendar today = Calendar.getInstance();
        long toDate = today.getTimeInMillis();
        // A GregorianCalendar built from only year, month and day is set to midnight in the
        // default time zone.
        today = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        long fromDate = today.getTimeInMillis();

        // The five queries run independently, and every callback is moved to the main thread, so
        // the shared fields are only written there.
        compositeSubscription.add(
                DbRxJavaManipulator.getInstance()
                        .getCachedEventsWithTimeConstraintObservable(10, new String[]{String.valueOf(1014)}, fromDate, toDate)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                cachedEvents -> useCachedEvents(cachedEvents),
                                error -> {
                                    RxUtil.generalErrorHandler(error);
                                }
                        )
        );
        compositeSubscription.add(
                DbRxJavaManipulator.getInstance()
                        .getCachedEventsWithTimeConstraintObservable(10, new String[]{String.valueOf(1005)}, fromDate, toDate)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                cachedEvents -> useCachedEvents(cachedEvents),
                                error -> {
                                    RxUtil.generalErrorHandler(error);
                                }
                        )
        );
        // Today's favourite-app query feeds useCurrentAppSessions.
        compositeSubscription.add(
                DbRxJavaManipulator.getInstance()
                        .getCurrentAppSessionsWithTimeConstraintObservable(0, 0,1, fromDate)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                currentAppSessions -> useCurrentAppSessions(currentAppSessions),
                                error -> {
                                    RxUtil.generalErrorHandler(error);
                                }
                        )
        );
        // Today's usage total feeds useCurrentAppsUsage, which redraws the screen.
        compositeSubscription.add(
                DbRxJavaManipulator.getInstance()
                        .getCurrentAppUsagePerDayObservable(0, fromDate)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                currentAppSessions -> useCurrentAppsUsage(currentAppSessions),
                                error -> {
                                    RxUtil.generalErrorHandler(error);
                                }
                        )
        );
        // Today's events of type 66 are counted as ads by usedCacheEventsForAds.
        compositeSubscription.add(
                DbRxJavaManipulator.getInstance()
                        .getCachedEventsWithTimeConstraintObservable(10, new String[]{String.valueOf(66)}, fromDate, toDate)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                adClicks -> usedCacheEventsForAds(adClicks),
                                error -> {
                                    RxUtil.generalErrorHandler(error);
                                }
                        )
        );

    }

    /**
     * Maps position 0 to 1 day, 1 to 7 days and 2 to 30 days, and default falls through to 1 day.
     * The range ends at today's midnight, so today is excluded; for example, position 1 covers
     * midnight 7 days ago up to midnight today.
     */
    private void queryData(int position) {

        int dateInterval = 1;
        switch (position) {
            default:
            case 0:
                dateInterval = 1;
                break;
            case 1:
                dateInterval = 7;
                break;
            case 2:
                dateInterval  = 30;
                break;
        }

        Timber.d("queryData");
        Calendar today =  Calendar.getInstance();
        Calendar calendar = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        long toDate = calendar.getTimeInMillis();

        // A negative add on DAY_OF_MONTH rolls back across month and year boundaries.
        calendar.add(Calendar.DAY_OF_MONTH, -dateInterval);
        long fromDate = calendar.getTimeInMillis();
        compositeSubscription.add(
                DbRxJavaManipulator.getInstance()
                        .getCachedEventsWithTimeConstraintObservable(10, new String[]{String.valueOf(1014)}, fromDate, toDate)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                cachedEvents -> useCachedEvents(cachedEvents),
                                error -> {
                                    RxUtil.generalErrorHandler(error);
                                }
                        )
        );
        compositeSubscription.add(
                DbRxJavaManipulator.getInstance()
                        .getCachedEventsWithTimeConstraintObservable(10, new String[]{String.valueOf(1005)}, fromDate, toDate)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                         cachedEvents -> useCachedEvents(cachedEvents),
                                error -> {
                                    RxUtil.generalErrorHandler(error);
                                }
                        )
        );
        // The first session returned becomes the favourite app in useAppSessions.
        compositeSubscription.add(
                DbRxJavaManipulator.getInstance()
                        .getAppSessionsWithTimeConstraintObservable(0, 10,0, 1, fromDate, toDate)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                appSessions -> useAppSessions(appSessions),
                                error -> {
                                    RxUtil.generalErrorHandler(error);
                                }
                        )
        );
        // The usage total for the range feeds useAppSessionsUsage, which redraws the screen.
        compositeSubscription.add(
                DbRxJavaManipulator.getInstance()
                        .getAppUsagePerDayObservable(10, 0, fromDate, toDate)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                appSessions -> useAppSessionsUsage(appSessions),
                                error -> {
                                    RxUtil.generalErrorHandler(error);
                                }
                        )
        );
        // Ad events for the range feed usedCacheEventsForAds, which also redraws the screen.
        compositeSubscription.add(
                DbRxJavaManipulator.getInstance()
                        .getCachedEventsWithTimeConstraintObservable(10, new String[]{String.valueOf(66)}, fromDate, toDate)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                adClicks -> usedCacheEventsForAds(adClicks),
                                error -> {
                                    RxUtil.generalErrorHandler(error);
                                }
                        )
        );

    }

    private void getContactsFromSharedPrefs() {

        Context context = MenthalApplication.getContext();
        if (context == null){
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
        Contact one = new Contact("", 0,0,0,0,0,0,0, 3, 0.0f);
        Contact two = new Contact("", 0,0,0,0,0,0,1, 3, 0.0f);

    }

    /**
     * Reads two lengths stored under today's preference prefix and keeps only the positive ones.
     * If any remain, it takes MathStatisticsUtils' average percentage over them; otherwise it uses
     * 100.0. With no context it returns without setting the field.
     */
    private void computePercentagedMeasurements() {

        Context context = MenthalApplication.getContext();
        if (context == null){
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
        String todaypref = PreferencesNames.getTodayPreference();
        int oneLength = prefs.getInt(todaypref + "132length", 0);
        int twoLength = prefs.getInt(todaypref + "133length", 0);

        ArrayList<Integer> durations = new ArrayList<>();
        if(oneLength > 0)
            durations.add(oneLength);
        if(twoLength > 0)
            durations.add(twoLength);

        if(durations.size() > 0)
            percentageBetweenMeasurements = MathStatisticsUtils.averagePercentageFromSmallestValues(durations);
        else
            percentageBetweenMeasurements = 100.0;
    }

}
