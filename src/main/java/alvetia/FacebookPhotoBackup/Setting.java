/*
 * A preference screen keeps two switches in step with settings stored through FPBDbAdapter, lets
 * the user pick device image folders, and copies the app database to and from external storage.
 * onCreate reads the stored settings, inflates a layout chosen by API level, and wires the click
 * listeners. The folder list comes from a CursorLoader over MediaStore images, and its results
 * fill the multi-select entries in onLoadFinished. A shared-preference listener, registered in
 * onResume, turns the folder selection into comma-separated strings saved in the database. Backup
 * and restore both run ExportDatabaseFileTask, whose direction is chosen by the static
 * exportOperation flag, which must be set before execute.
 */
package alvetia.FacebookPhotoBackup;

import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

/**
 * The activity is its own LoaderCallbacks, so crateListArrayCursor passes this and the query
 * results come back to onLoadFinished on the same instance.
 */
public class Setting extends PreferenceActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String DB_NAME = "uploaded.db";
	/**
	 * Relative path appended to Environment.getDataDirectory() to reach the app database; it is
	 * the backup source and the restore destination.
	 */
	private static final String APP_DB_FILE = "/data/alvetia.FacebookPhotoBackup/databases/uploaded.db";
	/**
	 * Folder under the external storage root that holds the backup copy; export creates it, while
	 * restore and onCreate only test that it exists.
	 */
	private static final String APP_DESTINATION_FOLDER = "/alvetia.FacebookPhotoBackup";
	private static final String DATABASE_NAME = "/uploaded.db";
	private static final String SELECT_ALBUM = "select_album";
	/**
	 * Dialog ids handled in onCreateDialog: CONFIRM_RESTORE for the restore question,
	 * PROGRESS_DIALOG, and CLEAR_SETTING further down.
	 */
	private static final int PROGRESS_DIALOG = 1;
	private static final int CONFIRM_RESTORE=0;

	/**
	 * Loader id passed to initLoader; onCreateLoader ignores the id, so this id always yields the
	 * same image query.
	 */
	private static final int LIST_ARRAY = 123;
	private static final int BACKUP_SETTING = 0;
	private static final int RESTORE_SETTING = 1;
	private static final int CLEAR_SETTING = 2;
	private static final int OLD_API = 2;
	/**
	 * Static so the background task can read it: true copies out to external storage, false copies
	 * back in. The backup click sets it true and proceedRestore sets it false.
	 */
	private static boolean exportOperation=true;
	/**
	 * Cleared when the backup folder is missing, which makes the task return false without
	 * copying; it is set again when onCreate finds the folder or an export creates it.
	 */
	private static boolean validRestore=true;

	private FPBDbAdapter mDbHelper;
	private String lastBackup;

	private static Preference hi_res_button;
	private static Preference mobile_data_ok;
	private Preference tell_a_friend;
	private Preference faq;
	private Preference rate;
	private Preference mail_to;
	private static Preference pref_backup_config;
	private static Preference pref_restore_config;
	private Preference select_album_oldAPI;
	private static String folderSelectedDB;
	private MultiSelectListPreference select_album;
	private static SharedPreferences sharedPreference;
	protected SharedPreferences.Editor editor;

	private ProgressDialog progessdialog;

	private AlertDialog checkDialog;
	private Activity currentActivity;
	protected boolean mExternalStorageAvailable;
	protected boolean mExternalStorageWriteable;
	protected ExportDatabaseFileTask exportDatabaseFileTask;
	
	private Context mContext;
	private Intent starterIntent;
	
	// get information about the album
	private String projection[] = {MediaStore.Images.ImageColumns._ID,
			MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
			MediaStore.Images.ImageColumns.BUCKET_ID};
	// default query
	Uri images =MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	/**
	 * Parallel static lists in which index i of the names and of the IDs describes the same
	 * bucket. Being static, they outlive the finish-and-restart cycle and only grow;
	 * onLoadFinished adds a bucket only when its display name is new.
	 */
	private static ArrayList<String> selectAlbumName=new ArrayList<String>();
	private static ArrayList<String> selectAlbumID=new ArrayList<String>();
	private String[] simpleAlbumName;
	private String[] simpleAlbumValue;
	private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
	/**
	 * Kept in a field so that onPause unregisters the same instance that onResume registered.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent swipe;
		// Only the Up/Home item is handled here; every other item goes to the superclass.
		switch (item.getItemId()){

		case android.R.id.home:
			// respond to the action bar's Up/Home button
			swipe=new Intent(this, FacebookPhotoBackupActivity.class);
			
			// CLEAR_TOP with SINGLE_TOP returns to an existing main activity instance instead of
			// stacking a new copy above this screen.
			swipe.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(swipe);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		currentActivity=this;
		starterIntent=getIntent();
		// The switches on the screen read these preferences, but the database values written into
		// them below take precedence.
		sharedPreference =PreferenceManager.getDefaultSharedPreferences(this);
		// open the editor in write mode
		
		editor = sharedPreference.edit();
		// get application context
		mContext = getApplicationContext();
		// The adapter is opened and closed around each use rather than held open for the life of
		// the screen.
		mDbHelper = new FPBDbAdapter(this);
		// listener that checks if there has been any changes in the selected album
		
		listener=new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, final String key) {
            	
            	 // Only the folder multi-select triggers a save; any other key skips to the list
            	 // reload at the end.
            	 if (key.equals("select_album")){
            		 
            		 // cheking MultiSelect
            		 
                  Set<String> returnedValued=select_album.getValues();
                  CharSequence[] entrychar = select_album.getEntries();
                  CharSequence[] entryValuechar = select_album.getEntryValues();
                  String allFolderCSV=null;
                  String allFolderNameCSV=null;
                  String CSV=",";
                  // Entries are walked in list order, not selection order. Example: entries A, B,
                  // C with values 1, 2, 3 and the selection {3, 1} give "1,3" and "A, C".
                  for (int i = 0; i < entrychar.length; i++) {
                	  if(returnedValued.contains(entryValuechar[i])){
                		
                		  String currentValuePreset = (String) entryValuechar[i];
                		  // A null string marks the first match, so neither string starts with a
                		  // separator.
                		  if(allFolderCSV==null){
                			
                			  allFolderCSV=currentValuePreset ;
                			  allFolderNameCSV= (String) entrychar[i] ;
                			  
                			 }else{
                				 
                				 allFolderCSV = allFolderCSV + CSV + currentValuePreset;
                				 // Names are joined with a comma and a space, while values are
                				 // joined with a bare comma.
                				 allFolderNameCSV = allFolderNameCSV + CSV + " " +  (String) entrychar[i] ;
                			} Utility.log("the folder "+ entrychar[i]+ "is Present and value is "+entryValuechar[i]);
                	 
                  } 
                  
                  }
                  
                  // With nothing selected, the literal "empty" is stored; onCreate and the summary
                  // code below treat it as "no folder".
                  if (allFolderCSV!=null){
                	  mDbHelper.open() ;
                  	mDbHelper.InsertOrUpdate("folder_present", allFolderCSV);
                  	mDbHelper.InsertOrUpdate("folder_name_present", allFolderNameCSV);
                  	mDbHelper.close();
                  	
                  	Utility.log("the folder Present is "+allFolderCSV);
                  	Utility.log("the folder NAME Present is "+allFolderNameCSV);
                  
                  }else{
                	  
                	  
                	  mDbHelper.open() ;
                    	mDbHelper.InsertOrUpdate("folder_present", "empty");
                    	mDbHelper.InsertOrUpdate("folder_name_present", "empty");
                    	mDbHelper.close();
                    	Utility.log("Cancel the Folder_present string");
                  }
                  
            	  mDbHelper.open() ;
            	  // The summary is read back from the database rather than from the local string,
            	  // so it shows exactly what was stored.
            	  folderSelectedDB=mDbHelper.getSetting("folder_name_present");
            	  mDbHelper.close();
            	if (!folderSelectedDB.equalsIgnoreCase("empty")) {
            		select_album.setSummary(folderSelectedDB);
        		}else{
        			select_album.setSummary(R.string.pref_selec_folder_desc);
        			
        		}
            	  
            	 // This is the override below, which finishes this instance; the loader call that
            	 // follows still runs on the finishing instance.
            	 recreate();
                
            	 }
            	// crete the cursor
            	crateListArrayCursor();
               
                
            }
        };
		

		// Four settings are read in one open/close. Later code calls equalsIgnoreCase on them, so
		// each must be non-null.
		mDbHelper.open();
		
		String maxValueInPreferenceString= mDbHelper.getSetting("max_res_setting");
		String ok_on_mobile = mDbHelper.getSetting("ok_on_mobile");
		lastBackup = mDbHelper.getSetting("last_backup_folder");
		folderSelectedDB = mDbHelper.getSetting("folder_name_present");
		mDbHelper.close();

		// Load the preferences from an XML resource
		// Choosing the right setting layout base on API
		@SuppressWarnings("deprecation")
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// Only API 19 exactly gets setting_19; every other level, older or newer, gets the general
		// layout.
		if (currentapiVersion == android.os.Build.VERSION_CODES.KITKAT) {
			addPreferencesFromResource(R.xml.setting_19);
		} else {
				addPreferencesFromResource(R.xml.setting);
		}		
		// assign object to a pref
		hi_res_button = findPreference("hi_res_button");
		mobile_data_ok = findPreference("mobile_data_ok");
		pref_backup_config = findPreference("pref_backup_config");
		pref_restore_config = findPreference("pref_restore_config");
		tell_a_friend = findPreference("tell_a_friend");
		rate = findPreference("rate");
		mail_to = findPreference("mail_to");
	
		// The cast requires the layout's select_album entry to be a MultiSelectListPreference.
		select_album = (MultiSelectListPreference) findPreference("select_album");
		// This only starts the query; the entries are filled asynchronously in onLoadFinished.
		crateListArrayCursor();
		
		// The "empty" sentinel leaves the summary from the XML layout in place.
		if (!folderSelectedDB.equalsIgnoreCase("empty")) {
			select_album.setSummary(folderSelectedDB);
		}
		 
		final String keyhiresbutton = hi_res_button.getKey();
		final String keymobiledata = mobile_data_ok.getKey();
		// The default of true applies only when the key has never been stored.
		final boolean hi_resinSP = sharedPreference.getBoolean(keyhiresbutton, true);
		final boolean mobile_datainSP  = sharedPreference.getBoolean(keymobiledata, true);
		
		boolean maxValueInPreference=false;
		boolean ok_on_mobileBolean= false;
		// Only the text "true", in any case, counts as true; for example "TRUE" gives true and "1"
		// gives false.
		if(maxValueInPreferenceString.equalsIgnoreCase("true")){
			maxValueInPreference=true;	
		}
		if(ok_on_mobile.equalsIgnoreCase("true")){
			ok_on_mobileBolean=true;	
		}
		// The database values overwrite the preferences, and the readings taken above are compared
		// with them next.
		editor.putBoolean(hi_res_button.getKey(), maxValueInPreference);
		editor.putBoolean(mobile_data_ok.getKey(), ok_on_mobileBolean);
		editor.apply();
		Utility.log("on sql MAX value is ="+maxValueInPreferenceString+ " On Mobiledata ="+ok_on_mobile);
		Utility.log("in preference MAX value is ="+hi_resinSP+ " On Mobiledata ="+mobile_datainSP);
		
		// When the stored preference disagreed with the database, the screen is restarted once so
		// the switches show the values just written.
		if (hi_resinSP!=maxValueInPreference){
			recreate();
		}
		else if (mobile_datainSP!=ok_on_mobileBolean){
			recreate();
		}
		
		// ok first check for exist any SD
		checkExternalSD();
		// if exist any SD then check if exist the main folder
		if (mExternalStorageAvailable) {
			// The folder is checked only when storage is readable; otherwise validRestore keeps
			// its earlier static value.
			File importDir = new File(	Environment.getExternalStorageDirectory()	+ APP_DESTINATION_FOLDER, "");
			if (importDir.exists()) {
				validRestore=true;
				// lastBackup becomes the folder path, not the file path, and replaces the database
				// value before the summary is set below.
				lastBackup=importDir.toString();
			}else{
				validRestore=false;
			}
		}

		// Now we have to implements the listener E_MAIL
		// we choose to instantiated a new email using the intent but we are using an 
		// array of different String for the subject and the body text in passing them from the value xml

		mail_to.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				String locale;
				// The display language of the default locale, for example "English", is appended
				// to the mail subject.
				locale=java.util.Locale.getDefault().getDisplayLanguage();

				Intent intent = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type limits the chooser to apps that handle email.
				intent.setType("message/rfc822");
				/* Fill it with Data */
				intent.putExtra(android.content.Intent.EXTRA_EMAIL,	new String[] { getString(R.string.pref_contact_developer_uri) });
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT,getString(R.string.app_name)+" - "+locale);
				
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.pref_contact_developer_body));
				/* Send it off to the Activity-Chooser */
				startActivity(Intent.createChooser(intent, "Select email application."));
				return true;
			}
		});
		
		
		tell_a_friend.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				String appLinkUrl = getString(R.string.app_link);
				// The invite dialog opens only when canShow is true; otherwise the click does
				// nothing but is still reported as handled.
				if (AppInviteDialog.canShow()) {
					AppInviteContent content = new AppInviteContent.Builder().
							setApplinkUrl(appLinkUrl).build();
					AppInviteDialog.show(currentActivity, content);
				} 
				return  true;
			}
		});
		
		rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
					
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=alvetia.FacebookPhotoBackup"));
				startActivity(intent);
				return true;
			}
		});

		// Copies the switch's stored value into the database as "true" or "false" under
		// max_res_setting. Returning false leaves the click unconsumed.
		hi_res_button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

				Boolean hires = sharedPreference.getBoolean(hi_res_button.getKey(), true);
				
                String  maxValueInPreferenceString = hires.toString();
                mDbHelper.open() ;
                mDbHelper.InsertOrUpdate("max_res_setting", maxValueInPreferenceString);
                mDbHelper.close();
                Utility.log("on clic MAX value is ="+maxValueInPreferenceString);
                return false;
            }
        });
        
        // Same pattern as the high-resolution switch, stored under ok_on_mobile.
        mobile_data_ok.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	  Boolean mobile = sharedPreference.getBoolean(mobile_data_ok.getKey(), true);
                  String  onMobileString = mobile.toString();
                  mDbHelper.open() ;
                  mDbHelper.InsertOrUpdate("ok_on_mobile", onMobileString);
                  mDbHelper.close();
                  Utility.log("on clic on mobile is ="+onMobileString);    
                  return false;
            }
        });

        //Back up and restore DB button 
        
        
		pref_backup_config.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// Storage state is read again on each click because it can change while the screen
				// is open.
				checkExternalSD();
				
				if ( mExternalStorageWriteable){
				// The flag is set before execute because doInBackground reads it to choose the
				// copy direction.
				exportOperation=true;
				 exportDatabaseFileTask = new ExportDatabaseFileTask();
				 exportDatabaseFileTask.execute();
					
				}else{
					Toast.makeText(mContext, R.string.unable_to_write,	Toast.LENGTH_SHORT).show();
				}return true;

			}
		});

		// Shows the folder path found in onCreate, or the database's last_backup_folder when the
		// folder or the storage was missing.
		pref_backup_config.setSummary(lastBackup);
		// restore configuration;
		pref_restore_config.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			
			public boolean onPreferenceClick(Preference preference) {
				
				checkExternalSD();
				// Read access is enough to ask; the dialog's Yes button then calls proceedRestore.
				if (mExternalStorageAvailable) { 
					showDialog(CONFIRM_RESTORE);	
				} else {
					//SD не смонтирован
					Toast.makeText(mContext, R.string.unable_to_read, Toast.LENGTH_SHORT).show();
				}return true;
			}
		});
		
	}
	
		
	 @Override
	 public void recreate()
	    {
	        // Replaces the platform recreate by finishing and starting the original launch intent,
	        // so a fresh onCreate reloads everything from the database instead of restoring saved
	        // state.
	        Utility.log("i'm on recreate listener");
	    	this.finish();
	        startActivity(starterIntent);
	    
	    }
	
	/**
	 * initLoader reuses an existing loader with this id, delivering its last cursor again if it
	 * has one, rather than running a new query.
	 */
	private void crateListArrayCursor() {
		LoaderManager lm=getLoaderManager();
		lm.initLoader(LIST_ARRAY, null, this);
		getLoaderManager().initLoader(LIST_ARRAY, null, this);
		
	}

	

	
	/**
	 * Both flags are reset first so each call reflects only the current state: mounted gives both
	 * true, read-only gives only available, and anything else gives both false.
	 */
	private void checkExternalSD() {
		mExternalStorageAvailable = false;
		mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// доступны чтение и запись
			mExternalStorageWriteable = true;
			mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY
				.equals(state)) {
			// доступно только чтение
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// нет доступа ни для чтения ни в запись
			mExternalStorageWriteable = false;
			mExternalStorageAvailable = false;
		}
		
	}
	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// Queries every external image with the three projection columns and no selection or sort,
		// so each photo yields a row and bucket names repeat.
		return new CursorLoader(this, images, projection, null, null, null);
		
		
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
		// An empty cursor skips the loop, but the entries are still rebuilt from the static lists,
		// which may hold earlier results.
		if (cursor.moveToFirst()) {
            int bucketColumn = cursor.getColumnIndex(
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

            int bucketIDColumn = cursor.getColumnIndex(
                    MediaStore.Images.Media.BUCKET_ID);

            do {
                // Get the field values
                String bucket = cursor.getString(bucketColumn);
                String bucketID = cursor.getString(bucketIDColumn);
                // check if the Foldername is already present on folderList
                if( !selectAlbumName.contains(bucket)){
                selectAlbumName.add(bucket);
                selectAlbumID.add(bucketID);	
                }	
            } while (cursor.moveToNext());
        }
		// Entries and values come from the parallel lists, so index i of each names the same
		// bucket; the change listener relies on this when it pairs them.
		simpleAlbumName = new String[selectAlbumName.size()];
		selectAlbumName.toArray(simpleAlbumName);
		select_album.setEntries(simpleAlbumName);
		simpleAlbumValue = new String[selectAlbumID.size()];
		selectAlbumID.toArray(simpleAlbumValue);
		select_album.setEntryValues(simpleAlbumValue);
		
		
	}

	/**
	 * Nothing to release, because onLoadFinished copies every value into the lists and keeps no
	 * reference to the cursor.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	
	/**
	 * Performs one file copy off the UI thread. The arguments are unused; the direction and paths
	 * come from the static flags and constants.
	 */
	private class ExportDatabaseFileTask extends AsyncTask<String, Void, Boolean> {

	    // can use UI thread here
	    @Override
	    protected void onPreExecute() {
	       
	    }
	    // automatically done on worker thread (separate from UI thread)
	    @Override
	    protected Boolean doInBackground(final String... args) {
	    			
	        File destinationFile;	
	        File sourceFile=new File(Environment.getDataDirectory() + APP_DB_FILE);
	        
	        // The export branch creates the folder if needed and reuses the source file name, so
	        // the copy lands at that folder plus /uploaded.db.
	        if (exportOperation==true){   
	        	
		        File exportDir = new File(Environment.
		        		getExternalStorageDirectory() + APP_DESTINATION_FOLDER, "");
		        
				if (!exportDir.exists()) {
					exportDir.mkdirs();
					// Set true only when the folder is newly created; for an existing folder, the
					// export depends on the value left by onCreate's check.
					validRestore=true;
				}
		        File file = new File(exportDir, sourceFile.getName());
		        // The full file path, which is shown in the success toast and saved to the
		        // database afterwards.
		        lastBackup=file.toString();
		        
		        Utility.log("export in = " +lastBackup);
		        destinationFile = file;
			
	        }else{
	        	
	        	
	        	// import questo andrà fatto solo se valide restore è true.
		        		
		       
				File importDir = new File(Environment.getExternalStorageDirectory() +APP_DESTINATION_FOLDER, "");
				// A missing folder clears validRestore, so the copy below is skipped and the task
				// returns false.
				if (!importDir.exists()) {
					validRestore=false;
				}
				  // Same file name that export writes, so a restore reads back exactly the last
				  // backup.
				  sourceFile = new File(importDir + "/"+ DB_NAME);
				 
				  destinationFile=  new File (Environment.getDataDirectory() + APP_DB_FILE);  
	        	
	        }
	        
	        // This flag gates both directions, not only restore.
	        if (validRestore){

	        	try {
	        		// createNewFile returns false when the file already exists; the copy still
	        		// replaces the contents because FileOutputStream truncates the target.
	        		destinationFile.createNewFile();
	        		copyFile(sourceFile, destinationFile);

	        		return true;
	        	} catch (IOException e) {
	        		Log.e("Exception", e.getMessage(), e);
	        		return false;
	        	}
			}else{
				return false;
        	}
	    	
	    }

	    // can use UI thread here
	    @Override
	    protected void onPostExecute(final Boolean success) {
	        
	        // Runs on the UI thread. The database write after recreate still happens, because
	        // finish and startActivity return without ending this method.
	        if (success) {
	        	if (exportOperation) {
	        		String message = getString(R.string.export_successful)+"\n"+lastBackup;
	        		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();	
	        		recreate();
	        		// write on the data base the directory where we made the b_UP
	        		mDbHelper.open();
	        		mDbHelper.InsertOrUpdate("last_backup_folder", lastBackup);
	        		mDbHelper.close();
	        		
	        	}else{
	 	        	
	        		Toast.makeText(mContext, R.string.restore_successful, Toast.LENGTH_LONG).show();
	        	}
	        } else {
	        	Toast.makeText(mContext, R.string.operation_failed, Toast.LENGTH_LONG).show();
	        	
	        }
	        // case the user try to re_store just a void folder.
	        if (!validRestore){
	        	
	        	File importDir = new File(Environment.getExternalStorageDirectory() +APP_DESTINATION_FOLDER, "");
	        	lastBackup=getString(R.string.nothing_to_import)+" : "+importDir.toString();
	        	Toast.makeText(mContext,lastBackup , Toast.LENGTH_LONG).show();
	        }
	    }
	    
	    /**
	     * A single transferTo from position 0 for the source's full size; the streams are closed
	     * in the finally block whether or not the copy throws.
	     */
	    void copyFile(File src, File dst) throws IOException {
		    // The output is opened inside the try, so if that fails the input channel is still closed.
		    FileChannel inChannel = new FileInputStream(src).getChannel();
		    FileChannel outChannel = null;
		    try
		    {
		        outChannel = new FileOutputStream(dst).getChannel();
		        inChannel.transferTo(0, inChannel.size(), outChannel);
		    }
		    finally
		    {
		        if (inChannel != null)
		            inChannel.close();
		        if (outChannel != null)
		            outChannel.close();
		    }
		}
	    
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Reached through showDialog from the restore click. The two AlertDialog cases store their
		// result in checkDialog, which is what is returned.
		switch (id) {
		
		case CONFIRM_RESTORE:
		
			AlertDialog.Builder restoreBuilder = new AlertDialog.Builder(this);
			
			restoreBuilder.setTitle(R.string.restore_db).setMessage(R.string.restore_data)
			.setCancelable(true)
			.setIcon(R.drawable.ic_dialog_info)
			.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Yes closes the question and then starts the restore copy.
					dialog.dismiss();
					proceedRestore();
				}
			}).setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {

					dialog.cancel();
				}
			});

			checkDialog= restoreBuilder.create();
            break;
			
		case PROGRESS_DIALOG:
			progessdialog = new ProgressDialog(this);
			progessdialog.setMessage("Chek Already uploaded");
			progessdialog.setCancelable(false);
			
			break;
			
		case CLEAR_SETTING:
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// An information dialog whose only button closes it.
			builder.setTitle(R.string.FolderSelNotAviable)
			.setMessage(R.string.FolderSelNotAviableDesk)
			.setCancelable(true)
			.setIcon(R.drawable.ic_dialog_alert)
			.setPositiveButton(R.string.close,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					
				}
			});
			
			checkDialog = builder.create();
			
			break;
			
		default:
			break;
		}

		return checkDialog;
	}
	protected void proceedRestore() {
		// The flag goes first because doInBackground reads it on the worker thread once execute
		// has started the task.
		exportOperation=false;
		exportDatabaseFileTask = new ExportDatabaseFileTask();
		exportDatabaseFileTask.execute();
		
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // The only registration, so a screen that finishes inside onCreate leaves no listener.
	    getPreferenceScreen().getSharedPreferences()
	            .registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	protected void onPause() {
	    // Mirrors onResume, so the listener fires only while this screen is in the foreground.
	    super.onPause();
	    getPreferenceScreen().getSharedPreferences()
	            .unregisterOnSharedPreferenceChangeListener(listener);
	}
	
	
}
