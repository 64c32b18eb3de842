/*
 * Callback for a loaded Qpon list, plus the shared error callback.
 */
package pl.brilevio.brilevio.async.listeners;

import java.util.List;

import pl.brilevio.brilevio.model.Qpon;

public interface IQponsListListener extends IBaseAsyncTaskListener {
	void onQponsLoaded(List<Qpon> qpons);
}
