/*
 * Base callback for data requests; failures arrive as integer codes such as CONNECTION_PROBLEMS.
 */
package pl.brilevio.brilevio.datasource;

public interface Obtainer
{
	final static int CONNECTION_PROBLEMS = 0x01;

	void onError( int errorType );
}
