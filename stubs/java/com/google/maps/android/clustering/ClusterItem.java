/*
 * Stand-in for android-maps-utils' com.google.maps.android.clustering.ClusterItem (the library
 * draws on the Maps renderer, which needs the Play services app on a device).
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
