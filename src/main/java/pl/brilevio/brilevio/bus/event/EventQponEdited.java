/*
 * Bus message carrying an edited Qpon; the no-argument constructor leaves it null until setQpon is
 * called.
 */
package pl.brilevio.brilevio.bus.event;

import pl.brilevio.brilevio.model.Qpon;

public class EventQponEdited {
    private Qpon _qpon;

    public EventQponEdited() {
    }

    public EventQponEdited(Qpon qpon) {
        _qpon = qpon;
    }

    public Qpon getQpon() {
        return _qpon;
    }

    public void setQpon(Qpon qpon) {
        this._qpon = qpon;
    }
}
