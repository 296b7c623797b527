package open.menthal.view.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import open.menthal.models.MapItem;

import timber.log.Timber;

/**
 * Draws each mood as its mood drawable, 40 dp square, and keeps mood markers and mood clusters
 * above the location markers sharing the map. A mood without a drawable, or rendered without a
 * context, keeps the plain marker.
 */
public class MapItemRenderer extends DefaultClusterRenderer<MapItem> {

    private final Context context;
    private final SparseArray<BitmapDescriptor> icons = new SparseArray<>();

    public MapItemRenderer(Context context, GoogleMap map, ClusterManager<MapItem> clusterManager) {
        super(context, map, clusterManager);
        this.context = context;
    }

    @Override
    protected void onBeforeClusterItemRendered(MapItem item, MarkerOptions markerOptions) {
        markerOptions.zIndex(1);
        BitmapDescriptor icon = icons.get(item.getDrawableId());
        if (icon == null) {
            Drawable drawable = item.getDrawableId() == 0 || context == null ? null
                    : ContextCompat.getDrawable(context, item.getDrawableId());
            if (drawable == null) {
                Timber.w("No mood drawable for mood %s", item.getMood());
                return;
            }
            int size = Math.round(40 * context.getResources().getDisplayMetrics().density);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, size, size);
            drawable.draw(new Canvas(bitmap));
            icon = BitmapDescriptorFactory.fromBitmap(bitmap);
            icons.put(item.getDrawableId(), icon);
        }
        markerOptions.icon(icon);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<MapItem> cluster, MarkerOptions markerOptions) {
        super.onBeforeClusterRendered(cluster, markerOptions);
        markerOptions.zIndex(1);
    }
}
