/*
 * Map fragment that places the SupportMapFragment's own view inside a custom layout and requests
 * the map asynchronously once fine-location permission is granted. When the map arrives, and on
 * each later resume, a background location task gets the device position and fetches nearby
 * locations for that point. It then adds one marker per location and zooms to the device. The
 * marker-to-location map filled by those tasks lets the info window adapter and the click handler
 * find the location behind a marker, whose details go to the detail activity as extras. Pausing
 * hides the running task's dialog and cancels it.
 */
package org.elledor.familystore.controllers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.elledor.familystore.R;
import org.elledor.familystore.classes.PDLocationTask;
import org.elledor.familystore.models.PDApi;
import org.elledor.familystore.models.PDLocation;
import org.elledor.familystore.models.PDRepo;
import org.elledor.familystore.utils.PDDialog;

/**
 * Shows the nearby locations as markers on a map.
 */
public class FragmentLocations extends SupportMapFragment implements GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {
    /**
     * Request code for the permission prompt. LOCATION_REQUEST works out to 1340 and is handled
     * the same way in onRequestPermissionsResult.
     */
    private static final int INITIAL_REQUEST = 1337;
    private static final int LOCATION_REQUEST = INITIAL_REQUEST + 3;

    private static final String[] INITIAL_PERMS={
            Manifest.permission.ACCESS_FINE_LOCATION};

	/**
	 * Written on the background thread by each fetch and read on the UI thread in onPostExecute.
	 * Each fetch replaces the whole list.
	 */
	protected List<PDLocation> locations = null;
	/**
	 * Stays null until onMapReady runs, so a resume before that starts no fetch.
	 */
	protected GoogleMap map = null;
	/**
	 * Each marker added by a fetch is recorded here with its location. map.clear in onResume
	 * removes markers from the map but does not empty this map.
	 */
	protected HashMap<Marker, PDLocation> locationMarkers = new HashMap<Marker, PDLocation>();
	
	/**
	 * Assigned by onResume and onMapReady, and set back to null in onPause after the task is
	 * cancelled.
	 */
	protected PDLocationTask currentWorkingTask = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mapView = super.onCreateView(inflater, container, savedInstanceState);

		// The superclass map view is nested in this layout's container, so the fragment's root
		// view is the custom layout rather than the bare map.
		View layout = inflater.inflate(R.layout.fragment_locations, null);
		LinearLayout mapContainer = layout.findViewById(R.id.layoutLocationsMapContainer);
		mapContainer.addView(mapView);

        // Without permission the map is not requested here. The permission callback requests it
        // instead, so the map and its first fetch start only after location access is allowed.
        if (!canAccessLocation()) {
            requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
        } else
		    this.getMapAsync(this);

        return layout;
	}

    private boolean canAccessLocation() {
        return(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    private boolean hasPermission(String perm) {
        return(ContextCompat.checkSelfPermission(getActivity(), perm)==
                PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Both request codes are treated alike. The permission is checked again rather than
        // reading grantResults; on a denial a toast is shown and the map is never requested.
        switch (requestCode) {
            case INITIAL_REQUEST:
            case LOCATION_REQUEST:
                if (canAccessLocation()) {
                    this.getMapAsync(this);
                } else {
                    PDDialog.toast(getActivity(), "Location Services must be enabled for this content");
                }
                break;
            default:
                break;
        }
    }

    @Override
	public void onResume() {
		super.onResume();
		
		View view = this.getActivity().getCurrentFocus();
		if (view != null) {  
			 InputMethodManager imm = (InputMethodManager)
					 this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			 imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

        PDRepo.instance().log("FragmentLocations.onResume", "map = "+(map != null ? "true" : "false"));
        // A null map means onMapReady has not run yet, and that callback starts its own fetch.
        // This branch therefore only refreshes the markers on later resumes.
        if (map != null) {
			map.clear();
			PDRepo.instance().log("FragmentLocations.onResume", "Starting Background GetLocations Task!!");
			// This anonymous task matches the one in onMapReady line for line, so a change to one
			// belongs in the other as well.
			currentWorkingTask = new PDLocationTask(getActivity()) {

				protected Exception ex = null;
				
				
				@Override
				protected String getMessage() {
					return "Getting Locations..";
				}
				
				@Override
				protected boolean usePassiveLocationProvider() {
					return true;
				}
				
				
				@Override
				protected Void doInBackground(Void... params) {
					// The superclass call fills coordinates from the passive provider. Without a
					// fix, coordinates stays null, no fetch runs, and onPostExecute draws nothing.
					super.doInBackground(params);
					Location coords = coordinates;
					
					if (coords != null) {
						PDRepo.instance().log("FragmentLocations.onLocationChanged", "got here"+coords.toString());

						try
						{
							LatLng pos = new LatLng(coords.getLatitude(), coords.getLongitude());
							
							PDRepo.instance().log("Start getLocations", new Date().toString());
							// This network fetch runs off the UI thread. Any exception is kept in
							// ex so onPostExecute can report it on the UI thread.
							locations = PDApi.instance().getLocations(pos);	
							PDRepo.instance().log("End getLocations", new Date().toString());
						}
						catch (Exception e) {
							PDRepo.instance().logException("FragmentLocations.onResume.onLocationChanged", e);
							ex = e;
						}
					}
					return null;
				}
				@Override
				protected void onPostExecute(final Void params) {
					super.onPostExecute(params);
					
					// An error takes priority over drawing. With no error and a null location
					// list, nothing is drawn and no alert appears.
					if (ex != null) {
						PDDialog.alert(FragmentLocations.this.getActivity(), "Error Retrieving Locations.", "There has been an error retrieving the locations. \n Please try again later.");
					} else if (coordinates != null && locations != null) {
	                    LatLng pos = new LatLng(coordinates.getLatitude(), coordinates.getLongitude());
	                    for(int i =0; i< locations.size(); i++)
	                    {
	                    	PDLocation location = locations.get(i);
	                        MarkerOptions markerOptions= new MarkerOptions()
		                         .position(new LatLng (location.Latitude, location.Longitude))
	                        	 .title(location.Name);
	                        
	                        Marker marker = map.addMarker(markerOptions);
	                        // Recording the pair lets the info window and the click handler turn a
	                        // tapped marker back into its location.
	                        locationMarkers.put(marker, location);
	                    }
	                    
						// Centres on the device at zoom 9, replacing the wide starting view that
						// onMapReady sets.
						map.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 9));
					}
				}
			};
			currentWorkingTask.execute();
		}
	}

	@Override
	public void onPause() {
		// The progress dialog is hidden along with cancelling the task. The field is cleared so a
		// later pause does not touch this task again.
		if (currentWorkingTask != null) {
			currentWorkingTask.dialog.hide();
			currentWorkingTask.cancel(true);
			currentWorkingTask = null;
		}

		super.onPause();
	}

	@Override
	public void onInfoWindowClick(Marker marker) 
	{
        // Looks up the location recorded for this marker when a fetch added it.
        PDLocation location = locationMarkers.get(marker);
        Intent intent = new Intent(getActivity(), ActivityLocationDetail.class);
        intent.putExtra("LocationId", location.LocationId);
        intent.putExtra("LocationName", location.Name);
        // Address2 is left out when it is null or the literal text "null". For example, Address1
        // "1 A St", Address2 "null", City "B", State "C" and ZipCode "9" give "1 A St \nB C 9".
        intent.putExtra("LocationAddress", location.Address1+" "+(location.Address2 != null && !location.Address2.trim().equals("null") ? location.Address2 : "")+"\n"+location.City +" "+location.State+" "+location.ZipCode);
        intent.putExtra("LocationZip", location.ZipCode);
        
        intent.putExtra("LocationPhone", location.Phone);

        // The coordinates are sent as strings, so the detail activity has to parse them back into
        // numbers.
        intent.putExtra("LocationLatitude", String.valueOf(location.Latitude));
        intent.putExtra("LocationLongitude", String.valueOf(location.Longitude));

		startActivity(intent);
	}
	
	public void onMapReady(GoogleMap map) 
	{
		// The field is set before the task starts because the task's onPostExecute adds markers
		// through it.
		this.map = map;
		
		// The first fetch starts here because onResume skipped it while map was still null.
		if (this.map != null) {
			map.clear();
			PDRepo.instance().log("FragmentLocations.onResume", "Starting Background GetLocations Task!!");
			currentWorkingTask = new PDLocationTask(getActivity()) {

				protected Exception ex = null;
				
				
				@Override
				protected String getMessage() {
					return "Getting Locations..";
				}
				
				@Override
				protected boolean usePassiveLocationProvider() {
					return true;
				}
				
				
				@Override
				protected Void doInBackground(Void... params) {
					super.doInBackground(params);
					Location coords = coordinates;
					
					if (coords != null) {
						PDRepo.instance().log("FragmentLocations.onLocationChanged", "got here"+coords.toString());

						try
						{
							LatLng pos = new LatLng(coords.getLatitude(), coords.getLongitude());
							
							PDRepo.instance().log("Start getLocations", new Date().toString());
							locations = PDApi.instance().getLocations(pos);	
							PDRepo.instance().log("End getLocations", new Date().toString());
						}
						catch (Exception e) {
							PDRepo.instance().logException("FragmentLocations.onResume.onLocationChanged", e);
							ex = e;
						}
					}
					return null;
				}
				@Override
				protected void onPostExecute(final Void params) {
					super.onPostExecute(params);
					
					if (ex != null) {
						PDDialog.alert(FragmentLocations.this.getActivity(), "Error Retrieving Locations.", "There has been an error retrieving the locations. \n Please try again later.");
					} else if (coordinates != null && locations != null) {
	                    LatLng pos = new LatLng(coordinates.getLatitude(), coordinates.getLongitude());
	                    for(int i =0; i< locations.size(); i++)
	                    {
	                    	PDLocation location = locations.get(i);
	                        MarkerOptions markerOptions= new MarkerOptions()
		                         .position(new LatLng (location.Latitude, location.Longitude))
	                        	 .title(location.Name);
	                        
	                        Marker marker = map.addMarker(markerOptions);
	                        locationMarkers.put(marker, location);
	                    }
	                    
						map.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 9));
					}
				}
			};
			currentWorkingTask.execute();
		}

		
		// This fixed starting view at zoom 2 shows while the fetch runs. The task later animates
		// to the device position at zoom 9.
		CameraUpdate initialPosition =CameraUpdateFactory.newLatLng(new LatLng (39.8282, -98.5795));
        map.moveCamera(initialPosition);
        map.animateCamera(CameraUpdateFactory.zoomTo(2.0f));
        
		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			
			@Override
			public View getInfoWindow(Marker marker) {
				// Returning null keeps the default window frame, so the map asks getInfoContents
				// for the inner view.
				return null;
			}
			
			@Override
			public View getInfoContents(Marker marker) {
		        View v = getActivity().getLayoutInflater().inflate(R.layout.layout_location_map_info, null);
		        PDLocation location = locationMarkers.get(marker);
		        
		        TextView name = v.findViewById(R.id.textLocationDetailLocationName);
		        TextView phone = v.findViewById(R.id.textLocationPhone);

		        name.setText(location.Name);
		        
		        // The phone is set only when it is present and not the literal text "null";
		        // otherwise the view keeps whatever the layout gives it.
		        if (location.Phone != null && !location.Phone.equals("null")) {
		        	phone.setText(location.Phone);
		        } 

		        return(v);
			}
		});
		
		// Taps on an info window are handled by this fragment's onInfoWindowClick.
		map.setOnInfoWindowClickListener(FragmentLocations.this);
	}
}
