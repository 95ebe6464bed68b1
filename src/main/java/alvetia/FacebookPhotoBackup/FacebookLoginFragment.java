package alvetia.FacebookPhotoBackup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

/**
 * The sign-in screen: the SDK's LoginButton asks for the activity's read permissions. A successful
 * login lets the activity swap in the upload screen. Activities that contain this fragment must
 * implement the {@link FacebookLoginFragment.OnFragmentInteractionListener} interface.
 */
public class FacebookLoginFragment extends Fragment {

    private CallbackManager callbackManager;
    private OnFragmentInteractionListener mListener;

    public FacebookLoginFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_facebook_login, container, false);
        // onActivityResult forwards to this field, so the callback below must be registered on
        // this same instance.
        callbackManager = CallbackManager.Factory.create();

        LoginButton loginButton = view.findViewById(R.id.login_button);
        // The host must be FacebookPhotoBackupActivity or this cast throws; onAttach only checks
        // for the listener interface.
        loginButton.setReadPermissions(((FacebookPhotoBackupActivity) getActivity()).permissionReadList);
        // Started from the fragment, so the result comes back to this onActivityResult.
        loginButton.setFragment(this);
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Only a success moves on. A cancel leaves the sign-in screen as it is, and an
                // error is only logged.
                mListener.createFragmentContainer();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Utility.log("login error " + error);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // No upload without a login.
        mListener.hideFlotingUpload();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, the login result never reaches the registered callback and
        // onSuccess never runs.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach rather than at the first callback that uses the listener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the activity that hosts the sign-in screen.
     */
    public interface OnFragmentInteractionListener {
        void createFragmentContainer();

        void showFloatingUpload();

        void hideFlotingUpload();
    }
}
