/*
 * Callback that receives a loaded newspaper list, on top of Obtainer's error callback.
 */
package pl.brilevio.brilevio.datasource;

import java.util.List;

import pl.brilevio.brilevio.model.Newspaper;

public interface NewspapersObtainer extends Obtainer
{
	void onLoaded( List<Newspaper> newspapers );
}
