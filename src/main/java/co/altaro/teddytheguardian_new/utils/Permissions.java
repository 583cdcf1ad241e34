/*
 * Gives short names to the coarse-location and camera Android permission strings.
 */
package co.altaro.teddytheguardian_new.utils;

public class Permissions {
    public static final String LOCATION = android.Manifest.permission.ACCESS_COARSE_LOCATION;
    public static final String CAMERA = android.Manifest.permission.CAMERA;
}
