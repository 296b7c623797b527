package open.menthal.trackers.content;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.CachedEvent;
import open.menthal.models.FacebookWallRow;
import open.menthal.models.GenericFeedWallRow;
import open.menthal.models.InstagramWallRow;
import open.menthal.utils.PreferencesNames;
import open.menthal.utils.RxUtil;

import timber.log.Timber;

/**
 * The accessibility service behind content tracking: the user enables it in the system's
 * accessibility settings, and AccessibilityRunningChecker finds it there. While content tracking
 * is on, it reads the feed screens of Facebook and Instagram and stores each sponsored post seen
 * there once, as a cached event 66 whose value is the app's package and whose descr is the
 * publisher, a line break, then the ad text; AdDataParser reads them back.
 */
public class ContentHandler extends AccessibilityService {

    static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    static final String INSTAGRAM_PACKAGE = "com.instagram.android";
    /**
     * Text or description of the row that marks a post as an ad.
     */
    static final String SPONSORED = "Sponsored";

    /**
     * The rows of each post already stored, as the app's own row type: equal rows are the same row
     * seen again, so a post delivered again is not stored twice.
     */
    private final Set<List<Object>> recordedPosts = new HashSet<>();

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        int eventType = event.getEventType();
        if (eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED && eventType != AccessibilityEvent.TYPE_VIEW_SCROLLED)
            return;
        if (event.getPackageName() == null || !getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE)
                .getBoolean(PreferencesNames.getPreferenceTrackContent(), false))
            return;

        // The whole window keeps a row's depth the same from one event to the next; the event's
        // own node is the fallback.
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null)
            root = event.getSource();
        if (root == null)
            return;

        List<CachedEvent> ads = readAds(event.getPackageName().toString(), root);
        if (ads.size() > 0) {
            DbRxJavaManipulator.getInstance().addCachedEventsListObservable(ads)
                    .observeOn(Schedulers.io())
                    .subscribe((i) -> {
                    }, RxUtil::generalErrorHandler);
        }
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * Reads one screen of Facebook or Instagram (any other package gives nothing) into rows, in
     * tree order, and returns an event for each sponsored post not stored before. A row whose text
     * or description is "Sponsored" marks a post; the row just before it is the publisher and the
     * row just after it the ad text (each its text, or its description when it has no text). A
     * marker with no row before it is skipped; one with no row after it gets an empty ad text.
     */
    List<CachedEvent> readAds(String packageName, AccessibilityNodeInfo root) {
        List<CachedEvent> ads = new ArrayList<>();
        if (!FACEBOOK_PACKAGE.equals(packageName) && !INSTAGRAM_PACKAGE.equals(packageName))
            return ads;

        List<GenericFeedWallRow> rows = new ArrayList<>();
        addRows(root, 0, System.currentTimeMillis(), rows);

        for (int i = 1; i < rows.size(); i++) {
            GenericFeedWallRow marker = rows.get(i);
            if (!SPONSORED.equals(marker.getText()) && !SPONSORED.equals(marker.getDescription()))
                continue;

            List<GenericFeedWallRow> postRows = rows.subList(i - 1, Math.min(i + 2, rows.size()));
            if (recordedPosts.add(appRows(packageName, postRows))) {
                String publisher = label(rows.get(i - 1));
                String adText = i + 1 < rows.size() ? label(rows.get(i + 1)) : "";
                Timber.d("ad in %s from %s", packageName, publisher);
                ads.add(new CachedEvent(0, 66, marker.getTimestampSeen(), packageName, publisher + "\n" + adText));
            }
        }
        return ads;
    }

    /**
     * One row for each node with a text or a description, parents before children; the root is at
     * depth 0.
     */
    private static void addRows(AccessibilityNodeInfo node, int depth, long timeSeen, List<GenericFeedWallRow> rows) {
        String text = node.getText() == null ? null : node.getText().toString();
        String description = node.getContentDescription() == null ? null : node.getContentDescription().toString();
        if (!TextUtils.isEmpty(text) || !TextUtils.isEmpty(description)) {
            Rect bounds = new Rect();
            node.getBoundsInScreen(bounds);
            // The rows' equals needs a class name.
            String className = node.getClassName() == null ? "" : node.getClassName().toString();
            rows.add(new GenericFeedWallRow(timeSeen, depth, className, text, description, node.getViewIdResourceName(), bounds.toShortString()));
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null)
                addRows(child, depth + 1, timeSeen, rows);
        }
    }

    private static String label(GenericFeedWallRow row) {
        return TextUtils.isEmpty(row.getText()) ? row.getDescription() : row.getText();
    }

    /**
     * The post's rows as the app's own row type, so equal rows of the other app stay apart.
     */
    private static List<Object> appRows(String packageName, List<GenericFeedWallRow> postRows) {
        List<Object> appRows = new ArrayList<>();
        for (GenericFeedWallRow row : postRows) {
            if (FACEBOOK_PACKAGE.equals(packageName))
                appRows.add(new FacebookWallRow(row.getTimestampSeen(), row.getViewDepth(), row.getClassName(), row.getText(), row.getDescription(), row.getViewId(), row.getBoundsInScreen()));
            else
                appRows.add(new InstagramWallRow(row.getTimestampSeen(), row.getViewDepth(), row.getClassName(), row.getText(), row.getDescription(), row.getViewId(), row.getBoundsInScreen()));
        }
        return appRows;
    }
}
