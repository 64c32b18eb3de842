/*
 * Fetches a page of coupons matching a text query through FilterQponsNewestAsyncTask, with the
 * query coming from the Config set in init.
 */
package pl.brilevio.brilevio.datasource.qpons;

import java.io.Serializable;

import pl.brilevio.brilevio.async.FilterQponsNewestAsyncTask;
import pl.brilevio.brilevio.datasource.DataProvider;
import pl.brilevio.brilevio.datasource.Obtainer;

public class FilterQueryProvider implements DataProvider
{
	public static class Config implements Serializable
	{
		public String query;
	}

	private Config _config;
	private ProviderCommon<Void, Void> _common = new ProviderCommon<Void, Void>(  );

	public void init( Serializable parameter )
	{
		_config = (Config)parameter;
	}

	public void onDownload( Obtainer obtainer, int page, int size )
	{
		// A new task is built on every call, because an AsyncTask instance can be executed only
		// once.
		FilterQponsNewestAsyncTask async = new FilterQponsNewestAsyncTask( _common.getListener( ),
			_config.query, page, size );
		_common.setObtainer( obtainer, async );
		async.execute( );
	}

	public void onCancel( )
	{
		_common.onCancel( );
	}
}
