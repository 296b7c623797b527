/*
 * Lists apps with their current usage and use limits, leaving out apps that are no longer
 * installed. The query starts when the view is built and again on every resume. Its result reaches
 * useCurrentAppsUsage on the main thread, which filters it and shows either the list or a no-data
 * message. Each pause posts a NewLimitsEvent on the default EventBus, disposes pending queries and
 * detaches the adapter. An info menu item opens a dialog explaining the screen.
 */
package open.menthal.fragments;

import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

import open.menthal.MenthalApplication;
import open.menthal.R;
import open.menthal.adapter.AppLimitAdapter;
import open.menthal.bus.eventbusevents.NewLimitsEvent;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.App;
import open.menthal.utils.RxUtil;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class AppLimitFragment extends Fragment {

    private ListView dataView;
    private View loadingView;
    private View no_data;
    private AppLimitAdapter mAdapter;

    private CompositeDisposable compositeSubscription = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the info menu item never appears.
        setHasOptionsMenu(true);

        mAdapter = new AppLimitAdapter(getActivity(), inflater);

        View rootView = inflater.inflate(R.layout.activity_listview, container, false);

        dataView = rootView.findViewById(R.id.listView);

        no_data = rootView.findViewById(R.id.no_data_layout);

        loadingView = rootView.findViewById(R.id.progressBar);
        // With the progress bar as its empty view, the ListView shows the spinner whenever the
        // adapter has no items.
        dataView.setEmptyView(loadingView);
        dataView.setAdapter(mAdapter);

        queryData();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.info_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_info:
                createInfoDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void createInfoDialog(){

        // The OK button has no action of its own; the dialog closes on the click and can also be
        // cancelled.
        new AlertDialog.Builder(getActivity()).setCancelable(true)
                .setTitle(getActivity().getString(R.string.app_limit_title))
                .setMessage(getActivity().getString(R.string.app_limit_description))
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();

    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause detaches the adapter and cancels the query, so both start again on every resume;
        // the query in onCreateView fills the list while it is the pager's page off screen.
        dataView.setAdapter(mAdapter);
        queryData();

        MenthalApplication.recordMenthalUsage(this.getClass().getCanonicalName());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Posted on every pause, whether or not any limit was changed, and before the pending
        // queries are disposed.
        EventBus.getDefault().post(new NewLimitsEvent());

        if(compositeSubscription.size() > 0){
            compositeSubscription.clear();
        }

        dataView.setAdapter(null);
    }

    private void useCurrentAppsUsage(List<App> appList){

        // A null or empty result shows the no-data message; a result that arrives while mAdapter
        // is null is dropped.
        if(appList != null && appList.size() > 0) {

            if (mAdapter != null) {

                // Removes uninstalled apps in place, and i-- rechecks the element that shifted
                // into slot i. Example: for A, B, C with B uninstalled, i=1 removes B and steps
                // back to 0. The loop's i++ then brings i to 1, where C now sits.
                for(int i=0; i<appList.size() ;i++){

                    if(!isPackageInstalled(appList.get(i).getClass_name())){
                        appList.remove(i);
                        i--;
                    }

                }

                // If every app was uninstalled the no-data message is shown, not an empty list.
                mAdapter.clear();
                mAdapter.setData(appList);
                mAdapter.notifyDataSetChanged();
                if (appList.isEmpty())
                    loadNoData();
                else
                    showContentOrLoadingIndicator(loadingView, dataView);

            }
        }else
            loadNoData();
    }

    /**
     * Results go to useCurrentAppsUsage on the main thread, and the subscription is kept in
     * compositeSubscription so onPause can dispose it.
     */
    private void queryData(){

        compositeSubscription.add(DbRxJavaManipulator.getInstance().getCurrentAppUsageWithAppsUseLimitObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::useCurrentAppsUsage, RxUtil::generalErrorHandler));
    }

    private void loadNoData(){

        // getView returns null once the view is gone; that and any other exception here are only
        // logged.
        try {
            TextView sorryText = getView().findViewById(R.id.textView1);
            sorryText.setText(getActivity().getString(R.string.app_limit_no_data));
            showContentOrLoadingIndicator(loadingView,no_data);
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
    }

    /**
     * Asks PackageManager for the package's info; a NameNotFoundException or a
     * NullPointerException from that lookup counts as not installed.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getActivity().getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return false;
        }
    }

    /**
     * Cross-fades over 1000 ms; a NullPointerException is only logged.
     */
    private void showContentOrLoadingIndicator(final View toHide, final View toShow) {

        try {
            // Set the content view to 0% opacity but visible, so that it is visible (but fully transparent) during the animation.
            toShow.setAlpha(0f);
            toShow.setVisibility(View.VISIBLE);

            // Animate the content view to 100% opacity, and clear any animation listener set on the view.
            toShow.animate().alpha(1f).setDuration(1000).setListener(null);

            // Animate the loading view to 0% opacity. After the animation ends, set its visibility to GONE as an optimization step (it won't participate in layout passes,etc.)
            toHide.animate().alpha(0f).setDuration(1000)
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
