/*
 * Wraps each server call in one method that gathers parameters, builds the request and turns the
 * reply into models. Most calls read the donor, device or settings that PDRepo loads from local
 * storage, send them through the PDHttp singleton, and turn each object in the reply's RetVal into
 * a model via copy. updateDevice also writes the server URLs it receives into app settings, so it
 * shapes later requests. The shared instance and its currentLocation field are the only state;
 * getDeals reads currentLocation to decide whether coordinates go with the request.
 */
package org.elledor.familystore.models;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.elledor.familystore.exceptions.PDApiException;
import org.elledor.familystore.exceptions.PDDonorNotRegisteredException;
import org.elledor.familystore.utils.PDHttp;

/**
 * An interface to the server api.
 *
 */
public class PDApi
{

	/**
	 * Created on the first call to instance(); every caller then shares the same object and its
	 * currentLocation.
	 */
	private static PDApi instance = null;
	/**
	 * Public and set by callers; while null, getDeals sends no latitude or longitude.
	 */
	public Location currentLocation = null;
	
	public static PDApi instance()
	{
		if ( instance == null )
			instance = new PDApi();
		return instance;
	}
	
	/**
	 * Retrieves donor using donorid, donorguid, arcid, and territoryid 
	 * 
	 * @return PDDonor
	 * @throws PDDonorNotRegisteredException
	 * @throws Exception
	 */
	public PDDonor getDonor() throws Exception
	{
		PDDonor donor = PDRepo.instance().getDonor();
		// Rejects a donor the server has not yet assigned ids to: a zero ArcId or DonorId, or a
		// guid of 10 characters or fewer, all fail before any request is made.
		if ( donor.ArcId == 0 || donor.DonorId == 0 || donor.DonorGuid.length() <= 10 )
			throw new PDDonorNotRegisteredException();
		Hashtable<String,String> params = new Hashtable<String, String>();
		params.put( "arcid", String.valueOf( donor.ArcId ) );
		params.put( "territoryId", String.valueOf( donor.TerritoryId ) );
		params.put( "donorid", String.valueOf( donor.DonorId ) );
		params.put( "donorguid", donor.DonorGuid );
		JSONObject obj = PDHttp.instance().getJson( "MobileDonor", params );
		// Success is compared as the string "false"; when ErrorMessage is present it becomes the
		// exception message, otherwise the default one is used.
		if ( obj.getString( "Success" ).equals( "false" ) )
		{
			if ( obj.has( "ErrorMessage" ) )
				throw new PDApiException( obj.getString( "ErrorMessage" ) );
			else
				throw new PDApiException();
			
		}
		return (PDDonor) new PDDonor().copy( obj.getJSONObject( "RetVal" ) );
	}
	
	/**
	 * Sends the donor to the server, using the territory from the app settings,
	 *  and returns the donor the server sent back
	 * 
	 * @param donor
	 * @return PDDonor
	 * @throws Exception
	 */
	public PDDonor updateDonor( PDDonor donor ) throws Exception
	{
		// Blanked before posting; PDDonor.save later overwrites it with the value from the
		// server's reply.
		donor.NoServiceMessage = "";
		PDHttp.instance().forceApiPathBuild();
		// The territory from app settings replaces whatever territory the donor carried.
		donor.TerritoryId = PDRepo.instance().getAppSettings().territoryId;
		JSONObject obj = PDHttp.instance().postData( "UpdateMobileDonor", donor.toParamString() );
		// Only a null reply is treated as failure here; the Success flag is not checked, and the
		// whole reply, not RetVal, is copied into the result.
		if ( obj == null )
			throw new PDApiException();
		PDDonor resultDonor = new PDDonor();
		resultDonor.copy( obj );
		return resultDonor;
	}
	
	
	
	/**
	 * Updates device model and stores the settings returned by the server
	 * @param device
	 * @return
	 * @throws Exception
	 */
	public PDDevice updateDevice( PDDevice device ) throws Exception
	{
		// The reply must hold a "device" object and a "settings" object with all seven keys read
		// below; a missing key makes org.json throw a JSONException partway through.
		JSONObject obj = PDHttp.instance().postData( "UpdateDevice", device.toParamString() );
		PDDevice resultDevice = new PDDevice();
		resultDevice.copy( obj.getJSONObject( "device" ) );
		// Each line reads settings again through PDRepo, sets one server value and saves it at
		// once.
		PDRepo.instance().getAppSettings().setServerProtocol( obj.getJSONObject( "settings" ).getString( "serverProtocol" ) ).save();
		PDRepo.instance().getAppSettings().setServerUrl( obj.getJSONObject( "settings" ).getString( "serverUrl" ) ).save();
		PDRepo.instance().getAppSettings().setZipMasterServerUrl( obj.getJSONObject( "settings" ).getString( "zipMasterServerUrl" ) ).save();
		PDRepo.instance().getAppSettings().setPickupServerUrl( obj.getJSONObject( "settings" ).getString( "pickupServerUrl" ) ).save();
		PDRepo.instance().getAppSettings().setSchedulePickupUrl( obj.getJSONObject( "settings" ).getString( "schedulePickupUrl" ) ).save();
		PDRepo.instance().getAppSettings().setDealDetailUrl( obj.getJSONObject( "settings" ).getString( "dealDetailUrl" ) ).save();
		PDRepo.instance().getAppSettings().setDealListingUrl( obj.getJSONObject( "settings" ).getString( "dealListingUrl" ) ).save();
		return resultDevice;
	}
	
	/**
	 * Get new messages
	 * @return
	 * @throws Exception
	 */
	public List<PDMessage> getNewMessages() throws Exception
	{
		PDDevice device = PDRepo.instance().getDevice();
		// A null, empty or whitespace-only DeviceId, such as "  ", fails here before any request.
		if ( device.DeviceId == null || device.DeviceId.trim().length() == 0 )
			throw new Exception ( "Device.DeviceID is required!" );
		// Unlike the Hashtable calls, this passes its parameter as a ready-made query string.
		JSONArray data = PDHttp.instance().getJson( "NewMessages", "deviceid=" + device.DeviceId ).getJSONArray( "RetVal" );
		List<PDMessage> messages = new ArrayList<PDMessage>();
		// Each RetVal element becomes one PDMessage in server order; an empty array gives an empty
		// list.
		for ( int i = 0; i < data.length(); i++ )
			messages.add( (PDMessage) new PDMessage().copy( data.getJSONObject( i ) ) );
		return messages;
	}
	
	/**
	 * Acknowledge messages by guid
	 * @param guids
	 * @return
	 */
	public boolean AcknowledgeMessages( List<String> guids )
	{
		// Errors are logged and reported as false rather than thrown; the postData reply is not
		// inspected, so true only means nothing threw.
		try
		{
			String params = "ids=";
			// Joins the guids with ';' and no trailing separator, so ["a","b","c"] gives
			// "ids=a;b;c" and an empty list gives just "ids=".
			for ( int cnt = 0; cnt < guids.size(); cnt++ )
				params += guids.get( cnt ) + ( cnt < guids.size() -1 ? ";" : "" );
			PDHttp.instance().postData( "AcknowledgeMessages", params );
			return true;
		}
		catch ( Exception e )
		{
			PDRepo.instance().logException( "PDApi.AcknowledgeMessages", e );
			return false;
		}
	}
	
	
	/**
	 * Gets a list of locations given a set of geolocation coordinates
	 *  and a search radius. Uses 50000 when no radius is given
	 * @param coords
	 * @return List<PDLocation>
	 * @throws Exception
	 */
	public List<PDLocation> getLocations( LatLng coords, String radius ) throws Exception
	{
		Log.v( "Repository.getLocations", "ok" );
		Hashtable<String,String> params = new Hashtable<String, String>();
		params.put( "latitude", String.valueOf( coords.latitude ) );
		params.put( "longitude", String.valueOf( coords.longitude ) );
		// A null radius is replaced by the string "50000".
		params.put( "radius", radius == null ? "50000" : radius );
		JSONObject results = PDHttp.instance().getJson( "Locations", params );
		// A failed search throws without any server message, unlike getDonor.
		if ( results.getString( "Success" ).equals( "false" ) )
			throw new PDApiException();
		JSONArray data = results.getJSONArray( "RetVal" );
		PDRepo.instance().log( "PDApi.getLocations data from api", data.toString() );
		List<PDLocation> locations = new ArrayList<PDLocation>();
		for ( int i = 0; i < data.length(); i++ )
			locations.add( (PDLocation) new PDLocation().copy( data.getJSONObject( i ) ) );
		return locations;
	}
	
	/**
	 * Converts an Android Location into LatLng and delegates to the main overload.
	 */
	public List<PDLocation> getLocations( Location location, String radius ) throws Exception 
	{
		return getLocations( new LatLng( location.getLatitude(), location.getLongitude() ), radius );
	}
	
	/**
	 * Same conversion with a null radius, so the default radius applies.
	 */
	public List<PDLocation> getLocations( Location location ) throws Exception
	{
		return getLocations( new LatLng( location.getLatitude(), location.getLongitude() ), null );
	}
	
	/**
	 * Delegates with a null radius, so the default radius applies.
	 */
	public List<PDLocation> getLocations( LatLng coords ) throws Exception
	{
		return getLocations( coords, null );
	}
	
	/**
	 * Gets detailed information on a single location
	 * @return PDLocation
	 * @throws Exception
	 */
	public PDLocation getLocation( String locationId, int territoryId ) throws Exception
	{
		// Both ids go into a raw query string, and the territory key is spelled "territoryId" here
		// while other calls use "territoryid".
		JSONObject data = PDHttp.instance().getJson( "Location", "locationid=" + locationId + "&territoryId=" + String.valueOf( territoryId ) ).getJSONObject( "RetVal" );
		PDRepo.instance().log( "PDApi.getLocation", data.toString() );
		PDLocation location = new PDLocation();
		location.copy( data );
		return location;
	}
	
	/**
	 * Gets a list of donations for the current user
	 * @return List<PDDonation>
	 * @throws JSONException
	 * @throws Exception
	 */
	public List<PDDonation> getMyDonations() throws JSONException, Exception
	{
		Log.v( "Repository.getDonations", "ok" );
		// Uses the locally stored donor's guid without the registration check that getDonor
		// performs.
		String params = "donorguid=" + PDRepo.instance().getDonor().DonorGuid;
		JSONArray data = PDHttp.instance().getJson( "MyDonations", params ).getJSONArray( "RetVal" );
		PDRepo.instance().log( "PDApi.getDonations data from api", data.toString() );
		List<PDDonation> donations = new ArrayList<PDDonation>();
		for ( int i = 0; i < data.length(); i++ )
			donations.add( (PDDonation) new PDDonation().copy( data.getJSONObject( i ) ) );
		return donations;
	}
	
	/**
	 * Gets a list of deals for the current user, near the current location if known
	 * @return List<PDDeal>
	 * @throws Exception
	 */
	public List<PDDeal> getDeals() throws Exception
	{
		Log.v( "Repository.getDeals", "ok" );
		PDDonor donor = PDRepo.instance().getDonor();
		
		Hashtable<String,String> params = new Hashtable<String,String>();
		params.put( "territoryid", String.valueOf( donor.TerritoryId ) );
		params.put( "arcid", String.valueOf( donor.ArcId ) );
		params.put( "donorid", String.valueOf( donor.DonorId ) );
		params.put( "donorguid", donor.DonorGuid );
		// Both branches send the same request and parse the reply the same way; the only
		// difference is that latitude and longitude are added when a location is known.
		if ( currentLocation != null )
		{
			params.put( "latitude", String.valueOf( currentLocation.getLatitude() ) );
			params.put( "longitude", String.valueOf( currentLocation.getLongitude() ) );
			JSONArray data = PDHttp.instance().getJson( "Deals", params ).getJSONArray( "RetVal" );
			PDRepo.instance().log( "PDApi.getDeals data from api", data.toString() );
			List<PDDeal> deals = new ArrayList<PDDeal>();
			for ( int i = 0; i < data.length(); i++ )
				deals.add( (PDDeal) new PDDeal().copy( data.getJSONObject( i ) ) );
			return deals;
		}
		else
		{
			JSONArray data = PDHttp.instance().getJson( "Deals", params ).getJSONArray( "RetVal" );
			PDRepo.instance().log( "PDApi.getDeals data from api", data.toString() );
			List<PDDeal> deals = new ArrayList<PDDeal>();
			for ( int i = 0; i < data.length(); i++ )
				deals.add( (PDDeal) new PDDeal().copy( data.getJSONObject( i ) ) );
			return deals;
		}
	}
	
	/**
	 * Cancel a ticket
	 * @param donationId
	 * @return boolean
	 * @throws JSONException
	 * @throws Exception
	 */
	public boolean cancelTicket( String donationId, int territoryId, int arcId ) throws JSONException, Exception
	{
		Hashtable<String,String> params = new Hashtable<String, String>();
		// The territory id is multiplied by ten before sending, e.g. 3 is sent as "30".
		params.put( "Territory_id", String.valueOf( territoryId * 10 ) );
		params.put( "Arc_id", String.valueOf( arcId ) );
		params.put( "Pickup_id", donationId );
		params.put( "SourceType", "2" ); //mobile donor = 2
		params.put( "IsMobile", "true" );
		PDRepo.instance().log( "PDApi.cancelTicket", "sending request: " + params.toString() );
		// Any non-null reply counts as success; its content is not examined.
		JSONObject response = PDHttp.instance().putData( "CancelTicket", params );
		if ( response == null )
			return false;
		else
			return true;
	}
	
	/**
	 * Email receipt
	 * @param donationid
	 * @return boolean
	 * @throws Exception
	 */
	public boolean emailReceipt( String donationid, String territoryId, String arcId ) throws Exception
	{
		Hashtable<String,String> params = new Hashtable<String, String>();
		// The donor guid comes from local storage, while the territory and arc ids are passed in
		// as strings.
		params.put( "donorguid", PDRepo.instance().getDonor().DonorGuid );
		params.put( "donationid", donationid );
		params.put( "territoryid", territoryId );
		params.put( "arcId", arcId );
		PDRepo.instance().log( "PDApi.emailReceipt", "sending request: " + params.toString() );
		JSONObject response = PDHttp.instance().postData( "EmailReceipt", params );
		// True only when Success is exactly the string "true".
		return response.getString( "Success" ).equals( "true" );
	}
	
	/**
	 * Save a dropoff donation
	 * @param items
	 * @param dropoffLocation
	 * @return boolean
	 * @throws Exception
	 */
	public boolean saveDonation( String items, PDLocation dropoffLocation ) throws Exception
	{
		PDDonation donation = new PDDonation();
		PDDonor donor = PDRepo.instance().getDonor();
		donation.TerritoryId = donor.TerritoryId;
		donation.ArcId = donor.ArcId;
		// The date is formatted as two-digit day, two-digit month and four-digit year, separated
		// by slashes, in the US locale.
		PDRepo.instance().log( "PDApi.saveDonation", "setting donationDate: " + new SimpleDateFormat( "dd/MM/yyyy", Locale.US ).format( Calendar.getInstance().getTime() ) );
		donation.DonationDate = new SimpleDateFormat( "dd/MM/yyyy", Locale.US ).format( Calendar.getInstance().getTime() );
		donation.DonorId = donor.DonorId;
		donation.DonorGUID = donor.DonorGuid;
		donation.Items = items;
		// LocationId is a string on PDLocation; Integer.valueOf throws NumberFormatException if it
		// is not numeric.
		donation.LocationId = Integer.valueOf( dropoffLocation.LocationId );
		donation.DonationType = "D"; //dropoff
		donation.Status = "D"; //dropoff
		PDRepo.instance().log( "PDApi.saveDonation", "sending donation: " + donation.toParamString() );
		// The reply is only logged, so the method returns true whenever the post and the logging
		// do not throw.
		JSONObject obj = PDHttp.instance().postData( "CreateDropoffTicket", donation.toParamString() );
		PDRepo.instance().log( "PDApi.saveDonation", "results of CreateDropoffTicket: " + obj.toString() );
		return true;
		
	}
}
