/*
 * Stand-in for Google Play services' Maps, which is drawn by the Play services host program on a
 * phone and does not exist here: whether the user may move the map (drag to pan, pinch to zoom in
 * the MapView stand-in). Off until the app turns it on.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    boolean gesturesEnabled;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }
}
