package at.ralnelio.aerzteguide;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

import at.ralnelio.aerzteguide.support.Util;

/**
 * The application: holds the application context, the custom typefaces and the best location fix
 * seen while location updates are enabled.
 */
public class App extends Application {

    private static final long MIN_TIME_MILLIS = 30 * 1000;
    private static final float MIN_DISTANCE_METRES = 10;

    private static Context sContext;
    private static Location sLastKnownLocation;

    public static Typeface sSourceSansProRegular;
    public static Typeface sSourceSansProSemiBold;
    public static Typeface sSourceSansProBold;
    public static Typeface sRobotoSlabLight;

    /**
     * Keeps a new fix only when Util.isBetterLocation prefers it over the current one.
     */
    private static final LocationListener sLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null && Util.isBetterLocation(location, sLastKnownLocation)) {
                sLastKnownLocation = location;
            }
        }

        // Abstract before API 30, so implemented here.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        sSourceSansProRegular = Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro-Regular.ttf");
        sSourceSansProSemiBold = Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro-Semibold.ttf");
        sSourceSansProBold = Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro-Bold.ttf");
        sRobotoSlabLight = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Light.ttf");
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * true registers for GPS and network updates (where the device has those providers) and first
     * takes their last known fixes; this needs the location permission. false unregisters, which
     * works with or without the permission.
     */
    public static void enableLocationUpdates(boolean enable) {
        LocationManager lm = (LocationManager) sContext.getSystemService(Context.LOCATION_SERVICE);
        if (!enable) {
            lm.removeUpdates(sLocationListener);
            return;
        }
        List<String> providers = lm.getProviders(false);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (providers.contains(provider)) {
                sLocationListener.onLocationChanged(lm.getLastKnownLocation(provider));
                lm.requestLocationUpdates(provider, MIN_TIME_MILLIS, MIN_DISTANCE_METRES, sLocationListener);
            }
        }
    }

    /**
     * The best fix seen so far, or null before any.
     */
    public static Location getLastKnownLocation() {
        return sLastKnownLocation;
    }
}
