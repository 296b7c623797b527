/*
 * Shows a dialog for setting one app's daily use limit with hour and minute pickers. The package
 * name and display name come from the arguments bundle. onCreateDialog builds the dialog and then
 * starts a database query for that package. The pickers stay hidden until useData fills them with
 * the stored limit and today's usage. Pressing Set converts the pickers to seconds, saves the
 * limit, and may show a toast. onPause posts NewLimitsEvent and drops any pending queries.
 */
package open.menthal.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import open.menthal.MenthalApplication;
import open.menthal.R;
import open.menthal.bus.eventbusevents.NewLimitsEvent;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.App;
import open.menthal.utils.AppUtils;
import open.menthal.utils.RxUtil;
import open.menthal.view.helpers.DateTimeHelper;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class SingleAppLimitFragment extends DialogFragment {
    TextView tvText;
    TextView tvTitle;
    ImageView icon;
    /**
     * Seconds of today's usage for this app, copied from the query result in useData; it starts at
     * 1800 until a matching record arrives, and setLimit compares it against the new limit.
     */
    int todayUsage = 30*60;
    String appName;
    String packageName;
    /**
     * Themed wrapper set in onAttach; onCreateDialog and showToast inflate views through it, so
     * onAttach must run first.
     */
    private Context mContext;
    private View content;
    private NumberPicker mNumberPickerHour;
    private NumberPicker mNumberPickerMinute;
    private CompositeDisposable compositeSubscription = new CompositeDisposable();

    /**
     * The package name is stored under the key "class", and onCreateDialog reads it back under
     * that same key.
     */
    public static SingleAppLimitFragment newInstance(String packageName, String appName) {
        SingleAppLimitFragment f = new SingleAppLimitFragment();

        Bundle args = new Bundle();
        args.putString("class", packageName);
        args.putString("appName", appName);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Wrapping the activity in the MenthalPicker style makes every view and dialog created
        // from mContext use that theme.
        mContext = new ContextThemeWrapper(getActivity(), R.style.MenthalPicker);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        appName = getArguments().getString("appName");
        packageName = getArguments().getString("class");
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        content = View.inflate(mContext, R.layout.dialog_limit_app, null);

        // Kept invisible so the pickers never show their default zeros before the stored limit has
        // been loaded.
        content.setVisibility(View.INVISIBLE);

        View titleView = View.inflate(mContext, R.layout.dialogue_app_title, null);

        mNumberPickerHour = content.findViewById(R.id.numberPickerHour);
        // An hour range of 0 to 5 together with minutes 0 to 59 caps a selectable limit at 5 h 59
        // min, which is 21540 s; with wrapping off, scrolling stops at the ends.
        mNumberPickerHour.setMaxValue(5);
        mNumberPickerHour.setMinValue(0);
        mNumberPickerHour.setWrapSelectorWheel(false);

        mNumberPickerMinute = content.findViewById(R.id.numberPickerMinute);
        mNumberPickerMinute.setMaxValue(59);
        mNumberPickerMinute.setMinValue(0);
        mNumberPickerMinute.setWrapSelectorWheel(false);

        tvText = content.findViewById(R.id.title_usage);
        // Placeholder of zero usage until useData replaces it with the real figure.
        tvText.setText("Today's usage:  " + DateTimeHelper.secondsToVerboseText(0));


        icon = titleView.findViewById(R.id.dialogue_filter_app_image);
        Drawable drawable = AppUtils.getAppIconFromPackage(mContext, packageName);
        if (drawable != null) {
            icon.setImageDrawable(drawable);
        } else {
            icon.setImageResource(android.R.drawable.sym_def_app_icon);
        }

        tvTitle = titleView.findViewById(R.id.dialogue_filter_app_name);
        tvTitle.setText(appName);

        builder.setCancelable(false)
                .setCustomTitle(titleView)
                .setView(content)
                .setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Converts the pickers to seconds, for example 1 h and 30 min gives 3600 +
                        // 1800 = 5400; setLimit compares it with today's usage.
                        int value = (mNumberPickerHour.getValue())*60*60 + (mNumberPickerMinute.getValue()) * 60;
                        setLimit(value, packageName, appName);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the dialog without writing anything to the database.
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();

        // Started only after every view is bound, because the result handler writes into those
        // views.
        queryData();

        return dialog;
    }

    @Override
    public void onResume(){
        super.onResume();
        MenthalApplication.recordMenthalUsage(getClass().getCanonicalName());
    }

    @Override
    public void onPause(){
        super.onPause();
        // Posted on every pause, whether or not Set was pressed, so listeners always reload limits
        // when the dialog goes away.
        EventBus.getDefault().post(new NewLimitsEvent());
        // clear disposes the pending query but keeps the container usable, so a later queryData
        // can still add to it.
        if (compositeSubscription.size() > 0)
            compositeSubscription.clear();
    }

    /**
     * Ignores null results and records for any other package, so only this dialog's app can fill
     * the views.
     */
    private void useData(App app){
        if (app == null)
            return;

        if(!app.getClass_name().equals(packageName))
            return;

        todayUsage = app.getFiltered();
        tvText.setText("Today's usage:  " + DateTimeHelper.secondsToVerboseText(app.getFiltered()));
        // Splits the stored limit in seconds across the pickers, for example 5400 gives minutes
        // (5400/60)%60 = 30 and hours 5400/3600 = 1.
        mNumberPickerMinute.setValue((app.getUse_limit()/60)%60);
        mNumberPickerHour.setValue(app.getUse_limit()/3600);
        content.setVisibility(View.VISIBLE);
    }

    private void queryData(){
        // Results are moved to the main thread before useData touches any views.
        compositeSubscription.add(DbRxJavaManipulator.getInstance()
                    .getSingleAppUsageWithLimitObservable(packageName)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            appUsage -> {
                                useData(appUsage);
                            },
                            error -> {
                                RxUtil.generalErrorHandler(error);
                            }
                    )
        );
    }

    private void setLimit(int value, String packageName, String appName){

        // The update result is observed on the io scheduler and ignored; only errors are handled,
        // through RxUtil. It stays out of the composite, so the dialog's onPause cannot cancel it.
        DbRxJavaManipulator.getInstance()
                .updateAppUseLimitByPackageNameObservable(packageName, value)
                .observeOn(Schedulers.io())
                .subscribe(
                        result -> {},
                        error -> {
                            RxUtil.generalErrorHandler(error);
                        }
                );


        // Shows the toast only when today's usage already exceeds a nonzero new limit, for example
        // usage 4000 s with limit 3600 s; a limit of 0 never triggers it.
        if (todayUsage > value && value > 0){
            showToast(appName);
        }
    }

    private void showToast(String appName){

        // A NullPointerException while building the toast is logged instead of crashing the click
        // handler.
        try {
            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            View toastRoot = li.inflate(R.layout.toast_usage_limit, null);

            toastRoot.setBackgroundColor(Color.BLACK);

            TextView text = toastRoot.findViewById(R.id.text);
            String startString = mContext.getString(R.string.app_limit);
            // The app_limit resource is a format string that takes the app name as its only
            // argument.
            text.setText(String.format(startString,  appName));

            //Creating Toast
            Toast toastView = new Toast(mContext);

            toastView.setGravity(Gravity.CENTER, 0, 0);
            toastView.setDuration(Toast.LENGTH_LONG);
            toastView.setView(toastRoot);
            toastView.show();
        } catch (NullPointerException e)
        {
            Timber.e(" " + e.getMessage());
        }
    }
}
