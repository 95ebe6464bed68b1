/*
 * Holds shared constants, namely the notification channel id and name and the setting keys used
 * with the database helper. It also holds two small helpers: a console logger gated by the
 * compile-time DEBUG flag and an all-true check over a boolean array.
 */
package alvetia.FacebookPhotoBackup;

public class Utility {
    // DEBUG is a development debug flag
    private static final boolean DEBUG = false;


    /** Channel notification */
    public static final String CHANNEL_ID = "amapplix.FacebookPhotoBackup.CHANNEL";
    public static final String CHANNEL_NAME = "Status_Upload";

    /** Database Constants */
    // Settings keys
    public static final String LAST_UPDATE_TEXT = "last_update";
    public static final String FOLDER_NAME_PRESENT = "folder_name_present";
    public static final String CURRENT_UPLOAD = "current_upload";
    public static final String VERSION_CODE = "version_code";
    public static final String FOLDER_PRESENT = "folder_present";
    public static final String PATH_FILE = "path_file";
    public static final String LAST_SKIPPED = "last_skipped";
    /**
     * A marker value compared against stored settings, as UploadFragment does for
     * LAST_UPDATE_TEXT.
     */
    public static final String EMPTY = "empty";


    // log - log to console
    public static void log(String logstr) {
        if (DEBUG) {
            System.out.println(logstr);
        }
    }
    // allTrue - logical AND vector
    public static boolean allTrue(boolean[] vector) {
        // Returns false at the first false element; an empty array yields true, and a null array
        // throws NullPointerException.
        for(boolean bit: vector) {
            if (!bit) {
                return false;
            }
        }
        return true;
    }
}
