package open.menthal.bus.eventbusevents;

/**
 * Carries no data; subscribers must reload limits themselves.
 */
public class NewLimitsEvent extends BaseEvent {
    /*
     * Empty event to signal that new limits have been set
     */
}
