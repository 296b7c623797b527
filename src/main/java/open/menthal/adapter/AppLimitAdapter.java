/*
 * Backs a list of apps in which each row shows the app's icon, name and daily use limit, and lets
 * the user switch that limit on or off or pick a new value. Rows are bound in getView, where the
 * checkbox and the time label both lead to setLimit, either directly or through the hour and
 * minute dialog built by createInfoDialog. setLimit writes the new limit to the database
 * asynchronously, updates the in-memory App at once, may show a warning toast, and refreshes the
 * list. The Activity is held weakly, so each path that needs it first checks that it is still
 * there.
 */
package open.menthal.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import open.menthal.R;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.App;
import open.menthal.utils.AppUtils;
import open.menthal.utils.RxUtil;
import open.menthal.view.helpers.DateTimeHelper;

import timber.log.Timber;

public class AppLimitAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    /**
     * Filled by copying the elements of the caller's list, but the App objects are shared, so
     * setLimit's setUse_limit also changes the caller's instances. setData does not notify the
     * list itself.
     */
    private List<App> objects;
    /**
     * Held weakly so the adapter does not keep the Activity alive; get() returns null once it has
     * been collected.
     */
    private final WeakReference<Activity> weakActivity;

    public AppLimitAdapter(Activity activity, LayoutInflater mInflater) {
        objects = new ArrayList<>();
        this.mInflater = mInflater;
        weakActivity = new WeakReference<>(activity);
    }

    public void setData(List<App> appData) {
        objects.clear();
        objects.addAll(appData);
    }

    public void clear() {
        objects.clear();
    }

    @Override
    public int getCount() {
        return objects != null ? objects.size() : 0;
    }

    @Override
    public App getItem(int position) {
        return objects != null ? objects.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever setData reorders or replaces the
        // rows.
        return position;
    }

    private static class ViewHolder {
        TextView appName;
        ImageView icon;
        TextView appTime;
        CheckBox checkedBox;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        final App app = objects.get(position);
        final Activity activity = weakActivity.get();

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_app_limit, parent, false);
            holder = new ViewHolder();
            holder.appName = convertView.findViewById(R.id.name);
            holder.appTime = convertView.findViewById(R.id.time);
            holder.icon = convertView.findViewById(R.id.icon);
            holder.checkedBox = convertView.findViewById(R.id.checkBox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Once the Activity is gone, the row is returned as inflated or as last bound, without
        // rebinding.
        if (activity == null) {
            return convertView;
        }

        Drawable icon = AppUtils.getAppIconFromPackage(activity, app.getClass_name());

        // A row whose icon cannot be loaded for the stored class name gets the platform's default
        // app icon, so a recycled row never keeps the previous app's name, limit and listeners.
        if (icon == null) icon = activity.getDrawable(android.R.drawable.sym_def_app_icon);

        final String appName = app.getApp_name();


        // Listeners are set again on every bind, so a recycled view always acts on the position it
        // currently shows.
        holder.appTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createInfoDialog(position);
            }
        });

        holder.appName.setText(appName);

        holder.icon.setImageDrawable(icon);


        // Any positive limit counts as enabled. A limit of 0 shows the box unchecked.
        final int appLimit = app.getUse_limit();
        if (appLimit > 0) {
            holder.checkedBox.setChecked(true);
        } else {
            holder.checkedBox.setChecked(false);
        }

        holder.checkedBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A CheckBox toggles before it calls click listeners, so isChecked already gives
                // the state the user just chose.
                if (((CheckBox) v).isChecked()) {
                    // default limit of 30 minutes, in seconds
                    setLimit(1800, position);
                } else {
                    setLimit(0, position);
                }
            }
        });

        holder.appTime.setText(DateTimeHelper.secondsToHourMinute(appLimit));
        return convertView;
    }

    /**
     * Builds a themed, non-cancelable dialog with hour and minute pickers preset from the row's
     * limit. The Set button turns the pickers back into seconds for setLimit.
     */
    private void createInfoDialog(final int position) {
        Context context = weakActivity.get();

        if (context == null) {
            return;
        }

        Context themedContext = new ContextThemeWrapper(context, R.style.MenthalPicker);
        AlertDialog.Builder dialog = new AlertDialog.Builder(themedContext);
        View setupLimit = View.inflate(themedContext, R.layout.dialog_limit_app, null);
        setupLimit.setVisibility(View.VISIBLE);
        View title = View.inflate(themedContext, R.layout.dialogue_app_title, null);

        final Long appLimit = (long) objects.get(position).getUse_limit();

        // A disabled limit (0) preselects the 30-minute default. For example, 0 becomes 1800,
        // which gives 0 h and 30 min, while 5400 gives 1 h and 30 min.
        int nextAppLimit = (int) ((appLimit == 0) ? 1800 : appLimit);

        final NumberPicker mNumberPickerHour = setupLimit.findViewById(R.id.numberPickerHour);
        // Hours run from 0 to 5, so the largest limit that can be picked is 5*3600 + 59*60 = 21540
        // seconds. With wrapping off, scrolling stops at each end.
        mNumberPickerHour.setMaxValue(5);
        mNumberPickerHour.setMinValue(0);
        mNumberPickerHour.setValue(nextAppLimit / 3600);
        mNumberPickerHour.setWrapSelectorWheel(false);

        final NumberPicker mNumberPickerMinute = setupLimit.findViewById(R.id.numberPickerMinute);
        mNumberPickerMinute.setMaxValue(59);
        mNumberPickerMinute.setMinValue(0);
        mNumberPickerMinute.setValue((nextAppLimit / 60) % 60);
        mNumberPickerMinute.setWrapSelectorWheel(false);

        TextView title_usage = setupLimit.findViewById(R.id.title_usage);
        // getFiltered is passed to a seconds formatter, so today's usage is shown in
        // seconds-derived text next to the limit being chosen.
        title_usage.setText("Today's usage:  " + DateTimeHelper.secondsToVerboseText(objects.get(position).getFiltered()));

        ImageView titleImage = title.findViewById(R.id.dialogue_filter_app_image);
        Drawable appIcon = AppUtils.getAppIconFromPackage(themedContext, objects.get(position).getClass_name());
        if (appIcon != null) {
            titleImage.setImageDrawable(appIcon);
        }

        TextView titleText = title.findViewById(R.id.dialogue_filter_app_name);
        titleText.setText(objects.get(position).getApp_name());

        // Because the dialog is non-cancelable, back and outside taps do nothing, and only Set or
        // No close it.
        dialog
                .setCancelable(false)
                .setCustomTitle(title)
                .setView(setupLimit)
                .setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For example, 1 h and 15 min gives 3600 + 900 = 4500 seconds. Choosing 0
                        // h and 0 min gives 0, which setLimit treats as switching the limit off.
                        int newLimit = mNumberPickerHour.getValue() * 3600 +
                                mNumberPickerMinute.getValue() * 60;
                        setLimit(newLimit, position);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });


        dialog.create().show();

    }

    /**
     * Applies a limit in seconds to the app at position, where 0 means no limit. It updates the
     * database, the in-memory row and the display.
     */
    private void setLimit(int newLimit, int position) {

        try {
            // If the Activity has been collected, get() returns null and this line throws a
            // NullPointerException. The catch below logs it, and the whole update is skipped.
            if (weakActivity.get().getApplicationContext() == null) {
                return;
            }

            // The database write is not waited on: success is ignored and errors go to RxUtil's
            // handler. observeOn(io) only moves these callbacks onto an IO thread, and the
            // in-memory update below runs right away.
            DbRxJavaManipulator.getInstance()
                    .updateAppUseLimitByPackageNameObservable(objects.get(position).getClass_name(), newLimit)
                    .observeOn(Schedulers.io())
                    .subscribe(
                            aBoolean -> {
                            },
                            throwable -> RxUtil.generalErrorHandler(throwable));
            objects.get(position).setUse_limit(newLimit);
            // Warns at once when today's usage already exceeds a positive new limit, for example
            // 2400 s used against a 1800 s limit. A limit of 0 never warns.
            if (objects.get(position).getFiltered() > newLimit && newLimit > 0) {
                showToast(objects.get(position).getApp_name());
            }
            // Redraws the rows so the checkbox and time label show the new limit.
            notifyDataSetChanged();
        } catch (NullPointerException e) {
            Timber.e(e.getMessage());
        }
    }

    /**
     * Shows a long, centered custom toast on a black background, naming the app whose usage is
     * already over its new limit.
     */
    private void showToast(String appName) {

        try {
            Context context = weakActivity.get();
            if (context == null) {
                return;
            }

            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = li.inflate(R.layout.toast_usage_limit, null);
            layout.setBackgroundColor(Color.BLACK);
            TextView textView = layout.findViewById(R.id.text);
            // The string resource is used as a format pattern, with appName as its only argument.
            String text = String.format(context.getString(R.string.app_limit), appName);
            textView.setText(text);
            Toast toast = new Toast(context);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        } catch (NullPointerException e) {
            Timber.e(e.getMessage());
        }
    }
}
