/*
 * Pairs a map coordinate with a time and orders points by that time, earliest first, so a sorted
 * list follows a route in time order.
 */
package open.menthal.models;

import com.google.android.gms.maps.model.LatLng;

public class MapPoint implements Comparable<MapPoint> {

    private LatLng position;
    private long time;

    public MapPoint(LatLng position, long time) {
        this.position = position;
        this.time = time;
    }

    public LatLng getPosition() {
        return position;
    }

    public long getTime() {
        return time;
    }

    /**
     * Compares only time: points 100 and 250 give a negative result, and equal times give 0 even
     * when the positions differ.
     */
    @Override
    public int compareTo(MapPoint o) {
        Long lhs=new Long(time);
        Long rhs=new Long(o.getTime());
        return lhs.compareTo(rhs);
    }
}
