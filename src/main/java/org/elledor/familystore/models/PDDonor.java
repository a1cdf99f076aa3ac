package org.elledor.familystore.models;

import org.elledor.familystore.classes.PDModel;
import org.elledor.familystore.utils.PDLocal;

/**
 * Donor Data Model
 */
public class PDDonor extends PDModel
{
	
	public String DayExtension;
	public String OtherInfo;
	public String HomeExtension;
	public String DayPhone;
	public int InServiceArea;
	public String CrossStreet;
	public String DonorGuid;
	public int PrivacySettings;
	public String HomePhone;
	public double Latitude;
	public double Longitude;
	public String Email;
	public String LastName;
	public String LocationType;
	public String State;
	public String AddressLine2;
	public String AddressLine1;
	public String City;
	public String Zip;
	public int TerritoryId;
	public int DonorId;
	public int ArcId;
	/**
	 * Cleared before each update, then replaced with the server's reply.
	 */
	public String NoServiceMessage;
	public String FirstName;
	
	public PDDonor()
	{
		super();
	}
	
	public void saveLocal() throws Exception
	{
		PDLocal.put( "donor", this );
	}
	
	/**
	 * Saves in this order:
	 *  - local device
	 *  - server-side, then stores the ids and service area
	 *    returned by the server locally
	 *  - the device model with the donor guid
	 * @throws Exception
	 */
	public void save() throws Exception
	{
		// Stored before the request, so local edits survive a failed server call.
		saveLocal();
		//send request to server-side
		PDDonor results = PDApi.instance().updateDonor( this );
		// Only the ids, guid and service-area fields come back; the rest keep their local values.
		this.DonorGuid = results.DonorGuid;
		this.TerritoryId = results.TerritoryId;
		this.ArcId = results.ArcId;
		this.DonorId = results.DonorId;
		this.InServiceArea = results.InServiceArea;
		this.NoServiceMessage = results.NoServiceMessage;
		saveLocal();
		//save device model
		PDDevice device = PDRepo.instance().getDevice();
		device.DonorGuid = this.DonorGuid;
		device.save();
	}
	
	/**
	 * returns true if not null and greater than 10 characters,
	 *  otherwise false
	 * @return boolean
	 */
	public boolean isRegistered()
	{
		// Same ten-character rule as PDApi.getDonor and PDDevice.save.
		return this.DonorGuid != null && this.DonorGuid.trim().length() > 10;
	}
	
	public boolean isInServeArea()
	{
		// Only the value 1 counts as in the service area.
		return this.InServiceArea == 1;
	}
}
