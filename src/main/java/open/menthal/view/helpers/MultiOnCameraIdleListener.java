package open.menthal.view.helpers;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/**
 * A map takes a single camera-idle listener; this one passes each call on to every listener added,
 * in the order they were added.
 */
public class MultiOnCameraIdleListener implements GoogleMap.OnCameraIdleListener {

    private final List<GoogleMap.OnCameraIdleListener> listeners = new ArrayList<>();

    public void add(GoogleMap.OnCameraIdleListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onCameraIdle() {
        for (GoogleMap.OnCameraIdleListener listener : listeners) {
            listener.onCameraIdle();
        }
    }
}
