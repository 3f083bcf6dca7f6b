/*
 * Stand-in for Google Maps' com.google.android.gms.maps.MapFragment (the Maps renderer needs the
 * Play services app on a device). A plain stand-in: an android.app.Fragment with an empty view
 * that hands its GoogleMap to getMapAsync once its view exists, then reports the map loaded.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    /**
     * Calls back on the main looper once the map's view exists, as the real map does when it is
     * ready; a fragment whose view is gone by then never calls back.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        mPending.add(callback);
        if (getView() != null) {
            deliver();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliver();
    }

    private void deliver() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getView() == null || mPending.isEmpty()) {
                    return;
                }
                for (OnMapReadyCallback callback : mPending) callback.onMapReady(mMap);
                mPending.clear();
                mMap.loaded();
            }
        });
    }

    /** Host side: the map this fragment hands out. */
    public GoogleMap getMap() {
        return mMap;
    }
}
