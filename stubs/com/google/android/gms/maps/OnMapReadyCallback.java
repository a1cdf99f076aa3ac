// Stand-in for Google Maps' OnMapReadyCallback (Google Play services, not usable here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
