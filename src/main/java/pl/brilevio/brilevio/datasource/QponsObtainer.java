/*
 * Callback that receives a loaded Qpon list, on top of Obtainer's error callback.
 */
package pl.brilevio.brilevio.datasource;

import java.util.List;

import pl.brilevio.brilevio.model.Qpon;

public interface QponsObtainer extends Obtainer
{
	void onLoaded( List<Qpon> qpons );
}
