/*
 * Loads one company's newspapers in the background through NewspapersAsyncTask, with the company
 * id taken from the Config passed to init. A ProviderCommon keeps the listener and the running
 * task, so each new download or onCancel first detaches the previous obtainer and cancels its
 * task.
 */
package pl.brilevio.brilevio.datasource.newspapers;

import android.os.AsyncTask;

import java.io.Serializable;
import java.util.List;

import pl.brilevio.brilevio.async.NewspapersAsyncTask;
import pl.brilevio.brilevio.datasource.DataProvider;
import pl.brilevio.brilevio.datasource.Obtainer;
import pl.brilevio.brilevio.model.Newspaper;
import pl.brilevio.brilevio.util.Constants;

public class CompanyProvider implements DataProvider
{
	public static class Config implements Serializable
	{
		/**
		 * Stays Constants.UNDEFINED until init replaces the whole default Config.
		 */
		public int companyId = Constants.UNDEFINED;
	}

	private ProviderCommon<Void, Void> _common = new ProviderCommon<Void, Void>();
	private Config _config = new Config( );

	public void init( Serializable parameter )
	{
		// The parameter must be a CompanyProvider.Config, or the cast throws ClassCastException.
		_config = (Config)parameter;
	}

	public void onDownload( Obtainer obtainer, int page, int size )
	{
		AsyncTask<Void, Void, List<Newspaper>>
			async = new NewspapersAsyncTask( _common.getListener( ), _config.companyId );

		// Registered before execute so the listener already targets this obtainer, and any earlier
		// task is cancelled first.
		_common.setObtainer( obtainer, async );
		async.execute( );
	}

	public void onCancel( )
	{
		_common.onCancel( );
	}
}
