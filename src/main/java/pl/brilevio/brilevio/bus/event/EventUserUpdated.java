/*
 * Empty bus message; only its type carries meaning to subscribers.
 */
package pl.brilevio.brilevio.bus.event;

public class EventUserUpdated {
}
