package at.ralnelio.aerzteguide.support;

import android.util.Log;

/**
 * Records page views and searches. No tracking service is attached, so they go to the log.
 */
public class TrackingSupport {

    private static final String TAG = TrackingSupport.class.getSimpleName();

    public static void trackPage(String page) {
        Log.i(TAG, "page: " + page);
    }

    public static void trackSearch(String search, int hits) {
        Log.i(TAG, "search: " + search + ", hits: " + hits);
    }
}
