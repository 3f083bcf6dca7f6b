/*
 * Stand-in for android-maps-utils' com.google.maps.android.clustering.ClusterManager (the library
 * draws on the Maps renderer, which needs the Play services app on a device). A small stand-in
 * without real clustering (no grouping): on each camera change every item not yet on the map gets
 * its own marker, prepared by the renderer; marker and info-window taps reach the item they
 * belong to.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private DefaultClusterRenderer<T> mRenderer;
    private OnClusterItemInfoWindowClickListener<T> mInfoWindowClickListener;
    private final List<T> mNotOnMap = new ArrayList<>();
    private final Map<Marker, T> mItemsByMarker = new HashMap<>();

    public ClusterManager(Context context, GoogleMap map) {
        mRenderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        mRenderer = renderer;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        mInfoWindowClickListener = listener;
    }

    public void addItem(T item) {
        mNotOnMap.add(item);
    }

    /** Forgets all items and takes their markers off the map. */
    public void clearItems() {
        for (Marker marker : mItemsByMarker.keySet()) marker.remove();
        mItemsByMarker.clear();
        mNotOnMap.clear();
    }

    @Override
    public void onCameraChange() {
        for (T item : mNotOnMap) mItemsByMarker.put(mRenderer.addMarker(item), item);
        mNotOnMap.clear();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        T item = mItemsByMarker.get(marker);
        if (item != null && mInfoWindowClickListener != null) mInfoWindowClickListener.onClusterItemInfoWindowClick(item);
    }
}
