/*
 * Bus message wrapping an Android Location, set at construction and replaceable through
 * setLocation.
 */
package pl.brilevio.brilevio.bus.event;

import android.location.Location;

public class EventUpdateLocation {
    private Location _location;

    public Location getLocation() {
        return _location;
    }

    public void setLocation(Location location) {
        _location = location;
    }

    public EventUpdateLocation(Location location) {
        _location = location;
    }
}
