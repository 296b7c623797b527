package open.menthal.view.helpers;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import open.menthal.models.LocationItem;

/**
 * Draws location fixes with the default look: each fix as a plain marker, a cluster as a disc
 * with its count. They lie below the mood markers drawn by MapItemRenderer.
 */
public class LocationItemRenderer extends DefaultClusterRenderer<LocationItem> {

    public LocationItemRenderer(Context context, GoogleMap map, ClusterManager<LocationItem> clusterManager) {
        super(context, map, clusterManager);
    }
}
