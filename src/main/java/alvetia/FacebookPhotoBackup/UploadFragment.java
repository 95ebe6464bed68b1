/*
 * Shows the signed-in Facebook user's greeting and picture, a last-update line read from the
 * settings database, an upload status text, a progress bar and a two-slot thumbnail flipper, and
 * exposes setters a host activity calls while uploads run. onCreate caches the current Profile
 * fields and onCreateView inflates the layout and binds the widgets, so the update methods need
 * onCreateView to have run first. Thumbnails come from checkThumbnails, which falls back to a
 * bundled drawable. SetImageBitmap replaces the visible slot, while the swap methods fill the
 * hidden slot and flip to it.
 */
package alvetia.FacebookPhotoBackup;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.CallbackManager;
import com.facebook.Profile;
import com.facebook.login.widget.ProfilePictureView;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link UploadFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link UploadFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UploadFragment extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    // Widgets of Fragment
    private ProgressBar progressBar;
    private CallbackManager callbackManager;
    private OnFragmentInteractionListener mListener;
    private Profile actualProfile;
    private ProfilePictureView profilePicture;
    private TextView nameTextView, mLastUpdate, mNowUpload;
    private ImageView mThumb1, mThumb2;
    //
    private int maxWidth, maxHeight, currentView;
    private Bitmap imageTmp, FirstTmp;
    private FPBDbAdapter mDbHelper;
    private Uri profileUri;
    private String name, lastName, profileID;
    private ViewFlipper viewFlipper;

    public UploadFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment UploadFragment.
     */
    public static UploadFragment newInstance(String param1, String param2) {
        // Arguments go into a Bundle through setArguments, which the framework keeps when it
        // re-creates the fragment.
        UploadFragment fragment = new UploadFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The profile is null when no user is logged in; the cached fields then stay null, so
        // onCreateView appends "null" to the greeting and passes a null id to the picture view.
        actualProfile = Profile.getCurrentProfile();
        if (actualProfile != null) {
            name = actualProfile.getFirstName();
            profileID = actualProfile.getId();
            lastName = actualProfile.getLastName();
            profileUri = actualProfile.getLinkUri();
        }
    }

    public void updateActualProfile(Profile actualProfile) {
        // Reads the current profile again and refreshes the picture and greeting; it touches
        // profilePicture and nameTextView, so it must only run after onCreateView has bound them,
        // and it changes nothing when no profile is current.
        Profile temp= Profile.getCurrentProfile();
        if (temp != null) {
            name = temp.getFirstName();
            profileID = temp.getId();
            lastName = temp.getLastName();
            profileUri = temp.getLinkUri();
            profilePicture.setProfileId(profileID);
            String helloword = getString(R.string.hello) + " " + name;
            nameTextView.setText(helloword);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Get lastUpdate from DB
        mDbHelper = new FPBDbAdapter(this.getActivity());

        View view = inflater.inflate(R.layout.fragment_upload, container, false);
        profilePicture = view.findViewById(R.id.profilePicture);
        profilePicture.setProfileId(profileID);
        getResources();
        String helloword = getString(R.string.hello) + " " + name;
        nameTextView = view.findViewById(R.id.name);
        mLastUpdate = view.findViewById(R.id.last_update);

        // Get stored database for print information
        mDbHelper.open();
        // now_upload must not be null, because equalsIgnoreCase is called on it next; a value
        // equal to the Utility.EMPTY marker is replaced by the localized last_update string rather
        // than shown raw.
        String now_upload = mDbHelper.getSetting(Utility.LAST_UPDATE_TEXT);
        mDbHelper.close();
        // Print information
        if(now_upload.equalsIgnoreCase(Utility.EMPTY))
            now_upload = getString(R.string.last_update);
        mLastUpdate.setText(getString(R.string.last_update_text)+ now_upload);

        mNowUpload = view.findViewById(R.id.now_upload);

        progressBar = view.findViewById(R.id.progressBar);
        nameTextView.setText(helloword);
        //
        viewFlipper = view.findViewById(R.id.view_flipper);
         mThumb1 = view.findViewById(R.id.mthumb1);
         mThumb2 = view.findViewById(R.id.mthumb2);



        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casting the host here gives onButtonPressed its target; a host without the interface
        // fails at attach time with a RuntimeException instead of later.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Uses the same label prefix as onCreateView, so the line reads the same after a refresh.
     */
    public void updateLastUpdate(String lastupdate)
    {
        mLastUpdate.setText(getString(R.string.last_update_text)+ lastupdate);
    }

    public void updateNowUpload(String nowupload)
    {
        mNowUpload.setText(nowupload);
    }

    public void setThumImageResource(int resourceID)
    {
        mThumb1.setImageResource(resourceID);
    }
    /**
     * Loads the MediaStore thumbnail for the id and puts it in the view matching the displayed
     * flipper child: child 0 uses mThumb1 and any other index uses mThumb2, so the visible picture
     * changes without a flip.
     */
    public void SetImageBitmap(ContentResolver cr, int imageIDTmp)
    {
        Bitmap imageTmp= checkThumbnails(cr, imageIDTmp);
        currentView = viewFlipper.getDisplayedChild();
        if (currentView == 0) {
           mThumb1.setImageBitmap(imageTmp);
        }
        else
        {
           mThumb2.setImageBitmap(imageTmp);
        }
    }

    public void SetImageBitmap(Bitmap bm)
    {
        currentView = viewFlipper.getDisplayedChild();
        if (currentView == 0) {
            mThumb1.setImageBitmap(bm);
        }
        else
        {
            mThumb2.setImageBitmap(bm);
        }
    }

    /**
     * param is a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setVisibilityProgressBar(int param)
    {
        progressBar.setVisibility(param);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * The value is read against the bar's maximum, which comes from the layout and not from this
     * class.
     */
    public void setProgressBar(int mProgressStatus) {
        progressBar.setProgress(mProgressStatus);
    }

    public int getProgressBarVisibility() {
        return progressBar.getVisibility();
    }

    /**
     * Fills the hidden slot and then flips. With child 0 displayed, mThumb2 gets the image and
     * showNext moves to child 1, so the new thumbnail appears in one step and the old one stays in
     * the other slot for the next swap.
     */
    public void swapImage(ContentResolver cr, int idImage) {
        Bitmap imageTmp = checkThumbnails(cr, idImage);
        currentView = viewFlipper.getDisplayedChild();
        if (currentView == 0) {
            mThumb2.setImageBitmap(imageTmp);
        }
        else
        {
            mThumb1.setImageBitmap(imageTmp);
        }
        viewFlipper.showNext();
    }
    /**
     * Works like swapImage but takes a bitmap that is already decoded.
     */
    public void swapImageBitmap(Bitmap bm) {

        currentView = viewFlipper.getDisplayedChild();
        if (currentView == 0) {
            mThumb2.setImageBitmap(bm);
        }
        else
        {
            mThumb1.setImageBitmap(bm);
        }
        viewFlipper.showNext();
    }

    public Bitmap checkThumbnails(ContentResolver cr, int imageIDTmp) {

        Bitmap imageTmp;
        // The first call only tests whether MediaStore has a MINI_KIND thumbnail for the id. The
        // call inside the try fetches it again, so an OutOfMemoryError while decoding falls back
        // to the bundled fb_photo_bacup200 drawable.
        if ((MediaStore.Images.Thumbnails.getThumbnail(cr, imageIDTmp,
                MediaStore.Images.Thumbnails.MINI_KIND, null)) != null) {
            try {
                imageTmp = MediaStore.Images.Thumbnails.getThumbnail(
                        cr, imageIDTmp,
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
            } catch (OutOfMemoryError err) {
                imageTmp = BitmapFactory.decodeResource(this.getResources(),
                                R.drawable.fb_photo_bacup200);
            }
        } else {
            // With no thumbnail available, the bundled drawable is returned, so callers get an
            // image instead of the missing thumbnail.
            imageTmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.fb_photo_bacup200);
        }
        return imageTmp;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
