/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package alvetia.FacebookPhotoBackup;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "alvetia.FacebookPhotoBackup.permission.C2D_MESSAGE";
    }
}
