package open.menthal.trackers;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import io.reactivex.schedulers.Schedulers;

import open.menthal.MenthalApplication;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.CachedEvent;
import open.menthal.utils.RxUtil;

import timber.log.Timber;

/**
 * Tracks location: fixes from the GPS and network providers become cached events 1077 with value
 * "lat lng" and descr "provider accuracy", as the map screen reads them. It only listens with the
 * fine location permission.
 */
public class GeoTracker implements Tracker, LocationListener {

    /**
     * At most one fix per provider every five minutes.
     */
    private static final long MIN_TIME = 5 * 60 * 1000;

    private final Context context;
    private boolean listening;

    GeoTracker(Context context) {
        this.context = context;
    }

    @Override
    public void start() {
        if (!MenthalApplication.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Timber.d("no location permission");
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Asking a provider the device lacks throws.
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME, 0, this);
                listening = true;
            }
        }
    }

    @Override
    public void stop() {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        listening = false;
    }

    @Override
    public boolean isRunning() {
        return listening;
    }

    @Override
    public void onLocationChanged(Location location) {
        CachedEvent cachedEvent = new CachedEvent(0, 1077, System.currentTimeMillis(),
                location.getLatitude() + " " + location.getLongitude(),
                location.getProvider() + " " + location.getAccuracy());
        DbRxJavaManipulator.getInstance().addCachedEventObservable(cachedEvent)
                .observeOn(Schedulers.io())
                .subscribe((i) -> {
                }, RxUtil::generalErrorHandler);
    }

    // Abstract in LocationListener before API 30, so they must exist for older devices.

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
