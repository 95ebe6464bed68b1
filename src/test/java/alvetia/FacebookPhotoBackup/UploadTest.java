/*
 * Runs whole uploads: a press on the upload button, then the BackgroundUpload service built from
 * the intent it started, with the service's worker thread joined before the main looper delivers
 * the results. Every test begins signed in with both permissions on Wi-Fi and places photos in the
 * MediaStore. It then checks three things: the albums kept in Device.graph, the flag FPBDbAdapter
 * stores for each photo, and the id argument of the dialog shown under the fragment_alert tag.
 * Some tests set settings rows or BackgroundUpload's static counters directly, to reach states
 * such as a chosen folder list or a full album.
 */
package alvetia.FacebookPhotoBackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;

import standin.GraphStandIn;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private FacebookPhotoBackupActivity activity;

    @Before
    public void setUp() throws Exception {
        Device.start();
        Device.signedIn("user_photos", "publish_actions");
        // Wi-Fi means no test meets the mobile-data question unless it switches the network
        // itself.
        Device.network(ConnectivityManager.TYPE_WIFI);
    }

    private void open() {
        activity = Robolectric.setupActivity(FacebookPhotoBackupActivity.class);
        // Idling two seconds lets the delayed upload button appear before any test presses it.
        Device.idleFor(2);
    }

    private void pressUploadButton() {
        activity.findViewById(R.id.floatingActionButton).performClick();
        Device.idle();
    }

    /** A press on the upload button, then the whole run of the service it starts. */
    private void upload() throws Exception {
        pressUploadButton();
        // createStartedService fails unless the press started a service. finish joins the worker,
        // destroys the service and idles, so all results are in place when this returns.
        Device.finish(Device.createStartedService());
    }

    private static GraphStandIn.Album onlyAlbum() {
        // Fails unless exactly one album exists, then returns that album.
        assertEquals(1, Device.graph.albums.size());
        return Device.graph.albums.values().iterator().next();
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is read under the fixed id the service's notification is expected to
        // use.
        return shadowOf(manager).getNotification(1111111);
    }

    private static boolean uploaded(int photo) {
        FPBDbAdapter db = new FPBDbAdapter(RuntimeEnvironment.getApplication()).open();
        int flag = db.searchUri(photo);
        db.close();
        // Only flag 1 counts as uploaded. searchUri returns 0 both for unknown photos and for
        // records stored with flag 0.
        return flag == 1;
    }

    @Test
    public void uploadsEveryNewPhotoIntoThePrivateAlbumOnce() throws Exception {
        byte[] redPng = Device.png(0xFF0000);
        byte[] bluePng = Device.png(0x0000FF);
        int red = Device.photo("10", "DCIM", redPng);
        int blue = Device.photo("10", "DCIM", bluePng);
        open();
        upload();

        GraphStandIn.Album album = onlyAlbum();
        // The album is created under the name "Photo Backup" with a privacy value that contains
        // SELF.
        assertEquals("Photo Backup", album.fields.get("name"));
        assertTrue(album.fields.get("privacy").contains("SELF"));
        List<byte[]> photos = album.photos();
        assertEquals(2, photos.size());
        // The photos reach the album byte for byte, in the order they were added to the
        // MediaStore.
        assertArrayEquals(redPng, photos.get(0));
        assertArrayEquals(bluePng, photos.get(1));
        assertTrue(uploaded(red) && uploaded(blue));
        assertNotEquals("empty", Device.setting("last_update"));
        // A finished run shows the progress bar at 100 and the count of photos checked, here 2.
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals("Upload completed: 2 photos checked",
                ((TextView) activity.findViewById(R.id.now_upload)).getText().toString());
        assertEquals("All your photos are backed up", shadowOf(notification()).getContentText().toString());

        // A second run finds both photos already flagged and adds nothing to the album.
        upload();
        assertEquals(2, onlyAlbum().photos().size());
    }

    @Test
    public void onlyTheChosenFoldersAreUploaded() throws Exception {
        int camera = Device.photo("10", "DCIM", 0xFF0000);
        int screens = Device.photo("20", "DCIM", 0x00FF00);
        int whatsApp = Device.photo("30", "DCIM", 0x0000FF);
        // folder_present holds a comma-separated list of bucket ids. Bucket 20 is left out, so its
        // photo must stay unflagged.
        Device.setting("folder_present", "10,30");
        open();
        upload();

        assertEquals(2, onlyAlbum().photos().size());
        assertTrue(uploaded(camera) && uploaded(whatsApp));
        assertFalse(uploaded(screens));
    }

    @Test
    public void noImagesShowsTheNoImageDialog() throws Exception {
        open();
        upload();
        // With no photos, the run ends at the no-image dialog and creates no album.
        assertEquals(FacebookPhotoBackupActivity.NO_IMAGE_AVIABLE, shownDialog());
        assertTrue(Device.graph.albums.isEmpty());
    }

    @Test
    public void mobileDataIsUsedOnlyOnceTheUserAgrees() throws Exception {
        int photo = Device.photo("10", "DCIM", 0xFF0000);
        // On mobile data, with ok_on_mobile not yet stored, the press asks first and starts no
        // service.
        Device.network(ConnectivityManager.TYPE_MOBILE);
        open();
        pressUploadButton();
        assertEquals(FacebookPhotoBackupActivity.CHECK_WIFI_PRESENCE, shownDialog());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // Agreeing stores ok_on_mobile as "true" and starts the service without closing the
        // activity.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("true", Device.setting("ok_on_mobile"));
        assertFalse(activity.isFinishing());
        Device.finish(Device.createStartedService());
        // Consent started exactly one service run, and that run uploads the photo.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertTrue(uploaded(photo));
    }

    @Test
    public void aFullAlbumStopsTheRunAndIsForgotten() throws Exception {
        Device.photo("10", "DCIM", 0xFF0000);
        open();
        upload();
        // The first run created an album and stored its id.
        assertNotEquals("empty", Device.setting("folder_id"));

        // Raising the count of uploaded photos to 1000 is what makes the next run treat the album
        // as full.
        BackgroundUpload.nowUploadedphoto = 1000;
        int next = Device.photo("10", "DCIM", 0x00FF00);
        upload();
        assertEquals(FacebookPhotoBackupActivity.CHECK_FODER_FULL, shownDialog());
        // After the full-album dialog, folder_id is back to "empty" and the new photo stays
        // unflagged.
        assertEquals("empty", Device.setting("folder_id"));
        assertFalse(uploaded(next));
    }

    @Test
    public void aGraphErrorIsShownWithItsMessage() throws Exception {
        Device.photo("10", "DCIM", 0xFF0000);
        Device.setting("folder_id", "2001");
        // A token that the Graph side refuses, holding both permissions so that the app does not
        // ask for them first.
        AccessToken revoked = new AccessToken("revoked", FacebookSdk.getApplicationId(),
                GraphStandIn.USER_ID, Arrays.asList("user_photos", "publish_actions"), null, null, null, null, null);
        AccessToken.setCurrentAccessToken(revoked);
        open();
        upload();

        assertEquals(FacebookPhotoBackupActivity.GENERIC_ERROR_DIALOG, shownDialog());
        // With an album id already stored, the first request to be refused is the folder check,
        // which produces this message.
        assertEquals("Facebook Responce: Failed To control Folder", message());

        // no album yet: creating one is refused too, and the run ends (the SDK dropped the token at
        // the first refusal, so it is set again)
        AccessToken.setCurrentAccessToken(revoked);
        // With folder_id cleared, the run tries to create an album, and that refusal's code and
        // text reach the dialog.
        Device.setting("folder_id", "empty");
        upload();
        assertEquals(FacebookPhotoBackupActivity.GENERIC_ERROR_DIALOG, shownDialog());
        assertEquals("Facebook Responce: 190 Invalid OAuth access token.", message());
        assertTrue(Device.graph.albums.isEmpty());
    }

    @Test
    public void anAlbumRefusedForAMissingPermissionIsAnErrorNotACompletedRun() throws Exception {
        int photo = Device.photo("10", "DCIM", 0xFF0000);
        // the user took the publish permission back on Facebook
        GraphStandIn.acceptToken(AccessToken.getCurrentAccessToken().getToken(), Arrays.asList("user_photos"));
        open();
        upload();

        assertEquals(FacebookPhotoBackupActivity.GENERIC_ERROR_DIALOG, shownDialog());
        assertEquals("Facebook Responce: 200 (#200) Requires extended permission: publish_actions", message());
        // The refused album ends the run with an error, so the photo stays unflagged.
        assertFalse(uploaded(photo));
    }

    @Test
    public void aPhotoThatGoesUpOnItsRetryLetsTheRunGoOn() throws Exception {
        int first = Device.photo("10", "DCIM", 0xFF0000);
        int second = Device.photo("10", "DCIM", 0x00FF00);
        // One upload request fails. The run still ends with both photos uploaded, so the failed
        // one is retried.
        Device.graph.failingUploads.set(1);
        open();
        upload();

        assertTrue(uploaded(first) && uploaded(second));
        assertEquals(2, onlyAlbum().photos().size());
        assertEquals("All your photos are backed up", shadowOf(notification()).getContentText().toString());
    }

    @Test
    public void aRunThatFindsNoTokenAsksToSignInAndGoesNoFurther() throws Exception {
        Device.photo("10", "DCIM", 0xFF0000);
        open();
        pressUploadButton();
        // Facebook dropped the token before the service began
        AccessToken.setCurrentAccessToken(null);
        // The run then shows the sign-in dialog, leaves current_upload at "empty" and creates no
        // album.
        Device.finish(Device.createStartedService());

        assertEquals(FacebookPhotoBackupActivity.REAUTENTICATE, shownDialog());
        assertEquals("empty", Device.setting("current_upload"));
        assertTrue(Device.graph.albums.isEmpty());
    }

    @Test
    public void aPhotoFacebookRefusesCanBeSkipped() throws Exception {
        // These bytes are not an image and are expected to be refused, which ends the run at the
        // skip dialog.
        int broken = Device.photo("10", "DCIM", "not an image".getBytes("UTF-8"));
        int good = Device.photo("10", "DCIM", 0x00FF00);
        open();
        upload();
        assertEquals(FacebookPhotoBackupActivity.MESSAGESKIPFILEINTENT, shownDialog());
        // last_skipped holds the refused photo's id. The album already exists but has no photo
        // yet.
        assertEquals(String.valueOf(broken), Device.setting("last_skipped"));
        assertTrue(Device.graph.albums.values().iterator().next().photos().isEmpty());

        // The negative button skips the photo and starts a new run. That run flags both photos but
        // uploads only the good one.
        click(DialogInterface.BUTTON_NEGATIVE);
        Device.finish(Device.createStartedService());
        assertTrue(uploaded(broken) && uploaded(good));
        assertEquals(1, onlyAlbum().photos().size());
    }

    @Test
    public void theStopButtonAbortsARunningUpload() throws Exception {
        // Twenty photos give the run enough work for the stop press to land before it ends.
        for (int i = 0; i < 20; i++) Device.photo("10", "DCIM", i);
        open();
        pressUploadButton();
        ServiceController<BackgroundUpload> service = Device.createStartedService();
        // Waits up to 20 seconds for the worker to report progress, so the stop comes in the
        // middle of the run.
        for (long end = System.currentTimeMillis() + 20000;
             BackgroundUpload.mProgressStatus == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(1);
        }
        // The same button now stops the service and resets the progress bar to 0.
        activity.findViewById(R.id.floatingActionButton).performClick();

        assertEquals(BackgroundUpload.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        Device.finish(service);
        // Fewer than 20 photos reached the album, and the notification reports the abort.
        assertTrue(onlyAlbum().photos().size() < 20);
        assertEquals("Upload aborted", shadowOf(notification()).getContentText().toString());
    }

    @Test
    public void backWhileUploadingAsksBeforeStopping() throws Exception {
        Device.photo("10", "DCIM", 0xFF0000);
        open();
        pressUploadButton();
        ServiceController<BackgroundUpload> service = Device.createStartedService();
        // Back during a run asks before stopping, and the activity stays open until the question
        // is answered.
        activity.onBackPressed();
        Device.idle();
        assertEquals(FacebookPhotoBackupActivity.BACK_PRESSED, shownDialog());
        assertFalse(activity.isFinishing());

        // Agreeing both finishes the activity and stops the service. Its worker is still joined
        // afterwards.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(BackgroundUpload.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        Device.finish(service);
    }

    private DialogFragment shownFragment() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_alert");
    }

    private int shownDialog() {
        // Returns -1 when nothing is shown under fragment_alert; otherwise returns the id argument
        // the dialog carries.
        return shownFragment() == null ? -1 : shownFragment().getArguments().getInt("id");
    }

    private AlertDialog dialog() {
        return (AlertDialog) shownFragment().getDialog();
    }

    private String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void click(int button) {
        // Idles after the click so that whatever the button posted, such as starting the service,
        // has already run.
        dialog().getButton(button).performClick();
        Device.idle();
    }
}
