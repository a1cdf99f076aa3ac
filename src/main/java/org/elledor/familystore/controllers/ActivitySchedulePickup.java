/*
 * Opens a full-screen web view for scheduling a pickup for the current donor. A donor outside the
 * service area sees the donor's NoServiceMessage rendered as HTML. Other donors get a page loaded
 * from the app settings' schedulePickupUrl, with the donor's territory, arc, donor id and zip
 * appended as query parameters. Any exception during setup is logged and shown as an alert.
 */
package org.elledor.familystore.controllers;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.elledor.familystore.models.PDDonor;
import org.elledor.familystore.models.PDRepo;
import org.elledor.familystore.utils.PDDialog;

public class ActivitySchedulePickup extends Activity
{
	private WebView webView = null;
	
	private String schedulePickupUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	PDRepo.instance().log("ActivitySchedulePickup.onCreate", "got here");
    	
    	try
    	{
    		super.onCreate(savedInstanceState);

	    	// The field starts out null, so each new instance builds its own WebView here.
	    	if(this.webView == null)
	    	{
		        this.webView = new WebView(this);
	    	}
	    	
	        PDDonor donor = PDRepo.instance().getDonor();

	        PDRepo.instance().log("ActivitySchedulePickup.", String.valueOf(donor.isInServeArea()));

	        if(!donor.isInServeArea())
	        {
		        // The message is loaded as HTML with no base URL, and none of the JavaScript or
		        // storage settings below apply on this path.
		        this.webView.loadData(donor.NoServiceMessage, "text/html", null);
	        }
	        else
	        {
		        this.webView.getSettings().setJavaScriptEnabled(true);
		        this.webView.getSettings().setDomStorageEnabled(true);
		        this.webView.getSettings().setDatabaseEnabled(true);

	            // Remote debugging of page contents is turned on only on KitKat or later, and only
	            // in a debuggable build.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 )
	            {
                    WebView.setWebContentsDebuggingEnabled(true);
	            }

		        this.webView.setWebViewClient(new WebViewClient()
		        {
		            @Override
		            public void onPageStarted(WebView view, String url, Bitmap favicon)
		            {
		                PDRepo.instance().log("ActivitySchedulePickup.WebViewClient.onPageStarted", url);
		            }
		        });
		        
		        // The URL is read from app settings once and then kept in the field.
		        if(schedulePickupUrl == null)
		        {
		            schedulePickupUrl =  PDRepo.instance().getAppSettings().schedulePickupUrl;
		        }

		        PDRepo.instance().log("ActivitySchedulePickup.onCreate", "data to send to RG: " + donor.toParamString());
		        
		        PDRepo.instance().log("ActivitySchedulePickup.onCreate", "Full URL: "
		        		+ schedulePickupUrl + "?territoryId=" + donor.TerritoryId + "&arcId=" + donor.ArcId
		        		+ "&donorId=" + donor.DonorId + "&zip=" + donor.Zip);

		        // Values are concatenated as they are; for example territory 5, arc 2, donor 9 and
		        // zip 12345 append "?territoryId=5&arcId=2&donorId=9&zip=12345" to the base URL.
		        this.webView.loadUrl(schedulePickupUrl +
		        		"?territoryId=" + donor.TerritoryId +
		        		"&arcId=" + donor.ArcId +
		        		"&donorId=" + donor.DonorId +
		        		"&zip=" + donor.Zip);
	        }

	        // This is skipped if an exception is thrown above, so the activity then has no content
	        // view.
	        this.setContentView(this.webView);
	    }
    	catch (Exception e)
    	{
    		PDRepo.instance().logException("ActivitySchedulePickup.onCreate", e);
        	PDDialog.alert(this, "Schedule Pickup Error", "There was an error loading Schedule Pickup. \n Please try again later.");
    	}
    }
}
