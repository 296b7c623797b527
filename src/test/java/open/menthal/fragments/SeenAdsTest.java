package open.menthal.fragments;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import open.menthal.R;
import open.menthal.testing.Participant;
import open.menthal.testing.Phone;
import open.menthal.trackers.content.ContentHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SeenAdsTest {

    private final Phone phone = new Phone();

    {
        // Robolectric's framework clock starts in 1970 while the app's own code reads the real
        // time: the phone's clock is set to now, so that both agree on what today is
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    @Test
    public void theTimelineShowsTodaysAdsUnderTodayWithTheAppIconsAsMarkers() {
        join(true);
        installFacebookAndInstagram();
        open("Seen ads");
        assertTrue(phone.texts().contains(string(R.string.app_ads_no_data)));

        seeTheFeeds();
        phone.launch();
        phone.waitFor(Duration.ofSeconds(5));
        open("Seen ads");
        RecyclerView rows = phone.screen().findViewById(R.id.rv_top_ads);
        assertEquals(List.of("Today|Acme Shoes|Run faster|1", "|Acme Shoes|New colours|1", "|Bolt Bikes|Ride on|1"), timeline(rows));
    }

    @Test
    public void adViewsCountEachPublishersAdsInEveryRangeThatHoldsToday() {
        join(true);
        seeTheFeeds();
        open("Seen ads");
        phone.tap(string(R.string.ad_views));
        RecyclerView rows = phone.screen().findViewById(R.id.rv_ad_stats);
        String[] ranges = phone.app().getResources().getStringArray(R.array.granularity_array_daily);
        for (int range = 0; range < ranges.length; range++) {
            phone.screen().getActionBar().setSelectedNavigationItem(range);
            phone.waitFor(Duration.ofSeconds(1));
            assertTrue(phone.texts().contains(ranges[range]));
            if (range == 1) {
                assertTrue(phone.texts().contains(string(R.string.ad_stats_no_data)));
            } else {
                assertEquals(ranges[range], List.of("1.|Acme Shoes|2 ads", "2.|Bolt Bikes|1 ad"), adViews(rows));
            }
        }
    }

    @Test
    public void theSummaryCountsTheSameAds() {
        join(true);
        seeTheFeeds();
        open("Summary");
        assertEquals("3", ((TextView) phone.screen().findViewById(R.id.ad_view_summarynumber)).getText().toString());
        assertTrue(phone.texts().contains("You saw 3 ads in social media apps."));
    }

    @Test
    public void withTheServiceOffTheScreensSaySoAndThePromptOpensTheAccessibilitySettings() {
        join(false);
        Intent settings = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "com.android.settings.Settings$AccessibilitySettingsActivity";
        shadowOf(phone.app().getPackageManager()).addResolveInfoForIntent(settings, settingsApp);

        open("Seen ads");
        assertTrue(phone.texts().contains(phone.app().getText(R.string.dialog_accessibility_service_on).toString()));
        assertTrue(phone.texts().contains(string(R.string.app_ads_not_allowed)));
        lastStartedActivity();
        phone.tap(string(R.string.ok));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, lastStartedActivity().getAction());

        phone.tap(string(R.string.ad_views));
        assertTrue(phone.texts().contains(string(R.string.ad_stats_not_allowed)));
    }

    @Test
    public void theTabStripShowsThePageTitlesAndFollowsThePager() {
        join(true);
        open("Seen ads");
        ViewGroup tabs = (ViewGroup) ((ViewGroup) phone.screen().findViewById(R.id.tabs_timeline)).getChildAt(0);
        ViewPager pager = phone.screen().findViewById(R.id.pager_timeline);
        assertEquals(List.of(string(R.string.ads_timeline), string(R.string.ad_views)),
                List.of(((TextView) tabs.getChildAt(0)).getText().toString(), ((TextView) tabs.getChildAt(1)).getText().toString()));

        phone.tap(string(R.string.ad_views));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, phone.screen().getActionBar().getNavigationMode());
        assertTrue(tabs.getChildAt(1).getAlpha() > tabs.getChildAt(0).getAlpha());

        pager.setCurrentItem(0);
        phone.settle();
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, phone.screen().getActionBar().getNavigationMode());
        assertTrue(tabs.getChildAt(0).getAlpha() > tabs.getChildAt(1).getAlpha());
    }

    /**
     * Joins the study from the app's start; the settings then ask for the accessibility service,
     * and OK keeps content tracking on. With serviceOn the user turns the service on in the
     * system's settings. Ends on the drawer, as the app's icon tapped again does.
     */
    private void join(boolean serviceOn) {
        Participant.join(phone);
        phone.tap(string(R.string.ok));
        if (serviceOn) {
            Settings.Secure.putString(phone.app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    "open.menthal/open.menthal.trackers.content.ContentHandler");
        }
        phone.launch();
        phone.waitFor(Duration.ofSeconds(5));
    }

    private void installFacebookAndInstagram() {
        for (String app : new String[]{"com.facebook.katana", "com.instagram.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app;
            shadowOf(phone.app().getPackageManager()).installPackage(info);
            shadowOf(phone.app().getPackageManager()).setApplicationIcon(app, new ColorDrawable(0xff3b5998));
        }
    }

    /**
     * Facebook's feed (two ads of one publisher and a friend's post) and Instagram's (one ad) go
     * through the real service, each screen twice.
     */
    private void seeTheFeeds() {
        ContentHandler service = Robolectric.setupService(ContentHandler.class);
        for (int delivery = 0; delivery < 2; delivery++) {
            deliver(service, "com.facebook.katana", feed(post("Acme Shoes", "Sponsored", "Run faster"),
                    post("Jane Doe", "2 h", "Lovely day at the lake"), post("Acme Shoes", "Sponsored", "New colours")));
            deliver(service, "com.instagram.android", feed(post("Bolt Bikes", "Sponsored", "Ride on")));
        }
        phone.settle();
    }

    private static void deliver(ContentHandler service, String app, AccessibilityNodeInfo root) {
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName(app);
        service.onAccessibilityEvent(event);
    }

    private static AccessibilityNodeInfo feed(AccessibilityNodeInfo... posts) {
        return node(null, node(null, posts));
    }

    private static AccessibilityNodeInfo post(String... texts) {
        AccessibilityNodeInfo[] rows = new AccessibilityNodeInfo[texts.length];
        for (int i = 0; i < texts.length; i++) {
            rows[i] = node(texts[i]);
        }
        return node(null, rows);
    }

    private static AccessibilityNodeInfo node(String text, AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName(text == null ? "android.view.ViewGroup" : "android.widget.TextView");
        node.setText(text);
        for (AccessibilityNodeInfo child : children) {
            shadowOf(node).addChild(child);
        }
        return node;
    }

    /**
     * Opens a drawer entry as the user does: the drawer icon, then the entry's title.
     */
    private void open(String entry) {
        DrawerLayout drawer = phone.screen().findViewById(R.id.drawer_layout);
        phone.screen().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        slide(drawer);
        phone.tap(entry);
        slide(drawer);
        phone.waitFor(Duration.ofSeconds(1));
    }

    /**
     * Robolectric draws no frames, so the drawer's slide is moved on here as frames would.
     */
    private void slide(DrawerLayout drawer) {
        for (int frame = 0; frame < 10; frame++) {
            phone.waitFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    /**
     * Each row as header (when shown), publisher, ad text and the number of images its marker
     * draws (the app's icon).
     */
    private static List<String> timeline(RecyclerView rows) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            String header = row.findViewById(R.id.header_layout).getVisibility() == View.VISIBLE ? text(row, R.id.title_header) : "";
            shown.add(header + "|" + text(row, R.id.ad_publisher) + "|" + text(row, R.id.ad_content) + "|" + imagesDrawn(row.findViewById(R.id.view_timeline)));
        }
        return shown;
    }

    private static int imagesDrawn(View view) {
        int[] images = {0};
        view.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                images[0]++;
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                images[0]++;
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                images[0]++;
            }
        });
        return images[0];
    }

    private static List<String> adViews(RecyclerView rows) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            shown.add(text(row, R.id.position) + "|" + text(row, R.id.name) + "|" + text(row, R.id.view_count));
        }
        return shown;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String string(int id) {
        return phone.app().getString(id);
    }

    /**
     * The newest activity the app has started, also one of another app; takes it and all before.
     */
    private Intent lastStartedActivity() {
        ShadowActivity screen = shadowOf(phone.screen());
        Intent last = null;
        for (ShadowActivity.IntentForResult started; (started = screen.getNextStartedActivityForResult()) != null; ) {
            last = started.intent;
        }
        return last;
    }
}
