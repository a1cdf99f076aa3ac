/*
 * Shows one drop-off location passed in through intent extras and lets the user act on it. The
 * donate button leads to the drop-off flow, any other button opens map directions, and tapping the
 * phone text opens the dialer. onCreate reads the name, address, phone and id extras once.
 * onButtonClick and onPhoneClick are layout click handlers that use the stored locationId or read
 * the intent again. A donor who is not registered is offered a way back to the profile tab through
 * ActivityMain.tabToSet instead of reaching the drop-off screen.
 */
package org.elledor.familystore.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.elledor.familystore.R;
import org.elledor.familystore.models.PDRepo;

public class ActivityLocationDetail extends Activity
{
	public static int ID = 456;
	
	/**
	 * Read from the "LocationId" extra in onCreate and passed on to ActivityDropoff under the
	 * lower-case key "locationId".
	 */
	String locationId = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        locationId = getIntent().getStringExtra("LocationId");
        
        View layout = getLayoutInflater().inflate(R.layout.activity_location_detail, null);
        
        TextView name = layout.findViewById(R.id.textLocationDetailLocationName);
        name.setText(getIntent().getStringExtra("LocationName"));
        
        TextView address = layout.findViewById(R.id.textLocationDetailLocationAddress);
        address.setText(getIntent().getStringExtra("LocationAddress"));
        
        TextView phone = layout.findViewById(R.id.textLocationDetailLocationPhone);
        // The underline is applied whether or not a number is shown.
        phone.setPaintFlags(phone.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        
        // The text is replaced only when the extra is present and is not the literal string
        // "null"; otherwise the layout's own text stays.
        if (getIntent().getStringExtra("LocationPhone") != null && !getIntent().getStringExtra("LocationPhone").equals("null"))
        {
            phone.setText(getIntent().getStringExtra("LocationPhone"));
        }
        
        getIntent().getStringExtra("LocationZip");
        
        setContentView(layout);
    }
	
	public void onButtonClick(View v)
	{
		if(v.getId() == R.id.buttonLocationDeatilDonateItems)
		{
	        // Registration is checked on every tap, using the shared donor held by PDRepo.
	        if(!PDRepo.instance().getDonor().isRegistered())
	        {
	            new AlertDialog.Builder(this)
	                .setPositiveButton("Not Now", new DialogInterface.OnClickListener()
	                {
	                    @Override
	                    public void onClick(DialogInterface dialog, int id)
	                    {
	                        dialog.dismiss();
	                    }
	                })
	                .setNegativeButton("Enter Profile", new DialogInterface.OnClickListener()
	                {
	                    @Override
	                    public void onClick(DialogInterface dialog, int id)
	                    {
	                        dialog.dismiss();

	                        // Leaves the tab name in a static that the next ActivityMain.onResume
	                        // applies and then clears; this screen then finishes.
	                        ActivityMain.tabToSet = "profile";
	                        
	                        ActivityLocationDetail.this.finish();
	                    }
	                })
	                .setTitle("Profile Not Complete")
	                .setMessage(R.string.pd_alert_dropoff_noprofile)
	                .create().show();
	        }
	        else
	        {
	        	Intent intent = new Intent(this, ActivityDropoff.class);
	        	
	        	intent.putExtra("locationId", locationId);
	        	
	        	this.startActivity(intent);
	        }
		}
		else
		{
	    	// The destination is "latitude,longitude" built from the two extras; for example 40.1
	    	// and -75.2 give daddr=40.1,-75.2.
	    	Uri uri = Uri.parse("http://maps.google.com/maps?f=d&daddr=" + getIntent().getStringExtra("LocationLatitude")  + "," + getIntent().getStringExtra("LocationLongitude"));

			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
			
			intent.setComponent(new ComponentName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity"));

	        startActivity(intent);
		}
	}
	
    public void onPhoneClick(View v)
    {
    	Intent callIntent = new Intent(Intent.ACTION_DIAL);
		// The trimmed label text gets a "+" prefix, so " 5551234 " becomes "tel:+5551234".
		// ACTION_DIAL only fills in the dialer and does not place the call.
		callIntent.setData(Uri.parse("tel:+" + ((TextView) v).getText().toString().trim()));
    	startActivity(callIntent);
    }
}
