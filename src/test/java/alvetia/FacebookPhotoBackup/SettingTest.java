/*
 * Drives the Setting screen the way a signed-in user reaches it from the main activity's menu,
 * with photos placed in the MediaStore. It checks that each preference writes through to the
 * settings database. setUp mounts external storage and links the directory Setting reads its
 * database from to the one the test application uses. open and reopen follow Android's lifecycle,
 * including a Setting that finishes in onCreate and starts itself again. Backup and restore finish
 * off the main thread, so their tests poll until a toast reports the result.
 */
package alvetia.FacebookPhotoBackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    private ActivityController<Setting> screen;
    private Setting setting;
    /** SharedPreferences holds its listeners weakly: a GC must not hide one that a destroyed screen left behind. */
    private final List<Setting> destroyed = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Device.start comes first. It resets the SDK singletons and BackgroundUpload's statics
        // that an earlier test may have left set.
        Device.start();
        Device.signedIn("user_photos", "publish_actions");
        // Backup and restore need writable storage. The second test later switches the state to
        // read-only.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // where a device keeps the app's database, as Setting reads it
        File databases = new File(Environment.getDataDirectory(), "data/alvetia.FacebookPhotoBackup/databases");
        databases.getParentFile().mkdirs();
        // A link left from an earlier run is removed first, since createSymbolicLink throws if the
        // path already exists.
        Files.deleteIfExists(databases.toPath());
        Files.createSymbolicLink(databases.toPath(),
                RuntimeEnvironment.getApplication().getDatabasePath("uploaded.db").getParentFile().toPath());
    }

    /** Menu, then settings, as the user opens it; the screen may rebuild itself once. */
    private void open() {
        FacebookPhotoBackupActivity main = Robolectric.setupActivity(FacebookPhotoBackupActivity.class);
        shadowOf(main).clickMenuItem(R.id.setting);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Setting.class.getName(), intent.getComponent().getClassName());
        reopen(intent);
    }

    /** Android destroys an activity that finishes in onCreate without starting, resuming or pausing it. */
    private void reopen(Intent intent) {
        // A screen that finished after being fully resumed is taken through pause, stop and
        // destroy before the next one is built.
        if (screen != null && setting.isFinishing()) screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(Setting.class, intent).create();
        setting = screen.get();
        // A Setting that restarts itself leaves its new intent here. reopen follows it recursively
        // until a build neither finishes nor starts another screen, and only that last screen is
        // resumed and made visible.
        Intent again = shadowOf(setting).getNextStartedActivity();
        if (setting.isFinishing() && again != null) {
            // Kept in destroyed so that it stays strongly reachable.
            destroyed.add(screen.destroy().get());
            screen = null;
            reopen(again);
        } else {
            screen.start().postCreate(null).resume().visible();
        }
    }

    private Preference preference(String key) {
        return setting.findPreference(key);
    }

    private void click(String key) {
        // performClick needs the screen the preference belongs to. Idling afterwards runs whatever
        // the click posted to the main looper.
        preference(key).performClick(setting.getPreferenceScreen());
        Device.idle();
    }

    private void waitForTask(String toastStart) throws Exception {
        // A single idle is not enough here, because the task's toast only appears once its
        // background work is done.
        Device.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(toastStart));
    }

    @Test
    public void foldersSwitchesBackupAndRestore() throws Exception {
        Device.photo("10", "DCIM", 0xFF0000);
        Device.photo("20", "Pictures", 0x00FF00);
        open();
        final MultiSelectListPreference albums = (MultiSelectListPreference) preference("select_album");
        // The folder list fills in asynchronously, so the test waits until its entries exist.
        Device.idleUntil(() -> albums.getEntries() != null);
        // Entries are the bucket display names and entry values are the bucket ids, in the same
        // order: "DCIM" goes with "10" and "Pictures" with "20".
        assertArrayEquals(new String[]{"DCIM", "Pictures"}, albums.getEntries());
        assertArrayEquals(new String[]{"10", "20"}, albums.getEntryValues());

        // Choosing a folder stores both its id and its name. The screen then starts another
        // activity, and reopen follows it so the summary can be read from the rebuilt screen.
        albums.setValues(Collections.singleton("20"));
        assertEquals("20", Device.setting("folder_present"));
        assertEquals("Pictures", Device.setting("folder_name_present"));
        reopen(shadowOf(setting).getNextStartedActivity());
        assertEquals("Pictures", preference("select_album").getSummary().toString());

        // A single click is expected to store "false" for high resolution and "true" for mobile
        // data, each as a string.
        click("hi_res_button");
        assertEquals("false", Device.setting("max_res_setting"));
        click("mobile_data_ok");
        assertEquals("true", Device.setting("ok_on_mobile"));

        click("rate");
        assertEquals("market://details?id=alvetia.FacebookPhotoBackup",
                shadowOf(setting).getNextStartedActivity().getDataString());
        // The mail intent sits inside the started intent's EXTRA_INTENT, so the address and the
        // subject are read from that inner intent.
        click("mail_to");
        Intent mail = shadowOf(setting).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"developer@alvetia.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Facebook Photo Backup - "));

        click("pref_backup_config");
        // The backup file lands in the app's folder on external storage, and its full path is
        // remembered as last_backup_folder.
        waitForTask("Upload list saved to");
        File backup = new File(Environment.getExternalStorageDirectory(), "alvetia.FacebookPhotoBackup/uploaded.db");
        assertTrue(backup.exists());
        assertEquals(backup.toString(), Device.setting("last_backup_folder"));

        // folder_present is changed after the backup, so the restore can prove itself by bringing
        // "20" back.
        Device.setting("folder_present", "30");
        open();
        // Restore asks for confirmation first; the positive button is what starts it.
        click("pref_restore_config");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForTask("Upload list restored");
        assertEquals("20", Device.setting("folder_present"));
    }

    @Test
    public void noFolderNoBackupAndReadOnlyStorage() throws Exception {
        Device.photo("10", "DCIM", 0xFF0000);
        open();
        Device.idleUntil(() -> ((MultiSelectListPreference) preference("select_album")).getEntries() != null);
        ((MultiSelectListPreference) preference("select_album")).setValues(Collections.singleton("10"));
        reopen(shadowOf(setting).getNextStartedActivity());
        ((MultiSelectListPreference) preference("select_album")).setValues(Collections.<String>emptySet());
        // Clearing every folder stores "empty" for both the id and the name, and the rebuilt
        // screen's summary then reads "All folders".
        assertEquals("empty", Device.setting("folder_present"));
        assertEquals("empty", Device.setting("folder_name_present"));
        reopen(shadowOf(setting).getNextStartedActivity());
        assertEquals("All folders", preference("select_album").getSummary().toString());

        // No backup was written in this test, so the confirmed restore ends in the "Nothing to
        // import" toast.
        click("pref_restore_config");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForTask("Nothing to import");

        // On read-only storage the backup is refused at once, so the toast is checked without
        // waiting.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        click("pref_backup_config");
        assertEquals("Unable to write to the storage", ShadowToast.getTextOfLatestToast());
    }
}
