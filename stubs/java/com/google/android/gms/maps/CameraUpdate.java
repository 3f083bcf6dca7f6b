/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (the Maps renderer needs the
 * Play services app on a device). A plain stand-in: where GoogleMap.animateCamera moves to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    /** null unless the update fits bounds. */
    final LatLngBounds bounds;

    CameraUpdate(LatLngBounds bounds) {
        this.bounds = bounds;
    }
}
