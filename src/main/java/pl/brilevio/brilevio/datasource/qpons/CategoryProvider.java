/*
 * Loads one page of coupons for a category through a CATEGORY-type QponsListAsyncTask, using the
 * category id and search flag from Config and the page and size from the caller. ProviderCommon
 * cancels any earlier request before the new task starts.
 */
package pl.brilevio.brilevio.datasource.qpons;

import android.os.AsyncTask;

import java.io.Serializable;
import java.util.List;

import pl.brilevio.brilevio.async.QponsListAsyncTask;
import pl.brilevio.brilevio.datasource.DataProvider;
import pl.brilevio.brilevio.datasource.Obtainer;
import pl.brilevio.brilevio.model.Qpon;
import pl.brilevio.brilevio.util.QponListType;

public class CategoryProvider implements DataProvider
{
	public static class Config implements Serializable
	{
		public int categoryId;
		// The advanced search's list: the coupons of the city chosen there.
		public boolean search;
	}

	private Config _config;
	private ProviderCommon<Void, Void> _common = new ProviderCommon<Void, Void>(  );

	public void init( Serializable parameter )
	{
		// The parameter must be a CategoryProvider.Config, or the cast throws.
		_config = (Config)parameter;
	}

	public void onDownload( Obtainer obtainer, int page, int size )
	{
		AsyncTask<Void, Void, List<Qpon>>
			async = new QponsListAsyncTask( _common.getListener( ), QponListType.CATEGORY,
			_config.categoryId, page, size, _config.search );
		// Must come before execute so the listener targets this obtainer and the old task is
		// already cancelled.
		_common.setObtainer( obtainer, async );
		async.execute( );
	}

	public void onCancel( )
	{
		_common.onCancel( );
	}
}
