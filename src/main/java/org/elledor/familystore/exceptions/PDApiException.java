/*
 * Checked exception PDApi throws when a server reply signals failure, carrying the server's
 * message when one is given.
 */
package org.elledor.familystore.exceptions;

public class PDApiException extends Exception
{

	private static final long serialVersionUID = 7592020484909269747L;
	
	public PDApiException()
	{
		super( "Api Returned Error Condition!" );
	}
	
	public PDApiException( String error )
	{
		super( error );
	}
	
}
