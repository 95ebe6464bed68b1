/*
 * Runs the main screen of an Android app that uploads the device's photos to Facebook through the
 * BackgroundUpload service. At creation it shows a login fragment or an UploadFragment, depending
 * on the current Facebook profile and access token, and one floating button switches between a
 * start listener and a stop listener. The service reports through local broadcasts.
 * onStartServiceCall handles them by reading status fields that BackgroundUpload holds statically
 * and settings stored through FPBDbAdapter, then updates the fragment or opens a
 * MyAlertDialogFragment by numeric id. The user's confirmation comes back through
 * executeYesonActivity, which often finishes and relaunches the app. The database is opened and
 * closed around each group of reads or writes, and startOrStop records the button state in this
 * instance.
 */
package alvetia.FacebookPhotoBackup;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.ProfilePictureView;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Besides the AppCompatActivity lifecycle, the fragments and the alert dialog reach this activity
 * through the overridden methods that the activity class itself does not declare, such as
 * showFloatingUpload, hideFlotingUpload, createFragmentContainer and executeYesonActivity.
 */
public class FacebookPhotoBackupActivity extends AppCompatActivity implements UploadFragment.OnFragmentInteractionListener,
        FacebookLoginFragment.OnFragmentInteractionListener,
        MyAlertDialogFragment.DialogListener {

    /**
     * Used as the package id in the store link opened by the rate menu item.
     */
    public static final String APP_NAME = "alvetia.FacebookPhotoBackup";

    private static final String TAG_FACEBOOKFB = "TAG_FACEBOOK_FB";

    static final int PICK_EXISTING_PHOTO_RESULT_CODE = 1;
    static final int AUTHORIZE_ACTIVITY_RESULT_CODE = 0;
    static final int PICK_MULTI_PHOTO_RESULT_CODE = 2;


    /**
     * Dialog ids: createFragmentDialog hands one to MyAlertDialogFragment.newInstance, and the id
     * of a confirmed dialog comes back to executeYesonActivity, whose switch decides the action.
     */
    public static final int CHECK_CONNECTION_DIALOG = 10;
    public static final int CHECK_FODER_FULL = 11;
    /**
     * Status value passed with a photo id to mDbHelper.addedphoto when the user confirms skipping
     * a file.
     */
    static final int ALREADY_UPLOADED_PHOTO = 1;
    public static final int UPLOAD_COMPLETED = 3;
    /**
     * Written into BackgroundUpload.resultWorkUplaod just before the service is stopped from the
     * back-press dialog.
     */
    public static final int UPLOAD_CLOSE_APP = 5;
    public int fodlerNumberItems;
    public final static int CONTACTFB = 2;
    protected String oldAccessToken;
    protected long oldExpiredDate;
    /**
     * hasPublishPhotoPermission checks for both of these Facebook permissions, but
     * requestPublishPermission asks only for the write list.
     */
    final String[] PERMISSION_READ_PHOTO = {"user_photos"};

    final String[] PERMISSION_WRITE_PHOTO = {"publish_actions"};
    public final List<String>  permissionReadList=Arrays.asList(PERMISSION_READ_PHOTO);
    final List<String>  permissionWriteList=Arrays.asList(PERMISSION_WRITE_PHOTO);
    String FILENAME = "AndroidSSO_data";
    /**
     * Static, and reassigned from getPreferences on every onCreate.
     */
    public static SharedPreferences mPrefs;

    private FacebookLoginFragment loginFragment;

    public static final int CHECK_WIFI_PRESENCE = 14;
    public static final int NO_IMAGE_AVIABLE = 13;
    public static final int GENERIC_ERROR_DIALOG = 12;
    public static final int FIRST_RUN = 16;
    public static final int BACK_PRESSED = 15;
    public static final int FROM_MAIN = 0;
    public static final int FROM_SETTING = 1;
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 21;



    private AlertDialog checkDialog;
    /**
     * When true, confirming CHECK_WIFI_PRESENCE dismisses the dialogs and relaunches the app
     * instead of starting an upload.
     */
    public boolean loseWifiDuringTrasfer = false;
    public static final int OUT_OF_MEMORY= 18;
    public static final int REAUTENTICATE = 19;
    private ProgressDialog progessdialog;
    private ProgressDialog dialogWhaitCurrentUpload;
    /**
     * Partial wake lock created in onCreate; createFragmentDialog releases it whenever it is held,
     * before any dialog is shown.
     */
    private PowerManager.WakeLock wl;
    private char defaultChar = '.';
    private Bitmap FirstTmp;
    public final static int CLICK_ON_IMAGE = 17;

    private ProfileTracker profileTracker;
    private AccessTokenTracker accessTokenTracker;
    private CallbackManager callbackManager;

    private AccessToken accessToken;
    private FrameLayout fragmentContainer;
    private UploadFragment uploadFragment;

    private String access_tokenID;
    private long access_expires;
    private boolean transitionFromLogin = false;

    public static final int CONFIRM_PERMISSION = 20;

    public static final int MESSAGESKIPFILEINTENT = 22;
    private ProfilePictureView profilePic;
    /**
     * Lets the default branch of onStartServiceCall restore the last uploaded image, and show its
     * toast, at most once per activity instance.
     */
    private boolean firtstart = true;
    private FloatingActionButton floatingActionButton;
    private TextView mNowUpload;
    private ImageView mthunb;
    private CharSequence stringNowUpload;
    private String stringDate;
    private CardView cardView;
    /**
     * Receives the service's local broadcasts. The intent supplies only extras such as PROGRESS
     * and MESSAGEDIALOG.
     */
    private BroadcastReceiver onNotice=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onStartServiceCall(intent);
        }
    };
    /**
     * Set when Settings is chosen without storage permission and cleared by every upload press, so
     * onRequestPermissionsResult knows whether a grant should open Settings or start the upload.
     */
    private boolean pressSettingBeforehavePermissionAPI;
    private Handler createMessageFistRun;
    private Handler createMessageClickItem;
    private Handler createOutOfMemoryError;
    /**
     * Filled from the MESSAGEDIALOG extra for the generic and skip-file errors, just before their
     * dialog opens.
     */
    private String errorMessage;
    protected boolean alreadyPressInThisSession = false;
    protected int errorOnRequestFolder = 0;
    protected int errorOnRequestUser = 0;
    /**
     * Notification builder kept for the activity's lifetime. CreateNotification sets its icon,
     * channel, texts, time, intent and large icon again on every call.
     */
    private NotificationCompat.Builder builder;
    /**
     * Fixed notification id. notify in CreateNotification and cancel in checkAndRemoveNotification
     * must use the same value, so a new abort notice replaces the old one and can be removed.
     */
    private static final int FACEBOOK_FB_ID = 1111111;
    private int versionCode;
    private String versionCodeSavedString;
    private AdView adView;
    private String folder_id;
    protected int progress;
    protected int imageId;
    /**
     * Both listeners stay null until createFloatingButtonListeners runs in onCreate. Swapping them
     * on the floating button is what makes one button act as upload or stop.
     */
    private View.OnClickListener uploadButtonListener;
    private View.OnClickListener StopButtonListener;
    /**
     * Holds START (0) or STOP (1); a new instance begins at 0.
     */
    private int startOrStop;
    /**
     * Explicit intent for BackgroundUpload, used for both startService and stopService so that
     * both address the same service.
     */
    private Intent BackUpload;
    protected FPBDbAdapter mDbHelper;
    private Profile actualProfile;
    private static final int START = 0;
    private static final int STOP = 1;

    public static int fragmentContainerHeight;
    public static int fragmentContainerWidth;
    /**
     * Loaded from the max_res_setting row in onCreate.
     */
    public static boolean maxResSetting = false;
    public String upload;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
       getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for rate, share and the granted Settings case; in the other cases the
        // superclass answer is returned.
        boolean r = true;

        if 	(item.getItemId() == R.id.rate) {
            // The market: scheme with APP_NAME opens the app's store page in whatever activity
            // handles that URI.
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+APP_NAME));
            startActivity(rateIntent);
        }else if(item.getItemId() == R.id.setting){
            // checkPermissionAPI also requests READ_EXTERNAL_STORAGE when it is missing. Without
            // permission, both the system prompt and the CONFIRM_PERMISSION dialog appear, and the
            // flag makes a later grant open Settings.
            if (checkPermissionAPI()){
                Intent setting = new Intent(this, Setting.class);
                startActivity(setting);
            }else {
                pressSettingBeforehavePermissionAPI = true;
                createFragmentDialog(CONFIRM_PERMISSION);
                r = super.onOptionsItemSelected(item);
            }
        }else if (item.getItemId() == R.id.share){
            createInviteApp();
        }else {
            r = super.onOptionsItemSelected(item);
        }
        return r;
    }

    private void createInviteApp() {
        String appLinkUrl = getString(R.string.app_link);
        // When canShow() is false, nothing is shown and the user gets no message.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .build();
            AppInviteDialog.show(this, content);
        }

    }

    private void onStartServiceCall(Intent intent) {
        // The three settings are read inside one open/close pair before the switch, so every
        // branch works on the same snapshot of the database.
        mDbHelper.open();
        stringDate = mDbHelper.getSetting("last_update");
        stringNowUpload = mDbHelper.getSetting("current_upload");
        // Kept in the imageId field; it reaches the fragment through swapImage only in the branch
        // for a running upload.
        imageId = mDbHelper.findLastUpdateUri();
        mDbHelper.close();

        // The code is read from the static BackgroundUpload.intentType, not from the intent.
        // UPDATE_PROGRESS_INTENT is running or not running, UPDATE_COMPLETE_INTENT and
        // UPLOAD_ABORTED_INTENT are finished states, and each MESSAGE code ends the upload and opens
        // a matching dialog. Anything else, including the reset value NOTHING_INTENT, takes the
        // default branch.
        switch (BackgroundUpload.intentType){
            case BackgroundUpload.UPDATE_COMPLETE_INTENT:
                uploadFragment.setVisibilityProgressBar(View.VISIBLE);
                if(progessdialog != null) progessdialog.dismiss();
                // Unlike the other branches, this label comes from the service's static
                // stringNowUpload rather than from the current_upload setting read above.
                uploadFragment.updateNowUpload(BackgroundUpload.stringNowUpload.toString());
                uploadFragment.updateLastUpdate(stringDate);
                startOrStop = STOP;
                // The bar stays visible at 100 as the finished state, and the button returns to
                // the upload listener and icon.
                uploadFragment.setProgressBar(100);
                floatingActionButton.setOnClickListener(uploadButtonListener);
                floatingActionButton.setImageResource(R.drawable.stat_sys_upload_anim0);
                break;

            case BackgroundUpload.UPDATE_PROGRESS_INTENT:
                // A progress code can arrive after the service has already stopped. The started
                // flag, not the code, decides which button listener is attached.
                if (!(BackgroundUpload.started)) {
                    startOrStop = STOP;
                    Utility.log("service not started "+ BackgroundUpload.started);
                    floatingActionButton.setOnClickListener(uploadButtonListener);
                }else {
                    startOrStop = START;
                    Utility.log("service is started " + BackgroundUpload.started);
                    //Service already started
                    floatingActionButton.setOnClickListener(StopButtonListener);
                    floatingActionButton.setImageResource(R.drawable.ic_media_stop);
                    uploadFragment.setVisibilityProgressBar(View.VISIBLE);
                    // Defaults to 0 when the extra is absent, as with the activity's own intent
                    // that onStart and onResume pass in.
                    int progress = intent.getIntExtra("PROGRESS",0);
                    if(progessdialog != null) progessdialog.dismiss();

                    uploadFragment.setProgressBar(progress);
                    uploadFragment.updateNowUpload(stringNowUpload.toString());
                    uploadFragment.updateLastUpdate(stringDate);
                    // The thumbnail follows the photo id that findLastUpdateUri returned at the
                    // top of this method.
                    swapImage(imageId);
                }
                break;
            case BackgroundUpload.UPLOAD_ABORTED_INTENT:
                // An aborted run hides the bar but leaves the button icon as it was, and changes
                // only the listener.
                uploadFragment.setVisibilityProgressBar(View.INVISIBLE);
                if(progessdialog != null) progessdialog.dismiss();
                uploadFragment.updateNowUpload(stringNowUpload.toString());
                uploadFragment.updateLastUpdate(stringDate);
                startOrStop = STOP;
                floatingActionButton.setOnClickListener(uploadButtonListener);
                break;
            case BackgroundUpload.MESSAGEFROMBGALBUMINTENT:
                if(progessdialog != null) progessdialog.dismiss();
                uploadFragment.updateNowUpload(stringNowUpload.toString());
                uploadFragment.updateLastUpdate(stringDate);
                startOrStop = STOP;
                floatingActionButton.setOnClickListener(uploadButtonListener);
                // Confirming this dialog in executeYesonActivity finishes the activity and
                // relaunches the app.
                createFragmentDialog(CHECK_FODER_FULL);
                break;
            case BackgroundUpload.MESSAGEGENERICINTENT:
                if(progessdialog != null) progessdialog.dismiss();
                uploadFragment.updateNowUpload(stringNowUpload.toString());
                uploadFragment.updateLastUpdate(stringDate);
                startOrStop = STOP;
                floatingActionButton.setOnClickListener(uploadButtonListener);
                errorMessage = (String) intent.getCharSequenceExtra("MESSAGEDIALOG");
                // errorMessage must be set before the dialog is created so the dialog can show the
                // service's text.
                createFragmentDialog(GENERIC_ERROR_DIALOG);
                break;
            case BackgroundUpload.MESSAGEFROMEMPTYINTENT:
                if(progessdialog != null) progessdialog.dismiss();
                uploadFragment.updateNowUpload(stringNowUpload.toString());
                uploadFragment.updateLastUpdate(stringDate);
                startOrStop = STOP;
                floatingActionButton.setOnClickListener(uploadButtonListener);
                createFragmentDialog(NO_IMAGE_AVIABLE);
                break;
            case BackgroundUpload.MESSAGEFROMBGWIFIINTENT:
                if(progessdialog != null) progessdialog.dismiss();
                uploadFragment.updateNowUpload(stringNowUpload.toString());
                uploadFragment.updateLastUpdate(stringDate);
                startOrStop = STOP;
                floatingActionButton.setOnClickListener(uploadButtonListener);
                // The thumbnail is reset to the app's own drawable before the Wi-Fi question
                // appears.
                uploadFragment.setThumImageResource(R.drawable.fb_photo_bacup200);
                createFragmentDialog(CHECK_WIFI_PRESENCE);
                break;
            case BackgroundUpload.MESSAGEREAUTENTICATEINTENT:
                // Unlike the other message codes, this one leaves the progress dialog and both
                // labels untouched; it only resets the button before asking to log in again.
                Utility.log("Reautenticate from Service");
                startOrStop = STOP;
                floatingActionButton.setOnClickListener(uploadButtonListener);
            createFragmentDialog(REAUTENTICATE);
                break;
            case BackgroundUpload.MESSAGE_OUT_OF_MEMORY:
                if(progessdialog != null) progessdialog.dismiss();
                uploadFragment.updateNowUpload(stringNowUpload.toString());
                uploadFragment.updateLastUpdate(stringDate);
                startOrStop = STOP;
                floatingActionButton.setOnClickListener(uploadButtonListener);
                createFragmentDialog(OUT_OF_MEMORY);
                break;
            case BackgroundUpload.MESSAGESKIPFILEINTENT:
                if(progessdialog != null) progessdialog.dismiss();
                uploadFragment.updateNowUpload(stringNowUpload.toString());
                uploadFragment.updateLastUpdate(stringDate);
                startOrStop = STOP;
                floatingActionButton.setOnClickListener(uploadButtonListener);
                // This case reads the same MESSAGEDIALOG extra as MESSAGEGENERICINTENT, but shows
                // the skip-file dialog instead.
                errorMessage = (String) intent.getCharSequenceExtra("MESSAGEDIALOG");
                createFragmentDialog(MESSAGESKIPFILEINTENT);
                break;
            default:
                // Reached on any call without a new status code, for example from onStart and
                // onResume after an earlier broadcast was handled.
                if (progessdialog != null) progessdialog.dismiss();
                //On start reload last updated
                mDbHelper.open();

                int lastImageUpload = mDbHelper.findLastUpdateUri();
                mDbHelper.close();
                // All four conditions must hold: a stored id other than 0, the first pass in this
                // instance, an existing upload fragment and granted storage permission. Because &&
                // short-circuits, checkPermissionAPI, which can raise the system prompt, runs only
                // when the first three hold.
                if (lastImageUpload != 0 && firtstart && uploadFragment != null && checkPermissionAPI()) {
                    uploadFragment.swapImage(getContentResolver(), lastImageUpload);
                    String toastText;
                    Context context = getApplicationContext();
                    toastText = getString(R.string.load_last_upload_image);
                    Toast toastFI = Toast.makeText(context, toastText, Toast.LENGTH_SHORT);
                    toastFI.setGravity(Gravity.BOTTOM, 0, 0);
                    toastFI.show();
                    // Cleared only inside the block, so if the permission was missing the restore
                    // is tried again on the next call.
                    firtstart = false;
                }
                break;

        }

        // The service code is a static field, not part of the broadcast. Resetting it to
        // NOTHING_INTENT after handling means a later onStart or onResume with no new broadcast
        // falls into the default branch instead of replaying the last status dialog.
        BackgroundUpload.intentType = BackgroundUpload.NOTHING_INTENT;


    }

    private void swapImage(int imageId) {
        ContentResolver contentResolver = getContentResolver();
        uploadFragment.swapImage(contentResolver, imageId);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout must be set before any findViewById call below, or the views would be null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        floatingActionButton = findViewById(R.id.floatingActionButton);


        mPrefs = getPreferences(MODE_PRIVATE);        /*
        Initialize the DB helper
         */
        mDbHelper = new FPBDbAdapter(this);

        /*
            Intent to Start and stop the Background Upload
         */

        BackUpload = new Intent(getApplicationContext(), BackgroundUpload.class);

        // Must run here because onResume, onPause and onDestroy call adView without a null check.
        loadAdView();

        // If there is no profile, && skips checkIfLoginIsValid, so accessToken and the trackers
        // stay unset until a login completes through createFragmentContainer.
        actualProfile = Profile.getCurrentProfile();

        if (actualProfile != null && checkIfLoginIsValid()) {
            createMainFragment();

        }else {
            // The login fragment is added to the empty container, and its completion later swaps
            // in the upload fragment.
            createLoginFragment();
        }

        // The action is the one the service broadcasts. onResume registers the same receiver again
        // and onPause unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(onNotice,new IntentFilter(BackgroundUpload.ACTION));



        /*
        If the upload service is not running, remove the notification.
         */
        if (!BackgroundUpload.started) {
            // Removes an abort notification left from an earlier session when no upload is
            // running.
            checkAndRemoveNotification();
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock is created here but not acquired.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,TAG_FACEBOOKFB);


        // Fixing portrait keeps rotation from recreating the activity and rebuilding its fragments
        // and dialogs.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The builder is created once and then reused by every CreateNotification call.
        builder =  new NotificationCompat.Builder(this);



        // This local builder hides the notification builder field for the rest of onCreate. Its
        // Yes button finishes the activity, and Cancel only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.builder_title)
               .setMessage(R.string.builder_text)
               .setCancelable(true)
               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    FacebookPhotoBackupActivity.this.finish();
                             }
                                })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                           }
                        });



        // Non-cancellable, indeterminate wait dialog; several confirmations in
        // executeYesonActivity dismiss it before relaunching the app.
        dialogWhaitCurrentUpload = new ProgressDialog(this);
        dialogWhaitCurrentUpload.setCancelable(false);
        dialogWhaitCurrentUpload.setTitle(R.string.wait_current_upload);
        dialogWhaitCurrentUpload.setIndeterminate(true);

        mDbHelper.open();
        folder_id = mDbHelper.getSetting("folder_id");
        // The comparison ignores case. Any stored value other than "false" turns maximum
        // resolution on and writes "true" back, so the row ends up holding exactly "false" or
        // "true".
        if (mDbHelper.getSetting("max_res_setting").equalsIgnoreCase("false")){maxResSetting = false;}
        else {
            maxResSetting = true;
            mDbHelper.InsertOrUpdate("max_res_setting","true");
        }
        // The FIRST_RUN dialog appears on every start until its confirmation stores "false".
        if (!mDbHelper.getSetting("first_run").equalsIgnoreCase("false")) {
            createFragmentDialog(FIRST_RUN);
        }
        mDbHelper.close();

        // The listeners must exist before the next line attaches one; before this call both fields
        // are null.
        createFloatingButtonListeners();

        floatingActionButton.setOnClickListener(uploadButtonListener);

        // On a new instance startOrStop still holds 0, so the START case runs: upload listener and
        // icon, then hide, and the delayed show decides the final icon from
        // BackgroundUpload.started.
        switch (startOrStop) {
            case START:
                floatingActionButton.setOnClickListener(uploadButtonListener);
                floatingActionButton.setImageResource(R.drawable.stat_sys_upload_anim0);
                floatingActionButton.hide();
                showFloatingUpload();
                break;
            case STOP:
                floatingActionButton.setOnClickListener(StopButtonListener);
                floatingActionButton.setImageResource(R.drawable.ic_media_stop);
                floatingActionButton.hide();
                showFloatingUpload();
                break;
            default:
                break;
        }
    }

    private void loadAdView() {


            // Create an ad request. Check your logcat output for the hashed device ID to
            // get test ads on a physical device. e.g.
            // "Use AdRequest.Builder.addTestDevice("ABCDEF012345") to get test ads on this device."

        MobileAds.initialize(getApplicationContext(), getString(R.string.ad_unit_id));

        adView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();

        adView.loadAd(adRequest);
    }

    private void createFloatingButtonListeners() {
         uploadButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Records the press and clears the Settings flag, so a permission granted after
                // this press starts the upload rather than opening Settings.
                alreadyPressInThisSession = true;
                pressSettingBeforehavePermissionAPI = false;
                // Removes any abort notice from an earlier stop before a new attempt.
                checkAndRemoveNotification();
                // Without storage permission nothing more happens here. The request raised inside
                // checkPermissionAPI is answered in onRequestPermissionsResult, which then starts
                // the upload.
                if(checkPermissionAPI()) {
                    mDbHelper.open();
                    String ok_on_mobile = mDbHelper.getSetting("ok_on_mobile");
                    mDbHelper.close();
                    // Any value other than "true" requires Wi-Fi. Confirming CHECK_WIFI_PRESENCE
                    // stores "true", so later presses skip the check.
                    if (!ok_on_mobile.equalsIgnoreCase("true")) {
                        if (!(checkWiFiPresence())) {
                            createFragmentDialog(CHECK_WIFI_PRESENCE);
                        } else {
                            startUploadOnClickpressed();
                        }
                    } else {
                        startUploadOnClickpressed();
                    }

                }
            }
        };

        StopButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //stop Upload
                startOrStop = START;
                // Runs only when the service is marked started. It sets the stop flag, stops the
                // service and zeroes the static progress, so that composeOnResume, which skips a 0
                // value, does not restore the old percentage.
                if (BackgroundUpload.started) {
                    BackgroundUpload.stopUploadValue = true;
                    stopService(BackUpload);
                    uploadFragment.setVisibilityProgressBar(View.INVISIBLE);
                    if(progessdialog != null) progessdialog.dismiss();
                    BackgroundUpload.mProgressStatus = 0;
                    uploadFragment.setProgressBar(0);
                }
                // The button returns to upload mode even when no service was running.
                floatingActionButton.setOnClickListener(uploadButtonListener);
                floatingActionButton.hide();
                floatingActionButton.setImageResource(R.drawable.stat_sys_upload_anim0);
                showFloatingUpload();
                checkAndRemoveNotification();
                // The old notice is cancelled first, so exactly one upload-aborted notification
                // remains under FACEBOOK_FB_ID.
                CreateNotification(getApplicationContext());




            }
        };
    }

    private void CreateNotification(Context context) {
        String ns = NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

        // From Android 8.0 (API 26) a notification needs a channel, created here with low
        // importance and private lockscreen visibility.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(Utility.CHANNEL_ID,
                    Utility.CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        long when = System.currentTimeMillis();

        CharSequence contentTitle = getText(R.string.app_name);
        CharSequence contentText = "" + getText(R.string.upload_aborted);


        CharSequence tickerText = getText(R.string.upload_aborted);

        Resources res = getResources();

        Bitmap largeIconTemp = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);

        // Scales the launcher icon to the notification large-icon dimensions taken from resources.
        Bitmap largeIcon = Bitmap.createScaledBitmap(largeIconTemp
                , res.getDimensionPixelSize(R.dimen.notification_large_icon_width)
                , res.getDimensionPixelSize(R.dimen.notification_large_icon_height)
                , false);
        largeIconTemp.recycle();
        // this is the intent that is supposed to be called when the
        // notification is clicked
        Intent notificationIntent = new Intent(context,FacebookPhotoBackupActivity.class);

        // CLEAR_TOP with SINGLE_TOP brings an existing instance forward and delivers the intent to
        // onNewIntent. FLAG_CANCEL_CURRENT replaces any earlier pending intent that has request
        // code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, 0,
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP) ,
                PendingIntent.FLAG_CANCEL_CURRENT);

        builder
                .setSmallIcon(R.drawable.facebook_upload_white)
                .setChannelId(Utility.CHANNEL_ID)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setTicker(tickerText)
                .setWhen(when)
                .setContentIntent(contentIntent)
                .setLargeIcon(largeIcon)
        ;


        Notification notification = builder.getNotification();


        // Hide the notification after its selected
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(FACEBOOK_FB_ID, notification);




    }

    protected void startUploadOnClickpressed() {

         /*
         Check FB Permissions
         */


        // Without the permission, or without a token, the request or the login screen comes
        // first; the upload starts on the next press.
        if (!hasPublishPhotoPermission()){

            requestPublishPermission();
            return;
        }

        Utility.log("ok Button pressed");
        Context context = getApplicationContext();


        // The static started flag prevents a second start while an upload is running; in that case
        // only the toast appears.
        if (!(BackgroundUpload.started)) {
            uploadFragment.setVisibilityProgressBar(View.VISIBLE);
            startService(BackUpload);
            // STOP here pairs with the stop listener, marking that the button now stops a running
            // upload.
            startOrStop = STOP;
            floatingActionButton.setOnClickListener(StopButtonListener);
            floatingActionButton.hide();
            showFloatingUpload();
            progessdialog = null;
            try{
                // Indeterminate and not cancellable. onStartServiceCall dismisses it in most of
                // its branches, but not in the reauthenticate branch or the not-started progress
                // branch. If show throws, the field stays null.
                progessdialog = ProgressDialog.show(FacebookPhotoBackupActivity.this, "", getString(R.string.ceck_alredy_uploaded), true, false);
            }catch (Exception e){
                progessdialog = null;
            }

        } else {
            Toast.makeText(context,getString(R.string.wait_current_upload), Toast.LENGTH_LONG).show();
        }


    }

    private boolean hasPublishPhotoPermission() {


        // Index 0 records publish_actions and index 1 records user_photos; hasAll_Permissions
        // takes Utility.allTrue's answer for the two flags.
        boolean actuallePermission[] = new boolean[2];
        actuallePermission[1] = false;
        actuallePermission[0] = false;

        boolean hasAll_Permissions = false;
        // checkIfLoginIsValid refreshes the accessToken field that getPermissions reads. Without a
        // token, the login fragment replaces the screen and false is returned.
        if (checkIfLoginIsValid()){

            Set<String> actualPermission = accessToken.getPermissions();

            Utility.log("actual Permission = " + actualPermission.toString());

            if (actualPermission.contains("publish_actions")){actuallePermission[0] = true;}
            if (actualPermission.contains("user_photos")){actuallePermission[1] = true;}

            hasAll_Permissions = Utility.allTrue(actuallePermission);

        }else {
            createLoginFragment();
        }

        return hasAll_Permissions;

    }
    private void requestPublishPermission() {
        // Without a token nothing is requested; the caller returns either way, so the user must
        // press upload again.
        if (accessToken != null) {
        // Asks for publish_actions with an only-me audience. The login result returns through
        // onActivityResult to the CallbackManager created in checkIfLoginIsValid.
        LoginManager.getInstance()
                .setDefaultAudience(DefaultAudience.ONLY_ME)
                .logInWithPublishPermissions(
                        this,
                        Arrays.asList(PERMISSION_WRITE_PHOTO));
        }}

    /**
     *
     * functions to check wiFi On
     *
     */


    public Boolean checkWiFiPresence(){
        Boolean isWifiOn = false;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // The type name must equal "WIFI" exactly. A connection over mobile data gives false, and
        // the caller then shows CHECK_WIFI_PRESENCE.
        if (netInfo != null && netInfo.isConnected() && netInfo.getTypeName().equals("WIFI"))
            isWifiOn = true;
        else
            isWifiOn = false;

        return isWifiOn;
    }

    public Boolean checkConnectionstate(){
        boolean state = false;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Any connected network counts, whatever its type.
        if (netInfo != null && netInfo.isConnected() )
            state = true;
        else
            state = false;

        return state;
    }




    /**
     *
     * restart the application
     */

    private void restartFirstActivity() {
        // Stops a running upload before relaunching, so the new task does not find the service
        // running.
        if (BackgroundUpload.started) {
            stopService(BackUpload);
        }
        // Launch intent of this app's own package, started in a new task with CLEAR_TOP. Callers
        // pair it with finish() on this instance.
        Intent i = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);

    }

    /*
    Checks the current access token and starts the trackers.
     */
    public boolean checkIfLoginIsValid() {
        // Stays true unless there is no current token. The expiry is stored in access_expires, but
        // this method does not compare it.
        boolean checkloginvalid = true;

        // This method has side effects: it initialises the SDK, creates a new CallbackManager and
        // new trackers, and starts an asynchronous token refresh on every call. The trackers of an
        // earlier call are stopped first.
        FacebookSdk.sdkInitialize(getApplicationContext());
        if (accessTokenTracker != null) accessTokenTracker.stopTracking();
        if (profileTracker != null) profileTracker.stopTracking();

        callbackManager = CallbackManager.Factory.create();

        /*
            initialize Access Token Tracker for monitor if AccessToken is update.
         */

        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken currentAccessToken) {
            }
        };
        // A null token returns false without creating a profile tracker, so later null checks on
        // profileTracker skip it.
        accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null){
            checkloginvalid = false;

        }else {
            access_tokenID = accessToken.getToken();
            access_expires = accessToken.getExpires().getTime();


            /*
            set Profile Tracker for monitor if the profile is changed and to update the upload fragment
             */

            profileTracker = new ProfileTracker() {
                @Override
                protected void onCurrentProfileChanged(
                        Profile oldProfile,
                        Profile newProfile) {

                    // Stores the new profile globally first; the fragment is updated only if the
                    // upload screen exists.
                    Profile.setCurrentProfile(newProfile);

                    if (uploadFragment != null ) {
                        uploadFragment.updateActualProfile(newProfile);
                    }



                }


            };

            // The refresh is asynchronous, and this method returns without waiting for it.
            AccessToken.refreshCurrentAccessTokenAsync();
            accessTokenTracker.startTracking();
            profileTracker.startTracking();

        }
        return checkloginvalid;
    }

    private void createMainFragment() {
        uploadFragment = new UploadFragment();
        // The launch intent's extras are forwarded to the fragment.
        uploadFragment.setArguments(getIntent().getExtras());

        /*
        Check if is from app start or from login
         */
        if (loginFragment == null){
            // With no login fragment in this instance the container is still empty, so the
            // fragment is added; otherwise it replaces the login screen.
            getSupportFragmentManager().
                    beginTransaction().add(R.id.fragment_container, uploadFragment).commit();
        }else {
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.fragment_container, uploadFragment).commit();

        }
        // The button appears after the one-second delay in showFloatingUpload.
        showFloatingUpload();

    }

    private void createLoginFragment() {
        loginFragment = new FacebookLoginFragment();
        loginFragment.setArguments(getIntent().getExtras());

         /*
        Check if is from app start or from login
         */
        if (uploadFragment == null) {
            // Mirrors createMainFragment: add into an empty container, or replace the upload
            // screen after a session is lost.
            getSupportFragmentManager().beginTransaction().
                    add(R.id.fragment_container, loginFragment).commit();
        }else {
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.fragment_container, loginFragment).commit();

        }
    }


    /**
     * Returns true only when the permission is already granted. Otherwise it requests the
     * permission and returns false at once, before the user answers.
     */
    private boolean checkPermissionAPI() {
        boolean result = false;
        //Check if have the permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Both branches make the identical request with
                // MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE, so the answer always arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

            }
        }else {
            //Permission already given
            result = true;

        }

        return result;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code falls through and does nothing.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A denied or cancelled request does nothing. A grant either starts the upload
                    // or opens Settings, depending on which action asked for the permission.
                    if (!pressSettingBeforehavePermissionAPI) {
                        // permission was granted, start the upload
                        startUploadOnClickpressed();
                    }else {
                        // permission was granted, open setting
                        Intent setting = new Intent(this,Setting.class);
                        // NEW_TASK with CLEAR_TOP; the same Settings activity is opened from the
                        // menu without these flags.
                        setting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(setting);
                    }

                }
                return;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The publish permission asked by requestPublishPermission comes back here.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    private void checkAndRemoveNotification() {
        String ns = NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
        // Cancels the upload-aborted notice by its fixed id; nothing happens if none is shown.
        mNotificationManager.cancel(FACEBOOK_FB_ID);

    }

    @Override
    public void onPause() {
        super.onPause();
        adView.pause();
        // Pairs with the registration in onResume, so broadcasts that arrive while the screen is
        // paused are not handled.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice); // Unbinds receiver

    }


    @Override
    public void onDestroy() {
        // The banner is destroyed before the superclass tears down the activity.
        adView.destroy();
        super.onDestroy();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so the getIntent calls in onStart and onResume see the
        // newest one, such as the one from the notification.
        setIntent(intent);
    }


    @Override
    public void onStart() {
        super.onStart();

        // Skipped while only the login screen exists, because most branches of onStartServiceCall
        // use uploadFragment.
        if (uploadFragment != null) {
            Intent intent = getIntent();
            onStartServiceCall(intent);

        }

    }

    @Override
    public void onResume() {
        super.onResume();

        adView.resume();

        // Restarts the trackers that onStop stopped; both stay null if no login check has run.
        if (accessTokenTracker != null) {
            accessTokenTracker.startTracking();
        }

        if (profileTracker != null) {
            profileTracker.startTracking();
        }


        //If is running(BackgroundUpload.started == true) put in notification of UI
        IntentFilter iff= new IntentFilter(BackgroundUpload.ACTION);

        // The receiver is registered on every resume and unregistered in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, iff);




        // While the service runs, the screen is rebuilt from its static fields; otherwise any
        // pending status code is handled as a broadcast would be.
        if (BackgroundUpload.started) {
            composeOnResume();
        }else {
            onStartServiceCall(getIntent());
        }

    }

    private void composeOnResume() {
        // Garbage-collection hints bracket the bitmap loading below.
        System.gc();

        //load last update from db
        mDbHelper.open();
        String lastUpdate = mDbHelper.getSetting("last_update");
        mDbHelper.close();



        //Fall back to the default label when no update is stored
        if (lastUpdate.equalsIgnoreCase("empty")){
            // Replaces the stored word with the string resource for the last-update label.
            lastUpdate = getString(R.string.last_update);
        }

        if (uploadFragment != null) {
            uploadFragment.updateLastUpdate(lastUpdate);
        }

        try {
            // 0 means the service has no current image. On OutOfMemoryError, the drawable id of
            // the app image is passed in the photo-id slot instead.
            if (BackgroundUpload.staticImageID != 0){
                uploadFragment.SetImageBitmap(getContentResolver(), BackgroundUpload.staticImageID);
            }
            }catch (OutOfMemoryError e){
            uploadFragment.SetImageBitmap(getContentResolver(), R.drawable.fb_photo_bacup200);
        }
        System.gc();



        if (BackgroundUpload.stringNowUpload != null) {
            uploadFragment.updateNowUpload(BackgroundUpload.stringNowUpload.toString());
        }
        //set progress percentage
        if (BackgroundUpload.mProgressStatus != 0) {
            // A 0 value is skipped here, but the running branch below sets the bar from the same
            // field in any case.
            uploadFragment.setProgressBar((int) BackgroundUpload.mProgressStatus);
        }

        // The static flag is read again and decides the button's listener, icon and startOrStop.
        if (BackgroundUpload.started) {

            uploadFragment.setVisibilityProgressBar(View.VISIBLE);
            uploadFragment.setProgressBar((int) BackgroundUpload.mProgressStatus);
            startOrStop = STOP;
            floatingActionButton.setOnClickListener(StopButtonListener);
            floatingActionButton.setImageResource(R.drawable.ic_media_stop);

        } else {
            startOrStop = START;
            floatingActionButton.setOnClickListener(uploadButtonListener);
            floatingActionButton.setImageResource(R.drawable.stat_sys_upload_anim0);
        }
    }



    @Override
    public void onStop() {
        super.onStop();

        if (accessTokenTracker != null) {
            // Trackers stop while the activity is not visible and are restarted in onResume.
            accessTokenTracker.stopTracking();
        }

        if (profileTracker != null) {
            profileTracker.stopTracking();
        }


    }


    @Override
    public void onBackPressed(){

        // A running upload asks first through BACK_PRESSED, whose confirmation stops the service;
        // otherwise the activity just closes.
        if (BackgroundUpload.started){

            createFragmentDialog(BACK_PRESSED);

        }else {

            finish();
            if (accessTokenTracker != null) {
                accessTokenTracker.stopTracking();
            }
            if (profileTracker != null) {
                profileTracker.stopTracking();
            }

        }

    }


    @Override
    public void createFragmentContainer() {
        // Called when login completes. A new upload fragment replaces the login screen, and the
        // fragment gets the launch extras.
        uploadFragment = new UploadFragment();
        uploadFragment.setArguments(getIntent().getExtras());

      /*
        Check if is from app start or from login
         */
        if (loginFragment == null){
            getSupportFragmentManager().
                    beginTransaction().add(R.id.fragment_container, uploadFragment).commit();
        }else {
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.fragment_container, uploadFragment).commit();
            // The flag tells the delayed runnable in showFloatingUpload to reveal the button and
            // release the login fragment reference.
            transitionFromLogin = true;
            // Refreshes accessToken and starts the trackers now that a session exists.
            checkIfLoginIsValid();
            showFloatingUpload();
        }


    }


    /**
     *
     * FUNCTION TO CREATE THE DIALOG
     *
     * */
    private void createFragmentDialog(int id) {
        //Check if WakeLock is active and release it
        if (wl.isHeld()) {
            // The wake lock is released before any dialog is shown.
            wl.release();
        }

        //Create and start the Dialog

        FragmentManager fm = getSupportFragmentManager();
        // Each call creates a new dialog instance under the tag "fragment_alert".
        MyAlertDialogFragment alertDialog = MyAlertDialogFragment.newInstance(id);
        alertDialog.show(fm, "fragment_alert");

    }

    @Override
    public void showFloatingUpload() {

        // create Runnable
        Runnable runnable = new Runnable() {
            public void run() {
                // While a login fragment is referenced, the button stays hidden, except on the
                // first run after login.
                if (loginFragment != null) {
                    floatingActionButton.setVisibility(View.INVISIBLE);
                    if (transitionFromLogin){
                        floatingActionButton.setVisibility(View.VISIBLE);
                        transitionFromLogin = false;
                        // Clearing the reference makes later calls take the branch that shows the
                        // button.
                        loginFragment = null;
                    }
                }else {

                    // The icon follows the service's started flag at the moment the runnable runs,
                    // not when it was posted.
                    if (BackgroundUpload.started) {
                        floatingActionButton.setImageResource(R.drawable.ic_media_stop);
                    }else {
                        floatingActionButton.setImageResource(R.drawable.stat_sys_upload_anim0);
                    }
                    floatingActionButton.show();
                }
            }
        };

        // run the runnable after DELAY
        final long DELAY = 1000;
        // Posted to the button's handler, so the runnable runs on the UI thread about one second
        // later and sees the state at that time.
        floatingActionButton.postDelayed(runnable, DELAY);

    }

    @Override
    public void hideFlotingUpload() {
        // Does nothing when the button has not been looked up yet.
        if (floatingActionButton != null){
            floatingActionButton.hide();
        }
    }

    @Override
    public void executeYesonActivity(int id) {

        // Only CHECK_CONNECTION_DIALOG leaves the switch with break. Every other case returns, so
        // the restart code after the switch runs only for it.
        switch (id){
            case CHECK_CONNECTION_DIALOG:
                break;
            case CONFIRM_PERMISSION :
                // Requests the storage permission again; the answer arrives in
                // onRequestPermissionsResult.
                checkPermissionAPI();
                return;
            case CHECK_FODER_FULL:
                // A full folder ends the session: this instance finishes and the app is relaunched
                // from its launch intent.
                finish();
                dialogWhaitCurrentUpload.dismiss();
                restartFirstActivity();
                return;
            case GENERIC_ERROR_DIALOG:
                System.gc();
                // Both wait dialogs are closed before the relaunch.
                if(progessdialog != null) progessdialog.dismiss();
                dialogWhaitCurrentUpload.dismiss();
                restartFirstActivity();
                finish();
                return;
            case NO_IMAGE_AVIABLE:
                // Confirming the no-images dialog just closes it.
                return;
            case MESSAGESKIPFILEINTENT:
                mDbHelper.open();
                String currentStringUri = mDbHelper.getSetting("last_skipped");
                // last_skipped must hold a decimal photo id; parseInt throws NumberFormatException
                // for any other text.
                int currentIntUri = Integer.parseInt(currentStringUri);
                // The skipped photo is stored as uploaded before the upload restarts, so it is not
                // offered again.
                mDbHelper.addedphoto(currentIntUri, ALREADY_UPLOADED_PHOTO);
                // Writes back the date read by the last onStartServiceCall, then starts the upload
                // again from the next photo.
                mDbHelper.InsertOrUpdate("last_update",stringDate);
                mDbHelper.close();
                startUploadOnClickpressed();
                return;
            case CHECK_WIFI_PRESENCE :
                mDbHelper.open();
                // Stored permanently, so later upload presses no longer require Wi-Fi.
                mDbHelper.InsertOrUpdate("ok_on_mobile","true");
                mDbHelper.close();
                if (loseWifiDuringTrasfer){
                    dialogWhaitCurrentUpload.dismiss();
                    progessdialog.dismiss();
                    finish();
                    restartFirstActivity();
                }else{
                    startUploadOnClickpressed();
                }


                return;
            case BACK_PRESSED:
                if (BackgroundUpload.started) {
                    // The close reason and the stop flag are set on BackgroundUpload before
                    // stopService.
                    BackgroundUpload.resultWorkUplaod = UPLOAD_CLOSE_APP;
                    BackgroundUpload.stopUploadValue = true;
                    stopService(BackUpload);
                }
                finish();
                return;
            case FIRST_RUN:
                mDbHelper.open();
                // Storing "false" keeps onCreate from showing the first-run dialog again.
                mDbHelper.InsertOrUpdate("first_run","false");
                mDbHelper.close();
                finish();
                restartFirstActivity();
                dialogWhaitCurrentUpload.dismiss();
                return;
            case OUT_OF_MEMORY:
                // Hints a collection before the relaunch that follows the memory error.
                System.gc();
                dialogWhaitCurrentUpload.dismiss();
                finish();
                restartFirstActivity();
                return;
            case REAUTENTICATE :
                // Relaunching starts a new instance, which checks the profile and token again in
                // onCreate.
                finish();
                restartFirstActivity();
                dialogWhaitCurrentUpload.dismiss();
                return;
            default:
                return;
        }

        // Reached from CHECK_CONNECTION_DIALOG: restart depending on the connection
        if (!checkConnectionstate()) {
            try {
                // Blocks the UI thread for one second before relaunching while offline.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            progessdialog.dismiss();
            dialogWhaitCurrentUpload.dismiss();
            finish();
            restartFirstActivity();
        } else {
            progessdialog.dismiss();
            dialogWhaitCurrentUpload.dismiss();
            finish();
            restartFirstActivity();
            // When connected, the upload is also requested on this instance, which is already
            // finishing while the relaunch starts.
            startUploadOnClickpressed();
        }
        // These lines run after either branch, dismissing both dialogs again and resetting the
        // button to upload mode.
        progessdialog.dismiss();
        dialogWhaitCurrentUpload.dismiss();
        floatingActionButton.setOnClickListener(uploadButtonListener);
        floatingActionButton.setImageResource(R.drawable.stat_sys_upload_anim0);

    }

}
