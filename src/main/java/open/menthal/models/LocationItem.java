package open.menthal.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A location fix placed on the map, where nearby fixes are grouped into clusters.
 */
public class LocationItem implements ClusterItem {

    private final LatLng position;

    public LocationItem(double lat, double lng) {
        position = new LatLng(lat, lng);
    }

    @Override
    public LatLng getPosition() {
        return position;
    }
}
