/*
 * Bus event holding one tracker name, stored as given, including null, and read back only by a
 * getter.
 */
package open.menthal.bus.eventbusevents;

public class StartTrackerEvent extends BaseEvent {
    private String trackerName;

    public StartTrackerEvent(String trackerName) {
        this.trackerName = trackerName;
    }

    public String getTrackerName() {
        return trackerName;
    }
}
