package open.menthal.models;

/**
 * A usage statistics event kept while its app session is put together.
 */
public class MurmurasUsageEvent {
    private String packageName;
    private long timestamp;
    private int eventType;

    public MurmurasUsageEvent(String packageName, long timestamp, int eventType) {
        this.packageName = packageName;
        this.timestamp = timestamp;
        this.eventType = eventType;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
