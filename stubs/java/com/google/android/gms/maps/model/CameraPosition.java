/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.CameraPosition (the Maps renderer
 * needs the Play services app on a device). A plain stand-in: where the camera looks and its zoom.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
