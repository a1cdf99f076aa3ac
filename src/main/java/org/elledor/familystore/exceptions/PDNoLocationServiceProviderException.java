/*
 * Checked exception for lack of a location service provider; the no-argument form uses a fixed
 * default message.
 */
package org.elledor.familystore.exceptions;

public class PDNoLocationServiceProviderException extends Exception
{

	private static final long serialVersionUID = 688999316454391020L;

	
	public PDNoLocationServiceProviderException()
	{
		super( "Network Connection Not Available!" );
	}
	
	public PDNoLocationServiceProviderException( String message )
	{
		super( message );
	}
	
}
