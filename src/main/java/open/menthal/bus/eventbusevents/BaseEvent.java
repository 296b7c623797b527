/*
 * Empty supertype that every bus event class here extends.
 */
package open.menthal.bus.eventbusevents;

public class BaseEvent {}
