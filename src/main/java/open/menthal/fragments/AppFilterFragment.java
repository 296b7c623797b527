/*
 * Lists apps loaded from the database and lets the user take one off the list with a long press
 * and a confirmation dialog. Each resume reattaches the adapter and starts the query, and each
 * pause disposes the query and detaches the adapter. The result reaches useApps on the main
 * thread, which fills the adapter or shows a no-data message. Confirming the dialog writes the
 * change to the database and removes the row at once, without waiting for the write. An info menu
 * item opens a dialog explaining the screen.
 */
package open.menthal.fragments;

import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import open.menthal.MenthalApplication;
import open.menthal.R;
import open.menthal.adapter.AppFilteredAdapter;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.App;
import open.menthal.utils.AppUtils;
import open.menthal.utils.RxUtil;

import timber.log.Timber;

public class AppFilterFragment extends Fragment implements AdapterView.OnItemLongClickListener {

    private ListView dataView;
    private View loadingView;
    private View no_data;
    private AppFilteredAdapter mAdapter;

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

        mAdapter = new AppFilteredAdapter(getActivity(), inflater);

        View rootView = inflater.inflate(R.layout.activity_listview, container, false);

        dataView = rootView.findViewById(R.id.listView);
        dataView.setOnItemLongClickListener(this);

        no_data = rootView.findViewById(R.id.no_data_layout);
        loadingView = rootView.findViewById(R.id.progressBar);
        // With the progress bar as its empty view, the ListView shows the spinner whenever the
        // adapter has no items.
        dataView.setEmptyView(loadingView);

        dataView.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause detaches the adapter and cancels the query, so both start again on every resume.
        dataView.setAdapter(mAdapter);
        queryData();

        MenthalApplication.recordMenthalUsage(this.getClass().getCanonicalName());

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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.info_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void createInfoDialog(){

        // The OK button has no action of its own; the dialog closes on the click and can also be
        // cancelled.
        new AlertDialog.Builder(getActivity()).setCancelable(true)
                .setTitle(getActivity().getString(R.string.app_filtered_title))
                .setMessage(getActivity().getString(R.string.app_filtered_description))
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    @Override
    public void onPause() {
        super.onPause();

        if(compositeSubscription.size() > 0){
            compositeSubscription.clear();
        }

        // Detaches the adapter when paused; onResume sets it again.
        dataView.setAdapter(null);
    }

    private void useApps(List<App> appList){

        // A null or empty result shows the no-data message; a result that arrives while mAdapter
        // is null is dropped without any change to the screen.
        if(appList != null && appList.size() > 0) {

            if (mAdapter != null) {

                mAdapter.setData(appList);
                mAdapter.notifyDataSetChanged();
                showContentOrLoadingIndicator(loadingView, dataView);

            }
        }else
            loadNoData();

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The row's class name serves as the package name for both the icon lookup and the
        // database update.
        showAlertDialog(mAdapter.getItem(position).getClass_name(),position);

        // Returning false reports the long press as not consumed.
        return false;
    }

    private void queryData(){

        // The three arguments are passed through unchanged. Results go to useApps on the main
        // thread, and the subscription is kept in compositeSubscription so onPause can dispose it.
        compositeSubscription.add(DbRxJavaManipulator.getInstance().getAppsObservable("app",1,100)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::useApps, RxUtil::generalErrorHandler));
    }

    private void loadNoData(){

        // getView returns null once the view is gone; that and any other exception here are only
        // logged.
        try {
            TextView sorryText = getView().findViewById(R.id.textView1);
            sorryText.setText(getActivity().getString(R.string.app_filtered_no_data));
            showContentOrLoadingIndicator(loadingView,no_data);
        } catch (Exception e) {
            Timber.e(e.getMessage());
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

    /**
     * Builds a dialog that cannot be cancelled. Its custom title shows the app's icon and name,
     * and the name comes from the adapter item at position. Pressing Yes uses that same position
     * for removeItem, so it must still point to the same row.
     */
    public void showAlertDialog(final String packageName , final int position){

        Activity activity = getActivity();

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.dialogue_filter_app,null);
        View titleView = layoutInflater.inflate(R.layout.dialogue_app_title,null);

        TextView text = dialogView.findViewById(R.id.filter_app_text);
        text.setText(activity.getString(R.string.app_filtered_text));

        ImageView icon = titleView.findViewById(R.id.dialogue_filter_app_image);
        icon.setImageDrawable(AppUtils.getAppIconFromPackage(getActivity(),packageName,icon.getDrawable()));

        TextView title = titleView.findViewById(R.id.dialogue_filter_app_name);
        title.setText(mAdapter.getItem(position).getApp_name());

        mBuilder.setCancelable(false)
                .setCustomTitle(titleView)
                .setView(dialogView)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // This subscription is not added to compositeSubscription, so pausing does
                        // not dispose it; observeOn(io) only moves the empty success callback and
                        // the error handler onto the io scheduler.
                        DbRxJavaManipulator.getInstance().updateAppFilteredByPackageNameObservable(packageName, 0)
                                .observeOn(Schedulers.io())
                                .subscribe(b -> {
                                }, RxUtil::generalErrorHandler);

                        // The row is removed right away, before the database write has finished.
                        mAdapter.removeItem(position);

                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.cancel();
                    }
                });

        AlertDialog dialog = mBuilder.create();
        dialog.show();
    }

}
