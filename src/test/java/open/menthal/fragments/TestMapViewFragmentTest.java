package open.menthal.fragments;

import android.Manifest;
import android.content.Context;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import open.menthal.R;
import open.menthal.bus.eventbusevents.StartTrackerEvent;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.CachedEvent;
import open.menthal.models.MapItem;
import open.menthal.testing.Phone;
import open.menthal.utils.MurmurasPrefManager;
import open.menthal.utils.PreferencesNames;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TestMapViewFragmentTest {

    private static final String BONN = "50.7374 7.0982";
    private static final String COLOGNE = "50.9375 6.9603";
    private static final String DUESSELDORF = "51.2277 6.7735";
    private static final String ESSEN = "51.4556 7.0116";

    private final Phone phone = new Phone();

    @Test
    public void locationFixesAreMarkedAndTheCameraGoesToTheLastKeptOne() {
        participant(true);
        fix(30, BONN, "gps 10");
        fix(20, DUESSELDORF, "gps 80");
        fix(10, COLOGNE, "network 12");
        GoogleMap map = map(openMap());

        assertEquals(places(BONN, COLOGNE), positions(markers(map, 0)));
        assertEquals(latLng(COLOGNE), map.getCameraPosition().target);
        assertEquals(10, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void eachMoodIsMarkedWithItsDrawableAtTheFirstFixAfterIt() {
        participant(true);
        fix(60, BONN, "gps 10");
        mood(50, "1.0");
        mood(45, "4.5");
        fix(40, COLOGNE, "gps 10");
        fix(20, DUESSELDORF, "gps 10");
        mood(10, "3.0");
        List<Marker> moods = markers(map(openMap()), 1);

        assertEquals(Arrays.asList(latLng(COLOGNE), latLng(COLOGNE), latLng(DUESSELDORF)), positions(moods));
        for (Marker mood : moods) {
            assertNotNull(mood.getIcon());
        }
    }

    @Test
    public void aMoodBeforeTheFirstFixIsMarkedAtThatFix() {
        participant(true);
        mood(50, "2.0");
        fix(40, COLOGNE, "gps 10");
        fix(20, DUESSELDORF, "gps 10");

        assertEquals(Arrays.asList(latLng(COLOGNE)), positions(markers(map(openMap()), 1)));
    }

    @Test
    public void theCameraComingToRestReclustersLocationsAndMoods() {
        participant(true);
        fix(80, BONN, "gps 10");
        mood(70, "1.0");
        fix(60, COLOGNE, "gps 10");
        mood(50, "2.0");
        fix(40, DUESSELDORF, "gps 10");
        mood(30, "3.0");
        fix(20, ESSEN, "gps 10");
        GoogleMap map = map(openMap());
        assertEquals(4, markers(map, 0).size());
        assertEquals(3, markers(map, 1).size());

        // where a user's zoom out ends
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng(ESSEN), 2));
        assertEquals(1, markers(map, 0).size());
        assertEquals(1, markers(map, 1).size());
    }

    @Test
    public void withoutLocationAccessOkTurnsGeoTrackingOnAndAsksForIt() {
        participant(false);
        Trackers trackers = new Trackers();
        openMap();
        assertTrue(phone.texts().contains(phone.app().getString(R.string.dialog_permissions_track_location)));

        EventBus.getDefault().register(trackers);
        try {
            phone.tap(phone.app().getString(R.string.ok));
        } finally {
            EventBus.getDefault().unregister(trackers);
        }
        assertTrue(phone.app().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE)
                .getBoolean(PreferencesNames.getPreferenceTrackGeoLocation(), false));
        assertTrue(MurmurasPrefManager.getInstance().getBooleanDynamicKey(MurmurasPrefManager.getPreferenceTrackGeoLocation()).getOr(false));
        assertEquals(Arrays.asList("trackGeo"), trackers.started);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        Manifest.permission.ACTIVITY_RECOGNITION),
                Arrays.asList(shadowOf(phone.screen()).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void onlyFixesOfTheLast90DaysWithAProviderAndAnAccuracyOver1AndUnder51AreKept() {
        participant(true);
        fix(91 * 24 * 60, "51.5136 7.4653", "gps 10");
        fix(70, BONN, "gps 1.5");
        fix(60, DUESSELDORF, "no-provider 10");
        fix(50, ESSEN, "gps 1");
        fix(40, "50.7753 6.0839", "gps 51");
        fix(30, "51.9607", "gps 10");
        fix(20, "51.9607 7.6261", "gps");
        fix(10, COLOGNE, "network 50.9");
        GoogleMap map = map(openMap());

        assertEquals(places(BONN, COLOGNE), positions(markers(map, 0)));
        assertEquals(latLng(COLOGNE), map.getCameraPosition().target);
    }

    @Test
    public void withoutLocationsOrMoodsTheMapSaysSo() {
        participant(true);
        openMap();
        assertEquals(phone.app().getString(R.string.no_location_data), ShadowToast.getTextOfLatestToast());

        fix(10, BONN, "gps 10");
        phone.back();
        drawerTo("Map");
        assertEquals(phone.app().getString(R.string.no_mood_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMoodShowsTheDrawableOfItsValueRoundedToAHalfWithin5And45() throws ReflectiveOperationException {
        participant(true);
        fix(60, BONN, "gps 10");
        mood(50, "0.1");
        mood(49, "1.25");
        mood(48, "2.2");
        mood(47, "3.26");
        mood(46, "4.9");
        fix(10, COLOGNE, "gps 10");
        List<Integer> drawables = new ArrayList<>();
        for (Object item : (List<?>) field(field(openMap(), "mClusterManager"), "items")) {
            drawables.add(((MapItem) item).getDrawableId());
        }

        assertEquals(Arrays.asList(R.drawable.mood5, R.drawable.mood15, R.drawable.mood20, R.drawable.mood35,
                R.drawable.mood45), drawables);
    }

    /**
     * Hears which trackers the app asks to start.
     */
    public static class Trackers {
        final List<String> started = new ArrayList<>();

        @Subscribe
        public void on(StartTrackerEvent event) {
            started.add(event.getTrackerName());
        }
    }

    /**
     * A participant who has joined the study and accepted its terms.
     */
    private void participant(boolean locationAllowed) {
        phone.app().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE)
                .edit().putBoolean(PreferencesNames.getIsLoggedIn(), true).commit();
        MurmurasPrefManager.getInstance().getBooleanDynamicKey("eula_data_privacy_terms_accepted").put(true)
                .getStringDynamicKey("server_auth_access_token").put("token").apply();
        if (locationAllowed) {
            shadowOf(phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
    }

    /**
     * A location fix as the geo tracker records it.
     */
    private void fix(long minutesAgo, String latLng, String providerAccuracy) {
        cached(1077, minutesAgo, latLng, providerAccuracy);
    }

    /**
     * A mood as MoodActivity records it.
     */
    private void mood(long minutesAgo, String mood) {
        cached(1011, minutesAgo, mood, "");
    }

    private void cached(int type, long minutesAgo, String value, String descr) {
        DbRxJavaManipulator.getInstance().addCachedEventObservable(
                new CachedEvent(0, type, System.currentTimeMillis() - minutesAgo * 60_000, value, descr)).subscribe();
        phone.settle();
    }

    private TestMapViewFragment openMap() {
        phone.launch();
        phone.waitFor(Duration.ofSeconds(5));
        return drawerTo("Map");
    }

    private TestMapViewFragment drawerTo(String entry) {
        DrawerLayout drawer = phone.screen().findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        frames(drawer);
        phone.tap(entry);
        frames(drawer);
        return (TestMapViewFragment) ((FragmentActivity) phone.screen()).getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * The drawer slides as the screen's frames are drawn, which Robolectric does not do.
     */
    private void frames(DrawerLayout drawer) {
        for (int frame = 0; frame < 30; frame++) {
            phone.waitFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    private static GoogleMap map(TestMapViewFragment fragment) {
        try {
            return (GoogleMap) field(fragment, "googleMap");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The markers on the map at the given z-index: 0 for locations, 1 for moods.
     */
    private static List<Marker> markers(GoogleMap map, float zIndex) {
        List<Marker> markers = new ArrayList<>();
        try {
            for (Object marker : (List<?>) field(map, "markers")) {
                if (((Marker) marker).getZIndex() == zIndex) {
                    markers.add((Marker) marker);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return markers;
    }

    private static Object field(Object object, String name) throws ReflectiveOperationException {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private static List<LatLng> positions(List<Marker> markers) {
        List<LatLng> positions = new ArrayList<>();
        for (Marker marker : markers) {
            positions.add(marker.getPosition());
        }
        return positions;
    }

    private static List<LatLng> places(String... latLngs) {
        List<LatLng> places = new ArrayList<>();
        for (String latLng : latLngs) {
            places.add(latLng(latLng));
        }
        return places;
    }

    private static LatLng latLng(String latLng) {
        String[] parts = latLng.split(" ");
        return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
    }
}
