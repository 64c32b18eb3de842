/*
 * Paged data source contract: init with settings, download pages into an obtainer, cancel.
 */
package pl.brilevio.brilevio.datasource;

import java.io.Serializable;

public interface DataProvider
{
	void init( Serializable parameter );
	void onDownload( Obtainer obtainer, int page, int size );
	void onCancel( );
}
