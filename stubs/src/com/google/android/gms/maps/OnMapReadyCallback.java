/*
 * Stand-in for Google Play services' Maps, which is drawn by the Play services host program on a
 * phone and does not exist here: told by MapView.getMapAsync when the map can be used.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
