package open.menthal.trackers.content;

import android.content.Context;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

import open.menthal.R;
import open.menthal.models.CachedEvent;
import open.menthal.testing.Participant;
import open.menthal.testing.Phone;
import open.menthal.utils.PreferencesNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentHandlerTest {

    private static final String FACEBOOK = "com.facebook.katana";
    private static final String INSTAGRAM = "com.instagram.android";

    private final Phone phone = new Phone();
    private int nodes;

    @Test
    public void aJoinedUsersServiceStoresEachSponsoredPostOnceAsEvent66() {
        joinAndTurnOnTheService();
        ContentHandler service = Robolectric.setupService(ContentHandler.class);
        long before = System.currentTimeMillis();
        for (int delivery = 0; delivery < 2; delivery++) {
            deliver(service, FACEBOOK, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, feed(
                    post("Acme Shoes", "Sponsored", "Run faster"),
                    post("Jane Doe", "2 h", "Lovely day at the lake"),
                    post("Acme Shoes", "Sponsored", "New colours")));
            deliver(service, INSTAGRAM, AccessibilityEvent.TYPE_VIEW_SCROLLED, feed(
                    node("android.view.ViewGroup", null, null, text("Bolt Bikes"),
                            node("android.widget.TextView", null, "Sponsored"), node("android.widget.ImageView", null, "Ride on"))));
        }
        phone.settle();

        assertEquals(List.of(
                "0 " + FACEBOOK + " Acme Shoes\nRun faster",
                "0 " + FACEBOOK + " Acme Shoes\nNew colours",
                "0 " + INSTAGRAM + " Bolt Bikes\nRide on"), storedAds());
        for (List<String> row : Participant.query(phone, "SELECT time FROM cached_events WHERE event_type = 66")) {
            long time = Long.parseLong(row.get(0));
            assertTrue(time >= before && time <= System.currentTimeMillis());
        }
    }

    @Test
    public void theServiceReadsOnlyTheTwoAppsFeedsWhileContentTrackingIsOn() {
        joinAndTurnOnTheService();
        ContentHandler service = Robolectric.setupService(ContentHandler.class);
        deliver(service, FACEBOOK, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, feed(post("Acme Shoes", "Sponsored", "Run faster")));
        deliver(service, "com.twitter.android", AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, feed(post("Acme Shoes", "Sponsored", "Run faster")));
        phone.app().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE).edit()
                .putBoolean(PreferencesNames.getPreferenceTrackContent(), false).commit();
        deliver(service, FACEBOOK, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, feed(post("Acme Shoes", "Sponsored", "Run faster")));
        phone.settle();
        assertEquals(List.of(), storedAds());
    }

    @Test
    public void onlyARowReadingExactlySponsoredMakesItsPostAnAd() {
        ContentHandler service = Robolectric.setupService(ContentHandler.class);
        List<CachedEvent> ads = service.readAds(FACEBOOK, feed(
                post("Jane Doe", "2 h", "Lovely day at the lake"),
                post("Tom Roe", "Sponsored a run for charity", "Join us"),
                post("Acme Shoes", "Sponsored", "Run faster")));
        assertEquals(List.of("Acme Shoes\nRun faster"), descriptions(ads));
    }

    @Test
    public void thePostSeenAgainIsNotAnotherAdUnlessItsRowsDiffer() {
        ContentHandler service = Robolectric.setupService(ContentHandler.class);
        assertEquals(1, service.readAds(FACEBOOK, feed(post("Acme Shoes", "Sponsored", "Run faster"))).size());
        // seen again lower on the screen, later, its views with other ids: the same rows
        assertEquals(0, service.readAds(FACEBOOK, feed(post("Acme Shoes", "Sponsored", "Run faster"))).size());
        // the same rows in the other app, and one level deeper, are other rows
        assertEquals(1, service.readAds(INSTAGRAM, feed(post("Acme Shoes", "Sponsored", "Run faster"))).size());
        assertEquals(1, service.readAds(FACEBOOK, feed(node("android.view.ViewGroup", null, null,
                post("Acme Shoes", "Sponsored", "Run faster")))).size());
    }

    private void joinAndTurnOnTheService() {
        Participant.join(phone);
        // the settings ask for the accessibility service; OK keeps content tracking on, and the
        // user turns the service on in the system's settings
        phone.tap(phone.app().getString(R.string.ok));
        Settings.Secure.putString(phone.app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "open.menthal/open.menthal.trackers.content.ContentHandler");
    }

    private static void deliver(ContentHandler service, String packageName, int type, AccessibilityNodeInfo root) {
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
    }

    /**
     * A feed screen: a list of posts in the app's window.
     */
    private AccessibilityNodeInfo feed(AccessibilityNodeInfo... posts) {
        return node("android.widget.FrameLayout", null, null, node("androidx.recyclerview.widget.RecyclerView", null, null, posts));
    }

    private AccessibilityNodeInfo post(String publisher, String marker, String content) {
        return node("android.view.ViewGroup", null, null, text(publisher), text(marker), text(content));
    }

    private AccessibilityNodeInfo text(String text) {
        return node("android.widget.TextView", text, null);
    }

    /**
     * Each new node lies below the one made before it and has its own view id.
     */
    private AccessibilityNodeInfo node(String className, String text, String description, AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setBoundsInScreen(new Rect(0, nodes * 40, 320, nodes * 40 + 40));
        node.setViewIdResourceName("feed:id/view" + nodes++);
        node.setClassName(className);
        node.setText(text);
        node.setContentDescription(description);
        for (AccessibilityNodeInfo child : children) {
            shadowOf(node).addChild(child);
        }
        return node;
    }

    private static List<String> descriptions(List<CachedEvent> events) {
        List<String> descriptions = new ArrayList<>();
        for (CachedEvent event : events) {
            descriptions.add(event.getDescr());
        }
        return descriptions;
    }

    private List<String> storedAds() {
        List<String> ads = new ArrayList<>();
        for (List<String> row : Participant.query(phone, "SELECT source, value, descr FROM cached_events WHERE event_type = 66 ORDER BY id")) {
            ads.add(row.get(0) + " " + row.get(1) + " " + row.get(2));
        }
        return ads;
    }

}
