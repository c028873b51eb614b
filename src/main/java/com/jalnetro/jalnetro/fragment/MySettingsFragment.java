/*
 * Builds the settings screen, whose rows open the restaurant info, credit card and terms screens
 * through MainActivity.selectFragment, start a feedback email, or log out. Log out runs as a
 * chain: a confirmation dialog calls tryRunLogoutRequest. With a stored device token, that method
 * sends an update-user-info request with this fragment as listener, and OnFragmentReceivedResponse
 * then calls onUserInfoUpdated. Without a token it goes straight to deleteUserData. deleteUserData
 * wipes the profile, Facebook session, settings and order state held on the application, then
 * re-evaluates whether the logout row is shown. The logoutLayout field links onCreateView to that
 * last step, so log out only works after the view exists.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.MixpanelHelper;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Settings;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.UpdateUserInfoResponse;

import java.util.LinkedHashMap;
import java.util.Map;

public class MySettingsFragment extends BaseFragment implements OnBackButtonPressedListener, OnFragmentReceivedResponseListener {
    private static final String TAG = "NewOrderFragment";
    private static final String LOGOUT_EVENT_NAME = "Logout";

    /**
     * The logout row, assigned in onCreateView. setLogoutLayoutVisibility shows it only while
     * Util.isNeedLogin is false.
     */
    private FrameLayout logoutLayout;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        IWLogs.d(TAG, "onCreateView() called");

        View v = inflater.inflate(R.layout.my_settings_fragment_layout, container, false);

        TextView restaurantInfoTv = (TextView) v.findViewById(R.id.my_settings_restaurant_info_tv);
        restaurantInfoTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        TextView myCreditCardTv = (TextView) v.findViewById(R.id.my_settings_credit_card_tv);
        myCreditCardTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        TextView logOutTv = (TextView) v.findViewById(R.id.my_settings_log_out_tv);
        logOutTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        final TextView sendFeedbackTv = (TextView) v.findViewById(R.id.my_profile_send_feedback_tv);
        final TextView terms = (TextView) v.findViewById(R.id.my_profile_terms_and_conditions_tv);
        sendFeedbackTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        terms.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        FrameLayout mSendFeedbackFrame = (FrameLayout) v.findViewById(R.id.my_settings_send_us_feedback);
        final FrameLayout mTermsAndConditions = (FrameLayout) v.findViewById(R.id.my_settings_terms_and_conditions);
        FrameLayout mRestInfoFrame = (FrameLayout) v.findViewById(R.id.my_settings_restaurant_info);
        FrameLayout mMyCreditCardsFrame = (FrameLayout) v.findViewById(R.id.my_settings_my_credit_cards);
        FrameLayout logOutFrame = (FrameLayout) v.findViewById(R.id.my_settings_log_out);
        this.logoutLayout = (FrameLayout) v.findViewById(R.id.my_settings_logout_layout);

        mSendFeedbackFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SEND with the message/rfc822 type makes the chooser offer email apps. If
                // no app can handle it, the ActivityNotFoundException is caught and a toast is
                // shown instead.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@support.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_feedback_subject));
                // A trailing space is added after the preset body text.
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.settings_feedback_text) + " ");
                try {
                    startActivity(Intent.createChooser(i, getString(R.string.settings_email_chooser_title)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), getString(R.string.settings_no_email_clients), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The restaurant info and terms rows cast getActivity() to MainActivity directly, while
        // the credit card row uses getMainActivity(). Both end in the same selectFragment call.
        mRestInfoFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).selectFragment(FragmentOptions.ID_REST_INFO);
            }
        });

        mMyCreditCardsFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().selectFragment(FragmentOptions.ID_ADD_CREDIT_CARD);
            }
        });

        logOutFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logOut();
            }
        });

        mTermsAndConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).selectFragment(FragmentOptions.ID_TERMS_AND_CONDITIONS);
            }
        });

        // Sets the logout row's initial state from the current login state, before the view is
        // returned.
        setLogoutLayoutVisibility();
        AnalyticsHelper.getInstance(getActivity()).sendScreenName("My Settings");
        return v;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.navigation_drawer_settings);
    }

    @Override
    protected boolean isDrawerEnabled() {
        return true;
    }

    @Override
    protected long getSelectedItem() {
        // RestaurantInfoFragment returns the same value, so both screens report the same selected
        // item.
        return 5;
    }

    @Override
    protected boolean isOrderNowFabVisible() {
        return true;
    }

    /**
     * Sets an empty argument Bundle; none of the shown code reads any arguments.
     */
    public static MySettingsFragment newInstance() {
        MySettingsFragment f = new MySettingsFragment();
        Bundle bdl = new Bundle();
        f.setArguments(bdl);
        return f;
    }

    private void logOut() {
        // The screen name is sent before the dialog appears, so it is recorded even if the user
        // answers no. Only the yes button gets a listener, and it starts the logout request; the
        // no button's listener is null.
        AnalyticsHelper.getInstance(getActivity()).sendScreenName("Logout Popup");

        Util.showDialog(getString(R.string.settings_logout), getString(R.string.settings_logout_msg), getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                tryRunLogoutRequest();
            }
        }, getString(R.string.dialog_btn_yes_cap), null, getString(R.string.dialog_btn_no_cap));
    }

    private void logoutFromFacebook() {
        // Ends the Facebook login session held by the Facebook SDK's LoginManager.
        LoginManager.getInstance().logOut();
    }

    private void deleteUserData() {
        // The Settings object is created before ProfileUtils.deleteUserData runs and is still used
        // after it, so the flag and clear calls below act on this instance.
        Settings settings = new Settings(getActivity());
        ProfileUtils.deleteUserData(getActivity());
        logoutFromFacebook();

        //after logout, have to register GCMService next time app started
        settings.setGCMRegistrationIDSended(false);
        // clear() runs after the flag is set to false.
        settings.clear();
        clearAllDataFromApplication();
        // Runs last, after all data is removed, so the logout row is re-evaluated against the
        // logged-out state.
        setLogoutLayoutVisibility();
    }

    private Settings tryRunLogoutRequest() {
        Settings settings = new Settings(getActivity());
        if (!TextUtils.isEmpty(settings.getGCMRegistrationID())) {
            // LinkedHashMap keeps insertion order, so logoutDeviceToken comes before the device
            // info fields that Util.addDeviceInfoToParams adds.
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("logoutDeviceToken", settings.getGCMRegistrationID());
            Util.addDeviceInfoToParams(params);
            // In this branch nothing local is deleted yet. Deletion waits for the response to
            // reach OnFragmentReceivedResponse.
            new IWaiterRequest(IWaiterRequest.ID_UPDATE_USER_INFO, params, this, getActivity()).makeRequest();
        } else {
            // No device token: only the local data is deleted.
            deleteUserData();
        }
        return settings;
    }

    @Override
    public void onBackButtonPressed() {
        // Back always leads to the dish selection screen, whichever screen opened settings.
        IWLogs.d(TAG, "onBackButtonPressed() called");
        ((MainActivity) getActivity()).selectFragment(FragmentOptions.ID_SELECT_DISHES_FRAGMENT);
    }

    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        // Any other response type is ignored, so only the logout request leads to
        // onUserInfoUpdated.
        if (serverResponse instanceof UpdateUserInfoResponse) {
            onUserInfoUpdated((UpdateUserInfoResponse) serverResponse);
        }
    }

    private void onUserInfoUpdated(UpdateUserInfoResponse response) {
        // Delete user's information from the local storage irrespective of whether
        // it was deleted from the server.
        deleteUserData();
        // The result only decides whether the logout event is tracked in Mixpanel and how it is
        // logged. Local data is already gone in both cases.
        if (response.isResultIsOK()) {
            MixpanelHelper.getInstance(getActivity()).trackLogoutEvent();
            IWLogs.d(TAG, "Logut request SUCCESS");
        } else {
            IWLogs.w(TAG, "Logut request FAILED");
        }
    }

    /**
     * set logout layout visible if user is registered and inversed
     */
    private void setLogoutLayoutVisibility() {
        this.logoutLayout.setVisibility(Util.isNeedLogin(getActivity()) ? View.GONE : View.VISIBLE);
    }

    private void clearAllDataFromApplication() {
        // Resets the order state the application shares between screens. Menus, ordered ids,
        // additional info, the menu and its response, the method and the payment token become null
        // or empty, and quantities are zeroed. Delivery and takeaway become false, the ASAP flag
        // true, the choose-time flag false, and the pick-up hour and minute both -1.
        getApplication().setOrderedMenu(null);
        getApplication().getOrderedIds().clear();
        getApplication().setAdditionalInfo(null);
        getApplication().setZeroQuantityInMenu();
        getApplication().setWantDelivery(false);
        getApplication().setUserPressChooseTimeButton(false);
        getApplication().setUserPressAssapButton(true);
        getApplication().setWantTakeaway(false);
        getApplication().setPickUpHour(-1);
        getApplication().setPickUpMinute(-1);
        getApplication().setRestaurantMenu(null);
        getApplication().setGetRestaurantMenuResponse(null);
        getApplication().setMethod(null);
        getApplication().setPaymentMethodToken(null);
    }
}
