/*
 * Describes one location returned by the server; PDApi fills it from Locations and Location
 * replies, and saveDonation reads its LocationId.
 */
package org.elledor.familystore.models;

import org.elledor.familystore.classes.PDModel;

public class PDLocation extends PDModel
{

	public String Phone;
	public String LocationId;
	public String ZipCode;
	public String City;
	public String Hours;
	public String Name;
	public String Address2;
	public String Address1;
	public double Latitude;
	public double Longitude;
	public String State;
	public String Email;
	
	
	public PDLocation()
	{
		super();
	}
	
}
