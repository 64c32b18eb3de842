/*
 * Loads a page of coupons for a folder and category pair through FolderQponsAsyncTask, configured
 * by init and cancelled through ProviderCommon.
 */
package pl.brilevio.brilevio.datasource.qpons;

import java.io.Serializable;

import pl.brilevio.brilevio.async.FolderQponsAsyncTask;
import pl.brilevio.brilevio.datasource.DataProvider;
import pl.brilevio.brilevio.datasource.Obtainer;

public class FolderProvider implements DataProvider
{
	public static class Config implements Serializable
	{
		public int folderId;
		public int categoryId;
	}

	private Config _config;
	private ProviderCommon<Void, Void> _common = new ProviderCommon<Void, Void>(  );

	public void init( Serializable parameter )
	{
		_config = ( Config )parameter;
	}

	public void onDownload( Obtainer obtainer, int page, int size )
	{
		// Argument order differs from the other tasks: page comes before categoryId and size comes
		// last.
		FolderQponsAsyncTask async = new FolderQponsAsyncTask( _common.getListener( ),
			_config.folderId, page, _config.categoryId, size );
		_common.setObtainer( obtainer, async );
		async.execute( );
	}

	public void onCancel( )
	{
		_common.onCancel( );
	}
}
