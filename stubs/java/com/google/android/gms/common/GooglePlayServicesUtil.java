/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (the
 * Play services app is a device host that can't be had here). A plain stand-in that reports the
 * services as available. ConnectionResult itself comes from the real play-services-basement.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No error here can be resolved by the user. */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    /** No dialog, as for any error that the user cannot resolve. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
