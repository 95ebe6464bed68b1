/*
 * Starts FacebookPhotoBackupActivity from a fresh process in different user states and checks
 * which screen and which dialogs appear. The first_run setting and the current access token decide
 * the path: without a token the login fragment shows, and with one the upload fragment greets the
 * profile's first name. Sign-in goes through the SDK's FacebookActivity, whose result
 * SignInStandIn.answer supplies. A missing permission is asked for before any service starts.
 * Confirming the welcome stores first_run as false and restarts the activity.
 */
package alvetia.FacebookPhotoBackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.SignInStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from reset SDK singletons and BackgroundUpload statics, so no test
        // depends on the order in which the tests run.
        Device.start();
    }

    @Test
    public void signedOutShowsSignInWithoutUploadButton() {
        // first_run "false" skips the welcome dialog, which leaves only the sign-in screen to
        // check.
        Device.setting("first_run", "false");
        FacebookPhotoBackupActivity activity = Robolectric.setupActivity(FacebookPhotoBackupActivity.class);
        Device.idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof FacebookLoginFragment);
        assertNotNull(activity.findViewById(R.id.login_button));
        assertNotNull(activity.findViewById(R.id.adView));
        // With no token the login fragment is shown, and its onResume hides the upload button.
        assertTrue(activity.findViewById(R.id.floatingActionButton).getVisibility() != View.VISIBLE);
    }

    @Test
    public void signedInShowsUploadScreen() {
        Device.signedIn("user_photos", "publish_actions");
        FacebookPhotoBackupActivity activity = Robolectric.setupActivity(FacebookPhotoBackupActivity.class);
        Device.idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof UploadFragment);
        // The greeting uses the first name of the profile that Device.signedIn set.
        assertEquals("Hello Ada", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        // Advancing the clock two seconds runs the delayed work that reveals the upload button.
        Device.idleFor(2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.floatingActionButton).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.rate);
        assertEquals("market://details?id=alvetia.FacebookPhotoBackup",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void signInWithTheLoginButtonSwapsInTheUploadScreen() throws Exception {
        Device.setting("first_run", "false");
        final FacebookPhotoBackupActivity activity = Robolectric.setupActivity(FacebookPhotoBackupActivity.class);
        // LoginButton starts FacebookActivity for a result. The result is delivered back to the
        // activity here and reaches the fragment's CallbackManager, whose success callback swaps
        // in the upload screen.
        activity.findViewById(R.id.login_button).performClick();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, SignInStandIn.answer(login));

        // The login result has set a current token that holds user_photos.
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("user_photos"));
        // The swap waits on SDK work on other threads, so the test polls until the greeting text
        // appears.
        Device.idleUntil(() -> activity.findViewById(R.id.name) != null && "Hello Ada".equals(
                ((TextView) activity.findViewById(R.id.name)).getText().toString()));
        Device.idleFor(2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.floatingActionButton).getVisibility());
    }

    @Test
    public void uploadAsksForThePublishPermissionTheTokenLacks() throws Exception {
        // This token lacks publish_actions, so the first press on the upload button starts a login
        // for it instead of the service.
        Device.signedIn("user_photos");
        Device.network(ConnectivityManager.TYPE_WIFI);
        FacebookPhotoBackupActivity activity = Robolectric.setupActivity(FacebookPhotoBackupActivity.class);
        Device.idleFor(2);
        activity.findViewById(R.id.floatingActionButton).performClick();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // No service has started yet: the upload waits for the extra permission.
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, SignInStandIn.answer(login));
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions()
                .containsAll(Arrays.asList("user_photos", "publish_actions")));

        // With both permissions granted, the same press starts the upload service.
        activity.findViewById(R.id.floatingActionButton).performClick();
        assertNotNull(shadowOf(activity.getApplication()).peekNextStartedService());
    }

    @Test
    public void theWelcomeAnswersAsTheWelcomeUnderAnotherDialog() {
        Device.signedIn("user_photos", "publish_actions");
        // A signed-in user on first run, with a no-images message left pending by an earlier
        // upload. Both the welcome and that message are expected to be shown.
        Device.setting("first_run", "true");
        // an upload that found no images ended while the app was closed
        BackgroundUpload.intentType = BackgroundUpload.MESSAGEFROMEMPTYINTENT;
        FacebookPhotoBackupActivity activity = Robolectric.setupActivity(FacebookPhotoBackupActivity.class);
        Device.idle();
        // The welcome is found by its id argument by walking every fragment, since another dialog
        // can be shown at the same time.
        for (Fragment shown : activity.getSupportFragmentManager().getFragments()) {
            if (shown instanceof DialogFragment && shown.getArguments().getInt("id") == FacebookPhotoBackupActivity.FIRST_RUN) {
                ((AlertDialog) ((DialogFragment) shown).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        Device.idle();
        // After the welcome is confirmed, the dialog under the fragment_alert tag is the no-image
        // one, and first_run is still cleared.
        assertEquals(FacebookPhotoBackupActivity.NO_IMAGE_AVIABLE, ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("fragment_alert")).getArguments().getInt("id"));
        assertEquals("false", Device.setting("first_run"));
    }

    @Test
    public void firstRunWelcomeIsConfirmedOnceAndRestartsTheApp() {
        // No first_run setting is written here, and the activity is expected to open with the
        // welcome dialog.
        FacebookPhotoBackupActivity activity = Robolectric.setupActivity(FacebookPhotoBackupActivity.class);
        DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_alert");
        assertEquals(FacebookPhotoBackupActivity.FIRST_RUN, shown.getArguments().getInt("id"));
        AlertDialog welcome = (AlertDialog) shown.getDialog();
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();

        assertEquals("false", Device.setting("first_run"));
        // Confirming finishes this activity and starts a new one of the same class.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookPhotoBackupActivity.class.getName(), restart.getComponent().getClassName());
        // The restarted activity finds first_run already "false", so it shows no dialog under
        // fragment_alert.
        FacebookPhotoBackupActivity again = Robolectric.buildActivity(FacebookPhotoBackupActivity.class, restart).setup().get();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("fragment_alert"));
    }
}
