/*
 * Stand-in for Google Play services' Maps, which is drawn by the Play services host program on a
 * phone and does not exist here: a marker placed on a map by GoogleMap.addMarker, which is the
 * only caller of the constructor.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> markers;
    private final View mapView;

    public Marker(MarkerOptions options, List<Marker> markers, View mapView) {
        this.options = options;
        this.markers = markers;
        this.mapView = mapView;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public float getZIndex() {
        return options.getZIndex();
    }

    /** Read by the MapView stand-in; null draws a dot. */
    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public void remove() {
        if (markers.remove(this)) mapView.invalidate();
    }
}
