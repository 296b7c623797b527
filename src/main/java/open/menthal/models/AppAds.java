/*
 * Mutable bean for one ad record: when it was seen, the package and name of the app showing it,
 * its description, its publisher and a view count. Unlike most models here it is not Parcelable,
 * so it cannot be put into an Intent directly.
 */
package open.menthal.models;

public class AppAds {

    long ad_time;
    String app_package_name;
    String app_name;
    String ad_description;
    String publisher_name;
    /**
     * Starts at 1, so a freshly built record already counts one view before any setter call.
     */
    int ad_view_count=1;


    public int getAd_view_count() {
        return ad_view_count;
    }

    public void setAd_view_count(int ad_view_count) {
        this.ad_view_count = ad_view_count;
    }


    public AppAds() { }


    public long getAd_time() {
        return ad_time;
    }

    public void setAd_time(long ad_time) {
        this.ad_time = ad_time;
    }

    public String getApp_package_name() {
        return app_package_name;
    }

    public void setApp_package_name(String app_package_name) {
        this.app_package_name = app_package_name;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getPublisher_name() {
        return publisher_name;
    }

    public void setPublisher_name(String publisher_name) {
        this.publisher_name = publisher_name;
    }

    public String getAd_description() {
        return ad_description;
    }

    public void setAd_description(String ad_description) {
        this.ad_description = ad_description;
    }
}
