/*
 * Stand-in for Google Play services' Maps, which is drawn by the Play services host program on a
 * phone and does not exist here: a camera move made by CameraUpdateFactory for
 * GoogleMap.moveCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
