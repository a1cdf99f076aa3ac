package org.elledor.familystore.models;

import org.elledor.familystore.classes.PDModel;
import org.elledor.familystore.utils.PDLocal;

/**
 * Stored whole under the "settings" key. Setters return this, so a change can be chained into
 * save().
 */
public class PDAppSettings extends PDModel
{

	//app launch modes
	public static int APPLAUNCH_FIRST = 0;
	/**
	 * appLaunchMode holds one of these; a new settings object starts at APPLAUNCH_FIRST.
	 */
	public static int APPLAUNCH_NORMAL = 1;
	/**
	 * Default used when no settings are stored; updateDonor copies it onto every donor it sends.
	 */
	public int territoryId = 1;
	////////////////////////////////
	// * urls and protocol 
	////////////////////////////////
	public String serverProtocol;
	/**
	 * Starts null and is filled only from the UpdateDevice reply.
	 */
	public String serverUrl;
	/**
	 * These defaults apply until updateDevice saves the server's values.
	 */
	public String zipMasterServerUrl = "donations.example/apiservices/zipinfo";
	public String pickupServerUrl = "donations.example/apiservices/pickup/donategoods";
	public String schedulePickupUrl = "https://donations.example/Donate/Choose";
	public String dealDetailUrl = "https://dss.donations.example/donormobile/Deal";
	public String dealListingUrl = "https://dss.donations.example/donormobile/Deals";
	////////////////////////////////
	// * app launch mode
	////////////////////////////////
	public int appLaunchMode = APPLAUNCH_FIRST;

	public PDAppSettings()
	{
	}
	
	
	/**
	 * Setters change only this object; nothing is stored until save() is called.
	 */
	public PDAppSettings setAppLaunchMode( int mode )
	{
		this.appLaunchMode = mode;
		return this;
	}
	
	/**
	 * sets territory id
	 * @param tid
	 * @return
	 */
	public PDAppSettings setTerritory( int tid )
	{
		territoryId = tid;
		return this;
	}
	
	/**
	 * Sets server protocol
	 * @param _serverProtocol
	 * @return
	 */
	public PDAppSettings setServerProtocol( String _serverProtocol )
	{
		this.serverProtocol = _serverProtocol;
		return this;
	}
		
	/**
	 * Sets server url
	 * @param _serverUrl
	 * @return
	 */
	public PDAppSettings setServerUrl( String _serverUrl )
	{
		this.serverUrl = _serverUrl;
		return this;
	}
	
	/**
	 * Sets zip master server url
	 * @param _zipMasterServerUrl
	 * @return
	 */
	public PDAppSettings setZipMasterServerUrl( String _zipMasterServerUrl )
	{
		this.zipMasterServerUrl = _zipMasterServerUrl;
		return this;
	}
	
	/**
	 * Sets pickup server url
	 * @param _pickupServerUrl
	 * @return
	 */
	public PDAppSettings setPickupServerUrl( String _pickupServerUrl )
	{
		this.pickupServerUrl = _pickupServerUrl;
		return this;
	}
	
	/**
	 * schedule pickup url
	 * @param _schedulePickupUrl
	 * @return
	 */
	public PDAppSettings setSchedulePickupUrl( String _schedulePickupUrl )
	{
		this.schedulePickupUrl = _schedulePickupUrl;
		return this;
	}
	
	public PDAppSettings setDealDetailUrl( String _dealDetailUrl )
	{
		this.dealDetailUrl = _dealDetailUrl;
		return this;
	}

	public PDAppSettings setDealListingUrl( String _dealListingUrl )
	{
		this.dealListingUrl = _dealListingUrl;
		return this;
	}
	
	/**
	 * Save setting to local storage
	 */
	public void save()
	{
		// Replaces whatever settings were stored under the same key.
		PDLocal.put( "settings", this );
	}
}
