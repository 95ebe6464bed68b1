/*
 * Runs a foreground Android service that uploads MediaStore images to a Facebook album on a worker
 * thread, reporting progress through local broadcasts and an ongoing notification. onCreate starts
 * the worker. The worker reads folder and network settings from FPBDbAdapter, queries the images,
 * skips ids already recorded as uploaded, and for each remaining photo repeats album creation,
 * album check and upload Graph requests until a callback ends that loop. The worker and the
 * callbacks share state through instance and static fields (errorCondition, error324,
 * errorOnUpload, resultWorkUplaod, nowUploadedphoto) rather than return values. Each final message
 * goes through notifyActivityIfPresent, which broadcasts, replaces the notification and calls
 * stopSelf; onDestroy then turns resultWorkUplaod into the closing message and releases the wake
 * lock.
 */
package alvetia.FacebookPhotoBackup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A started service only: onBind returns null, so clients cannot bind to it, and all work runs on
 * threadDoInBackground.
 */
public class BackgroundUpload extends Service {

    //Facebook setting to API
    public static final String APP_ID ="YOUR_FACEBOOK_APP_ID";
    /**
     * Code del service.
     * Tutto quello che viene fatto qui è in background.
     */

    private int currentUri;
    /**
     * Action of every local broadcast this service sends; receivers tell the messages apart by the
     * int "TYPE" extra, which takes one of the constants below.
     */
    public static final String ACTION = "UpudateUi";
    /**
     * The progress, complete and aborted codes are 1 to 3 and the message codes are multiples of
     * ten; MESSAGESKIPFILEINTENT (90) also serves as a resultWorkUplaod value, and it does not
     * collide with the private UPLOAD_* values 2 to 5.
     */
    public static final int UPDATE_PROGRESS_INTENT=1;
    public static final int UPDATE_COMPLETE_INTENT=2;
    public static final int UPLOAD_ABORTED_INTENT=3;
    public static final int MESSAGEFROMEMPTYINTENT = 40;
    public static final int MESSAGEFROMBGINTENT = 60;
    public static final int MESSAGEFROMBGWIFIINTENT = 50;
    public static final int MESSAGEFROMBGALBUMINTENT= 20;
    public static final int MESSAGEGENERICINTENT= 30;
    public static final int MESSAGEREAUTENTICATEINTENT = 70;
    public static final int MESSAGE_OUT_OF_MEMORY = 80;
    public static final int MESSAGESKIPFILEINTENT = 90;
    public static final int NOTHING_INTENT = 0;
    /**
     * Number of rows the image query returned; onDestroy puts it in the completion text, and a
     * value of zero selects the generic description instead.
     */
    public int size=0;
    /**
     * Body of the worker thread. Every Graph request below uses executeAndWait, so each one blocks
     * this thread rather than the main thread, and the loop reads the flags a callback set once
     * that call returns.
     */
    Runnable doInBacgroundNewApi = new Runnable() {
    	public void run() {

			// The flag is static and onDestroy of an earlier run leaves it true; without this
			// reset the first loop pass would abort at once.
			stopUploadValue=false;
			// builder is static and shared by CreateNotification, updateNotification and
			// manageNotification, so it must be created before CreateNotification runs on the next
			// lines.
			builder = new NotificationCompat.Builder(BackgroundUpload.this);
			errorCondition=false;

			// A partial wake lock keeps the CPU running with the screen off. It is released at the
			// end of this method, in the album-full branch, or in onDestroy; each release is
			// guarded by isHeld because releasing a lock that is not held throws.
			wl.acquire();
            DateFormat df = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
            // Formatted once per run; sent with every broadcast and stored as last_update after
            // each successful upload.
            stringDate = df.format(date);
			Context context = getApplicationContext();
			// Puts the service in the foreground before the long loop starts.
			CreateNotification(context);

			accessToken= AccessToken.getCurrentAccessToken();
			// stopSelf does not end this thread, so with no token the worker returns here. The wake
			// lock is released in onDestroy.
			if (accessToken == null) 
				{
				Utility.log("ok nullinside runnable message to reautenticate");
				notifyActivityIfPresent(R.string.facebook_error, R.string.facebook_error_extended, MESSAGEREAUTENTICATEINTENT, " ");
				BackgroundUpload.this.stopSelf();
				return;
			}

			final String[] projection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.Media.DATA };
			String where= MediaStore.Images.Media.BUCKET_ID+" = ? ";
			mDbHelper.open();
			// Either a comma-separated list of bucket ids or "empty", which selects every external
			// image.
			final String whereArgFromDB  = mDbHelper.getSetting("folder_present");
			final String[] whereArgForManyFolder;
			mDbHelper.close();
			if (whereArgFromDB.equalsIgnoreCase("empty")){
				where=null;
				whereArgForManyFolder=null;
			}else{
				// Example: "a,b,c" gives three args, and the loop appends two clauses, giving
				// BUCKET_ID = ? OR BUCKET_ID = ? OR BUCKET_ID = ?, one placeholder per id. A
				// single id adds no OR.
				whereArgForManyFolder = whereArgFromDB.split(",");
				for(int i=0;i<whereArgForManyFolder.length-1;i++){
					where=where+"OR "+MediaStore.Images.Media.BUCKET_ID+" = ? ";
				}
			}
			// No sort order is given, so the provider decides the order, and position i in the
			// loop is simply the i-th row.
			Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection, where, whereArgForManyFolder, null);
			// A null cursor means the query could not run; this is reported the same way as an
			// empty result.
			if (cursor == null) {
                notifyActivityIfPresent(R.string.no_image_aviable, R.string.no_image_aviable, MESSAGEFROMEMPTYINTENT, " ");
				BackgroundUpload.this.stopSelf();
			}
			else if (cursor.moveToFirst()) {

				final int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
				final int column_realPath = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// size is also the loop bound and the denominator in the "x of size" text.
				size=cursor.getCount();
				if (size == 0   ) {
                    notifyActivityIfPresent(R.string.no_image_aviable, R.string.no_image_aviable, MESSAGEFROMEMPTYINTENT, " ");
					BackgroundUpload.this.stopSelf();
				}

				// The flags are checked at the top of each pass in a fixed order: a stop request
				// wins over a skipped file, which wins over a generic error. The first match sets
				// resultWorkUplaod for onDestroy and leaves the loop.
				for (int i = 0; i < size; i++) {
					if (stopUploadValue) {

                        Utility.log("now im stop on stop uploadvalue");
                        resultWorkUplaod = UPLOAD_ABORTED;

                        break;
                    } else if(error324){
                        Utility.log("now im stop on stop errorcondition");
                        resultWorkUplaod = MESSAGESKIPFILEINTENT;
                        break;
                    } else if(errorCondition){
                        Utility.log("now im stop on stop errorcondition");
                        resultWorkUplaod = UPLOAD_ERROR;
                        break;
					} else {
						// maxFolderItems caps the photos per album; nowUploadedphoto counts
						// successful uploads and is reset to 0 when createAlbum stores a new album
						// id.
						if (nowUploadedphoto < maxFolderItems) {
							Utility.log("Now UploadFragment: "+i+" of: "+size);



							cursor.moveToPosition(i);
							realPath = cursor.getString(column_realPath);
							int id = cursor.getInt(columnIndex);
							photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
							// Kept in a field because the upload callback records it as uploaded
							// or skipped.
							currentUri=id;
							boolean alreadyupload = false;

							mDbHelper.open();
							int alreadyInSql=mDbHelper.searchUri(currentUri);
							mDbHelper.close();

							// searchUri returning ALREADY_UPLOADED_PHOTO means this MediaStore id
							// is already recorded as uploaded by addedphoto, so the photo is skipped.
							if (alreadyInSql==ALREADY_UPLOADED_PHOTO){
								alreadyupload=true;
							}
							if (photoUri != null && (alreadyupload==false)) {
								// firstrun is set only for the first photo that is actually
								// uploaded, so already uploaded photos before it do not count
								// toward the progress step.
								if (firstrun) {
									// Example: size 50 with the first new photo at i = 10 gives
									// 100 / 40 = 2.5 per photo.
									stepProgressBar = 100 / (double) (size - i);
									mProgressStatus = 0;
									firstrun = false;
								}
								// Capped so that rounding of the step can never push the value
								// past 100.
								if ((mProgressStatus + stepProgressBar) < 100) {
									mProgressStatus = mProgressStatus + stepProgressBar;
								} else {
									mProgressStatus = 100;
								}
								
								// Built from position i + 1 and the total, for example 11 and 50.
								stringNowUpload = getString(R.string.upload_text)+" "+(i+1)+getString(R.string.upload_text_of)+size;
								intentToActivity = new Intent(ACTION);
								intentToActivity.putExtra("TYPE",UPDATE_PROGRESS_INTENT );
								// intentType is static and mirrors the TYPE of the last message
								// sent, so it can be read without receiving the broadcast.
								intentType=UPDATE_PROGRESS_INTENT;

									intentToActivity.putExtra("STRINGNOWUPLOAD", stringNowUpload);
									mDbHelper.open();
									// Stored so the current progress text can be read from the
									// database after the broadcast has passed.
									mDbHelper.InsertOrUpdate("current_upload", stringNowUpload);
									mDbHelper.close();


								intentToActivity.putExtra("STRINGDATE", stringDate);
								intentToActivity.putExtra("IMAGEID", id);
								intentToActivity.putExtra("PROGRESS", (int) mProgressStatus);
								// LocalBroadcastManager delivers only to receivers registered in
								// this app process.
								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentToActivity);
								staticImageID = id;
								// Replaces the ongoing notification with this photo's text and a
								// thumbnail.
								updateNotification(getString(R.string.upload_in_progress), stringNowUpload.toString(), id);
								intentToActivity = null;
								// Loop control for one photo: values below 4 keep it running. A
								// callback sets 20 on success and 10 on a skip or an album error;
								// the checks below set 10 themselves before breaking. A successful
								// createAlbum leaves the value unchanged, so the next pass checks
								// the new album and uploads.
								errorOnUpload = 1;
								while (errorOnUpload < 4) {

									{

										mDbHelper.open();
										// Re-read on every pass because createAlbum may have
										// stored a new album id during the previous pass.
										folder_id = mDbHelper.getSetting("folder_id");
										mDbHelper.close();
										Utility.log("Ok UploadFragment From image compressed");
										// Set by a failing callback in the previous pass; the
										// photo is abandoned and the run is stopped.
										if (errorCondition) {
											errorOnUpload = 10;
											Utility.log("exit on error confition =" + error);
											notifyActivityIfPresent(R.string.error, R.string.simple_error_message, MESSAGEGENERICINTENT, " ");
											BackgroundUpload.this.stopSelf();
											break;
										}
										// Checked before each request, so losing WiFi mid-run with
										// mobile data not allowed ends the run with the no-WiFi
										// message.
										if (checkAbilityToTransfert() == false) {
											errorCondition = true;
											loseWifiDuringTrasfer = true;
											errorOnUpload = 10;
                                            notifyActivityIfPresent(R.string.no_wifi, R.string.no_wifi_desc, MESSAGEFROMBGWIFIINTENT, " ");
                                            Utility.log("close on check aviability transfert");
                                            BackgroundUpload.this.stopSelf();
                                            break;
										} else {
											if (folder_id.equalsIgnoreCase("empty")) //album still no exist cosi me lo creo
												createAlbum();
											else checkFoderCanUpload();
										}
									}
								}
							}
						} else {
                            // Album-full branch: it runs once nowUploadedphoto reaches
                            // maxFolderItems (1000).
                            Utility.log("MAX folder item reaced ," + nowUploadedphoto);
                            mDbHelper.open();
                            // Removing folder_id makes a later run create a new album instead of
                            // reusing the full one.
                            mDbHelper.deleteNote("folder_id");
                            mDbHelper.close();
                            notifyActivityIfPresent(R.string.album_full, R.string.album_full_description, MESSAGEFROMBGALBUMINTENT," ");
                            errorCondition = true;
                            started=false;
                            if (wl.isHeld()) wl.release();
                            BackgroundUpload.this.stopSelf();
                            break;
                        } //end else nowUploadedphoto
                    }
				}
                // Only a loop that ended without an error or a stop request counts as complete.
                if (errorCondition==false&&stopUploadValue==false){resultWorkUplaod=UPLOAD_COMPLETED;}
         	}
			else {
                // Reached when the cursor has no rows.
                Utility.log("i'm on the and, maibe no image here");
                notifyActivityIfPresent(R.string.no_image_aviable,R.string.no_image_aviable,MESSAGEFROMEMPTYINTENT, " ");
            } //end moveToFirst
			// Runs on every path that did not return early, including the break paths above.
			if (cursor != null) cursor.close();
			if (wl.isHeld()) wl.release();
            BackgroundUpload.this.stopSelf();
		}// end runnable

	};

	/**
	 * Outcome of the run read by onDestroy. onCreate resets it to 0, which falls to the switch's
	 * default case and sends no message.
	 */
	public static int resultWorkUplaod;

    public BackgroundUpload() {
		super();
	}

	@Override @Nullable
	public IBinder onBind(Intent intent) {
		return null;
	}


	String FILENAME = "AndroidSSO_data";
	/**
	 * Set by the callbacks and the network check, and cleared by a successful upload; the worker
	 * reads it to stop.
	 */
	public boolean errorCondition=false;
	
	public Uri thumbsUri;
	private Uri photoUri;
	
	protected String realPath;

	public String upload;

    Date date = new Date();
	public String stringDate;
	
	
	protected FPBDbAdapter mDbHelper;
	private String folder_id;	
	

	 
	
	/**
	 * Private outcome codes kept in resultWorkUplaod, separate from the TYPE codes sent in
	 * broadcasts.
	 */
	private static final int UPLOAD_COMPLETED   	= 3;
	private static final int UPLOAD_ERROR   	= 4;
	private static final int  UPLOAD_CLOSE_APP   		= 5;

	public boolean loseWifiDuringTrasfer = false;

    private boolean firstrun = true;
	private static final int START   			= 0;
	private static final int ONGOING_NOTIFICATION_ID = 22222222;
    private static final int FACEBOOK_FB_ID = 1111111;
    private static final String TAG_FACEBOOKFB = "TAG_FACEBOOK_FB";
    private static final int UPLOAD_ABORTED = 2;
    static final int AUTHORIZE_ACTIVITY_RESULT_CODE = 0;
    static final int PICK_EXISTING_PHOTO_RESULT_CODE = 1;
    static final int PICK_MULTI_PHOTO_RESULT_CODE = 2;
    /**
     * Static and only incremented, by the upload, folder-check and album callbacks alike, so the
     * three-attempt limit in uploadCurrentPhoto counts failures from all of them for as long as
     * the class stays loaded.
     */
    private static int errorOnRequestFolder;
    /**
     * Value stored by addedphoto and compared with the result of searchUri.
     */
    static final int ALREADY_UPLOADED_PHOTO = 1;
    public static SharedPreferences mPrefs;
	private static NotificationCompat.Builder builder;
	int maxFolderItems = 1000;
    private PowerManager.WakeLock wl;
	public boolean runnungUploadImage;
	private Thread threadDoInBackground;
	public static String stringNowUpload;
	private boolean notificationActivitiyPresence = false;
	private boolean error324=false;
	
	/**
	 * Static loop control shared between the worker loop and the callbacks; see the loop at the
	 * start of each photo's upload.
	 */
	static int errorOnUpload=0;

    protected Intent intentToActivity;
    public static final int notification_large_icon_width =android.R.dimen.notification_large_icon_width;
    public static final int notification_large_icon_height =android.R.dimen.notification_large_icon_height;
    protected static String errorMessage;
    protected int error;

    public static boolean AlbumResult= false;
	/**
	 * Public and static so that another component can request a stop. The loop reads it only
	 * between photos, so a request made during an upload waits until that upload returns.
	 */
	public static boolean stopUploadValue=false;
	public static boolean maxResSetting=false;
	/**
	 * Progress percentage kept as a double so small steps add up; it is truncated to int when
	 * broadcast.
	 */
	public static double mProgressStatus=0;
	public static int startOrStop=0;
	private static double stepProgressBar=0;
	public static int nowUploadedphoto=0;
	public static int intentType = NOTHING_INTENT;
	/**
	 * true from onCreate until onDestroy or the album-full branch.
	 */
	public static boolean started=false;
	/**
	 * Id of the photo last announced in a progress broadcast.
	 */
	public static int staticImageID;

	public boolean currentPhotoUpload;
	private AccessToken accessToken;
	/**
	 * Returns a full-screen thumbnail of the image, or the no_preview drawable when MediaStore has
	 * no mini thumbnail for that id.
	 */
	public Bitmap checkThumbnails(int id) {
		Bitmap imageTmp;
		Bitmap thumbmail=null;

		// The mini thumbnail only serves as a check that MediaStore has a thumbnail for this id.
		thumbmail=MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),id,  MediaStore.Images.Thumbnails.MINI_KIND, null);
		if (thumbmail!=null) {
			mDbHelper.open();
			String maxResSetting = mDbHelper.getSetting("max_res_setting");
			mDbHelper.close();

			// With "true" or no stored setting ("empty") the default decode is used; any other
			// value decodes with the purgeable options below.
			if (maxResSetting.equalsIgnoreCase("true") || maxResSetting.equalsIgnoreCase("empty")) {
				imageTmp = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND, null);
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDither = false;
				options.inPurgeable = true;
				options.inInputShareable = true;
				// inTempStorage gives the decoder a 34 KB scratch buffer.
				options.inTempStorage = new byte[34 * 1024];
				imageTmp = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND, options);
			}
		}else  imageTmp = BitmapFactory.decodeResource(getResources(), R.drawable.no_preview);
		return imageTmp;
	}
	
	/**
	 * Returns true when WiFi is connected, or when the ok_on_mobile setting is "true" and some
	 * network is connected.
	 */
	private boolean checkAbilityToTransfert() {
		
		boolean result=false;
		mDbHelper.open();
		String ok_on_mobile  = mDbHelper.getSetting("ok_on_mobile");
		mDbHelper.close();
		boolean checkwifi=checkWiFiPresence();
		boolean ok_on_mobileB = ok_on_mobile.equalsIgnoreCase("true");
		NetworkInfo netInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		
		if(checkwifi) result=true;
		else if ((checkwifi || ok_on_mobileB) && netInfo != null && netInfo.isConnected()) result= true;
		return result;
		
	}

	/**
	 * Active network must be connected and its type name exactly "WIFI".
	 */
	public Boolean checkWiFiPresence(){
		boolean wiFiConnected =false;
		ConnectivityManager cm =(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo =cm.getActiveNetworkInfo();
		if(netInfo != null && netInfo.isConnected()){
			String nameConnection = netInfo.getTypeName();
			Utility.log("connection is "+nameConnection);
			if(nameConnection.equals("WIFI")) wiFiConnected=true;
		}

		return wiFiConnected;

	}
	/**
	 * Uploads the current photo to folder_id/photos and records the outcome through fields,
	 * retrying failed requests by recursion.
	 */
	private void uploadCurrentPhoto() {

		final GraphRequest.Callback callBackOnUploadedPhoto = new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				Utility.log("-----Response is =" + response.toString());


				FacebookRequestError fbRequestError = response.getError();
				if (fbRequestError != null) {
					Utility.log("Error is :" + fbRequestError.getErrorCode() + " " + fbRequestError.getErrorMessage());
					Utility.log("exception is :" + fbRequestError.getException());
					// Set for every error; a later successful retry clears it again.
					errorCondition = true;
					errorMessage = "Facebook Responce: " + fbRequestError.getErrorCode() + " " + fbRequestError.getErrorMessage();
					errorOnRequestFolder++;
					Utility.log("....................................Error Request is :" + fbRequestError.getException());
					// Code 324 ends the photo loop with the skip message; the id and file path are
					// stored for display.
					if (fbRequestError.getErrorCode() == 324) {
                        errorOnUpload = 10;
                        error324=true;

                        mDbHelper.open();
                        mDbHelper.InsertOrUpdate("last_skipped", String.valueOf(currentUri));
                        mDbHelper.InsertOrUpdate("path_file", getRealPathFromURI(getApplicationContext(), photoUri));
                        mDbHelper.close();


                    }


					else if (errorOnRequestFolder < 3 ) {

						// Recursive retry. The counter reaches 1 and 2 on the first two failures,
						// which retry; at 3 the user is notified instead.
						uploadCurrentPhoto();
					}
                    else if (!notificationActivitiyPresence)notifyActivityIfPresent(R.string.error, R.string.simple_error_message, MESSAGEGENERICINTENT, errorMessage);
                    }
                else {
	                Boolean okIdPresent= false;
	                // A response without an error but lacking "id" is treated as a failed upload.
	                if (response.getJSONObject().has("id")){

	                	okIdPresent =true;
                }

				if (!okIdPresent) {

					errorMessage="Facebook Responce: could not construct request body - Detailed Error :" + response.toString();
                    notifyActivityIfPresent(R.string.error, R.string.simple_error_message, MESSAGEGENERICINTENT, errorMessage);
					errorCondition = true;
                }else {
					// Setting errorOnUpload to 20 ends the retry loop. The photo id is stored so
					// later runs skip it. A retry that succeeds clears the flag its failed attempt set.
					errorOnUpload = 20;
					errorCondition = false;
					mDbHelper.open();
					mDbHelper.addedphoto(currentUri,ALREADY_UPLOADED_PHOTO);
					mDbHelper.InsertOrUpdate("last_update", stringDate);
					mDbHelper.close();
					// Counts toward maxFolderItems for the current album.
					nowUploadedphoto++;
                    Utility.log("nowUploadedphoto = "+nowUploadedphoto+" CurrentUri ="+currentUri);

                }

                }
			}
		};
		try {

			// executeAndWait blocks the worker until the callback above has run. A
			// FileNotFoundException from opening photoUri skips the request and leaves
			// errorCondition set for the next loop pass.
			GraphRequest.newUploadPhotoRequest(accessToken, folder_id + "/photos", photoUri, null, null, callBackOnUploadedPhoto).executeAndWait();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			errorMessage = e.toString();
			errorCondition = true;
		}


	}

	/**
	 * Asks Facebook whether the stored album still accepts photos; it uploads if so and creates a
	 * new album if not.
	 */
	private void checkFoderCanUpload() {
		final Bundle parameters = new Bundle();
		final GraphRequest.Callback callBackCanUpload = new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				Utility.log("-----Response is =" + response.toString());


				FacebookRequestError fbRequestError = response.getError();
				if (fbRequestError != null) {
					Utility.log("Error is :" + fbRequestError.getErrorCode() + " " + fbRequestError.getErrorMessage());
					Utility.log("exception is :" + fbRequestError.getException());
					errorOnRequestFolder++;
					// Code 100 on the album id request leads to creating a new album rather than
					// to an error.
					if (fbRequestError.getErrorCode() == 100) createAlbum();
					else {
						Utility.log("....................................Error Request is :" + fbRequestError.getException());
						errorCondition=true;
                        errorMessage = "Facebook Responce: Failed To control Folder";
                        notifyActivityIfPresent(R.string.error, R.string.simple_error_message, MESSAGEGENERICINTENT, errorMessage);
                    }
				}
				else {
					JSONObject folderObject = response.getJSONObject();
					Boolean can_upload = false;
					try {

						// If can_upload is missing, the JSONException leaves it false, so a new
						// album is created.
						can_upload = folderObject.getBoolean("can_upload");

					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (!can_upload) createAlbum();
					else uploadCurrentPhoto();
				}
			}
		};
		parameters.putString("fields", "id,name,can_upload");

		// A GET on the album id asking only for id, name and can_upload.
		GraphRequest graphRequest = new GraphRequest(accessToken, folder_id, parameters, null, callBackCanUpload);
		graphRequest.executeAndWait();
	}




	/**
	 * Runs on the main thread; the upload work itself is handed to a new thread so the main thread
	 * is not blocked.
	 */
	@Override 
	public void onCreate() {
	// The service is being created
		super.onCreate();

		mDbHelper = new FPBDbAdapter(this);
		resultWorkUplaod=0;
		started=true;
		intentType=NOTHING_INTENT;

		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Only created here; the worker acquires it when it starts.
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_FACEBOOKFB);
			    threadDoInBackground = new Thread(doInBacgroundNewApi);
				threadDoInBackground.start();

	}

	/**
	 * Builds the first notification on the shared builder and makes the service a foreground
	 * service with FACEBOOK_FB_ID.
	 */
	private void CreateNotification(Context context) {

		String ns = Context.NOTIFICATION_SERVICE;

		CharSequence contentTitle = getText(R.string.app_name);

		CharSequence contentText = ""+getText(R.string.upload_in_progress);
		CharSequence tickerText  =  getText(R.string.upload_in_progress);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

        // Android 8 and later require a channel before a notification can be shown; creating an
        // existing channel again has no further effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(Utility.CHANNEL_ID,
                    Utility.CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)  contentTitle =getText(R.string.name_facebook_notification)+" "+getText(R.string.new_album_name);

		long when = System.currentTimeMillis();
		Resources res = getResources();
		Bitmap largeIconTemp = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
		// The launcher bitmap is scaled to the platform large-icon size, and the unscaled copy is
		// recycled to free its memory.
		Bitmap largeIcon = Bitmap.createScaledBitmap(largeIconTemp, res.getDimensionPixelSize(R.dimen.notification_large_icon_width), res.getDimensionPixelSize(R.dimen.notification_large_icon_height), false);
		largeIconTemp.recycle();

		Intent notificationIntent = new Intent(context, FacebookPhotoBackupActivity.class);
		// SINGLE_TOP with CLEAR_TOP reuses a running activity instead of stacking another one;
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent for request code 0.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setSmallIcon(R.drawable.facebook_upload_white);
        	// This second setSmallIcon overrides the one set on the previous line.
        	builder.setSmallIcon(R.drawable.logo_running)
                    .setChannelId(Utility.CHANNEL_ID)
                    .setContentTitle(contentTitle)
					.setContentText(contentText)
					.setTicker(tickerText)
					.setWhen(when)
					.setContentIntent(contentIntent)
				    .setLargeIcon(largeIcon);
			Notification notification = builder.build();
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			startForeground(FACEBOOK_FB_ID, notification);

	}


	/**
	 * Sends one message of the given type to the activity, replaces the notification with the
	 * final text, and stops the service. Because it ends with stopSelf, every caller ends the run.
	 */
	protected void notifyActivityIfPresent(int tickerTextId, int contentTextID,int type,String messageDialog) {
		intentToActivity = new Intent(ACTION);
		intentToActivity.putExtra("TYPE", type);
		intentType=type;
		String contentTextIDFull = getString(contentTextID);
		if(messageDialog != null&&notificationActivitiyPresence==false){
			intentToActivity.putExtra("MESSAGEDIALOG", messageDialog);
			// Callers pass the literal " " when there is no detail. Identical string literals are
			// interned, so this reference test matches them, and only a real message such as
			// errorMessage is appended after " : ".
			if(messageDialog!=" ")contentTextIDFull = contentTextIDFull + " : " + messageDialog;
		}
		else {
			intentToActivity.putExtra("MESSAGEDIALOG", "no message");
		}
		intentToActivity.putExtra("STRINGDATE", stringDate);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentToActivity);
		// The notification receives the same intent, so tapping it delivers the same extras.
		manageNotification(getString(tickerTextId), contentTextIDFull, intentToActivity);
		intentToActivity = null;
		BackgroundUpload.this.stopSelf();
	}
	
	 @Override
	  public void onDestroy() {
	    super.onDestroy();
		if(threadDoInBackground !=null){
		// The worker loop does not test the interrupt flag; it stops on stopUploadValue, which is
		// set further down.
		threadDoInBackground.interrupt();
			threadDoInBackground =null;
		}
  		started=false;

		// UPLOAD_ERROR and the initial 0 reach the default case, because those runs already
		// reported their error from the worker.
		switch (resultWorkUplaod) {
			case UPLOAD_ABORTED:
				notifyActivityIfPresent(R.string.upload_aborted, R.string.upload_aborted, UPLOAD_ABORTED_INTENT, " ");
				break;
			case UPLOAD_CLOSE_APP:
				notifyActivityIfPresent(R.string.upload_aborted, R.string.upload_aborted_on_close, UPDATE_COMPLETE_INTENT, " ");
				break;
            case UPLOAD_COMPLETED:
                // Example: size 50 gives the text upload_completed, then 50, then
                // upload_completed2.
                if (size!=0)
					stringNowUpload = getString(R.string.upload_completed)+ " " + size + " " + getString(R.string.upload_completed2);
				else
					stringNowUpload = getString(R.string.upload_completed_notification_description);

                notifyActivityIfPresent(R.string.upload_completed_notification, R.string.upload_completed_notification_description, UPDATE_COMPLETE_INTENT, " ");
                break;
			case MESSAGESKIPFILEINTENT:
				notifyActivityIfPresent(R.string.error, R.string.unable_to_upload, MESSAGESKIPFILEINTENT, errorMessage);
				break;
			default:
				break;
		}

		// Makes a worker that is still running leave its loop at the next photo.
		stopUploadValue=true;
		if (wl.isHeld())  wl.release();

		Utility.log("im  not running !");
	}

	 
	 /**
	  * Swaps the ongoing notification for a dismissible one that opens the activity with the
	  * extras of the given intent.
	  */
	 private void manageNotification(String tickerText, String contentText, Intent intent) {
		 NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The old notification is removed before the new one is posted under the same id.
		nm.cancel(FACEBOOK_FB_ID);
		long when = System.currentTimeMillis();
		Intent notificationIntent = new Intent(getApplicationContext(), FacebookPhotoBackupActivity.class);

		Bundle bundle = intent.getExtras();

	    // Copies TYPE, MESSAGEDIALOG and STRINGDATE into the intent the activity will receive.
	    notificationIntent.putExtras(bundle);
	    
	    PendingIntent contentIntent1= PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_CANCEL_CURRENT);
	  	Resources res = getResources();
		Bitmap largeIconTemp = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
		Bitmap largeIcon = Bitmap.createScaledBitmap(largeIconTemp, res.getDimensionPixelSize(R.dimen.notification_large_icon_width), res.getDimensionPixelSize(R.dimen.notification_large_icon_height), false);
		largeIconTemp.recycle();
          builder
				.setContentText(contentText)
				.setTicker(tickerText)
				.setContentIntent(contentIntent1)
				.setAutoCancel(true)
				.setWhen(when)
				.setSmallIcon(R.drawable.facebook_upload_white)
				.setLargeIcon(largeIcon);

		Notification notification = builder.build();
		nm.notify(FACEBOOK_FB_ID, notification);

	}

	/**
	 * Refreshes the ongoing notification text and uses the photo's thumbnail as the large icon.
	 */
	private void updateNotification(String tickerText, String contentText, int id) {

			long when = System.currentTimeMillis();
			
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		builder.setContentText(contentText)
				.setTicker(tickerText)
				.setWhen(when)
				.setAutoCancel(false);
			Resources res = getResources();
			Bitmap largeIcon = null;
			// An id of 0 uses the launcher icon instead of a thumbnail.
			if (id == 0) {
				Bitmap largeIconTemp = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
				largeIcon = Bitmap.createScaledBitmap(largeIconTemp, res.getDimensionPixelSize(R.dimen.notification_large_icon_width), res
						.getDimensionPixelSize(R.dimen.notification_large_icon_height), false);
				largeIconTemp.recycle();
			} else {
				try {
					largeIcon = checkThumbnailsMicro(id);
				} catch (OutOfMemoryError e) {
					Utility.log("outof memoory on checktumbnail");
					largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.no_preview);

				}
				if (largeIcon == null) {
					Bitmap largeIconTemp = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
					largeIcon = Bitmap.createScaledBitmap(largeIconTemp, res.getDimensionPixelSize(R.dimen.notification_large_icon_width), res
							.getDimensionPixelSize(R.dimen.notification_large_icon_height), false);
					largeIconTemp.recycle();
				}


				int width = largeIcon.getWidth();
				int height = largeIcon.getHeight();
				// The crop keeps the top-left square of the shorter side; for example, 128x96
				// becomes 96x96 taken from (0,0).
				if (width > height) {
					largeIcon = Bitmap.createBitmap(largeIcon, 0, 0, height, height);
				} else {
					largeIcon = Bitmap.createBitmap(largeIcon, 0, 0, width, width);
				}

        		// The square is then scaled to the platform large-icon size.
        		largeIcon =Bitmap.createScaledBitmap(largeIcon, res.getDimensionPixelSize(R.dimen.notification_large_icon_width), res
        				.getDimensionPixelSize(R.dimen.notification_large_icon_height), false);
			}
			builder.setLargeIcon(largeIcon);
			final Notification notification = builder.build();
			 // The ongoing flag keeps the progress notification from being swiped away.
			 notification.flags |= Notification.FLAG_ONGOING_EVENT;
			 mNotificationManager.notify(FACEBOOK_FB_ID, notification);
		

		 }


	/**
	 * Like checkThumbnails, but returns the small MICRO_KIND thumbnail for the notification icon.
	 */
	public Bitmap checkThumbnailsMicro(int id) {
		Bitmap imageTmp;
		Bitmap thumbmail=null;

		thumbmail=MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
		if (thumbmail!=null) {
			mDbHelper.open();
			String maxResSetting = mDbHelper.getSetting("max_res_setting");
			mDbHelper.close();

			if (maxResSetting.equalsIgnoreCase("true") || maxResSetting.equalsIgnoreCase("empty")) {
				imageTmp = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDither = false;
				options.inPurgeable = true;
				options.inInputShareable = true;
				options.inTempStorage = new byte[34 * 1024];
				imageTmp = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, options);
			}
		}else  imageTmp = BitmapFactory.decodeResource(getResources(), R.drawable.no_preview);
		return imageTmp;
	}

	/**
	 * Creates a new album visible only to the user and stores its id as folder_id; the next loop
	 * pass then checks it and uploads.
	 */
	public void createAlbum() {
		AlbumResult=false;
		Utility.log("sorry no foder here now i will crete fr you");

				// Privacy CUSTOM with friends SELF limits the album to its owner.
				JSONObject privacyObject = new JSONObject();
				try {
					privacyObject.put("value", "CUSTOM");
					privacyObject.put("friends", "SELF");
				} catch (JSONException e2) {


					e2.printStackTrace();
				}
		          JSONObject jsonObject = new JSONObject();
		         try {
						jsonObject.put("name",getString(R.string.new_album_name));
						// privacy is sent as a JSON string inside the post body, not as a nested
						// object.
						jsonObject.put("privacy",privacyObject.toString());
						jsonObject.put("description",getString(R.string.new_album_description));
		         } catch (JSONException e1) {
		             e1.printStackTrace();
		         }
		          GraphRequest.Callback createAlbumCallback = new GraphRequest.Callback() {
		        	     @Override
		        	     public void onCompleted(GraphResponse response) {
		        	    	 Utility.log("-----Response is ="+response.toString());



			    				    FacebookRequestError fbRequestError = response.getError();
			    				    if(fbRequestError !=null){
			    				    	Utility.log("Error is :"+fbRequestError.getErrorCode()+" "+fbRequestError.getErrorMessage());
			    				    	Utility.log("exception is :"+fbRequestError.getException());
			    				        errorOnRequestFolder++;
			    					    	// On code 200 the worker waits ten seconds before the
			    					    	// error is reported.
			    					    	if (fbRequestError.getErrorCode()==200) {

				    					    	errorOnUpload = 10;
				    					    	SystemClock.sleep(10000);
				    					    	errorOnUpload = 10;

				    					    	}
			    					    	
				    					    	Utility.log("....................................Error Request is :"+fbRequestError.getException());
				    					    	// Any refusal ends the run with Facebook's message.
				    					    	errorCondition = true;
				    					    	errorMessage = "Facebook Responce: " + fbRequestError.getErrorCode() + " " + fbRequestError.getErrorMessage();
				    					    	notifyActivityIfPresent(R.string.error, R.string.simple_error_message, MESSAGEGENERICINTENT, errorMessage);
					    				    }
		    	    		    	     
		    	    		    	    else {
		    	    		    			JSONObject folderObject = response.getJSONObject();
		    	    		        	    	// If the response has no id, "empty" is stored, so
		    	    		        	    	// the next pass tries to create the album again.
		    	    		        	    	String album_id="empty";
		    	    		        	    	try {
		    	    		        	    		album_id = (String)folderObject.get("id");
		    	    							} catch (JSONException e) {
		    	    								e.printStackTrace();
		    	    							}
		    	    	        
		    	    	    		    	  	mDbHelper.open();
		    	    	    		    	   	mDbHelper.InsertOrUpdate("folder_id", album_id);
		    	    		    				mDbHelper.close();
		    	    		    				// A new album starts its item count from zero.
		    	    		    				nowUploadedphoto=0;
		        		    	     
		        	     		}
		        	     }
		     	};
		    	// POST to me/albums; executeAndWait runs the callback above before this method
		    	// returns.
		    	GraphRequest graphRequest = GraphRequest.newPostRequest( accessToken, "me/albums", jsonObject, createAlbumCallback);
		    	graphRequest.executeAndWait();
		    	
		    	
	}

	/**
	 * Looks up the file path in the DATA column for a content uri; the cursor is closed in finally
	 * even if the lookup throws.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = {MediaStore.Images.Media.DATA};
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public class LocalBinder extends Binder {
		/**
		 * Returns the enclosing service instance.
		 */
		BackgroundUpload getService() {
			// Return this instance so clients can call public methods
			return BackgroundUpload.this;
		}
	}


}// END SERVICE
