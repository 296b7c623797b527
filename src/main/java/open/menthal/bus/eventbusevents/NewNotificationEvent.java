/*
 * Bus event carrying an event type and an increment value, both ints fixed at construction and
 * read only through getters.
 */
package open.menthal.bus.eventbusevents;

public class NewNotificationEvent extends BaseEvent {
    private int eventType;
    private int incrementValue;

    public NewNotificationEvent(int eventType, int incrementValue) {
        this.eventType = eventType;
        this.incrementValue = incrementValue;
    }

    public int getEventType() {
        return eventType;
    }

    public int getIncrementValue() {
        return incrementValue;
    }
}
