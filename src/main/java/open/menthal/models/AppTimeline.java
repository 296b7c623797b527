/*
 * Timeline entry that pairs a long time with an app package name, an app name and a timeline type
 * string. It is not Parcelable.
 */
package open.menthal.models;

/**
 * There are no setters, so fields change only through the constructors.
 */
public class AppTimeline {

    long time;
    String app_package_name;
    String app_name;
    String timeline_type;

    public AppTimeline(long time, int app_dur, String app_package_name, String app_name, String timeline_type) {
        this.time = time;
        this.app_package_name = app_package_name;
        this.app_name = app_name;
        this.timeline_type = timeline_type;
    }

    public AppTimeline(long time, String app_package_name, int time_diff, String timeline_type) {
        this.time = time;
        this.timeline_type = timeline_type;
    }

    public long getTime() {
        return time;
    }

    public String getApp_package_name() {
        return app_package_name;
    }

    public String getApp_name() {
        return app_name;
    }

    public String getTimeline_type() {
        return timeline_type;
    }
}
