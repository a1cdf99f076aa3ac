package org.elledor.familystore.classes;

import android.location.LocationListener;
import android.os.Bundle;

/**
 * A LocationListener whose subclasses only implement onLocationChanged; the other callbacks do
 * nothing.
 */
public abstract class PDLocationListener implements LocationListener {

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
