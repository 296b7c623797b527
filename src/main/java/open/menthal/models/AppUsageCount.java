/*
 * Immutable usage tally that links an app id to a count and a duration at a timestamp, tagged with
 * an int source. Values are set once in the constructor and read through getters.
 */
package open.menthal.models;

public class AppUsageCount {

    private int source;
    private int duration;
    private long appId;
    private int count;
    private long timestamp;

    public AppUsageCount(int source, int duration, long appId, int count, long timestamp) {
        this.source = source;
        this.duration = duration;
        this.appId = appId;
        this.count = count;
        this.timestamp = timestamp;
    }

    public int getSource() {
        return source;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getAppId() {
        return appId;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Prints appId, duration, count and timestamp separated by spaces and omits source; for
     * example 7, 120, 3, 1000 gives "7 120 3 1000".
     */
    @Override
    public String toString() {
        return appId + " " + duration + " " + count + " " + timestamp;
    }

    public int getCount() {
        return count;
    }
}
