package alvetia.FacebookPhotoBackup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a new user does, on the Robolectric device with the stand-ins of stubs/, and
 * writes a screenshot of its window to target/screenshot.png.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.start();
        FacebookPhotoBackupActivity activity = Robolectric.setupActivity(FacebookPhotoBackupActivity.class);
        // Two seconds of main-looper time let delayed work, such as the upload button, show before
        // the capture.
        Device.idleFor(2);

        View window = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the capture must follow setupActivity,
        // which lays the window out.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File png = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the app: " + png);
    }
}
