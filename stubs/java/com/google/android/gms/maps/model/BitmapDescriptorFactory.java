/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptorFactory (the Maps
 * renderer needs the Play services app on a device). A plain stand-in.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
