/*
 * Single shared EventBus: the private constructor makes get() the only way to reach the instance.
 */
package pl.brilevio.brilevio.bus;

import de.greenrobot.event.EventBus;

public class GlobalEventBus extends EventBus {
    private static final GlobalEventBus _instance = new GlobalEventBus();

    public static GlobalEventBus get() {
        return _instance;
    }

    private GlobalEventBus() {
    }


}
