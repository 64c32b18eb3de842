/*
 * Serves newspapers already held in memory, optionally narrowed to those whose company name
 * contains the query, ignoring case. The result is delivered synchronously inside onDownload, so
 * page and size are ignored and onCancel has nothing to stop. init must run first, because
 * onDownload reads the Config it stores.
 */
package pl.brilevio.brilevio.datasource.newspapers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pl.brilevio.brilevio.datasource.DataProvider;
import pl.brilevio.brilevio.datasource.NewspapersObtainer;
import pl.brilevio.brilevio.datasource.Obtainer;
import pl.brilevio.brilevio.model.Newspaper;

public class FiltredProvider implements DataProvider
{
	public static class Config implements Serializable
	{
		public ArrayList<Newspaper> newspapers = new ArrayList<Newspaper>( );
		public String query;
	}

	private Config _config;

	public void init( Serializable parameter )
	{
		_config = (Config)parameter;
	}

	public void onDownload( Obtainer obtainer, int page, int size )
	{
		// The obtainer must be a NewspapersObtainer, or this cast throws.
		NewspapersObtainer newspapersObtainer = (NewspapersObtainer)obtainer;
		// A null or empty query hands back the config's own list, unfiltered and not copied.
		if( _config.query != null && !_config.query.isEmpty( ) )
		{
			newspapersObtainer.onLoaded( getFilteredResults( _config.newspapers, _config.query
				.toLowerCase( ) ) );
		} else
		{
			newspapersObtainer.onLoaded( _config.newspapers );
		}
	}

	/**
	 * Case-insensitive substring match on the company name; the caller has already lowercased the
	 * constraint, so query "Daily" becomes "daily" and matches company "The Daily Post". Returns a
	 * new list in input order.
	 */
	private List<Newspaper> getFilteredResults( ArrayList<Newspaper> newspapers, String constraint )
	{
		ArrayList<Newspaper> filteredList = new ArrayList<Newspaper>( );

		for( Newspaper newspaper : newspapers )
		{
			if( newspaper.getCompany( ).getName( ).toLowerCase( ).contains( constraint ) )
			{
				filteredList.add( newspaper );
			}
		}

		return filteredList;
	}

	public void onCancel( )
	{
	}
}
