/*
 * Shows and edits the stored user profile: name, address, phone, a do-not-contact checkbox and,
 * for restaurants that deliver, a postcode field. onCreateView applies fonts, sets up the postcode
 * row and fills the fields from ProfileUtils. Saving checks the phone length and then sends an
 * update request. onUserInfoUpdated stores the form values locally on success and shows an error
 * dialog otherwise. Tapping the postcode hands its text to the application and opens delivery
 * areas. On resume, refreshPostcodeField takes any postcode handed back through the same
 * application field and then clears it. The postcode title and hint depend on the restaurant's
 * country code.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.UpdateUserInfoResponse;

import java.util.LinkedHashMap;
import java.util.Map;

public class MyProfileFragment extends BaseFragment implements OnBackButtonPressedListener,
        OnFragmentReceivedResponseListener {

    private final static String TAG = "MyProfileFragment";

    private EditText mMyProfileNameEt;
    private EditText mMyProfileAddressEt;
    private EditText mMyProfilePhoneEt;
    /**
     * Postcode entry, which also opens the delivery areas screen when tapped.
     */
    private EditText mProfilePostcodeTv;
    private TextView mEmail;
    private CheckBox checkBox;
    /**
     * Row holding the postcode field, hidden when the restaurant cannot deliver.
     */
    private View mMyProfilePostcodeLayout;
    /**
     * The last toast shown, kept so that a new save can cancel it.
     */
    private Toast toast;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IWLogs.d(TAG, "onCreateView() called");

        // Unlike the orders and favourites screens there is no null-restaurant check.
        // setupPostcodeTitle and initPostcodes read the restaurant bean directly, so a restaurant
        // must be set before this view is built.
        View v = inflater.inflate(R.layout.my_profile_fragment_layout, container, false);

        mEmail = (TextView) v.findViewById(R.id.my_profile_email);
        Button saveButton = (Button) v.findViewById(R.id.my_profile_save_btn);
        checkBox = (CheckBox) v.findViewById(R.id.my_profile_i_do_not_wish_checkbox);
        mEmail.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        mMyProfileNameEt = (EditText) v.findViewById(R.id.my_profile_name_et);
        mMyProfileNameEt.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        mMyProfileAddressEt = (EditText) v.findViewById(R.id.my_profile_address_et);
        mMyProfileAddressEt.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        mMyProfilePhoneEt = (EditText) v.findViewById(R.id.my_profile_phone_et);
        mMyProfilePhoneEt.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        mProfilePostcodeTv = (EditText) v.findViewById(R.id.my_profile_postcode_autocomplete);
        mProfilePostcodeTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        mMyProfilePostcodeLayout = v.findViewById(R.id.my_profile_postcode_ll);
        saveButton.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        setupPostcodeTitle(v);

        ((TextView) v.findViewById(R.id.my_profile_name_tv)).setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        ((TextView) v.findViewById(R.id.my_profile_address_tv)).setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        ((TextView) v.findViewById(R.id.my_profile_phone_tv)).setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        ((TextView) v.findViewById(R.id.my_profile_email_tv)).setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An invalid phone only marks the field with an error, and no request is sent.
                if (isTelNumberFilledCorrectly(mMyProfilePhoneEt)) {
                    updateUserInfo(mMyProfileNameEt.getText().toString(),
                            mMyProfileAddressEt.getText().toString(),
                            mMyProfilePhoneEt.getText().toString());
                }
            }

        });
        initPostcodes();
        fillProfile();
        AnalyticsHelper.getInstance(getActivity()).sendScreenName("My Profile");
        return v;
    }

    /**
     * Runs from onResume, which follows onCreateView, so its value replaces the postcode set by
     * fillProfile. A postcode handed back through the application wins. Otherwise the stored
     * postcode is shown, but only when delivery is possible and it is not empty.
     */
    private void refreshPostcodeField(){
        if (getApplication().getDeliveryAreasPostCode() != null) {
            mProfilePostcodeTv.setText(getApplication().getDeliveryAreasPostCode());

        } else {
            String postcode = ProfileUtils.getProfilePostcode(getActivity());
            if (!isDeliveryPossible() || Util.isEmptyProfileString(postcode)) {
                mProfilePostcodeTv.setText("");
            } else {
                mProfilePostcodeTv.setText(postcode);
            }
        }

        // Cleared after use so that a later resume does not apply the same handed-back value
        // again.
        getApplication().setDeliveryAreasPostCode(null);
    }

    private void setupPostcodeTitle(View v){
        TextView mPostcodeTitle = (TextView) v.findViewById(R.id.my_profile_postcode_tv);

        mPostcodeTitle.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        // Irish restaurants get the town title; all others get the postcode title.
        if(isIrelandRest()){
            mPostcodeTitle.setText(getText(R.string.delivery_town));
        } else {
            mPostcodeTitle.setText(getText(R.string.delivery_address_postcode));
        }
    }

    private boolean isIrelandRest(){
        return getApplication().getRestaurantBean().getCountry().getCode().equals("IE");
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshPostcodeField();
    }

    protected String getTitle() {
        return getString(R.string.navigation_drawer_profile);
    }

    @Override
    protected boolean isDrawerEnabled() {
        return true;
    }

    @Override
    protected long getSelectedItem() {
        return 2;
    }

    @Override
    protected boolean isOrderNowFabVisible() {
        return true;
    }

    private void initPostcodes(){
        // The postcode row is shown and made interactive only for restaurants that deliver.
        if (isDeliveryPossible()){
            mMyProfilePostcodeLayout.setVisibility(View.VISIBLE);

            //Assign the postcode hint depends on the country
            mProfilePostcodeTv.setHint(getHint());
            mProfilePostcodeTv.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // Tapping the field leaves this screen instead of editing in place.
            mProfilePostcodeTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToDeliveryAreas();
                }
            });
        } else {
            mMyProfilePostcodeLayout.setVisibility(View.GONE);
        }
    }

    private int getHint(){
        String code = getApplication().getRestaurantBean().getCountry().getCode();

        // This default covers "DK" and any code not listed below.
        int i = R.string.delivery_areas_danish_hint;

        switch (code) {
            case "DK":
                //default hint
                break;
            case "DE":
                i = R.string.delivery_areas_denmark_hint;
                break;
            case "FR":
                i = R.string.delivery_areas_france_hint;
                break;
            case "GB":
                i = R.string.delivery_areas_great_britain_hint;
                break;
            case "IE":
                i = R.string.delivery_areas_ireland_hint;
                break;
            case "SE":
                i = R.string.delivery_areas_sweden_hint;
                break;
        }

        return i;
    }

    private void goToDeliveryAreas(){
        // Stores the current text in the application before switching screens.
        // refreshPostcodeField reads the same field on return.
        getApplication().setDeliveryAreasPostCode(getPostcode());
        getMainActivity().selectFragment(FragmentOptions.ID_DELIVERY_AREAS);
    }

    private boolean isDeliveryPossible() {
        return getApplication().getRestaurantBean().isCanDelivery();
    }

    private String getPostcode() {
        return mProfilePostcodeTv.getText().toString();
    }


    public static MyProfileFragment newInstance() {
        MyProfileFragment f = new MyProfileFragment();
        Bundle bdl = new Bundle();
        f.setArguments(bdl);
        return f;
    }

    /**
     * Fills every field from ProfileUtils, writing "" where a stored value counts as empty, and
     * returns a completion percentage.
     */
    private String fillProfile() {

        mEmail.setText(ProfileUtils.getProfileEmail(getActivity()));
        String name = ProfileUtils.getProfileName(getActivity());
        String address = ProfileUtils.getProfileAddress(getActivity());
        String phone = ProfileUtils.getProfilePhone(getActivity());
        String postcode = ProfileUtils.getProfilePostcode(getActivity());
        IWLogs.d(this.getClass().toString(), name + " " + address + " " + phone);
        checkBox.setChecked(ProfileUtils.isDoNotWishToBeContacted(getActivity()));
        // Starts at 1, so one of the base fields is always counted as filled.
        byte filledFields = 1;

        if (!Util.isEmptyProfileString(name)) {
            filledFields++;
            mMyProfileNameEt.setText(name);
        } else {
            mMyProfileNameEt.setText("");
        }

        if (!Util.isEmptyProfileString(address)) {
            filledFields++;
            mMyProfileAddressEt.setText(address);
        } else {
            mMyProfileAddressEt.setText("");
        }

        if (!Util.isEmptyProfileString(phone)) {
            filledFields++;
            mMyProfilePhoneEt.setText(phone);
        } else {
            mMyProfilePhoneEt.setText("");
        }

        // The postcode counts as filled only when the restaurant delivers and the stored value is
        // not empty.
        if (!isDeliveryPossible() || Util.isEmptyProfileString(postcode)) {
            mProfilePostcodeTv.setText("");
        } else {
            filledFields++;
            mProfilePostcodeTv.setText(ProfileUtils.getProfilePostcode(getActivity()));
        }

        // The postcode is included in the total only when delivery is possible, matching the rule
        // used when counting it.
        byte totalFields = 4;

        if (isDeliveryPossible()) {
            totalFields++;
        }

        // The int product keeps the percentage within byte range. With delivery possible,
        // totalFields is 5; with name and phone filled, filledFields is 3, and 300 / 5 gives "60%".
        // Integer division truncates, so 1 of 4 gives "25%".
        return Byte.toString((byte) (filledFields * 100 / totalFields)) + "%";
    }


    private boolean isTelNumberFilledCorrectly(EditText tel) {
        boolean result = false;
        // Valid lengths run from 4 to 15 inclusive. Every character counts, so "+45 12" has length
        // 6 and passes.
        if (tel.getText().length() < 4) {
            tel.setError("Please enter a valid phone number (minimum of 4 digits)");
        } else if (tel.getText().length() > 15) {
            tel.setError("Please enter a valid phone number (maximum of 15 digits)");
        } else
            result = true;
        return result;
    }

    @Override
    public void onPause() {
        IWLogs.d(TAG, "onPause() called");
        super.onPause();
    }

    private void updateUserInfo(String name, String address, String phone) {
        // The dialog's OK handler does nothing, so the user simply stays on the form.
        if (name.isEmpty() && address.isEmpty() && phone.isEmpty()) {
            Util.showDialog(getString(R.string.my_profile_dialog_title),
                    getString(R.string.my_profile_epty_fields_msg),
                    getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }, getString(R.string.dialog_btn_ok_cap), null, null);
        } else {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("name", name);
            params.put("address", address);
            params.put("phone", phone);
            // The server flag is the inverse of the checkbox: a checked "do not wish" box sends
            // optIn false.
            params.put("optIn", !checkBox.isChecked());
            // Device details are added to the same parameter map before the request is built.
            Util.addDeviceInfoToParams(params);
            IWaiterRequest request = new IWaiterRequest(IWaiterRequest.ID_UPDATE_USER_INFO, params, this, getActivity());
            request.makeRequest();
        }
    }

    @Override
    public void onBackButtonPressed() {
        IWLogs.d(TAG, "onBackButtonPressed() called");
        // Clears any handed-over postcode so it is not applied on the next visit to this screen.
        getApplication().setDeliveryAreasPostCode(null);
        getMainActivity().selectFragment(FragmentOptions.ID_SELECT_DISHES_FRAGMENT);
    }

    private void onUserInfoUpdated(UpdateUserInfoResponse response) {
        // On success the current form values are saved, not the values sent in the request. The
        // checkbox is stored as shown, without inverting it.
        if (response.isResultIsOK()) {
            ProfileUtils.saveUser(getActivity(),
                    mMyProfileNameEt.getText().toString(),
                    mMyProfileAddressEt.getText().toString(),
                    mMyProfilePhoneEt.getText().toString(),
                    getPostcode(),
                    checkBox.isChecked());

            showToast();

        } else {
            Util.showDialog(getString(R.string.my_profile_dialog_title),
                    getString(R.string.my_profile_dialog_updating_info_error),
                    getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }, getString(R.string.dialog_btn_ok_cap), null, null, 101);
        }
    }

    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        if (serverResponse instanceof UpdateUserInfoResponse) {
            onUserInfoUpdated((UpdateUserInfoResponse) serverResponse);
        }
    }

    private void showToast() {
        // Cancelling the previous toast stops repeated saves from queueing several messages.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getActivity(),
                getString(R.string.add_credit_card_profile_information_saved),
                Toast.LENGTH_SHORT);
        toast.show();
    }
}
