/*
 * Holds this app's own maps-receive permission name as a constant.
 */
package at.ralnelio.aerzteguide;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "at.ralnelio.aerzteguide.permission.MAPS_RECEIVE";
    }
}
