/*
 * Callback contract with one method that takes no arguments and returns nothing.
 */
package org.elledor.familystore.utils.barcodescanner;

public interface QRCodeDetectedInterface {
    /**
     * Implementers get no scan data through this call.
     */
    public void onQRCodeDetected();
}
