/*
 * Runs a paged coupon text search through SearchAsyncTask, with the query taken from the Config
 * set in init; ProviderCommon cancels any earlier search first.
 */
package pl.brilevio.brilevio.datasource.qpons;

import android.os.AsyncTask;

import java.io.Serializable;
import java.util.List;

import pl.brilevio.brilevio.async.SearchAsyncTask;
import pl.brilevio.brilevio.datasource.DataProvider;
import pl.brilevio.brilevio.datasource.Obtainer;
import pl.brilevio.brilevio.model.Qpon;

public class SearchQueryProvider implements DataProvider
{
	public static class Config implements Serializable
	{
		public String query;
	}

	private Config _config;
	/**
	 * String is the first type argument because the task receives the query through execute.
	 */
	private ProviderCommon<String, Void> _common = new ProviderCommon<String, Void>(  );

	public void init( Serializable parameter )
	{
		_config = (Config)parameter;
	}

	public void onDownload( Obtainer obtainer, int page, int size )
	{
		AsyncTask<String, Void, List<Qpon>>
			async = new SearchAsyncTask( _common.getListener( ), page, size );
		_common.setObtainer( obtainer, async );
		// The query goes in as the execute argument, not through the constructor; init must have
		// run, or _config is null here.
		async.execute( _config.query );
	}

	public void onCancel( )
	{
		_common.onCancel( );
	}
}
