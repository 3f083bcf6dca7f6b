/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (the Maps renderer needs the
 * Play services app on a device). A plain stand-in: where GoogleMap.animateCamera moves to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;
    /** NaN for bounds: there is no renderer to measure a zoom that fits them. */
    final float zoom;
    /** null unless the update fits bounds. */
    final LatLngBounds bounds;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }
}
