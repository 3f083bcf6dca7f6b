/*
 * Stand-in for android-maps-utils' com.google.maps.android.clustering.view.DefaultClusterRenderer
 * (the library draws on the Maps renderer, which needs the Play services app on a device). A small
 * stand-in without real clustering: one marker per item.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap mMap;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        mMap = map;
    }

    /** Subclasses set the marker's title, icon, ... before it is put on the map. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /** Called by ClusterManager: puts the item's marker, prepared by onBeforeClusterItemRendered, on the map. */
    public Marker addMarker(T item) {
        MarkerOptions options = new MarkerOptions().position(item.getPosition());
        onBeforeClusterItemRendered(item, options);
        return mMap.addMarker(options);
    }
}
