package org.elledor.familystore.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.elledor.familystore.utils.PDLocal;

public class PDRepo
{

	/**
	 * Created on the first call to instance(); the null check is not synchronized.
	 */
	private static PDRepo instance = null;
	
	
	public static PDRepo instance()
	{
		if ( instance == null )
			instance = new PDRepo();
		return instance;
	}
	
	/**
	 * Getting donor model from local storage
	 * @return PDDonor
	 */
	public PDDonor getDonor()
	{
		Object o = PDLocal.get( "donor", PDDonor.class );
		// A result that is the same reference as the "" literal counts as missing and gets a new
		// default object.
		return ( o == "" ? new PDDonor() : (PDDonor) o );
	}
	
	/**
	 * Getting device model from local storage
	 * @return PDDevice
	 */
	public PDDevice getDevice()
	{
		Object o = PDLocal.get( "device", PDDevice.class );
		return ( o == "" ? new PDDevice() : (PDDevice) o );
	}
	
	/**
	 * Get app-wide settings from local storage.  The server
	 * settings are stored upon return of PDApi.updateDevice()
	 * @return PDAppSettings
	 */
	public PDAppSettings getAppSettings()
	{
		Object o = PDLocal.get( "settings", PDAppSettings.class );
		return ( o == "" ? new PDAppSettings() : (PDAppSettings) o );
	}
	
	/**
	 * Gets latest messages and processes them, then
	 * acknowledges the processed ones
	 */
	public void processNewMessages()
	{
		try
		{
			List<String> ids = new ArrayList<String>();
			List<PDMessage> messages = PDApi.instance().getNewMessages();
			for( PDMessage message : messages )
			{
				// Only EventType 0 refreshes the donor; other messages are skipped and their ids
				// are not acknowledged.
				switch ( message.EventType )
				{
				case 0:
					PDDonor donor = PDApi.instance().getDonor();
					donor.saveLocal();
					ids.add( message.DonorDeviceMessageId );
					break;
				}
			}
			// Runs even with an empty list, sending "ids="; if handling any message throws,
			// nothing is acknowledged.
			PDApi.instance().AcknowledgeMessages( ids );
		}
		catch ( Exception e )
		{
			PDRepo.instance().logException( "PDRepo.processNewMessages", e );
		}
	}
	
	
	
	
	/**
	 * Gets latest donor info from its server model
	 */
	public void refreshDonor()
	{
		try
		{
			// The server is asked only when a donor is already stored locally.
			if ( PDLocal.get( "donor", PDDonor.class ) != "" )
			{
				PDDonor donor = PDApi.instance().getDonor();
				donor.saveLocal();
			}
		}
		catch ( Exception e )
		{
			PDRepo.instance().logException( "PDRepo.processNewMessages", e );
		}
	}
	
	public void logException( String message, Exception e )
	{
		// The appended space keeps the message a non-null string even when getMessage() returns
		// null.
		Log.d( message, e.getMessage() + " " );
		e.printStackTrace();
	}
	
	public void log( String tag, String message )
	{
		Log.d( tag, message + " " );
	}

}
