/*
 * Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (the Maps renderer needs the
 * Play services app on a device). A plain stand-in that draws nothing: it keeps the markers it is
 * given, moves its camera and tells the camera listener. The host hands it taps through
 * clickMarker and clickInfoWindow.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    private LatLngBounds mCameraBounds;
    private boolean mMyLocationEnabled;
    private boolean mLoaded;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnMapLoadedCallback mMapLoadedCallback;
    private OnCameraChangeListener mCameraChangeListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;

    GoogleMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    /** Called at once when the map has already loaded. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mMapLoadedCallback = callback;
        if (mLoaded && callback != null) callback.onMapLoaded();
    }

    /** Moves the camera at once (nothing to animate) and tells the camera listener. */
    public void animateCamera(CameraUpdate update) {
        mCameraBounds = update.bounds;
        if (mCameraChangeListener != null) mCameraChangeListener.onCameraChange();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    /** Reports the map loaded, once (MapFragment calls it after handing the map out). */
    void loaded() {
        if (mLoaded) return;
        mLoaded = true;
        if (mMapLoadedCallback != null) mMapLoadedCallback.onMapLoaded();
    }

    // ---- Host side: what a test sees of the map and how it hands the map a tap. ----

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    /** The bounds the last camera move fitted, or null when it went to a point and zoom. */
    public LatLngBounds getCameraBounds() {
        return mCameraBounds;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    /**
     * A tap on a marker: the marker listener first; unless it consumed the tap, the info window
     * opens: returns the adapter's getInfoWindow view, else its getInfoContents view (null for
     * the default window or when no window opened).
     */
    public View clickMarker(Marker marker) {
        if (mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker)) return null;
        if (mInfoWindowAdapter == null) return null;
        View window = mInfoWindowAdapter.getInfoWindow(marker);
        return window != null ? window : mInfoWindowAdapter.getInfoContents(marker);
    }

    /** A tap on the marker's open info window. */
    public void clickInfoWindow(Marker marker) {
        if (mInfoWindowClickListener != null) mInfoWindowClickListener.onInfoWindowClick(marker);
    }
}
