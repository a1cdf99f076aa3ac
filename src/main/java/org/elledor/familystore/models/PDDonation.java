/*
 * Carries one donation record: PDApi fills lists of these from MyDonations replies via copy, and
 * saveDonation builds one for a dropoff and posts it.
 */
package org.elledor.familystore.models;

import org.elledor.familystore.classes.PDModel;

public class PDDonation extends PDModel
{
	
	public String Status;
	public String DonorGUID;
	public String EtaEnd;
	public String EtaStart;
	public String Territory;
	public String State;
	public String AddressLine2;
	public String AddressLine1;
	public String City;
	public String Zip;
	public String DonationId;
	public String Items;
	public int TerritoryId;
	/**
	 * An int here, while PDLocation.LocationId is a string that saveDonation parses.
	 */
	public int LocationId;
	public int DonorId;
	public String DonationDate;
	public String DonationType;
	public int ArcId;
	public String Instructions;
	
	public PDDonation()
	{
		super();
	}
	
}
