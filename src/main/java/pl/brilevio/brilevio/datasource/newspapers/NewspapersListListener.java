/*
 * Forwards a task's newspaper result or error to the current obtainer at most once, then clears
 * the reference so late or repeated callbacks are dropped.
 */
package pl.brilevio.brilevio.datasource.newspapers;

import java.util.List;

import pl.brilevio.brilevio.async.listeners.INewspapersListener;
import pl.brilevio.brilevio.datasource.NewspapersObtainer;
import pl.brilevio.brilevio.model.Newspaper;

public class NewspapersListListener implements INewspapersListener
{
	/**
	 * Set by ProviderCommon; null means no one is waiting.
	 */
	public NewspapersObtainer obtainer;

	@Override
	public void onNewspapersLoaded( List<Newspaper> newspapers )
	{
		if( obtainer != null )
		{
			obtainer.onLoaded( newspapers );
			obtainer = null;
		}
	}

	@Override
	public void onLoadError( int state )
	{
		if( obtainer != null )
		{
			// The incoming state is ignored; every failure is reported as CONNECTION_PROBLEMS.
			obtainer.onError( NewspapersObtainer.CONNECTION_PROBLEMS );
			obtainer = null;
		}
	}
}
