/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (the Maps renderer needs the
 * Play services app on a device). A plain stand-in: a marker made by GoogleMap.addMarker.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions mOptions;
    private final List<Marker> mMapMarkers;

    /** Made by GoogleMap.addMarker; mapMarkers is the map's list that holds this marker. */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        mOptions = options;
        mMapMarkers = mapMarkers;
    }

    public String getTitle() {
        return mOptions.getTitle();
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }

    /** Takes the marker off its map. */
    public void remove() {
        mMapMarkers.remove(this);
    }

    /** Host side: the options the marker was made from (icon included). */
    public MarkerOptions getOptions() {
        return mOptions;
    }
}
