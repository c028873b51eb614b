/*
 * Signs a user in or up, either from the typed email, password and optional name or from a
 * Facebook profile, and sends a user-login request whose reply decides whether the app moves on.
 * The typed path runs from the login button's checks into doUserLogin; the Facebook path runs
 * onSuccess, getFacebookUser, onFacebookProfileObtained, then doUserLogin. Both paths end in
 * OnFragmentReceivedResponse, because the fragment passes itself as the listener to
 * IWaiterRequest. mEmail, mName and mFacebookSignUp are set before the request and read when the
 * reply arrives. onActivityResult feeds the activity's callback manager, which is what delivers
 * the Facebook callbacks registered in onCreateView.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.UserLoginResponse;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class UserLoginFragment extends BaseFragment implements
        OnBackButtonPressedListener, OnFragmentReceivedResponseListener, FacebookCallback<LoginResult> {

    private static final String TAG = "UserLoginFragment";

    /**
     * mNameEt's visibility sets the form's mode: visible means create-account, where a name is
     * required; GONE means sign-in, where it is skipped.
     */
    private EditText mEmailEt, mNameEt;
    /**
     * Captured when a request is built; mName is sent as the "name" parameter, and mEmail is
     * handed to ProfileUtils once a successful reply comes back.
     */
    private String mEmail, mName;

    private EditText mPasswordEt;
    private TextView mIHaveAccBtn, byCreatingAccountTextView;
    /**
     * Made visible only when the user switches to the sign-in form.
     */
    private LinearLayout mOldWaySpace;
    /**
     * False for a typed login and true for a Facebook one; it is passed to ProfileUtils when the
     * reply carries an auth token.
     */
    private boolean mFacebookSignUp = false;

    /**
     * Clears both credentials and shows the name field again, so the form reopens in
     * create-account mode, then returns to the fragment the application recorded as previous.
     */
    @Override
    public void onBackButtonPressed() {
        mEmailEt.setText("");
        mPasswordEt.setText("");
        mNameEt.setVisibility(View.VISIBLE);
        mNameEt.setText("");
        getMainActivity().selectFragment(getApplication().getPreviousFragmentId());
    }

    /**
     * The arguments bundle is empty, and nothing in this class reads it.
     */
    public static UserLoginFragment newInstance() {
        UserLoginFragment f = new UserLoginFragment();
        Bundle bdl = new Bundle();
        f.setArguments(bdl);
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        IWLogs.d(TAG, "onCreateView called");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.user_login_fragment_layout, container, false);
        Typeface mDaxCompactRegular = IWaiterFonts.get(getActivity()).getDaxCompactRegular();
        mIHaveAccBtn = (TextView) rootView.findViewById(R.id.user_login_fragment_create_acc_tv);
        mIHaveAccBtn.setTypeface(mDaxCompactRegular);
        mEmailEt = (EditText) rootView.findViewById(R.id.user_login_fragment_email_et);
        mNameEt = (EditText) rootView.findViewById(R.id.user_login_fragment_name_et);
        mOldWaySpace = (LinearLayout) rootView.findViewById(R.id.old_fashioned_way_space);

        final ScrollView loginPageSv = (ScrollView) rootView.findViewById(R.id.scrollViewLogin);

        mEmailEt.setTypeface(mDaxCompactRegular);
        mNameEt.setTypeface(mDaxCompactRegular);

        TextView mUseSocNetsTv = (TextView) rootView.findViewById(R.id.user_login_use_social_ne);
        mUseSocNetsTv.setTypeface(mDaxCompactRegular);

        TextView mNeverShareTv = (TextView) rootView.findViewById(R.id.user_login_never_share);
        mNeverShareTv.setTypeface(mDaxCompactRegular);

        TextView mOldWayTv = (TextView) rootView.findViewById(R.id.user_login_old_way);
        mOldWayTv.setTypeface(mDaxCompactRegular);

        final Button mUserLoginBtn = (Button) rootView.findViewById(R.id.user_login_button);
        mUserLoginBtn.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        mPasswordEt = (EditText) rootView.findViewById(R.id.user_login_fragment_password_et);
        mPasswordEt.setTypeface(mDaxCompactRegular);

        // Switches the form to sign-in mode: it relabels the button, hides this link with
        // INVISIBLE so its space is kept, and reveals mOldWaySpace.
        mIHaveAccBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mUserLoginBtn.setText(getString(R.string.user_login_sign_in));
                mIHaveAccBtn.setVisibility(View.INVISIBLE);
                mOldWaySpace.setVisibility(View.VISIBLE);

                // Posted to the scroll view's queue so it runs after this click handler returns,
                // once the visibility changes above can take effect.
                loginPageSv.post(new Runnable() {
                    public void run() {
                        // Hiding the name field with GONE is what makes the login button skip its
                        // name check from now on.
                        mNameEt.setVisibility(View.GONE);
                        mNameEt.setText("");
                        loginPageSv.smoothScrollTo(0, loginPageSv.getBottom());
                        // Lock scrolling once the sign-in form is shown
                        loginPageSv.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                return true;
                            }
                        });
                    }
                });

                // Posted as well; it forces the soft keyboard open and moves focus to the email
                // field so the user can type at once.
                mEmailEt.post(new Runnable() {
                    public void run() {
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.toggleSoftInputFromWindow(mEmailEt.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                        mEmailEt.requestFocus();
                    }
                });
            }
        });

        mUserLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the fields in order and focuses the first one that fails, sending nothing
                // in that case; the name counts only while the field is not GONE.
                if (mNameEt.getText().length() < 1 && mNameEt.getVisibility() != View.GONE) {
                    mNameEt.requestFocus();
                } else {
                    // An email needs at least two characters: "a" puts focus back on the email
                    // field, while "ab" goes on to the password check.
                    if (mEmailEt.getText().length() <= 1) {
                        mEmailEt.requestFocus();
                    } else {
                        if (mEmailEt.getText().length() > 1) {
                            if (mPasswordEt.getText().length() < 1) {
                                mPasswordEt.requestFocus();
                            } else {
                                mEmail = mEmailEt.getText().toString();
                                mName = mNameEt.getText().toString();

                                // The analytics type comes from the link's visibility: still
                                // visible means the user never switched to sign-in, so it is
                                // logged as a new user.
                                AnalyticsHelper.getInstance(getMainActivity())
                                        .logEvent("Login screen", "Type", mIHaveAccBtn.getVisibility() == View.VISIBLE ? "New user" : "Existing user");

                                mFacebookSignUp = false;
                                // Null first and last names make doUserLogin leave out the
                                // Facebook-only parameters.
                                doUserLogin(mEmailEt.getText().toString(), mPasswordEt.getText().toString(), null, null);
                            }
                        }
                    }
                }
            }
        });

        initByCreatingAccountTextView(rootView);

        // The button asks for profile and email permissions; setFragment routes the login result
        // to this fragment's onActivityResult, and registerCallback makes this fragment receive
        // onSuccess, onCancel and onError.
        LoginButton authButton = (LoginButton)rootView.findViewById(R.id.authButton);
        authButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        authButton.setFragment(this);
        authButton.registerCallback(getMainActivity().getCallbackManager(), this);

        return rootView;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        IWLogs.i(TAG, "Facebook login success");
        // Login alone does not give the email, so a profile request is made with the new access
        // token.
        getFacebookUser(loginResult.getAccessToken());
    }

    /**
     * Builds a Graph "me" request limited to the id, name and email fields and runs it
     * asynchronously; the callback hands the result on and logs a Facebook-login analytics event.
     */
    private void getFacebookUser(AccessToken access_token) {
        GraphRequest request = GraphRequest.newMeRequest(access_token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                // jsonObject can be null when the request fails; onFacebookProfileObtained handles
                // that by logging out.
                onFacebookProfileObtained(jsonObject);

                AnalyticsHelper.getInstance(getMainActivity())
                        .logEvent("Login screen", "Type", "Facebook login");
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,first_name,last_name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Every failure path logs out of Facebook: a missing or empty email also shows a dialog, a
     * null profile only logs, and any exception, such as getString throwing for an absent
     * first_name, is caught and logged.
     */
    private void onFacebookProfileObtained(JSONObject jsonObject) {
        try {
            if (jsonObject != null) {
                if (jsonObject.has("email") &&
                        !TextUtils.isEmpty(jsonObject.getString("email"))) {
                    // Password derived from the Facebook user id
                    String fbPassword = "SALT_PREFIX_PLACEHOLDER" + jsonObject.getString("id") + "SALT_SUFFIX_PLACEHOLDER";
                    Log.d(TAG, "onFacebookProfileObtained called");
                    String email = jsonObject.getString("email");
                    String fbFirstName = jsonObject.getString("first_name");
                    String fbLastName = jsonObject.getString("last_name");

                    mEmail = email;

                    // A name saved in the activity's preferences wins over the Facebook one; the
                    // string "null" is the default that marks no saved name, so first name "Ann"
                    // and last name "Lee" then give "Ann Lee".
                    String preferncesName =
                            getActivity().getPreferences(Context.MODE_PRIVATE)
                                    .getString("name", "null");

                    if(preferncesName.equals("null"))
                        mName = fbFirstName + " " + fbLastName;
                    else
                        mName = preferncesName;

                    // The id-based password goes through the same hashing in doUserLogin as a
                    // typed one, and the first and last names are added as extra parameters.
                    doUserLogin(email, fbPassword, fbFirstName, fbLastName);

                    mFacebookSignUp = true;
                } else {
                    callFacebookLogout();
                    Util.showDialog(getString(R.string.user_login_sign_in_error_dialog_title), getString(R.string.user_login_facebook_no_email),
                            getActivity(), null, getString(R.string.dialog_btn_ok_cap), null, null);
                }
            } else {
                callFacebookLogout();
                IWLogs.e(TAG, "Could not obtain facebook user profile");
            }
        } catch (Exception e) {
            callFacebookLogout();
            IWLogs.e(TAG, "Could not obtain facebook user profile");
            e.printStackTrace();
        }
    }

    /**
     * A cancelled login is only logged; the form stays as it is.
     */
    @Override
    public void onCancel() {
        IWLogs.w(TAG, "Facebook login canceled");
    }

    @Override
    public void onError(FacebookException e) {
        IWLogs.w(TAG, "Facebook login failed");
        e.printStackTrace();
    }

    /**
     * Fills the consent text and turns its two phrases into clickable links.
     */
    private void initByCreatingAccountTextView(View rootView) {
        byCreatingAccountTextView = (TextView) rootView.findViewById(R.id.user_login_fragment_by_creating_account);
        byCreatingAccountTextView.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactRegular());

        String termsAndConditions = getString(R.string.user_login_terms_and_conditions);
        String privacyPolicy = getString(R.string.user_login_privacy_policy);


        // The format string takes the terms phrase first and the privacy phrase second, so both
        // appear in the text Linkify then scans.
        byCreatingAccountTextView.setText(getString(R.string.user_login_by_creating_account, termsAndConditions, privacyPolicy));

        // Each link opens the address as given, without the matched words appended.
        Linkify.TransformFilter addressOnly = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                return "";
            }
        };
        // Each phrase is compiled as a regular expression, so any regex metacharacters in a
        // localized phrase change what is matched.
        Linkify.addLinks(byCreatingAccountTextView, Pattern.compile(termsAndConditions), "http://ordering-app.example/terms-and-conditions", null, addressOnly);
        Linkify.addLinks(byCreatingAccountTextView, Pattern.compile(privacyPolicy), "http://ordering-app.example/privacy", null, addressOnly);
    }

    /**
     * Builds the login parameters in a fixed insertion order and sends them with this fragment as
     * the response listener; the name always comes from mName, not from the arguments.
     */
    private void doUserLogin(String email, String password, String fbFirstName, String fbLastName) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("email", email);
        // The hashed and the raw password are both sent, under "password" and "passwordDecode".
        params.put("password", getMD5(password));
        params.put("passwordDecode", password);
        params.put("name", mName);
        params.put("familyId", getString(R.string.family_id));

        if (fbFirstName != null) {
            params.put("fb_firstname", fbFirstName);
        }

        if (fbLastName != null) {
            params.put("fb_lastname", fbLastName);
        }

        new IWaiterRequest(IWaiterRequest.ID_USER_LOGIN, params, this, getActivity()).makeRequest();
    }

    /**
     * Returns the MD5 digest as lowercase hex, two characters per byte, so 32 characters in all,
     * or the empty string if MD5 is unavailable; the input bytes use the platform default charset.
     */
    private static String getMD5(String s) {
        String sig = "";
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(s.getBytes());

            byte[] digest = m.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aDigest : digest) {
                String h = Integer.toHexString(0xFF & aDigest);
                // Integer.toHexString drops leading zeros, so a byte of 0x0A gives "a", which is
                // padded to "0a" to keep every byte two characters wide.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            sig = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sig;
    }

    private void onUserLoginResponseReceived(UserLoginResponse serverResponse) {
        // A reply without an auth token counts as a failed login and only shows an error dialog.
        if (serverResponse.getAuthToken() != null) {

            // The user is stored before navigating, using the email and Facebook flag captured
            // when the request was built.
            ProfileUtils.saveUserByUserLoginResponse(getActivity(), serverResponse, mEmail, mFacebookSignUp, true);

            IWLogs.d(TAG, "onUserLoginResponseReceived called");
            goToTheNextFragment();
        } else {
            Util.showDialog(getString(R.string.user_login_sign_in_error_dialog_title), getString(R.string.user_login_sign_in_error_dialog_content),

                    getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }, getString(R.string.dialog_btn_ok_cap), null, null);
        }
    }

    /**
     * Clears the email and password before moving to the fragment the application lists as next.
     */
    private void goToTheNextFragment() {
        mEmailEt.setText("");
        mPasswordEt.setText("");
        getMainActivity().selectFragment(getApplication().getNextFragmentId());
    }

    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        IWLogs.d(TAG, "OnFragmentReceivedResponse called");

        // Replies of any other type are ignored.
        if (serverResponse instanceof UserLoginResponse) {
            onUserLoginResponseReceived((UserLoginResponse) serverResponse);
        }
    }

    /**
     * Clears the Facebook session so a later attempt prompts the user again instead of reusing the
     * rejected account.
     */
    public void callFacebookLogout() {
        LoginManager.getInstance().logOut();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        IWLogs.e(TAG, "onResume() was called!");
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both fields are passed because the keyboard may be attached to either when the fragment
        // pauses.
        Util.hideKeyboard(getActivity(), mEmailEt);
        Util.hideKeyboard(getActivity(), mPasswordEt);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarding here is what lets the Facebook SDK finish the login started by the button and
        // call onSuccess, onCancel or onError.
        getMainActivity().getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }
}
