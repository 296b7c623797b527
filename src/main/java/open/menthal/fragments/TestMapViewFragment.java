/*
 * Shows on a Google map where the device was over the last 90 days and, clustered over those
 * points, mood entries placed at the location fixes nearest in time. The fragment passes each
 * lifecycle call on to its embedded MapView. Only when the map is ready does it build two cluster
 * managers, check location permission and start two database queries whose results are handled on
 * the main thread. Location results fill mDataSet, and the mood handler places each mood by
 * searching that list, so moods handled while it is still empty are dropped. If location
 * permission is missing, a dialog turns on geo tracking, starts the tracking service and asks for
 * the permissions.
 */
package open.menthal.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import open.menthal.MenthalApplication;
import open.menthal.R;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.CachedEvent;
import open.menthal.models.LocationItem;
import open.menthal.models.MapItem;
import open.menthal.models.MapPoint;
import open.menthal.trackers.TrackingIntentService;
import open.menthal.utils.MurmurasPrefManager;
import open.menthal.utils.PreferencesNames;
import open.menthal.utils.RxUtil;
import open.menthal.view.helpers.LocationItemRenderer;
import open.menthal.view.helpers.MapItemRenderer;
import open.menthal.view.helpers.MultiOnCameraIdleListener;

public class TestMapViewFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Rounds to the nearest multiple of factor, e.g. 3.3 with factor 0.5 gives round(6.6) = 7,
     * then 7 * 0.5 = 3.5.
     */
    private static double roundTo(double number, double factor) {
        return Math.round(number/factor)*factor;
    }

    /**
     * Points are kept in the order the query returns them; the last one centres the camera, and
     * the mood search stops at the first point later than a mood.
     */
    private List<MapPoint> mDataSet = new ArrayList<>();
    private MapView mapView;
    /**
     * Holds mood items; it and the location manager below are created in onMapReady and are null
     * before then and after onDestroy.
     */
    private ClusterManager<MapItem> mClusterManager;
    private ClusterManager<LocationItem> mLocationClusterManager;
    private GoogleMap googleMap;
    /**
     * Holds both query subscriptions so onDestroy can cancel them together.
     */
    private CompositeDisposable compositeSubscription = new CompositeDisposable();
    private WeakReference<Activity> activityWeakReference;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_map, container, false);

        setHasOptionsMenu(true);

        // The map's own state is saved under "MapViewBundleKey", the same key onSaveInstanceState
        // writes.
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey");
        }
        mapView = rootView.findViewById(R.id.mapview);
        // MapView must get onCreate before getMapAsync, and every later lifecycle call is
        // forwarded to it below.
        mapView.onCreate (mapViewBundle);
        // onMapReady is the only place the queries start from, so nothing is loaded until the map
        // exists.
        mapView.getMapAsync(this);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Reuses a bundle already stored under the key, creating and attaching one only when it is
        // absent.
        Bundle mapViewBundle = outState.getBundle("MapViewBundleKey");
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle("MapViewBundleKey", mapViewBundle);
        }

        mapView.onSaveInstanceState (mapViewBundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Logs this screen as used, keyed by the fragment's canonical class name.
        MenthalApplication.recordMenthalUsage(this.getClass().getCanonicalName());
    }

    @Override
    public void onPause() {
        // The map is paused before the fragment itself, the reverse of onResume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The queries start only once the map is ready, so they are dropped when the fragment
        // goes, not when it pauses; no callback then finds the fields nulled below.
        if(compositeSubscription.size() > 0) compositeSubscription.clear();
        if (mDataSet != null) {
            mDataSet.clear();
            mDataSet = null;
        }
        if (mClusterManager != null) {
            mClusterManager.clearItems();
            mClusterManager = null;
        }
        if (mLocationClusterManager != null) {
            mLocationClusterManager.clearItems();
            mLocationClusterManager = null;
        }
        if(googleMap != null) {
            googleMap.stopAnimation();
            googleMap.clear();
            // The my-location layer can only be changed while fine location is granted; without it
            // a toast is shown and the layer is left alone.
            if (ContextCompat.checkSelfPermission(MenthalApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(MenthalApplication.getContext(), R.string.toast_permissions_track_location, Toast.LENGTH_LONG).show();
            } else googleMap.setMyLocationEnabled(false);
            googleMap.getUiSettings().setAllGesturesEnabled(false);
            googleMap = null;
        }
        // The MapView is destroyed only after the map has been cleared and released above.
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
        System.gc();
    }

    /**
     * Both queries use the same window, from 90 days before now up to now, and differ only in the
     * code passed; results from the first go to the location handler and from the second to the
     * mood handler. Errors go to RxUtil.generalErrorHandler.
     */
    private void queryData() {
        Calendar today = Calendar.getInstance();
        long todayMillis = today.getTimeInMillis();
        today.add(Calendar.DAY_OF_MONTH, -90);
        long priorMillis = today.getTimeInMillis();
        compositeSubscription.add(DbRxJavaManipulator.getInstance()
                .getCachedEventsWithTimeConstraintObservable(10, new String[]{String.valueOf(1077)},
                        priorMillis, todayMillis)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::useCachedEventsLocation, RxUtil::generalErrorHandler));
        compositeSubscription.add(DbRxJavaManipulator.getInstance()
                .getCachedEventsWithTimeConstraintObservable(10, new String[]{String.valueOf(1011)},
                        priorMillis, todayMillis)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::useCachedEventsMood, RxUtil::generalErrorHandler));
    }

    /**
     * Value must hold at least two space-separated numbers, read as latitude then longitude. Descr
     * needs at least two tokens: the first must not be "no-provider", and the second must parse to
     * a number strictly between 1 and 51. For example "gps 12" keeps the point, while "gps 1" and
     * "gps 51" drop it. Text that does not parse as a number makes Double.valueOf throw.
     */
    private void useCachedEventsLocation(List<CachedEvent> cachedEvents) {
        if (cachedEvents != null && cachedEvents.size() > 0) {
            for (CachedEvent ce:cachedEvents) {
                String[] latLng = ce.getValue().split(" ");
                String[] accProv = ce.getDescr().split(" ");
                if (latLng.length > 1 && accProv.length > 1 && !accProv[0].equalsIgnoreCase("no-provider")) {
                    if (Double.valueOf(accProv[1]) > 1 && Double.valueOf(accProv[1]) < 51)
                        mDataSet.add(new MapPoint(new LatLng(Double.valueOf(latLng[0]), Double.valueOf(latLng[1])), ce.getTime()));
                }
            }
            // googleMap is nulled in onDestroy, so a late result shows an error toast instead of
            // drawing.
            if(googleMap != null) configureLocationMap();
            else
                Toast.makeText(MenthalApplication.getContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
        } else {
            // A null or empty result leaves the map empty and only tells the user.
            Toast.makeText(MenthalApplication.getContext(), getString(R.string.no_location_data), Toast.LENGTH_LONG).show();
        }
    }

    private void useCachedEventsMood(List<CachedEvent> cachedEvents) {
        // With no location points there is nowhere to place a mood, so the whole result is skipped
        // without a message.
        if (mDataSet.size() < 1) return;
        int index = 0;
        List<MapItem> mapItemList = new ArrayList<>();
        if (cachedEvents != null && cachedEvents.size() > 0) {
            int moodNumber;
            Resources res = MenthalApplication.getContext().getResources();
            for (CachedEvent c:cachedEvents) {
                // Rounds the mood to the nearest 0.5, scales it by 10 and clamps it to 5..45 to
                // pick a drawable name. For example 3.3 gives 3.5, then 35 and "mood35"; 0.2 gives
                // 0, clamped to 5; 7 gives 70, clamped to 45.
                moodNumber = (int)(roundTo(Double.valueOf(c.getValue()), 0.5)*10);
                if(moodNumber > 45) moodNumber = 45;
                else if(moodNumber < 5) moodNumber = 5;

                // getIdentifier returns 0 when no drawable has that name.
                int drawableId = res.getIdentifier("mood" + String.valueOf(moodNumber), "drawable",
                        MenthalApplication.getContext().getPackageName());
                // The index starts again for each mood event, so moods logged between the same two
                // fixes land on the same point. It is increased before the first check, so it
                // starts at 0. It stops at the first location point
                // later than the mood time, or at the last point, whichever comes first. For
                // example, with points at times 10, 20 and 30 and a mood at 15, index stops at 1
                // (time 20), and a mood at 5 stops at 0. With only one point, index stays 0.
                index = -1;
                do {
                    index++;
                }
                while (index < mDataSet.size() - 1 && mDataSet.get(index).getTime() <= c.getTime());

                if (index < mDataSet.size()) {
                    // The item keeps the raw mood value; only the icon uses the rounded number.
                    mapItemList.add(new MapItem(mDataSet.get(index).getPosition(), Double.valueOf(c.getValue()), drawableId));
                }
            }
            // Clustering happens once, after every mood in the result has been placed.
            if(googleMap != null) configureMoodMap(mapItemList);
            else
                Toast.makeText(MenthalApplication.getContext(), getString(R.string.error), Toast.LENGTH_LONG).show();

        } else {
            Toast.makeText(MenthalApplication.getContext(), getString(R.string.no_mood_data), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored for the handlers, which check it before drawing since onDestroy sets it back to
        // null.
        this.googleMap = googleMap;
        activityWeakReference = new WeakReference<>(getActivity());

        mClusterManager = new ClusterManager<>(activityWeakReference.get(), googleMap);
        mLocationClusterManager = new ClusterManager<>(activityWeakReference.get(), googleMap);

        // multiple listeners setup
        MultiOnCameraIdleListener listener = new MultiOnCameraIdleListener();
        // A GoogleMap keeps a single camera-idle listener, so both cluster managers are put behind
        // one listener that passes each idle event to both.
        listener.add(mClusterManager);
        listener.add(mLocationClusterManager);
        googleMap.setOnCameraIdleListener(listener);

        // Each manager gets its own renderer, so mood items and location items are drawn
        // differently.
        MapItemRenderer mapItemRenderer = new MapItemRenderer(activityWeakReference.get(), googleMap, mClusterManager);
        mClusterManager.setRenderer(mapItemRenderer);
        LocationItemRenderer locationItemRenderer = new LocationItemRenderer(activityWeakReference.get(), googleMap, mLocationClusterManager);
        mLocationClusterManager.setRenderer(locationItemRenderer);

        boolean permissionsMissing = ContextCompat.checkSelfPermission(MenthalApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED;

        // permissionsMissing is true when fine location is missing. On Q and above it stays true
        // only if background location is also missing, so the dialog is shown only when both are
        // missing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            permissionsMissing = permissionsMissing & ContextCompat.checkSelfPermission(MenthalApplication.getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED;

        // When permission is missing the dialog is shown; otherwise the blue my-location layer is
        // turned on.
        if (permissionsMissing)
            showLocationDialog();
        else googleMap.setMyLocationEnabled(true);
        // Gestures are turned on here either way; onDestroy turns them off again.
        googleMap.getUiSettings().setAllGesturesEnabled(true);
        // Queries start last, once both cluster managers and their renderers exist for the results
        // to use.
        queryData();
    }

    private void configureMoodMap(List<MapItem> items) {
        // An empty list adds nothing and skips reclustering.
        if (items.size() > 0) {
            mClusterManager.addItems(items);
            mClusterManager.cluster();
        }
    }

    /**
     * Clusters every stored point and centres on the last one at zoom 10. If every event was
     * filtered out, mDataSet is empty and the camera goes to (0,0) at zoom 2, a view of the whole
     * world.
     */
    private void configureLocationMap() {
        LatLng recent = new LatLng(0,0);
        if (mDataSet.size() > 0) {
            recent = mDataSet.get(mDataSet.size() - 1).getPosition();

            List<LocationItem> items = new ArrayList<>();
            for (MapPoint item:mDataSet) {
                items.add(new LocationItem(item.getPosition().latitude, item.getPosition().longitude));
            }
            mLocationClusterManager.addItems(items);
            mLocationClusterManager.cluster();
            items.clear();
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(recent, 10));
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(recent, 2));
        }
    }

    /**
     * Shows a toast and a dialog. OK turns on tracking and asks for permissions, and Cancel closes
     * the dialog and changes nothing.
     */
    public void showLocationDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(R.string.dialog_permissions_track_location)
                .setTitle(R.string.settings_requirements);
        Toast.makeText(MenthalApplication.getContext(), R.string.toast_permissions_track_location, Toast.LENGTH_LONG).show();
        final SharedPreferences sharedPreferences = MenthalApplication.getContext()
                .getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The geo-tracking flag is written to both preference stores; activity tracking is
                // enabled in the second store only.
                sharedPreferences.edit().putBoolean(PreferencesNames.getPreferenceTrackGeoLocation(), true).apply();
                MurmurasPrefManager.getInstance().getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackGeoLocation()).put(true).apply();
                MurmurasPrefManager.getInstance().getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackActivity()).put(true).apply();
                // Starts geo tracking at once through the service's work queue, naming this screen
                // as the sender.
                Intent intent = new Intent(MenthalApplication.getContext(), TrackingIntentService.class);
                intent.putExtra("sender", "menthal/NewMyMapFragment");
                intent.putExtra("trackerName", "trackGeo");
                TrackingIntentService.enqueueWork(MenthalApplication.getContext(), intent);

                // The permission request follows the tracking switch, so tracking is on before the
                // user answers it.
                checkLocationPermission();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                // User cancels the dialog
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        ((TextView)alertDialog.findViewById(android.R.id.message))
                .setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void checkLocationPermission() {
        // Requests only when MenthalApplication.canMakeSmores() is true; otherwise nothing is
        // asked.
        if (MenthalApplication.canMakeSmores()) {
            ArrayList<String> permissions = new ArrayList<>();

            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

            // On Q and above, background location and activity recognition are requested together
            // with fine location.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                permissions.add(Manifest.permission.ACTIVITY_RECOGNITION);
            }

            // The code 11108 comes back with the permission result, so the answer can be matched
            // to this request.
            askForPermissionsTrigger(permissions, 11108);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    void askForPermissionsTrigger(ArrayList<String> permissions, int reqCode) {
        // An empty list sends no request.
        if (permissions.size()>0)
            TestMapViewFragment.this.requestPermissions(permissions.toArray(new String[0]), reqCode);
    }
}
