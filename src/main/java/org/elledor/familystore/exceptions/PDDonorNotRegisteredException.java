/*
 * Checked exception PDApi.getDonor throws when the locally stored donor lacks server ids or a long
 * enough guid.
 */
package org.elledor.familystore.exceptions;

public class PDDonorNotRegisteredException extends Exception
{

	private static final long serialVersionUID = 896688524282170331L;
	
	public PDDonorNotRegisteredException()
	{
		super( "Donor is not registered." );
	}
	
	public PDDonorNotRegisteredException( String message )
	{
		super( message );
	}
	
}
