/*
 * Declares an empty class with no fields or methods.
 */
package pl.brilevio.brilevio.datasource;

public class DataProviderHelper
{
}
