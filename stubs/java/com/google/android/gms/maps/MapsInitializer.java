/*
 * Stand-in for Google Maps' com.google.android.gms.maps.MapsInitializer (the Maps renderer needs
 * the Play services app on a device). A plain stand-in: there is nothing to initialize.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    public static void initialize(Context context) {
    }
}
