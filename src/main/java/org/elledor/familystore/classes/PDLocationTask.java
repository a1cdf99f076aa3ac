package org.elledor.familystore.classes;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;

import org.elledor.familystore.exceptions.PDNoLocationServiceProviderException;
import org.elledor.familystore.models.PDRepo;
import org.elledor.familystore.utils.PDCoordinates;

/**
 * Shows the progress dialog, requests a location, then holds the background thread until a fix
 * arrives, for at most 15 seconds. Subclasses read coordinates afterwards.
 */
public abstract class PDLocationTask extends PDWorkingTask {
    // volatile, as the listener sets it on the main thread while doInBackground polls it
    protected volatile Location coordinates = null;
    // seconds doInBackground still waits for a fix; none when no location can be requested
    private volatile int secondsToWait = 15;

    // override to use the fast location lookup instead of a fix with the requested accuracy
    protected boolean usePassiveLocationProvider() { return false; }

    /**
     * Used only when usePassiveLocationProvider() returns false.
     */
    protected int getAccuracy() { return Criteria.ACCURACY_COARSE; }

    public PDLocationTask(Context context) {
        super(context);
    }

    /*
    // request a location fix; the listener stores it in coordinates
     */
    @Override
    protected void onPreExecute() {
        // Calls super first so the progress dialog is up before the location request starts.
        super.onPreExecute();
        try {
            if (usePassiveLocationProvider()) {
                PDCoordinates.instance().getFastLocation(
                        new PDLocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                coordinates = location;
                            }
                        });
            } else {
                PDCoordinates.instance().getLocation(
                        new PDLocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                coordinates = location;
                            }
                        }, getAccuracy());
            }
        } catch(PDNoLocationServiceProviderException e) {
            // Without a provider nothing is requested, so coordinates stays null and doInBackground
            // does not wait.
            secondsToWait = 0;
            PDRepo.instance().logException("",e);
        }
    }

    /**
     * Wait for location to be available.
     */
    @Override
    protected Void doInBackground(Void... params) {
        // Polls once per second. Returns when a listener has set coordinates, or with coordinates
        // still null when the wait runs out or the thread is interrupted.
        try {
            while (coordinates == null && secondsToWait-- > 0) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            PDRepo.instance().logException(
                    "PDLocationTask.doInBackground waiting for location", e);
        }
        return null;
    }
}
