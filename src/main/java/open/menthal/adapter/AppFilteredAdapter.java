/*
 * Backs a ListView of apps, showing each row's rank, name and icon, and recycles row views through
 * a ViewHolder kept in each view's tag. setData replaces the rows without notifying, so callers
 * must refresh afterwards. removeItem drops one row and refreshes the list itself.
 */
package open.menthal.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import open.menthal.R;
import open.menthal.models.App;
import open.menthal.utils.AppUtils;

import timber.log.Timber;

public class AppFilteredAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final Context mContext;
    private List<App> objects;

    public AppFilteredAdapter (Context context, LayoutInflater inflater) {
        mContext = context;
        objects = new ArrayList<>();
        mInflater = inflater;
    }

    public void setData(List<App> data) {
        objects.clear();
        objects.addAll(data);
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
        // The row id is the position, so ids shift after removeItem.
        return position;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        App object;

        // Child views are inflated and looked up only for new rows; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_name_time, parent, false);

            holder = new ViewHolder();
            holder.app_name = convertView.findViewById(R.id.name);
            holder.app_position = convertView.findViewById(R.id.position);
            holder.icon = convertView.findViewById(R.id.icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        object = objects.get(position);
        // The rank is one-based, so position 0 shows "1.".
        holder.app_position.setText(String.valueOf(position + 1) + ".");

        String displayName = object.getApp_name();

        holder.app_name.setText(displayName);

        // The icon lookup passes the app's class_name to AppUtils. When it yields null, the
        // platform default icon is set, so a recycled row never keeps the previous app's icon.
        Drawable icon = AppUtils.getAppIconFromPackage(mContext, objects.get(position).getClass_name());
        if (icon != null) holder.icon.setImageDrawable(icon);
        else holder.icon.setImageResource(android.R.drawable.sym_def_app_icon);

        return convertView;
    }

    private static class ViewHolder {
        TextView app_name;
        TextView app_position;
        ImageView icon;
    }

    /**
     * An out-of-range position throws before notifyDataSetChanged; the error is logged and the
     * list is left unchanged.
     */
    public void removeItem(int position){
        try {
            objects.remove(position);
            notifyDataSetChanged();
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }

    }
}
