/*
 * Shows ad counts per publisher as ranked rows, each with its name, count and a background bar.
 * The filled width of each bar is that row's count relative to the first row's count. setData and
 * clear replace or empty the rows without notifying, so callers must call a notify method
 * afterwards.
 */
package open.menthal.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import open.menthal.R;
import open.menthal.models.AppAds;

public class AdViewsAdapter extends RecyclerView.Adapter<AdViewsAdapter.ViewHolder>{

    private List<AppAds> objects;
    /**
     * This is the bar's fill colour, read once from resources at construction.
     */
    int colorTransparent;

    public AdViewsAdapter(Context mContext) {
        colorTransparent = mContext.getResources().getColor(R.color.whitetransparent);
        objects = new ArrayList<>();
    }

    @Override
    public AdViewsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_ad_views, parent, false);

        return new ViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(AdViewsAdapter.ViewHolder holder, int position) {
        AppAds object = objects.get(position);
        // The fraction is this row's count over row 0's count. For example, 10 ads against 40
        // gives 0.25, so the bar covers a quarter of the row; row 0 gets 1 whenever its count is
        // above zero.
        float percentage_view_count_of_whole = (float)objects.get(position).getAd_view_count() / objects.get(0).getAd_view_count();

        holder.ad_position.setText(String .valueOf(position+1)+".");
        holder.publisher_name.setText(object.getPublisher_name());
        // Only exactly one ad takes the singular; zero reads "0 ads".
        if (object.getAd_view_count() == 1) holder.ad_view_count.setText(object.getAd_view_count() + " ad");
        else holder.ad_view_count.setText(object.getAd_view_count() + " ads");

        // setBackground needs API 16, so older devices show no bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            holder.parent_layout.setBackground(getBackground(percentage_view_count_of_whole));
    }

    @Override
    public int getItemCount() {
        return objects != null ? objects.size() : 0;
    }

    public void setData(List<AppAds> data) {
        objects.clear();
        objects.addAll(data);
    }

    public void clear(){
        objects.clear();
    }

    /**
     * The shader is built in resize, so it uses the row's actual size each time the drawable is
     * laid out. Stops at 0, p, p and 1, with two fill colours followed by two transparent ones,
     * give a hard edge at p rather than a fade.
     */
    private PaintDrawable getBackground(float percentage) {

        PaintDrawable d = new PaintDrawable();
        d.setShape(new RectShape());
        d.setShaderFactory(new ShapeDrawable.ShaderFactory() {

            @Override
            public Shader resize(int width, int height) {
                Matrix m = new Matrix();
                // The -8 degree local rotation tilts that edge slightly.
                m.setRotate(-8);
                LinearGradient lg = new LinearGradient(0, 0, width, height, new int[]
                        { colorTransparent, colorTransparent, Color.TRANSPARENT,
                                Color.TRANSPARENT }, new float[] { 0,
                        percentage, percentage, 1 }, Shader.TileMode.CLAMP);
                lg.setLocalMatrix(m);
                return lg;
            }
        });

        return d;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView publisher_name, ad_position;
        RelativeLayout parent_layout;
        TextView ad_view_count;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);

            publisher_name = itemView.findViewById(R.id.name);
            ad_position = itemView.findViewById(R.id.position);
            ad_view_count = itemView.findViewById(R.id.view_count);
            TextView time_symbol = itemView.findViewById(R.id.time_symbol);
            ImageView icon = itemView.findViewById(R.id.icon);
            parent_layout = itemView.findViewById(R.id.parent_layout);
        }
    }




}
