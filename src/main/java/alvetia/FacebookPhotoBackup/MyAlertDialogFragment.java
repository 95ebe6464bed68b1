/*
 * Builds one of several alert dialogs, chosen by an integer id that newInstance stores in the
 * fragment arguments, and routes button clicks back to the hosting activity through
 * DialogListener. Most buttons report the dialog's own id, while a few report GENERIC_ERROR_DIALOG
 * or MESSAGESKIPFILEINTENT so the activity can act on the choice made. Two cases set
 * BackgroundUpload.stopUploadValue as soon as the dialog is built, two take their text from
 * BackgroundUpload.errorMessage, and the skip-file case reads a stored setting through
 * FPBDbAdapter.
 */
package alvetia.FacebookPhotoBackup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class MyAlertDialogFragment extends DialogFragment {

    /**
     * The hosting activity must implement this; the int it receives tells which dialog or which
     * button was chosen, not always the dialog's own id.
     */
    public interface DialogListener {
        void executeYesonActivity(int id);
    }

    /**
     * Each dialog keeps its own id, so its click handlers report the dialog that was clicked.
     */
    private int id;
    /**
     * Stays null when the id matches no case, and onCreateDialog then returns null.
     */
    private AlertDialog checkDialog;

    /**
     * Opened and closed only within the skip-file case, just long enough to read one setting.
     */
    private FPBDbAdapter mDbHelper;

    private DialogListener mlistener;


    /**
     * The id goes into the arguments bundle rather than a field, because the framework keeps
     * arguments when it recreates the fragment, so onCreateDialog can still read it afterwards.
     */
    public static MyAlertDialogFragment newInstance(int num) {
        MyAlertDialogFragment f = new MyAlertDialogFragment();

        Bundle args = new Bundle();
        args.putInt("id", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The fragment must be created through newInstance, since this reads the id back from the
        // arguments set there.
        id = getArguments().getInt("id");
        // The cast fails with ClassCastException if the host activity does not implement
        // DialogListener.
        mlistener = (DialogListener) getActivity();
        switch (id) {

            // Connection error: a cancelable dialog whose OK button reports this dialog's id.
            case FacebookPhotoBackupActivity.CHECK_CONNECTION_DIALOG:
                AlertDialog.Builder builderConnectivity = new AlertDialog.Builder(getActivity());
                builderConnectivity.setTitle(R.string.error).setMessage(R.string.simple_error_message)
                        .setCancelable(true)
                        .setIcon(R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mlistener.executeYesonActivity(id);

                            }
                        });
                checkDialog = builderConnectivity.create();
                break;

            // The stop flag is set while the dialog is being built, before the user answers, and
            // setCancelable(false) leaves the create button, which reports this id, as the only
            // way out.
            case FacebookPhotoBackupActivity.CHECK_FODER_FULL:
                //No free space on facebook album
                BackgroundUpload.stopUploadValue = true;
                AlertDialog.Builder builderFolder = new AlertDialog.Builder(getActivity());
                builderFolder.setTitle(R.string.album_full).setMessage(R.string.album_full_description).setCancelable(false).setIcon(R.drawable.facebook_upload_color)
                        .setPositiveButton(R.string.press_to_create, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mlistener.executeYesonActivity(id);
                            }
                        });
                checkDialog = builderFolder.create();
                break;

            // The message is read from BackgroundUpload.errorMessage at build time, so a later
            // change to it does not update a dialog already on screen.
            case FacebookPhotoBackupActivity.GENERIC_ERROR_DIALOG:
                Utility.log("i'm in the create generic error");
                AlertDialog.Builder GerericError = new AlertDialog.Builder(getActivity());
                GerericError.setTitle(R.string.error).setMessage(BackgroundUpload.errorMessage).setCancelable(true).setIcon(R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {


                            public void onClick(DialogInterface dialog, int which) {
                                mlistener.executeYesonActivity(id);
                            }
                        });
                checkDialog = GerericError.create();
                break;

            // Sets the stop flag when built; its close button reports GENERIC_ERROR_DIALOG instead
            // of this id and then dismisses the dialog.
            case FacebookPhotoBackupActivity.NO_IMAGE_AVIABLE:
                BackgroundUpload.stopUploadValue = true;

                AlertDialog.Builder noImageHere = new AlertDialog.Builder(getActivity());
                noImageHere.setTitle(R.string.no_image_aviable).setCancelable(true).setIcon(R.drawable.ic_dialog_info)
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {

                            // The parameter named id hides the field, so inside this handler id is
                            // the button value, which is why the dialog code is passed by name.
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                mlistener.executeYesonActivity(FacebookPhotoBackupActivity.GENERIC_ERROR_DIALOG);
                                dialog.dismiss();
                            }
                        });
                checkDialog = noImageHere.create();
                break;


            // A yes button reports this id; cancel runs an empty handler and lets the dialog
            // close.
            case FacebookPhotoBackupActivity.CHECK_WIFI_PRESENCE:
                AlertDialog.Builder builderWifiPresence = new AlertDialog.Builder(getActivity());
                builderWifiPresence.setTitle(R.string.no_wifi).setMessage(R.string.no_wifi_desc).setCancelable(true)
                        .setIcon(R.drawable.ic_dialog_info).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        mlistener.executeYesonActivity(id);
                    }

                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    // The parameter id hides the dialog-id field here as well.
                    public void onClick(DialogInterface dialog, int id) {


                    }
                });
                checkDialog = builderWifiPresence.create();
                break;


            // Back confirmation: close reports this id and then dismisses the dialog explicitly,
            // while cancel does nothing.
            case FacebookPhotoBackupActivity.BACK_PRESSED:
                AlertDialog.Builder backPressed = new AlertDialog.Builder(getActivity());
                backPressed.setTitle(R.string.back_title).setMessage(R.string.back_message)
                        .setCancelable(true).setIcon(R.drawable.ic_dialog_info).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        mlistener.executeYesonActivity(id);
                        dialog.dismiss();

                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                    }

                });
                checkDialog = backPressed.create();
                break;


            // The title joins a string resource with "!" through getString, which works here
            // because onCreateDialog runs while the fragment is attached.
            case FacebookPhotoBackupActivity.FIRST_RUN:
                AlertDialog.Builder firstRun = new AlertDialog.Builder(getActivity());
                firstRun.setTitle(getString(R.string.welcome) + "!").setMessage(R.string.welcomeFirstRun).setCancelable(true).setIcon(R.drawable.ic_dialog_info)

                        .setPositiveButton(R.string.continue_dialog, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                mlistener.executeYesonActivity(id);

                            }
                        });
                checkDialog = firstRun.create();
                break;


            // Out-of-memory notice: OK reports this id.
            case FacebookPhotoBackupActivity.OUT_OF_MEMORY:
                Utility.log("i'm in the create out of memory error");
                AlertDialog.Builder builderOutOfMemory = new AlertDialog.Builder(getActivity());
                builderOutOfMemory.setTitle(R.string.OutOfMemoryTitle).setMessage(R.string.OutOfMemoryDesk)
                        .setCancelable(true)
                        .setIcon(R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mlistener.executeYesonActivity(id);

                            }
                        });
                checkDialog = builderOutOfMemory.create();
                break;


            // Re-authentication prompt: continue reports this id.
            case FacebookPhotoBackupActivity.REAUTENTICATE:
                AlertDialog.Builder AlertReautenticate = new AlertDialog.Builder(getActivity());
                AlertReautenticate.setTitle(getString(R.string.facebook_error)).setMessage(R.string.facebook_error_extended).setCancelable(true).setIcon(R.drawable.ic_dialog_info)

                        .setPositiveButton(R.string.continue_dialog, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                mlistener.executeYesonActivity(id);


                            }
                        });
                checkDialog = AlertReautenticate.create();
                break;


            // Permission request: yes reports this id.
            case FacebookPhotoBackupActivity.CONFIRM_PERMISSION:
                AlertDialog.Builder builderConfirmPermission = new AlertDialog.Builder(getActivity());
                builderConfirmPermission.setTitle(R.string.need_permission).setMessage(R.string.need_permission_desc).setCancelable(true)
                        .setIcon(R.drawable.ic_dialog_info).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        mlistener.executeYesonActivity(id);
                    }

                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    // The parameter id hides the dialog-id field inside this handler.
                    public void onClick(DialogInterface dialog, int id) {

                        // Cancel is reported as closing the generic error.
                        mlistener.executeYesonActivity(FacebookPhotoBackupActivity.GENERIC_ERROR_DIALOG);
                    }
                });
                checkDialog = builderConfirmPermission.create();
                break;


            // The adapter is opened, read and closed before the builder runs; if no path_file
            // setting exists, getSetting returns "empty", and that word appears in the message.
            case FacebookPhotoBackupActivity.MESSAGESKIPFILEINTENT:
                //skip a file
                mDbHelper = new FPBDbAdapter(getActivity());
                mDbHelper.open();
                String photoUri = mDbHelper.getSetting("path_file");
                mDbHelper.close();
                AlertDialog.Builder skipFileBuilder = new AlertDialog.Builder(getActivity());
                // The message is the error text, " --- ", the file-position label, " : " and the
                // stored path; an error "X" with path "/sdcard/a.jpg" shows as "X --- <label> :
                // /sdcard/a.jpg".
                skipFileBuilder.setTitle(R.string.error).setMessage(BackgroundUpload.errorMessage + " --- " + getString(R.string.file_position) + " : " + photoUri).setCancelable(true).setIcon(R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {


                            public void onClick(DialogInterface dialog, int which) {
                                // OK reports GENERIC_ERROR_DIALOG.
                                mlistener.executeYesonActivity(FacebookPhotoBackupActivity.GENERIC_ERROR_DIALOG);


                            }
                        }).setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {

                    // The parameter id hides the dialog-id field inside this handler.
                    public void onClick(DialogInterface dialog, int id) {

                        // Skip reports MESSAGESKIPFILEINTENT, so the activity can tell it apart from OK.
                        mlistener.executeYesonActivity(FacebookPhotoBackupActivity.MESSAGESKIPFILEINTENT);
                    }
                });
                checkDialog = skipFileBuilder.create();
                break;
        }
        // Returns the dialog built by the matching case, or null for an id that no case covers.
        return checkDialog;


    }
}
