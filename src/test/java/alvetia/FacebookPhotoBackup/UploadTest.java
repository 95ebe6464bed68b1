package alvetia.FacebookPhotoBackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import standin.GraphStandIn;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private FacebookPhotoBackupActivity activity;

    @Before
    public void setUp() throws Exception {
        Device.start();
        Device.signedIn("user_photos", "publish_actions");
        Device.network(ConnectivityManager.TYPE_WIFI);
    }

    private void open() {
        activity = Robolectric.setupActivity(FacebookPhotoBackupActivity.class);
        Device.idleFor(2);
    }

    private void pressUploadButton() {
        activity.findViewById(R.id.floatingActionButton).performClick();
    }

    /** A press on the upload button, then the whole run of the service it starts. */
    private void upload() throws Exception {
        pressUploadButton();
        Device.finish(Device.createStartedService());
    }

    private static GraphStandIn.Album onlyAlbum() {
        assertEquals(1, Device.graph.albums.size());
        return Device.graph.albums.values().iterator().next();
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1111111);
    }

    private static boolean uploaded(int photo) {
        FPBDbAdapter db = new FPBDbAdapter(RuntimeEnvironment.getApplication()).open();
        int flag = db.searchUri(photo);
        db.close();
        return flag == 1;
    }

    @Test
    public void uploadsEveryNewPhotoIntoThePrivateAlbumOnce() throws Exception {
        int red = Device.photo("10", "Camera", 0xFF0000);
        int blue = Device.photo("10", "Camera", 0x0000FF);
        open();
        upload();

        GraphStandIn.Album album = onlyAlbum();
        assertEquals("Photo Backup", album.fields.get("name"));
        assertTrue(album.fields.get("privacy").contains("SELF"));
        List<byte[]> photos = album.photos();
        assertEquals(2, photos.size());
        assertTrue(uploaded(red) && uploaded(blue));
        assertNotEquals("empty", Device.setting("last_update"));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals("Upload completed: 2 photos checked",
                ((TextView) activity.findViewById(R.id.now_upload)).getText().toString());
        assertEquals("All your photos are backed up", shadowOf(notification()).getContentText().toString());

        upload();
        assertEquals(2, onlyAlbum().photos().size());
    }
}
