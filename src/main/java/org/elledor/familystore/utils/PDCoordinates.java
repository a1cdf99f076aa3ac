/*
 * Wraps the system LocationManager in a lazily created singleton, for one-shot location fixes and
 * for turning an address into coordinates. Both location requests register a listener that
 * unregisters itself on its first update. That listener stores the fix in lastLocation and passes
 * it to the caller's listener, so each request delivers at most one fix. Every method that touches
 * the manager first calls setLocationManager, which fetches it from the app context only once.
 */
package org.elledor.familystore.utils;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

import org.elledor.familystore.PDApp;
import org.elledor.familystore.classes.PDLocationListener;
import org.elledor.familystore.exceptions.PDNoLocationServiceProviderException;
import org.elledor.familystore.models.PDRepo;

public final class PDCoordinates {
  /**
   * Created on the first call to instance() and reused by every later call.
   */
  private static PDCoordinates instance = null;
  
  /**
   * Latest fix from any request; null until the first update arrives.
   */
  public  Location        lastLocation    = null;
  
  private LocationManager locationManager = null;
  
  /**
   * Provider chosen by the most recent getLocation call.
   */
  private String          provider        = null;

  public static PDCoordinates instance() {
    if (instance == null) {
      instance = new PDCoordinates();
    }
    return instance;
  }
  
  /**
   * accuracy is a Criteria accuracy constant. getBestProvider with enabledOnly true returns null
   * when no enabled provider fits, and that case throws.
   */
  public void getLocation(final LocationListener listener, int accuracy) throws PDNoLocationServiceProviderException {
    setLocationManager();

    Criteria criteria = new Criteria();
    criteria.setAccuracy(accuracy);
    provider = locationManager.getBestProvider(criteria, true);
    
    if(provider == null) {
      PDRepo.instance().log("PDCoordinates.getLocation", "No location provider found!");
      throw new PDNoLocationServiceProviderException();
    }
    // Define a listener that responds to location updates
    locationManager.requestLocationUpdates(provider, 1000, 10, new PDLocationListener() {
        public void onLocationChanged(Location location) {
          locationManager.removeUpdates(this); 
          lastLocation = location;
          listener.onLocationChanged(location);
        }
    });
  }
  
  public void getLocation(final LocationListener listener) throws PDNoLocationServiceProviderException {
    // Uses coarse accuracy, which usually lets a network provider qualify.
    getLocation(listener, Criteria.ACCURACY_COARSE);
  } 
  
  public void getFastLocation(final LocationListener listener) throws PDNoLocationServiceProviderException {
    setLocationManager();
    // Goes straight to the network provider with zero interval and distance, skipping provider
    // selection.
    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, new PDLocationListener() {
      public void onLocationChanged(Location location) {
        locationManager.removeUpdates(this); 
        lastLocation = location;
        listener.onLocationChanged(location);
      }
    });
  }
 
  protected void setLocationManager() {
    if(locationManager == null) {
      locationManager = (LocationManager)PDApp.context().getSystemService(Context.LOCATION_SERVICE);
    }
  }

  public boolean isGpsEnabled() {
    setLocationManager();
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }
  
  public LatLng geocode(String address) throws IOException {
    Geocoder mGeocoder= new Geocoder(PDApp.context());
    // Asks for up to five matches but only the first is used.
    List<Address> addresses = mGeocoder.getFromLocationName(address, 5);
    Log.d("GeoCoded ADdresses", String.valueOf(addresses.size())); 

    // An empty result list makes the method return null, not throw.
    if (addresses.size()>0) {
      return new LatLng( addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
    }
    return null;
  }
}
