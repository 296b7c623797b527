/*
 * Same shape as StartTrackerEvent: one tracker name stored as given and read back by a getter.
 */
package open.menthal.bus.eventbusevents;

public class StopTrackerEvent extends BaseEvent {
    private String trackerName;

    public StopTrackerEvent(String trackerName) {
        this.trackerName = trackerName;
    }

    public String getTrackerName() {
        return trackerName;
    }
}
