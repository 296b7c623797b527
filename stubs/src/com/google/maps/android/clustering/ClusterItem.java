/*
 * Stand-in for the map clustering utility that goes with Google Play services' Maps (whose own
 * stand-in is in com.google.android.gms.maps): an item a ClusterManager places on the map.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
