/*
 * Stand-in for Google Maps' com.google.android.gms.maps.OnMapReadyCallback (the Maps renderer
 * needs the Play services app on a device). A plain stand-in.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
