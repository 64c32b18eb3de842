/*
 * Passes a coupon task's result or error to the waiting obtainer once, then forgets it, so
 * repeated or late callbacks do nothing.
 */
package pl.brilevio.brilevio.datasource.qpons;

import java.util.List;

import pl.brilevio.brilevio.async.listeners.IQponsListListener;
import pl.brilevio.brilevio.datasource.QponsObtainer;
import pl.brilevio.brilevio.model.Qpon;

public class QponsListListener implements IQponsListListener
{
	public QponsObtainer obtainer;

	@Override
	public void onQponsLoaded( List<Qpon> qpons )
	{
		if( obtainer != null )
		{
			obtainer.onLoaded( qpons );
			obtainer = null;
		}
	}

	@Override
	public void onLoadError( int errorState )
	{
		if( obtainer != null )
		{
			// errorState is dropped; every failure is reported as CONNECTION_PROBLEMS.
			obtainer.onError( QponsObtainer.CONNECTION_PROBLEMS );
			obtainer = null;
		}
	}
}
