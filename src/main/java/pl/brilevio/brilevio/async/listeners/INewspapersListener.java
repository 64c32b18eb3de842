/*
 * Callback for a loaded newspaper list, plus the shared error callback.
 */
package pl.brilevio.brilevio.async.listeners;

import java.util.List;

import pl.brilevio.brilevio.model.Newspaper;

public interface INewspapersListener extends IBaseAsyncTaskListener {
	void onNewspapersLoaded(List<Newspaper> newspapers);
}
