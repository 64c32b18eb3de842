/*
 * Callback for a single retrieved message; it has no error callback.
 */
package pl.brilevio.brilevio.async.listeners;

import pl.brilevio.brilevio.model.Message;

public interface IMessageBoxListener {
	void onMessageRetrived(Message message);
}
