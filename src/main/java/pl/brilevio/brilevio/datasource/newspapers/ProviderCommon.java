/*
 * Holds one in-flight newspaper task and the single listener that each of the provider's tasks
 * reports to. Registering a new request cancels the old one first, so only the latest obtainer
 * gets results.
 */
package pl.brilevio.brilevio.datasource.newspapers;

import android.os.AsyncTask;

import java.util.List;

import pl.brilevio.brilevio.datasource.NewspapersObtainer;
import pl.brilevio.brilevio.datasource.Obtainer;
import pl.brilevio.brilevio.model.Newspaper;

public class ProviderCommon<A, B>
{
	private AsyncTask<A, B, List<Newspaper>> _async;

	private NewspapersListListener
		_listener =
		new NewspapersListListener( );

	public void onCancel( )
	{
		if( _listener != null )
		{
			// Detaching comes first, so a result from the old task that is still on its way finds
			// no obtainer.
			_listener.obtainer = null;
		}

		if( _async != null )
		{
			_async.cancel( true );
			_async = null;
		}
	}

	public NewspapersListListener getListener( )
	{
		return _listener;
	}

	public void setObtainer( Obtainer obtainer, AsyncTask<A, B, List<Newspaper>> async )
	{
		onCancel( );
		_listener.obtainer = (NewspapersObtainer)obtainer;
		_async = async;
	}


}
