/*
 * Stand-in for Google Maps' com.google.android.gms.maps.MapFragment (the Maps renderer needs the
 * Play services app on a device). A plain stand-in: an android.app.Fragment with an empty view
 * that hands its GoogleMap to getMapAsync once it is attached, then reports the map loaded.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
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

    /** Calls back on the main looper when attached, otherwise when the fragment gets attached. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (getActivity() == null) {
            mPending.add(callback);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
                mMap.loaded();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        for (OnMapReadyCallback callback : mPending) callback.onMapReady(mMap);
        mPending.clear();
        mMap.loaded();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Host side: the map this fragment hands out. */
    public GoogleMap getMap() {
        return mMap;
    }
}
