/*
 * Checked exception for an unavailable network connection, built with a default message or one the
 * caller supplies.
 */
package org.elledor.familystore.exceptions;

public class PDNetworkNotAvailableException extends Exception
{

	private static final long serialVersionUID = -3492069009479557958L;

	
	public PDNetworkNotAvailableException()
	{
		super( "Network Connection Not Available!" );
	}
	
	public PDNetworkNotAvailableException( String message )
	{
		super( message );
	}
}
