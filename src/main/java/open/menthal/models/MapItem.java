package open.menthal.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A mood placed on the map at a location fix. drawableId is the mood's drawable, 0 when none was
 * found.
 */
public class MapItem implements ClusterItem {

    private final LatLng position;
    private final Double mood;
    private final int drawableId;

    public MapItem(LatLng position, Double mood, int drawableId) {
        this.position = position;
        this.mood = mood;
        this.drawableId = drawableId;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    public Double getMood() {
        return mood;
    }

    public int getDrawableId() {
        return drawableId;
    }
}
