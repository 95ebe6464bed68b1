package alvetia.FacebookPhotoBackup;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenManager;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileManager;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.login.LoginManager;
import com.facebook.login.SignInStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import standin.GraphStandIn;

/** Android's and Facebook's part of a run, done as the device and the user would. */
class Device {

    /**
     * Made once and reused by later start() calls. Each start empties its albums and failing
     * uploads.
     */
    static GraphStandIn graph;

    /** A fresh app process: what Android and the SDK do before the app's code runs. */
    static void start() throws Exception {
        // These singletons outlive a test. Clearing them lets each test begin as a new process, so
        // no token or profile carries over from the last one.
        setStatic(FacebookSdk.class, "sdkInitialized", false);
        setStatic(AccessTokenManager.class, "instance", null);
        setStatic(ProfileManager.class, "instance", null);
        setStatic(LoginManager.class, "instance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        // The service keeps its run state in statics, which would otherwise carry over from the
        // previous test.
        BackgroundUpload.started = false;
        BackgroundUpload.intentType = 0;
        BackgroundUpload.stopUploadValue = false;
        BackgroundUpload.mProgressStatus = 0;
        BackgroundUpload.nowUploadedphoto = 0;
        BackgroundUpload.staticImageID = 0;
        setStatic(BackgroundUpload.class, "errorOnRequestFolder", 0);
        // No Google Play services on this device: the SDK's advertising-id lookup cannot bind.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Runs after sdkInitialized is cleared, so the SDK initializes again as at app start.
        Robolectric.setupContentProvider(FacebookInitProvider.class,
                "alvetia.FacebookPhotoBackup.FacebookInitProvider");
        if (graph == null) {
            graph = new GraphStandIn(Files.createTempDirectory("graph").toFile());
        }
        graph.albums.clear();
        graph.failingUploads.set(0);
        // From here on, Graph requests go to graph.domain().
        FacebookSdk.setFacebookDomain(graph.domain());
    }

    /** Someone who already saw the welcome, signed in with these permissions. */
    static void signedIn(String... permissions) {
        // first_run false skips the welcome dialog.
        setting("first_run", "false");
        AccessToken.setCurrentAccessToken(SignInStandIn.token(FacebookSdk.getApplicationId(),
                Arrays.asList(permissions)));
        Profile.setCurrentProfile(new Profile(GraphStandIn.USER_ID, GraphStandIn.FIRST_NAME, null,
                GraphStandIn.LAST_NAME, GraphStandIn.FIRST_NAME + " " + GraphStandIn.LAST_NAME, null));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static void setting(String name, String value) {
        FPBDbAdapter db = new FPBDbAdapter(RuntimeEnvironment.getApplication()).open();
        db.InsertOrUpdate(name, value);
        db.close();
    }

    static String setting(String name) {
        FPBDbAdapter db = new FPBDbAdapter(RuntimeEnvironment.getApplication()).open();
        String value = db.getSetting(name);
        db.close();
        return value;
    }

    /** The active network: Wi-Fi (ConnectivityManager.TYPE_WIFI) or mobile data. */
    static void network(int type) throws Exception {
        // mTypeName has no setter, so it is written by reflection. Any type other than Wi-Fi is
        // named MOBILE.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED);
        Field name = NetworkInfo.class.getDeclaredField("mTypeName");
        name.setAccessible(true);
        name.set(info, type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /** A photo in the phone's MediaStore, in the given folder (bucket). Returns its id. */
    static int photo(String bucketId, String bucketName, int rgb) throws Exception {
        return photo(bucketId, bucketName, png(rgb));
    }

    /** A small PNG of one colour. */
    static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static int photo(String bucketId, String bucketName, byte[] bytes) throws Exception {
        ContentValues values = new ContentValues();
        // nanoTime keeps names distinct when a test adds several photos.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.nanoTime() + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // the folder's name (the bucket's display name) is the first part of the path
        values.put(MediaStore.Images.Media.RELATIVE_PATH, bucketName + "/");
        values.put(MediaStore.Images.Media.BUCKET_ID, bucketId);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
            out.write(bytes);
        }
        // The new row's id is the URI's last segment. For example, .../images/media/5 gives 5.
        return Integer.parseInt(uri.getLastPathSegment());
    }

    /** Android creates the service that the app asked for; its worker thread starts. */
    static ServiceController<BackgroundUpload> createStartedService() {
        // Takes the next started-service intent, so a second call needs a second start.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no service started", started);
        return Robolectric.buildService(BackgroundUpload.class, started).create();
    }

    /** Waits for the worker, then Android destroys the stopped service and delivers broadcasts. */
    static void finish(ServiceController<BackgroundUpload> service) throws Exception {
        // The worker field is private, so reflection reads it. A null thread skips the wait. After
        // 30 s, destroy goes ahead even if the worker still runs.
        Field worker = BackgroundUpload.class.getDeclaredField("threadDoInBackground");
        worker.setAccessible(true);
        Thread thread = (Thread) worker.get(service.get());
        if (thread != null) thread.join(30000);
        service.destroy();
        idle();
    }

    static void idle() {
        // Runs only what is due now on the main looper. Delayed messages need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's delayed work run, such as the upload button that shows after a second. */
    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets the main looper run until the condition holds (SDK work on background threads). */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20 s of wall-clock time. Each round idles first, so results
        // posted by background threads get delivered.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Writes a static field, private or not. Throws NoSuchFieldException if the name is absent.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
