/*
 * Error callback shared by listeners whose tasks report failure as an integer code.
 */
package pl.brilevio.brilevio.async.listeners;

public interface IBaseAsyncTaskListener {
	void onLoadError(int errorCode);
}
