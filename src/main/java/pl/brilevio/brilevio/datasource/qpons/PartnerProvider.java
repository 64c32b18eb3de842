/*
 * Loads a page of one partner's coupons through PartnerQponsAsyncTask, keyed by the partnerId from
 * Config; a repeated download cancels the previous one through ProviderCommon.
 */
package pl.brilevio.brilevio.datasource.qpons;

import android.os.AsyncTask;

import java.io.Serializable;
import java.util.List;

import pl.brilevio.brilevio.async.PartnerQponsAsyncTask;
import pl.brilevio.brilevio.datasource.DataProvider;
import pl.brilevio.brilevio.datasource.Obtainer;
import pl.brilevio.brilevio.model.Qpon;

public class PartnerProvider implements DataProvider
{
	public static class Config implements Serializable
	{
		/**
		 * A String, unlike the int ids the other providers use.
		 */
		public String partnerId;
	}

	private Config _config;
	private ProviderCommon<Void, Void> _common = new ProviderCommon<Void, Void>(  );

	public void init( Serializable parameter )
	{
		_config = ( Config )parameter;
	}

	public void onDownload( Obtainer obtainer, int page, int size )
	{
		AsyncTask<Void, Void, List<Qpon>> async = new PartnerQponsAsyncTask( _common.getListener( ),
			_config.partnerId, page, size );
		// Set before execute so the result cannot arrive ahead of the obtainer binding.
		_common.setObtainer( obtainer, async );
		async.execute( );
	}

	public void onCancel( )
	{
		_common.onCancel( );
	}
}
