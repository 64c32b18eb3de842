/*
 * Keeps one in-flight coupon task and the single QponsListListener that each task is given.
 * Registering a new task cancels the old one and detaches its obtainer, so results reach only the
 * newest caller.
 */
package pl.brilevio.brilevio.datasource.qpons;

import android.os.AsyncTask;

import java.util.List;

import pl.brilevio.brilevio.datasource.Obtainer;
import pl.brilevio.brilevio.datasource.QponsObtainer;
import pl.brilevio.brilevio.model.Qpon;

public class ProviderCommon<A, B>
{
	private AsyncTask<A, B, List<Qpon>> _async;

	private QponsListListener
		_listener =
		new QponsListListener( );

	public void onCancel( )
	{
		if( _listener != null )
		{
			_listener.obtainer = null;
		}

		if( _async != null )
		{
			// cancel(true) may interrupt the worker thread, and AsyncTask does not run
			// onPostExecute once a task is cancelled.
			_async.cancel( true );
			_async = null;
		}
	}

	public QponsListListener getListener( )
	{
		return _listener;
	}

	public void setObtainer( Obtainer obtainer, AsyncTask<A, B, List<Qpon>> async )
	{
		onCancel( );
		// The obtainer must be a QponsObtainer, or this cast throws.
		_listener.obtainer = (QponsObtainer)obtainer;
		_async = async;
	}


}
