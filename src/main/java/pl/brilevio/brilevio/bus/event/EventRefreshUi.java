/*
 * Empty bus message; subscribers react to its type, as it holds no fields.
 */
package pl.brilevio.brilevio.bus.event;

public class EventRefreshUi {
}
