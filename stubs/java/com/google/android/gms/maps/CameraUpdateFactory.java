/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdateFactory (the Maps renderer
 * needs the Play services app on a device). A plain stand-in.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    /** The padding is not kept (nothing is drawn). */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds);
    }

    /** A move to a point: no bounds to keep. */
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(null);
    }
}
