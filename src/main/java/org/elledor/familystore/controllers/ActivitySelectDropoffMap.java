/*
 * Lets the user pick a drop-off location from markers on a map and returns the choice to the
 * caller. onCreate requests the map and, at the same time, starts a location task that reads the
 * device position and fetches nearby locations through PDApi. Once both the map and the locations
 * are available, onPostExecute places one marker per location and records each one in
 * locationMarkers. The info window adapter and onInfoWindowClick read that lookup to show details
 * and to return the chosen location with RESULT_OK.
 */
package org.elledor.familystore.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;

import org.elledor.familystore.R;
import org.elledor.familystore.classes.PDLocationTask;
import org.elledor.familystore.models.PDApi;
import org.elledor.familystore.models.PDLocation;
import org.elledor.familystore.models.PDRepo;
import org.elledor.familystore.utils.PDDialog;

public class ActivitySelectDropoffMap extends FragmentActivity implements GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback
{
	private GoogleMap gMap;
	
    private LatLng coords = null;
    
    protected List<PDLocation> locations = null;

    /**
     * Links each marker to its location, so the info window and the click handler can find it.
     */
    protected HashMap<Marker, PDLocation> locationMarkers = new HashMap<Marker, PDLocation>();
		
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Reuses the profile map layout, which holds the profileMap fragment.
        this.setContentView(R.layout.activity_profile_map);

        // The map loads on its own while the locations task runs. When it comes after the
        // locations, onPostExecute waits for it before placing markers.
        if(gMap == null)
        {
           ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.profileMap)).getMapAsync(this);
        }
	
        new PDLocationTask(this)
        {
            // Shadows the outer locations field; it is copied out only when markers are about to
            // be placed.
            protected List<PDLocation> locations = null;
            
     	    @Override
     	    protected String getMessage()
     	    {
     		    return "Getting Locations..";
     	    }
     	    
	    	@Override
	    	protected boolean usePassiveLocationProvider()
	    	{
	    		// Tells the base task to use the passive location provider.
	    		return true;
	    	}
	    	
	        @Override
	    	protected Void doInBackground(Void... params)
	    	{
	    		super.doInBackground(params);
	    		
	    		// coordinates is filled by the base task. When it stays null, no lookup is made
	    		// and onPostExecute shows the error alert.
	    		if(coordinates != null)
	    		{
	        		PDRepo.instance().log("FragmentLocations.onLocationChanged", "got here" + coordinates.toString());
	
	        		try
	        		{
		        		LatLng pos = new LatLng(coordinates.getLatitude(), coordinates.getLongitude());
		        		
		        		// A failure is only logged, which leaves locations null so that
		        		// onPostExecute reports the error.
		        		locations = PDApi.instance().getLocations(pos);
	        		}
	        		catch (Exception e)
	        		{
	        			PDRepo.instance().logException("ActivitySelectDropoffMap.onCreate.doInBackground", e);
	        		}
	    		}
	    		
	    		return null;
	    	}

	    	@Override
			protected void onPostExecute(Void params)
			{
				super.onPostExecute(params);

				if(coordinates != null && locations != null)
				{
					if(gMap == null)
					{
						// The map is not delivered yet: run this again once it is.
						((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.profileMap)).getMapAsync(new OnMapReadyCallback()
						{
							@Override
							public void onMapReady(GoogleMap map) { onPostExecute(null); }
						});
						return;
					}
					LatLng pos = new LatLng(coordinates.getLatitude(), coordinates.getLongitude());
					
					// The list is published to the activity field only on the path that places
					// markers.
					ActivitySelectDropoffMap.this.locations = this.locations;
					
					for (int i=0;i<locations.size();i++)
					{
						PDLocation location = locations.get(i);
						
						MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(location.Latitude,location.Longitude)).title(location.Name);
					
						Marker marker = gMap.addMarker(markerOptions);
						
						locationMarkers.put(marker, location);
					}

					// Zoom level 9 around the device position, wider than the close-up used on the
					// profile map.
					gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 9));
				}
				else
				{
			 		PDDialog.alert(ActivitySelectDropoffMap.this, "Locations", "There was an error retrieving locations. \n Please try again later.");
					
				}
			}
	    }.execute();
    }
    
    @Override
    public void onInfoWindowClick(Marker marker)
    {
    	// Every marker is put into locationMarkers as it is created, so this lookup finds the
    	// tapped location.
    	PDLocation location = locationMarkers.get(marker);
    	
        Intent intent = new Intent();
        intent.putExtra("locationId", location.LocationId);
        // The territory comes from the donor in PDRepo and is sent as a string.
        intent.putExtra("territoryId", String.valueOf(PDRepo.instance().getDonor().TerritoryId));

        // The location is also handed over through the static ActivityDropoff.currLocation, in
        // addition to the result extras.
        ActivityDropoff.currLocation = location;
        
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

	@Override
	public void onMapReady(GoogleMap map)
	{
		gMap = map;
		
        // Clears any earlier markers. The locations are drawn only after this callback has set
        // gMap.
        gMap.clear();
        
		// The map starts at this fixed point, at the default zoom, until the locations are placed.
		CameraUpdate initialPosition = CameraUpdateFactory.newLatLng(new LatLng(39.8282, -98.5795));
		
        gMap.moveCamera(initialPosition);
        
        gMap.setOnInfoWindowClickListener(this);
        
        gMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
        {
            @Override
            public View getInfoWindow(final Marker marker)
            {
                // Returning null keeps the default window frame, which is then filled from
                // getInfoContents.
                return null;
            }

            @Override
            public View getInfoContents(final Marker marker)
            {
                View v = getLayoutInflater().inflate(R.layout.layout_location_map_info, null);
                
                PDLocation location = locationMarkers.get(marker);
                
                TextView name = v.findViewById(R.id.textLocationDetailLocationName);
                TextView phone = v.findViewById(R.id.textLocationPhone);
                
                name.setText(location.Name);
                phone.setText(location.Phone);
                
                return v;
            }
        });
	}
}
