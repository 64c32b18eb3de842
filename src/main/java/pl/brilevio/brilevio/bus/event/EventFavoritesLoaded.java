/*
 * Carries no data; its type alone is the bus message.
 */
package pl.brilevio.brilevio.bus.event;

public class EventFavoritesLoaded {
}
