/*
 * Shows a single marker titled "My Address" on a map, at the coordinates passed in the intent. The
 * map is requested once fine location permission is granted, either in onCreate or in the
 * permission result. onResume also requests the map, and initMap skips the request once gMap has
 * been delivered.
 */
package org.elledor.familystore.controllers;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.elledor.familystore.R;
import org.elledor.familystore.utils.PDDialog;

public class ActivityProfileMap extends FragmentActivity implements OnMapReadyCallback
{
    private static final int INITIAL_REQUEST=1337;
    /**
     * Evaluates to 1340 and is handled in onRequestPermissionsResult together with
     * INITIAL_REQUEST.
     */
    private static final int LOCATION_REQUEST=INITIAL_REQUEST + 3;
    private static final String[] INITIAL_PERMS={Manifest.permission.ACCESS_FINE_LOCATION};

	private GoogleMap gMap;
	
    private LatLng coords = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.activity_profile_map);
        
        // Missing extras default to 0.0, which places the marker at latitude 0, longitude 0.
        this.coords = new LatLng(getIntent().getDoubleExtra("Latitude", 0.0), getIntent().getDoubleExtra("Longitude", 0.0));
        
        if (!canAccessLocation())
        {
          requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
        }
        else
        {
            this.initMap();
        }
    }
    
    private boolean canAccessLocation()
    {
      return(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }
    
    private boolean hasPermission(String perm)
    {
      return(PackageManager.PERMISSION_GRANTED==ContextCompat.checkSelfPermission(this, perm));
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults)
    {
        switch (requestCode)
        {
        case INITIAL_REQUEST:
        case LOCATION_REQUEST:
            // Permission is checked again here rather than read from grantResults.
            if (canAccessLocation())
            {
                this.initMap();
            }
            else
            {
                PDDialog.toast(this, "Location Services must be enabled for this content");
            }
            
            break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // This runs even without permission. Because onCreate and onResume can both request the
        // map before it arrives, onMapReady may run more than once.
        this.initMap();
    }

    private void initMap()
    {
        if (gMap == null)
        {
           ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.profileMap)).getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap map)
    {
        gMap = map;
        
        // Clearing first keeps repeated onMapReady calls from stacking duplicate markers.
        gMap.clear();
        
        // Zoom level 14 centres closely on the single point.
        gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coords, 14));
        
        MarkerOptions marker = new MarkerOptions().position(coords).title("My Address");
        gMap.addMarker(marker);
    }
}
