package open.menthal.view.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import open.menthal.models.AppAds;
import open.menthal.models.CachedEvent;

/**
 * Turns the cached events 66 that ContentHandler stores for each seen ad into AppAds for the ad
 * screens: the event's time is the ad's time, its value the app's package name, and its descr the
 * publisher, a line break, then the ad text.
 */
public class AdDataParser {

    private static AdDataParser instance;

    public static synchronized AdDataParser getInstance() {
        if (instance == null) {
            instance = new AdDataParser();
        }
        return instance;
    }

    /**
     * Keeps the ads seen in Facebook and Instagram, oldest first; other events are dropped.
     */
    public List<AppAds> filterOnlyFacebookAndInstagramAds(List<CachedEvent> cachedEvents) {
        List<CachedEvent> events = new ArrayList<>(cachedEvents);
        Collections.sort(events);

        List<AppAds> ads = new ArrayList<>();
        for (CachedEvent event : events) {
            String appName = getAppName(event.getValue());
            if (event.getEvent_type() == 66 && appName != null) {
                ads.add(parseAd(event, appName));
            }
        }
        return ads;
    }

    private AppAds parseAd(CachedEvent event, String appName) {
        AppAds ad = new AppAds();
        ad.setAd_time(event.getTime());
        ad.setApp_package_name(event.getValue());
        ad.setApp_name(appName);

        // The publisher is the first line; a descr without a line break is all publisher.
        String descr = event.getDescr();
        int lineBreak = descr.indexOf('\n');
        ad.setPublisher_name(lineBreak < 0 ? descr : descr.substring(0, lineBreak));
        ad.setAd_description(lineBreak < 0 ? "" : descr.substring(lineBreak + 1));
        return ad;
    }

    /**
     * Null for any package other than the two apps whose ads are read.
     */
    private String getAppName(String packageName) {
        if ("com.facebook.katana".equals(packageName))
            return "Facebook";
        if ("com.instagram.android".equals(packageName))
            return "Instagram";
        return null;
    }
}
