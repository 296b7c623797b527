/*
 * Shows a list of per-app usage sessions for a chosen period (1, 7 or 30 days before today),
 * scaling each session's duration by a percentage worked out once in onCreate from two stored
 * per-day lengths. refreshView shows the loading state and calls queryData, whose database
 * observable delivers on the main thread to useAppSessions. That method rescales durations on a
 * worker thread and hands them back through updateUI, or fades in the no-data view when the list
 * is empty. Subscriptions share one CompositeDisposable, which onPause clears while also detaching
 * the adapter that onResume reattaches. A long-press menu either hides an app after a confirmation
 * dialog or opens a per-app limit dialog.
 */
package open.menthal.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import open.menthal.MenthalApplication;
import open.menthal.R;
import open.menthal.adapter.AppUsageAdapter;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.interfaces.FancyInterface;
import open.menthal.models.CachedAppSession;
import open.menthal.utils.AppUtils;
import open.menthal.utils.MathStatisticsUtils;
import open.menthal.utils.PreferencesNames;
import open.menthal.utils.RxUtil;
import open.menthal.view.helpers.SimpleAnimatorListener;

import timber.log.Timber;

public class AppUsageFragment extends Fragment implements FancyInterface {

    /**
     * Holds the rows currently shown; showLoading and useAppSessions empty it, and updateUI
     * replaces its data.
     */
    AppUsageAdapter mAdapter;
    /**
     * Collects the query subscriptions from queryData so that onPause can drop them and no late
     * result reaches a paused fragment.
     */
    private CompositeDisposable compositeSubscription = new CompositeDisposable();
    private View no_data;
    private View loadingView;
    private ListView dataView;
    /**
     * Percentage (100 means unchanged) applied to every session duration in useAppSessions; set
     * only in onCreate, so it reflects the day it was read on.
     */
    private Double percentageBetweenMeasurements;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys are built from today's preference ID, so lengths stored on other days are ignored;
        // a missing key reads as 0.
        SharedPreferences prefs = MenthalApplication.getContext().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
        String dateID = PreferencesNames.getTodayPreference();

        //If there is no value, length is 0.
        int swipesLength = prefs.getInt(dateID + "132length", 0);
        int interactionLenght = prefs.getInt(dateID + "133length", 0);

        //If length is not 0, store it
        ArrayList<Integer> integers = new ArrayList<>();
        // Only positive lengths are kept, so a day with one stored length passes a single value to
        // the helper.
        if (swipesLength > 0) integers.add(swipesLength);
        if (interactionLenght > 0) integers.add(interactionLenght);


        // With no stored length, 100 is used, which leaves every duration as it is.
        if (integers.size() > 0) {
            // The helper already averages the percentages over the values used, so lengths of 90
            // and 180 give 75, and two equal lengths give 100.
            percentageBetweenMeasurements = MathStatisticsUtils.averagePercentageFromSmallestValues(integers); //average percentage
        } else percentageBetweenMeasurements = (double) 100;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Makes the host ask this fragment for options menu entries.
        setHasOptionsMenu(true);
        mAdapter = new AppUsageAdapter(getActivity(), inflater);
        final View rootView = inflater.inflate(R.layout.activity_listview, container, false);
        dataView = rootView.findViewById(R.id.listView);
        no_data = rootView.findViewById(R.id.no_data_layout);
        loadingView = rootView.findViewById(R.id.progressBar);
        // The ListView shows the progress bar whenever the adapter is empty, so clearing the
        // adapter brings the loading indicator back.
        dataView.setEmptyView(loadingView);
        dataView.setAdapter(mAdapter);
        // Long presses on list rows open the menu built in onCreateContextMenu.
        registerForContextMenu(dataView);
        return rootView;
    }

    @Override
    public void refreshView(int id) {
        // Clears the list and shows the spinner first; an id other than 0, 1 or 2 leaves the
        // spinner up with no query started.
        showLoading();
        switch (id) {
            case 0:
                queryData(0);
                break;
            case 1:
                queryData(1);
                break;
            case 2:
                queryData(2);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause detaches the adapter; the host's resume refresh then fills it again.
        dataView.setAdapter(mAdapter);
        // Checks the usage-stats app-op for this package; when it is not MODE_ALLOWED, only a
        // toast is shown and loading still goes ahead.
        MenthalApplication.recordMenthalUsage(getClass().getCanonicalName());

        AppOpsManager appOps = (AppOpsManager) MenthalApplication.getContext().getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), MenthalApplication.getContext().getPackageName());
        boolean granted = mode == AppOpsManager.MODE_ALLOWED;

        if (!granted) {
            Toast.makeText(MenthalApplication.getContext(), getString(R.string.no_app_usage_enabled), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing disposes pending queries but keeps the container usable for later queryData
        // calls.
        if (compositeSubscription.size() > 0) {
            compositeSubscription.clear();
        }

        // Detaching the adapter is undone in onResume.
        dataView.setAdapter(null);

    }

    private void useAppSessions(final List<CachedAppSession> cachedAppSessionList) {
        // A null list and an empty list are handled alike, as no data.
        if (cachedAppSessionList != null && cachedAppSessionList.size() > 0) {
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            if (mAdapter != null) {
                // Scaling runs off the main thread and edits the session objects in place before
                // they are posted to the adapter.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (CachedAppSession cachedAppSession : cachedAppSessionList) {
                            int realDuration = cachedAppSession.getApp_dur();
                            // Rounds up after scaling, for example 1001 at 75 percent gives
                            // ceil(750.75) = 751, so a non-zero duration never drops to 0 here.
                            double durationAdaptor = Math.ceil(realDuration * (percentageBetweenMeasurements / 100));
                            cachedAppSession.setApp_dur((int) durationAdaptor);
                        }
                        // The adapter takes the data on the main thread, together with its
                        // notify, in updateUI.
                        updateUI(cachedAppSessionList);
                    }
                }).start();
            }
        } else {
            // The empty adapter makes the ListView show the loading view again, which loadNoData
            // then fades out.
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            loadNoData();
        }
    }

    private void loadNoData() {
        try {
            // Fades the spinner out and the no-data layout in.
            showContentOrLoadingIndicator(loadingView, no_data);
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
    }

    /**
     * Resets the screen to the loading state; the alpha is restored because an earlier no-data
     * fade left the spinner at 0 and GONE.
     */
    private void showLoading() {
        try {
            no_data.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.setAlpha(1f);
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
    }

    /**
     * Fades the given view in from transparent over 500 ms and hides the no-data layout so the two
     * never overlap.
     */
    private void refresh(View view) {
        try {

            no_data.setVisibility(View.GONE);
            view.setAlpha(0f);

            // Setting this no-op listener replaces any listener left on the view's animator, so an
            // older end callback does not run again.
            SimpleAnimatorListener listener = new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                }
            };

            view.animate()
                    .alpha(1f)
                    .setDuration(500)
                    .setListener(listener);

        } catch (NullPointerException e) {
            Timber.e(e.getMessage());
        }

    }

    private void updateUI(final List<CachedAppSession> data) {
        // Adapter changes, notifications and view changes must run on the main thread. This method
        // is called from a background thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Data is set before the fade-in starts, and the notify makes the ListView redraw
                // with the new rows.
                mAdapter.setData(data);
                refresh(dataView);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Maps timeMode to a window that ends at the start of today; for example mode 1 on a Friday
     * covers the previous Friday 00:00 up to today 00:00, so today's own sessions are left out.
     */
    private void queryData(int timeMode) {
        Context mContext = this.getActivity().getApplicationContext();
        int daysInPast = 0;

        switch (timeMode) {
            case 0:
                daysInPast = 1;
                break;
            case 1:
                daysInPast = 7;
                break;
            case 2:
                daysInPast = 30;
                break;
            default:
                daysInPast = 1;
                break;
        }
        Calendar c = Calendar.getInstance();

        // Start of today, then moved back by the selected number of days
        Calendar today = new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Local midnight of the current day is the exclusive-looking upper bound passed to the
        // query.
        long end_t = today.getTimeInMillis();
        today.add(Calendar.DATE, -daysInPast);

        long begining_t = today.getTimeInMillis();

        if (mContext == null) return;

        // The query result is moved to the main thread, so useAppSessions may touch the adapter
        // directly; errors go to the shared RxUtil handler.
        compositeSubscription.add(
                DbRxJavaManipulator.getInstance().getAppSessionsWithTimeConstraintObservable(0, 10, 0, 20, begining_t, end_t)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            cachedAppSessions -> useAppSessions(cachedAppSessions),
                            throwable -> RxUtil.generalErrorHandler(throwable))
        );
    }

    /**
     * Cross-fades two views over 1000 ms: viewToShow rises from 0 to 1, while viewToHide drops to
     * 0 and is set GONE only when its fade ends.
     */
    private void showContentOrLoadingIndicator(final View viewToHide, final View viewToShow) {
        try {
            viewToShow.setAlpha(0f);
            viewToShow.setVisibility(View.VISIBLE);

            // Animate the content view to 100% opacity, and clear any animation
            // listener set on the view.
            viewToShow.animate()
                    .alpha(1f)
                    .setDuration(1000)
                    .setListener(null);

            // Animate the loading view to 0% opacity. After the animation ends,
            // set its visibility to GONE as an optimization step (it won't
            // participate in layout passes, etc.)
            viewToHide.animate()
                    .alpha(0f)
                    .setDuration(1000)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewToHide.setVisibility(View.GONE);
                        }
                    });


        } catch (NullPointerException e) {
            Timber.e(e.getMessage());
        }

    }

    /**
     * Asks whether to hide the app at this list position, with its icon (when found) and name in a
     * custom title.
     */
    public void showAlertDialog(final String packageName, final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View customMessageLayout = inflater.inflate(R.layout.dialogue_filter_app, null);
        //View title customization
        View customTitle = getActivity().getLayoutInflater().inflate(R.layout.dialogue_app_title, null);

        //message
        TextView dialoguemessage = customMessageLayout.findViewById(R.id.filter_app_text);
        dialoguemessage.setText(getString(R.string.wantToFilterApp));

        //Visually notify which app
        ImageView dialogueTitleImage = customTitle.findViewById(R.id.dialogue_filter_app_image);
        Drawable icon = AppUtils.getAppIconFromPackage(getActivity(), packageName);
        if(icon != null) dialogueTitleImage.setImageDrawable(icon);
        //App name
        TextView dialogueTitleText = customTitle.findViewById(R.id.dialogue_filter_app_name);
        dialogueTitleText.setText(mAdapter.getItem(position).getApp_name());


        builder.setCustomTitle(customTitle)
                .setView(customMessageLayout)
               .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    // Marks the package filtered in the database with the value 1 and removes the
                    // row at once, without waiting for the update to finish.
                    public void onClick(DialogInterface dialog, int id) {
                        //Filter by package name
                        DbRxJavaManipulator.getInstance().updateAppFilteredByPackageNameObservable(packageName, 1)
                                .observeOn(Schedulers.io())
                                .subscribe(
                                        empty -> {},
                                        throwable -> RxUtil.generalErrorHandler(throwable)
                                );

                        mAdapter.removeItem(position);
                    }
                })
               .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the menu only for the app list; each entry's item ID equals its index in the
        // app_menu array, which onContextItemSelected switches on.
        if (v.getId() == R.id.listView) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(mAdapter.getItem(info.position).getApp_name());

            String[] menuItems = getResources().getStringArray(R.array.app_menu);
            for (int i = 0; i < menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();

        // Index 0 opens the hide dialog and index 1 the per-app limit dialog for the pressed row;
        // other indices do nothing but still count as handled.
        switch (menuItemIndex) {
            case 0:
                showAlertDialog(mAdapter.getItem(info.position).getPackage_name(), info.position);
                break;
            case 1:
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                SingleAppLimitFragment dialogFragment = SingleAppLimitFragment.newInstance(mAdapter.getItem(info.position).getPackage_name(), mAdapter.getItem(info.position).getApp_name());
                dialogFragment.show(fragmentManager, "limitFragment' fragment");
                break;
        }
        return true;
    }

    /**
     * Returns this fragment as the FancyInterface through which refreshView can be called.
     */
    public FancyInterface getFancyInterface() {
        return this;
    }

}
