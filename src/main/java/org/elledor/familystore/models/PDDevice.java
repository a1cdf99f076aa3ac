/*
 * Holds this device's registration details and saves them. Once a donor guid longer than 10
 * characters is set, the model is sent through PDApi.updateDevice and the returned DeviceId is
 * kept. The model is then stored locally under "device".
 */
package org.elledor.familystore.models;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.elledor.familystore.classes.PDModel;
import org.elledor.familystore.utils.PDLocal;

/**
 * Stores device information
 *
 */
public class PDDevice extends PDModel
{

	
	public String NotificationId;
	public int DevicePlatform;
	public String SoftwareVersion;
	public String DeviceId = null;
	public String OsVersion;
	public String DeviceName;
	public String DonorGuid = null;
	
	public PDDevice()
	{
		// Platform defaults to 1 for every new device model.
		DevicePlatform = 1;
		DonorGuid = null;
		DeviceId = null;
	}
	
	
	public void save() throws UnsupportedEncodingException, IllegalArgumentException, IOException, JSONException, IllegalAccessException
	{
		try
		{
			// Same length rule as PDDonor.isRegistered; a null or shorter guid skips the server
			// and only stores the model locally.
			if (DonorGuid != null && DonorGuid.trim().length() > 10 )
			{
				PDRepo.instance().log( "PDDevice.save", "Model sent to api: " + this.toParamString() );
				PDDevice results = PDApi.instance().updateDevice( this );
				PDRepo.instance().log( "PDDevice.save", "Results from api.updateDevice: " + results.toParamString());
				this.DeviceId = results.DeviceId;
			}
			// Runs even when the server step is skipped; any failure in either step is logged, not
			// thrown.
			PDLocal.put( "device", this );
			
		} catch ( Exception e )
		{
			PDRepo.instance().logException( "PDDevice.save", e );
		}
	}
	
}
