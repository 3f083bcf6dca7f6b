/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor (the Maps renderer
 * needs the Play services app on a device). A plain stand-in that keeps the drawable resource id.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    /** Host side: the drawable resource the marker icon was made from. */
    public int getResourceId() {
        return mResourceId;
    }
}
