/*
 * Shows the activity's search-result cursor either as a list or as a map of clustered markers, and
 * switches between the two. onCreateView binds the list adapter and starts loading the map; once
 * the map is ready, each row becomes a cluster item whose icon reflects the doctor's current
 * opening state. Non-zero marker positions go into mDoctorPositions, which adjustMapBounds uses to
 * fit the camera after the map loads and each time the map view is switched on. onResume
 * reattaches the list to the activity's cursor and picks between the result list and the no-hits
 * text.
 */
package at.ralnelio.aerzteguide.search;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import at.ralnelio.aerzteguide.App;
import at.ralnelio.aerzteguide.BaseFragment;
import at.ralnelio.aerzteguide.MainActivity;
import at.ralnelio.aerzteguide.R;
import at.ralnelio.aerzteguide.model.Doctor;
import at.ralnelio.aerzteguide.model.MediaElement;
import at.ralnelio.aerzteguide.support.Prefs;
import at.ralnelio.aerzteguide.support.TrackingSupport;
import at.ralnelio.aerzteguide.support.Util;
import at.ralnelio.guides.commons.support.Communication;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.smartadserver.android.library.SASBannerView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The host must be a MainActivity, which supplies the result cursor, the database and the detail
 * screen that list rows and info windows open.
 */
public class SearchResultFragment extends BaseFragment {
    private static final String TAG = SearchResultFragment.class.getSimpleName();

    /**
     * Both sizes come from the same dimension in onCreateView, so icons in list rows and in map
     * info windows are square.
     */
    private int mIconWidth;
    private int mIconHeight;

    private MainActivity mActivity;
    private MapFragment mapFragment;
    /**
     * Stays null until the map-ready callback runs, and adjustMapBounds uses it without a check,
     * so bounds may only be adjusted after that callback.
     */
    private GoogleMap mMap;
    private View mListContainer;
    private View mMapContainer;
    /**
     * Also created in the map-ready callback, which is why removeAllMarkers checks it for null.
     */
    private ClusterManager<Doctor> mClusterManager;

    private ListView mListView;
    private SASBannerView mBannerView;
    private ResultListAdapter mResultAdapter;

    /**
     * The four state icons are built in the map-ready callback before the cluster renderer exists,
     * so the renderer never sees them unset.
     */
    private BitmapDescriptor mOpenMarker;
    private BitmapDescriptor mWillOpenMarker;
    private BitmapDescriptor mClosedMarker;
    private BitmapDescriptor mUnknownMarker;

    /**
     * Holds only positions that are not exactly 0,0; the set drops doctors that share identical
     * coordinates, so each point is counted once for the bounds.
     */
    private Set<LatLng> mDoctorPositions = new HashSet<>();
    private Prefs mPrefs;

    private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // CursorAdapter passes the row id from the cursor's _id column, which is used directly
            // as the doctor id.
            mActivity.showDetails(id);
        }
    };

    private final View.OnClickListener mStateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showStateInfoDialog();
        }
    };

    private final View.OnClickListener mIconsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the Doctor that bindView stored on the icon container of the same row.
            Doctor doctor = (Doctor) v.getTag();
            showIconInfoDialog(doctor);
        }
    };

    private final ClusterManager.OnClusterItemInfoWindowClickListener<Doctor> mInfoWindowClickListener = new ClusterManager.OnClusterItemInfoWindowClickListener<Doctor>() {
        @Override
        public void onClusterItemInfoWindowClick(Doctor doctor) {
            // Reached through the cluster manager, which gets the map's info window clicks and
            // maps the marker back to its Doctor item.
            mActivity.showDetails(doctor.getId());
        }
    };

    private final ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            // Without location permission, null is passed so the bounds cover the doctor markers
            // only.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location lastLocation = App.getLastKnownLocation();
                adjustMapBounds(lastLocation);
            } else {
                adjustMapBounds(null);
            }
            // Removes itself after the first layout pass, so the camera is fitted once per switch
            // to the map and not again on later layouts.
            getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the fragment is attached to any other activity.
        mActivity = (MainActivity) activity;
        mPrefs = new Prefs();
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_result, container, false);
        mIconWidth = mIconHeight = (int) getResources().getDimension(R.dimen.search_result_icon_height);

        mListContainer = view.findViewById(R.id.list_container);
        mListView = (ListView) view.findViewById(R.id.listview);
        // The adapter starts without a cursor; onResume supplies the activity's result cursor.
        mResultAdapter = new ResultListAdapter(mActivity, null, 0);
        mListView.setAdapter(mResultAdapter);
        mListView.setOnItemClickListener(mItemClickListener);

        mMapContainer = view.findViewById(R.id.map_container);
        mapFragment = MapFragment.newInstance();
        mBannerView = (SASBannerView) view.findViewById(R.id.banner);
        Util.initAdBanner(mBannerView, "(ros)");
        // Runs asynchronously once the map is ready, which can happen after onResume; until then
        // mMap and mClusterManager are null.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                mOpenMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_open);
                mWillOpenMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_will_open);
                mClosedMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_closed);
                mUnknownMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_unknown);

                mMap = map;

                // Check for runtime permission for android >= 6
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // finally enable my location. this will add the blue dot.
                    mMap.setMyLocationEnabled(true);
                }

                // The cluster manager groups nearby doctor items and draws them through
                // CustomClusterRenderer, which picks each single marker's icon.
                mClusterManager = new ClusterManager<>(mActivity, mMap);
                mClusterManager.setRenderer(new CustomClusterRenderer(mActivity, mMap, mClusterManager));
                mClusterManager.setOnClusterItemInfoWindowClickListener(mInfoWindowClickListener);

                mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

                // Point the map's listeners at the listeners implemented by the cluster
                // manager.
                mMap.setOnCameraChangeListener(mClusterManager);
                // Marker and info-window events go to the cluster manager, which forwards an
                // item's info window click to mInfoWindowClickListener.
                mMap.setOnMarkerClickListener(mClusterManager);
                mMap.setOnInfoWindowClickListener(mClusterManager);

                MapsInitializer.initialize(mActivity);

                // mDoctorPositions survives view recreation, so old positions are cleared before
                // this cursor's rows are added again.
                removeAllMarkers();
                addMarkers(mActivity.searchResultCursor);

                // wait until map is fully loaded before adjusting its bounds
                mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    // A bounds camera update needs the map's final size, so fitting waits for the
                    // loaded callback instead of running right after the markers are added.
                    @Override
                    public void onMapLoaded() {
                        // if last location is accessible use it, otherwise
                        // adjust map bounds, so that markers are shown.
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            Location lastLocation = App.getLastKnownLocation();
                            adjustMapBounds(lastLocation);
                        } else {
                            adjustMapBounds(null);
                        }
                    }
                });
            }
        });
        // getMapAsync is registered before the fragment is committed into the R.id.map container;
        // the callback fires once the map exists.
        getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();

        Util.applyCustomFont(App.sRobotoSlabLight, view, R.id.main_title);
        Util.applyCustomFont(App.sSourceSansProSemiBold, mListContainer, R.id.no_hits_info);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        TrackingSupport.trackPage("searchresult");

        // The list is re-bound each time the fragment resumes, so it shows whatever cursor the
        // activity holds at that moment.
        mResultAdapter.changeCursor(mActivity.searchResultCursor);
        // Scrolls back to the first row so a new result set is not shown at the old scroll
        // position.
        mListView.setSelectionAfterHeaderView();

        // An empty cursor hides the list and shows the no-hits text instead.
        if (mActivity.searchResultCursor.getCount() == 0) {
            mListContainer.findViewById(R.id.listview).setVisibility(View.GONE);
            mListContainer.findViewById(R.id.no_hits_info).setVisibility(View.VISIBLE);
        } else {
            mListContainer.findViewById(R.id.listview).setVisibility(View.VISIBLE);
            mListContainer.findViewById(R.id.no_hits_info).setVisibility(View.GONE);
            // show state info initially
            if (!mPrefs.isStateInfoShown()) {
                showStateInfoDialog();
                mPrefs.setStateInfoShown(true);
            }
        }
    }

    @Override
    public void updateMenu() {
        super.updateMenu();
        ImageView toggle = (ImageView) getActivity().findViewById(R.id.ab_maplist_toggle);
        toggle.setVisibility(View.VISIBLE);
        // Shows the map icon, the same one toggleResultRepresentation returns when it switches
        // back to the list.
        toggle.setImageResource(R.drawable.ic_action_map);
    }

    /**
     * toggle between map and list representation of result
     *
     * @return action bar icon resource after toggle.
     */
    public int toggleResultRepresentation() {
        if (mListContainer.getVisibility() == View.VISIBLE) {
            mListContainer.setVisibility(View.GONE);
            mMapContainer.setVisibility(View.VISIBLE);
            // fit the camera once the map has been laid out
            getView().getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
            return R.drawable.ic_action_list;
        } else {
            mListContainer.setVisibility(View.VISIBLE);
            mMapContainer.setVisibility(View.GONE);
            return R.drawable.ic_action_map;
        }
    }

    /**
     * add markers as passively observed cluster items
     *
     * @param c cursor with Doctors
     */
    private void addMarkers(Cursor c) {

        // Walks every row from the first one and leaves the cursor after the last row; the Doctor
        // constructor reads the current row.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            Doctor doctorItem = new Doctor(c, 2);
            mClusterManager.addItem(doctorItem);
            // keep track of all doctor markers (to adjust map bounds to them)
            if (doctorItem.getPosition().latitude != 0 || doctorItem.getPosition().longitude != 0)
                mDoctorPositions.add(doctorItem.getPosition());
        }
    }

    private void removeAllMarkers() {
        if (mClusterManager != null) mClusterManager.clearItems();
        mDoctorPositions.clear();
    }

    /**
     * Adjust map bounds so that all doctor markers and the current location are
     * shown. If current location is missing it is excluded from the calculation
     * of the new map bounds. If there are no markers to show just recenter the
     * map at the given location.
     */
    private void adjustMapBounds(Location currentLocation) {
        LatLng cameraPosition = null;
        if (currentLocation != null)
            cameraPosition = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

        // nothing to show, keep the current camera
        if (mDoctorPositions.isEmpty() && cameraPosition == null) {
            return;
        }

        // Three outcomes: no doctors and no location leaves the camera as it is; doctors fit all
        // points plus the location if known, with 64 px padding; no doctors but a location zooms
        // to level 10 on the location.
        if (!mDoctorPositions.isEmpty() || cameraPosition == null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(calculateBounds(cameraPosition, mDoctorPositions), 64));
        } else {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition, 10));
        }
    }

    /**
     * merge all positions into a bounds object
     *
     * @param doctorPositions positions to integrate into bounds
     * @return bounds containing the current location (if given) and all doctor positions
     */
    private LatLngBounds calculateBounds(LatLng currentLocation, Set<LatLng> doctorPositions) {
        // LatLngBounds.Builder.build throws if nothing was included; adjustMapBounds only calls
        // this when at least one doctor position exists.
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        if (currentLocation != null) {
            b.include(currentLocation);
        }
        for (LatLng doctorPosition : doctorPositions) {
            b.include(doctorPosition);
        }
        return b.build();
    }

    /**
     * Derive an icon from the current doctor state and remember doctor so we
     * can display appropriate infos in the info window.
     */
    class CustomClusterRenderer extends DefaultClusterRenderer<Doctor> {

        public CustomClusterRenderer(Context context, GoogleMap map, ClusterManager<Doctor> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(Doctor doctor, MarkerOptions markerOptions) {
            // The id is stored as text in the marker title; getInfoContents parses it back with
            // Long.parseLong to load the doctor.
            markerOptions.title("" + doctor.getId()); // trick to remember id of the doctor used for the info window.
            // The state is taken from the clock when the marker is rendered, so an icon keeps that
            // state until the item is rendered again.
            Doctor.State state = doctor.getState(new Date());
            switch (state) {
                case OPEN:
                    markerOptions.icon(mOpenMarker);
                    break;
                case WILL_OPEN:
                    markerOptions.icon(mWillOpenMarker);
                    break;
                case CLOSED:
                    markerOptions.icon(mClosedMarker);
                    break;
                // Any state other than open, will-open or closed gets the unknown icon.
                default:
                    markerOptions.icon(mUnknownMarker);
            }
        }

    }

    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        @SuppressWarnings("deprecation")
        @Override
        public View getInfoContents(Marker marker) {
            // Returning null for a marker without a title lets the map draw its default contents
            // instead.
            if (marker.getTitle() == null) return null;

            // apply data from underlying doctor
            View infoWindow = mActivity.getLayoutInflater().inflate(R.layout.map_info_window, null);
            // The doctor is loaded from the database each time an info window opens, rather than
            // taken from the cluster item.
            Doctor doctor = mActivity.DB.getDoctor(Long.parseLong(marker.getTitle()));
            TextView name = (TextView) infoWindow.findViewById(R.id.name);
            TextView address = (TextView) infoWindow.findViewById(R.id.address);
            ViewGroup iconContainer = (ViewGroup) infoWindow.findViewById(R.id.icon_container);
            name.setText(doctor.getAppellation());
            address.setText(doctor.getAddress());

            // add icons
            ViewGroup.LayoutParams iconLayout = new ViewGroup.LayoutParams(mIconWidth, mIconHeight);
            iconContainer.removeAllViews();
            for (String iconName : doctor.getIcons()) {
                // The icon name is lowercased into a drawable name, so "ABC" looks up ic_icon_abc;
                // getIdentifier returns 0 when no such drawable exists.
                int iconResId = getResources().getIdentifier("ic_icon_" + iconName.toLowerCase(), "drawable", mActivity.getApplication().getPackageName());
                if (iconResId == 0) iconResId = R.drawable.ic_icon_unknown;
                ImageView icon = new ImageView(mActivity);
                icon.setImageResource(iconResId);
                icon.setPadding(0, 0, (int) getResources().getDimension(R.dimen.info_window_image_on_map_right_padding), 0);
                iconContainer.addView(icon, iconLayout);
            }

            // apply custom fonts
            Util.applyCustomFont(App.sSourceSansProBold, infoWindow, R.id.name);
            Util.applyCustomFont(App.sSourceSansProRegular, infoWindow, R.id.address);

            return infoWindow;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame and puts getInfoContents inside it.
            return null;
        }
    }

    class ResultListAdapter extends CursorAdapter {

        /**
         * View type values must lie in 0 to getViewTypeCount() - 1, which is why they are 0 and 1
         * with a count of 2.
         */
        private static final int TYPE_AD = 1;
        private static final int TYPE_DOCTOR = 0;

        public ResultListAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public View newView(final Context context, Cursor cursor, ViewGroup parent) {
            View view;
            // The third row (position 2) gets the layout with an ad slot, but only if the device
            // is online when the view is inflated.
            if (cursor.getPosition() == 2 && Communication.isOnline(mActivity)) {
                view = mActivity.getLayoutInflater().inflate(R.layout.item_list_result_with_ad, parent, false);
            } else {
                view = mActivity.getLayoutInflater().inflate(R.layout.item_list_result, parent, false);
            }
            // Listeners are set once per inflated view; the icon listener reads the Doctor that
            // bindView tags on each bind.
            view.findViewById(R.id.status).setOnClickListener(mStateClickListener);
            view.findViewById(R.id.icon_container).setOnClickListener(mIconsClickListener);
            return view;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ImageView status = (ImageView) view.findViewById(R.id.status);
            TextView name = (TextView) view.findViewById(R.id.name);
            TextView address = (TextView) view.findViewById(R.id.address);
            TextView distance = (TextView) view.findViewById(R.id.distance);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            ImageView imageOverlay = (ImageView) view.findViewById(R.id.image_overlay);
            ViewGroup iconContainer = (ViewGroup) view.findViewById(R.id.icon_container);
            // Builds the doctor from the cursor's current row; the adapter has already moved the
            // cursor to this list position.
            final Doctor doctor = new Doctor(cursor, 1);

            if (doctor.isHighlight()) {
                // set a different background for highlighted results
                view.setBackgroundColor(0x26e6d200);
            } else {
                // Rows are recycled, so the background is reset explicitly or a highlight would
                // carry over to other doctors.
                view.setBackgroundColor(Color.TRANSPARENT);
            }
            // set contents
            status.setImageResource(Doctor.getStateDrawableId(doctor.getState(new Date())));
            name.setText(doctor.getAppellation());
            address.setText(doctor.getAddress());

            List<MediaElement> mediaElements = doctor.getMediaElements();
            // Only the first media element is previewed; the overlay marks it as a video.
            if (!mediaElements.isEmpty()) {
                image.setVisibility(View.VISIBLE);
                Picasso.with(getActivity()).load(Uri.parse(mediaElements.get(0).getPreviewUrl())).into(image);
                if (mediaElements.get(0).isVideo())
                    imageOverlay.setVisibility(View.VISIBLE);
                else
                    imageOverlay.setVisibility(View.INVISIBLE);
            } else {
                image.setVisibility(View.GONE);
                imageOverlay.setVisibility(View.GONE);
            }

            // get and set icons
            ViewGroup.LayoutParams iconLayout = new ViewGroup.LayoutParams(mIconWidth, mIconHeight);
            iconContainer.removeAllViews();
            iconContainer.setTag(doctor);   // remember doctor so you can show appropriate info dialog on click

            // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before
            // "otv" is added; adding directly would throw UnsupportedOperationException.
            ArrayList<String> iconNames = new ArrayList<String>(Arrays.asList(doctor.getIcons()));
            // A non-null online reservation adds the extra icon resolved as ic_icon_otv.
            if (doctor.getOnlineReservation() != null) iconNames.add("otv");
            for (String iconName : iconNames) {
                int id = getResources().getIdentifier("ic_icon_" + iconName.toLowerCase(), "drawable", mActivity.getApplication().getPackageName());
                // Unknown icon names fall back to a generic drawable and are logged so the missing
                // resource can be spotted.
                if (id == 0) {
                    id = R.drawable.ic_icon_unknown;
                    Log.w(TAG, "Missing drawable ic_icon_" + iconName.toLowerCase());
                }
                ImageView icon = new ImageView(mActivity);
                icon.setImageResource(id);
                icon.setPadding(0, 0, (int) getResources().getDimension(R.dimen.info_window_image_on_map_right_padding), 0);
                iconContainer.addView(icon, iconLayout);
            }

            // -1 means no distance is available; the distance also stays hidden when location
            // permission is denied.
            if ((doctor.getDistance() != -1) && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED)) {
                distance.setVisibility(View.VISIBLE);
                distance.setText(Util.getReadableDistance(doctor.getDistance()));// distance to device's location
            } else {
                distance.setVisibility(View.GONE);
            }

            // apply custom fonts
            Util.applyCustomFont(App.sSourceSansProBold, view, R.id.name,
                    R.id.distance);
            Util.applyCustomFont(App.sSourceSansProSemiBold, view, R.id.address);

            // init ads
            if (cursor.getPosition() == 2) {
                SASBannerView bannerView = (SASBannerView) view.findViewById(R.id.banner);
                if (bannerView != null) {
                    Util.initAdBanner(bannerView, "(ros)");
                    // Focusable children inside a ListView row stop the row's own item click, so
                    // focus is removed from the banner and all its descendants.
                    removeFocus(bannerView);
                }
            }
        }

        /**
         * Recurses depth-first through every child of a ViewGroup, turning off both kinds of
         * focusability on each view.
         */
        private void removeFocus(View view) {
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int j = 0; j < vg.getChildCount(); j++) {
                    removeFocus(vg.getChildAt(j));
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 2 is reported as the ad type, so recycled views are never shared
            // between that row and doctor rows.
            return position == 2 ? TYPE_AD : TYPE_DOCTOR;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }
}
