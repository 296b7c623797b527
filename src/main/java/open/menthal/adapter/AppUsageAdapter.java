/*
 * Lists apps by their cached usage, showing a rank, icon, name and duration on each row over a
 * translucent bar. The bar's length is the row's duration as a fraction of the first row's
 * duration. getView computes that fraction and passes it to getBackground, which builds a gradient
 * that switches from translucent white to fully transparent at exactly that point. The first item
 * is the yardstick for every bar, so the list is expected to be sorted with the largest duration
 * first.
 */
package open.menthal.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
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
import open.menthal.models.CachedAppSession;
import open.menthal.utils.AppUtils;
import open.menthal.view.helpers.DateTimeHelper;

import timber.log.Timber;

public class AppUsageAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final Context mContext;
    private List<CachedAppSession> objects;
    /**
     * Read once from R.color.whitetransparent and used to fill the bar part of each row's
     * background.
     */
    int colorTransparent;

    public AppUsageAdapter(Context context, LayoutInflater inflater) {
        super();
        this.mContext = context;
        colorTransparent = context.getResources().getColor(R.color.whitetransparent);
        this.mInflater = inflater;
        objects = new ArrayList<>();
    }

    public void setData(List<CachedAppSession> appData) {
        objects.clear();
        objects.addAll(appData);
    }

    private static class ViewHolder {
        TextView app_position;
        ImageView icon;
        TextView app_name;
        TextView app_time;
    }

    @Override
    public int getCount() {
        if (objects != null)
            return objects.size();
        else return 0;
    }

    @Override
    public CachedAppSession getItem(int position) {
        if (objects != null)
            return objects.get(position);
        else return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        CachedAppSession item = objects.get(position);

        // A minute is added before both the display and the scaling. For example, if the first app
        // has 3600 s and this one 1740 s, the fraction is 1800/3600 = 0.5, so the bar covers half
        // the row. The first row itself gets 3660/3600, about 1.02.
        int duration = item.getApp_dur() + 60;

        float filter_percentage = ((float) duration) / objects.get(0).getApp_dur();

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_name_time, parent, false);
            holder = new ViewHolder();
            holder.app_name = convertView.findViewById(R.id.name);
            holder.app_position = convertView.findViewById(R.id.position);
            holder.app_time = convertView.findViewById(R.id.time);
            TextView symbol = convertView.findViewById(R.id.time_symbol);
            holder.icon = convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The rank is 1-based, so position 0 shows "1.".
        holder.app_position.setText(String.valueOf(position + 1) + ".");

        String name = item.getApp_name();
        holder.app_name.setText(name);

        String durationText = DateTimeHelper.secondsToDayHourMinute(duration);

        holder.app_time.setText(durationText);

        Drawable appIcon = AppUtils.getAppIconFromPackage(mContext, item.getPackage_name());
        if(appIcon!=null) {
            holder.icon.setImageDrawable(appIcon);
        } else {
            // The platform's default app icon is used when the package's icon cannot be loaded.
            holder.icon.setImageResource(android.R.drawable.sym_def_app_icon);
        }


        // View.setBackground needs API 16, so older devices keep the row's default background and
        // show no bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            convertView.setBackground(getBackground(filter_percentage));
        }

        return convertView;
    }


    /**
     * An out-of-range position throws, which is caught and logged. The list is then left unchanged
     * and not notified.
     */
    public void removeItem(int position) {
        try {
            objects.remove(position);
            notifyDataSetChanged();
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }

    }

    public void clear() {
        objects.clear();
    }


    private PaintDrawable getBackground(final float percent) {
        PaintDrawable shape = new PaintDrawable();
        shape.setShape(new RectShape());
        // The shader is built in resize, so the gradient is sized to the row's actual width and
        // height.
        shape.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                Matrix matrix = new Matrix();
                matrix.setRotate(-8);
                // The stops {0, p, p, 1} fill colorTransparent from 0 to p, then Color.TRANSPARENT
                // from p to the end. The repeated p makes a hard edge. The gradient
                // runs along the diagonal to (width, height), and the -8 degree local rotation
                // slants that edge.
                Shader shader = new LinearGradient(0, 0, width, height,
                        new int[]{colorTransparent, colorTransparent, Color.TRANSPARENT, Color.TRANSPARENT},
                        new float[]{0, percent, percent, 1},
                        Shader.TileMode.CLAMP);
                shader.setLocalMatrix(matrix);
                return shader;
            }
        });
        return shape;
    }

}
