package open.menthal.models;

/**
 * One row of the events table: when it happened, its JSON data and its type.
 */
public class MenthalEvent {
    private long id;
    private long time;
    private String data;
    private int type;

    public MenthalEvent(long id, long time, String data, int type) {
        this.id = id;
        this.time = time;
        this.data = data;
        this.type = type;
    }

    public MenthalEvent(long time, String data, int type) {
        this(0, time, data, type);
    }

    /**
     * An event that happens now.
     */
    public MenthalEvent(String data, int type) {
        this(System.currentTimeMillis(), data, type);
    }

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getData() {
        return data;
    }

    public int getType() {
        return type;
    }
}
