/*
 * Collects a delivery telephone number, street address and postcode, checks the postcode with the
 * server, and sends the user to the next ordering screen based on the answer. onCreateView
 * inflates the layout, loads the saved address history, wires the click, editor, focus and
 * input-filter handlers, and marks the address step in the navigation strip; onViewStateRestored
 * then prefills the fields. Validating requires every field to be non-empty before a zip-code
 * request is sent. Server responses come back through OnFragmentReceivedResponse, which dispatches
 * by response type; a full match may start a second user-info request that returns the same way.
 * The application object holds the shared state: delivery fee, delivery flag, saved address fields
 * and a postcode handed over from the delivery areas screen.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.DeliveryAddressesHistory;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.CheckZipCodeResponse;
import com.jalnetro.jalnetro.response.UpdateUserInfoResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Acts as the listener for both of its own requests, so the zip-code check and the user-info
 * update both report back to this one fragment, and it also handles the back button.
 */
public class DeliveryAddressFragment extends BaseFragment implements OnBackButtonPressedListener, OnFragmentReceivedResponseListener {
    private static final String TAG = "DeliveryAddressFragment";
    private AutoCompleteTextView mDeliveryTelephoneEt;
    private AutoCompleteTextView mDeliveryAddressEt;
    private EditText mDeliveryPostcodeEt;
    /**
     * Loaded from file in onCreateView and rewritten after each save; it supplies the autocomplete
     * suggestion lists, so it must be set before setupAutoFill runs.
     */
    private DeliveryAddressesHistory mHistoryHelper;
    private TextView mValidateTv;
    private View mInflaterView;
    private TextView mOverviewNavigationStack;
    private TextView mTimeNavigationStack;
    private TextView mAdressNavigationStack;
    private TextView mCheckoutNavigationStack;
    private ImageView mCurrentPositionInStack;
    private ImageView mCurrentPositionTick;
    /**
     * The arguments bundle stays empty; the fragment reads its inputs from the application object
     * and the profile instead.
     */
    public static DeliveryAddressFragment newInstance() {
        DeliveryAddressFragment f = new DeliveryAddressFragment();
        Bundle bdl = new Bundle();
        f.setArguments(bdl);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IWLogs.d(TAG, "onCreateView called");
        mInflaterView = inflater.inflate(R.layout.delivery_address_fragment_layout, container, false);
        mHistoryHelper = DeliveryAddressesHistory.loadFromFile(getActivity());
        mValidateTv = (TextView)mInflaterView.findViewById(R.id.delivery_address_validate_tv);
        mDeliveryTelephoneEt = (AutoCompleteTextView)mInflaterView.findViewById(R.id.delivery_address_telephone_et);
        mDeliveryAddressEt = (AutoCompleteTextView)mInflaterView.findViewById(R.id.delivery_address_address_et);
        mDeliveryPostcodeEt = (EditText)mInflaterView.findViewById(R.id.delivery_address_postcode_et);
        // Tapping the postcode field opens the delivery areas screen instead of editing in place,
        // passing the current postcode along through the application object.
        mDeliveryPostcodeEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToDeliveryAreas();
            }
        });
        // IME Next moves focus from the telephone field to the address field, and from there to
        // the postcode field.
        mDeliveryTelephoneEt.setOnEditorActionListener(new CustomEditorActionListener(mDeliveryAddressEt));
        mDeliveryAddressEt.setOnEditorActionListener(new CustomEditorActionListener(mDeliveryPostcodeEt));

        mValidateTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onValidate();
            }
        });
        addCharFilters();
        createStackNavigationMenu();
        setupFonts(mInflaterView);
        AnalyticsHelper.getInstance(getActivity()).sendScreenName("Address");

        return mInflaterView;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Prefilling happens here, after the superclass has restored saved view state, so the
        // profile and history values are set after any restored text.
        setupAutoFill();
    }

    private void goToDeliveryAreas(){
        // The postcode is stored before switching screens; setupAutoFill reads it back and clears
        // it when this fragment is shown again.
        getApplication().setDeliveryAreasPostCode(getPostcode());
        getMainActivity().selectFragment(FragmentOptions.ID_DELIVERY_AREAS);
    }

    private void setupFonts(View rootView) {
        Typeface font = IWaiterFonts.get(getActivity()).getDaxCompactRegular();
        mDeliveryTelephoneEt.setTypeface(font);
        mDeliveryAddressEt.setTypeface(font);
        mDeliveryPostcodeEt.setTypeface(font);
        // The hint resource is chosen from the restaurant's country code by getHint.
        mDeliveryPostcodeEt.setHint(getHint());
        mDeliveryTelephoneEt.setOnFocusChangeListener(new OnEditTextFocused());
        mDeliveryAddressEt.setOnFocusChangeListener(new OnEditTextFocused());

        ((TextView)rootView.findViewById(R.id.delivery_address_telephone_tv)).setTypeface(font);
        ((TextView)rootView.findViewById(R.id.delivery_address_address_tv)).setTypeface(font);
        setupPostcodeTitle(rootView);
        ((TextView)rootView.findViewById(R.id.delivery_address_title_tv)).setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mValidateTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
    }

    private void setupPostcodeTitle(View v) {
        TextView mPostcodeTitle = (TextView)v.findViewById(R.id.delivery_address_postcode_tv);
        mPostcodeTitle.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactRegular());
        // For restaurants whose country code is "IE", the field is labelled as a town instead of a
        // postcode.
        if (isIrelandRest()) {
            mPostcodeTitle.setText(getText(R.string.delivery_town));
        } else {
            mPostcodeTitle.setText(getText(R.string.delivery_address_postcode));
        }
    }

    private boolean isIrelandRest() {
        return getApplication().getRestaurantBean().getCountry().getCode().equals("IE");
    }

    private void createStackNavigationMenu() {
        mOverviewNavigationStack = (TextView) mInflaterView.findViewById(R.id.stack_activities_menu);
        mTimeNavigationStack = (TextView) mInflaterView.findViewById(R.id.stack_activities_time);
        mAdressNavigationStack = (TextView) mInflaterView.findViewById(R.id.stack_activities_place);
        mCheckoutNavigationStack = (TextView) mInflaterView.findViewById(R.id.stack_activities_checkout);
        setTypefaceAndColorNavigationMenu();
        mCurrentPositionInStack = (ImageView) mInflaterView.findViewById(R.id.iv_place_navigation_stack);
        mCurrentPositionTick = (ImageView) mInflaterView.findViewById(R.id.iv_tick_place);
        // For the address step, the tick is shown and the position marker is hidden.
        mCurrentPositionTick.setVisibility(View.VISIBLE);
        mCurrentPositionInStack.setVisibility(View.INVISIBLE);
    }

    private void setTypefaceAndColorNavigationMenu() {
        mOverviewNavigationStack.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mTimeNavigationStack.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        // The address entry is bold and green to mark it as the current step; the other entries
        // use the medium font in their default color.
        mAdressNavigationStack.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactBold());
        mAdressNavigationStack.setTextColor(getResources().getColor(R.color.iwaiter_green));
        mCheckoutNavigationStack.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
    }

    private void setPostcode(String postcode) {
        mDeliveryPostcodeEt.setText(postcode);
    }

    private String getPostcode(){
        // Trimmed here, unlike the telephone and address getters, so the postcode that is sent,
        // checked and saved carries no surrounding whitespace.
        return mDeliveryPostcodeEt.getText().toString().trim();
    }

    private String getTelephone() {
        return mDeliveryTelephoneEt.getText().toString();
    }

    private String getAddress() {
        return mDeliveryAddressEt.getText().toString();
    }

    /**
     * A zip-code request is sent only when every field has text; otherwise an error dialog appears
     * whose OK button does nothing more than close it.
     */
    private void onValidate() {
        if (fieldsValidated()) {
            checkZipCode();
        } else {
            Util.showDialog(getString(R.string.dilog_error_title), getString(R.string.delivery_address_verify_error_msg),
                    getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }, getString(R.string.dialog_btn_ok_cap), null, null);
        }
    }

    private void checkZipCode() {
        // The request reports to this fragment, and its CheckZipCodeResponse is handled in
        // onZipCodeChecked.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("zipCode", getPostcode());
        params.put("restaurantId", getApplication().getRestaurantBean().getId());
        new IWaiterRequest(IWaiterRequest.ID_CHECK_ZIP_CODE, params, this, getActivity()).makeRequest();
    }

    private void gotoNextScreen(int fragmentId) {
        getMainActivity().selectFragment(fragmentId);
    }

    private void setupAutoFill(){
        String address = ProfileUtils.getProfileAddress(getActivity());
        String phone = ProfileUtils.getProfilePhone(getActivity());
        String postcode = ProfileUtils.getProfilePostcode(getActivity());
        // The suggestion lists come from the history loaded in onCreateView, so this must run
        // after mHistoryHelper is set.
        mDeliveryAddressEt.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, mHistoryHelper.getAddresses()));
        mDeliveryTelephoneEt.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, mHistoryHelper.getPhones()));

        // Profile values replace the field text only when Util.isEmptyProfileString does not count
        // them as empty.
        if (!Util.isEmptyProfileString(phone)) {
            mDeliveryTelephoneEt.setText(phone);
        }
        if (!Util.isEmptyProfileString(address)) {
            mDeliveryAddressEt.setText(address);
        }

        // A postcode picked on the delivery areas screen takes precedence over the profile one
        if(!TextUtils.isEmpty(getApplication().getDeliveryAreasPostCode())){
            setPostcode(getApplication().getDeliveryAreasPostCode());
            // Clearing the handed-over postcode means it is applied once; later showings fall back
            // to the profile postcode.
            getApplication().setDeliveryAreasPostCode(null);
        } else if(!Util.isEmptyProfileString(postcode)){
            setPostcode(postcode);
        }
    }

    private int getHint(){
        // Starts from the default hint, which "DK" and any unlisted code keep; for example "SE"
        // returns the Sweden hint and "US" returns the default.
        int i = R.string.delivery_areas_danish_hint;;
        switch (getApplication().getRestaurantBean().getCountry().getCode()){
            case "GB":
                i = R.string.delivery_areas_great_britain_hint;
                break;
            case "DK":
                break;
            case "DE":
                i = R.string.delivery_areas_denmark_hint;
                break;
            case "IE":
                i = R.string.delivery_areas_ireland_hint;
                break;
            case "SE":
                i = R.string.delivery_areas_sweden_hint;
                break;
            case "FR":
                i = R.string.delivery_areas_france_hint;
                break;
        }
        return i;
    }

    private boolean fieldsValidated() {
        // True only when each field contains non-whitespace text; for example, a telephone of "  "
        // makes it false.
        return !(getTelephone().trim().isEmpty() ||
                getAddress().trim().isEmpty() ||
                getPostcode().trim().isEmpty() ||
                getPostcode().trim().isEmpty());
    }

    @Override
    public void onBackButtonPressed() {
        // Back leads to the screen registered as ID_DELIVERY_TAKEAWAY_FRAGMENT.
        getMainActivity().selectFragment(FragmentOptions.ID_DELIVERY_TAKEAWAY_FRAGMENT);
    }

    private void onUserInfoUpdated(UpdateUserInfoResponse response) {
        // On success the flow continues to the new order screen. On failure a connection error
        // dialog is shown and the user stays here, while the data already saved locally is kept.
        if (response.isResultIsOK()) {
            gotoNextScreen(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
        } else {
            Util.showDialog(getString(R.string.dilog_error_title), getString(R.string.dilog_connection_error_msg),
                    getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }, getString(R.string.dialog_btn_ok_cap), null, null,
                    101);
        }
    }

    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        // Dispatches on the runtime response type; any other ServerResponse subtype is ignored.
        if (serverResponse instanceof UpdateUserInfoResponse) {
            onUserInfoUpdated((UpdateUserInfoResponse) serverResponse);
        } else if (serverResponse instanceof CheckZipCodeResponse) {
            onZipCodeChecked((CheckZipCodeResponse) serverResponse);
        }
    }

    private void onZipCodeChecked(CheckZipCodeResponse serverResponse) {
        // Three outcomes. Valid and in the database: save, possibly update the profile, then set
        // the fee and the delivery flag. Valid but not in the database: save, set the fee and
        // flag, then show the partial match screen. Invalid: show the no-match screen without
        // saving anything or touching the fee.
        if (serverResponse.isValid() && serverResponse.isExistingInDB()) {
            updateUserProfileAndMakeRequest();
            getApplication().setDeliveryFee(serverResponse.getPrice());
            getApplication().setWantDelivery(true);
        } else if (serverResponse.isValid()) {
            saveUserData(getTelephone(), getAddress(), getPostcode());
            getApplication().setDeliveryFee(serverResponse.getPrice());
            getApplication().setWantDelivery(true);
            gotoNextScreen(FragmentOptions.ID_ZIP_CODE_PARTIAL_MATCH);
        } else {
            gotoNextScreen(FragmentOptions.ID_ZIP_CODE_NO_MATCH);
        }
    }

    private void updateUserProfileAndMakeRequest() {
        String code = getPostcode();
        String address = getAddress();
        String phone = getTelephone();
        // The typed values go to the application and the history before needUpdateData compares
        // them against the stored profile.
        saveUserData(phone, address, code);
        if (ProfileUtils.needUpdateData(getMainActivity(), phone, address, code)) {
            Map<String, Object> params = new LinkedHashMap<>();
            // Name, address and phone are read from ProfileUtils, and device info is added by
            // Util.addDeviceInfoToParams. The response returns through OnFragmentReceivedResponse
            // to onUserInfoUpdated.
            params.put("name", ProfileUtils.getProfileName(getActivity()));
            params.put("address", ProfileUtils.getProfileAddress(getActivity()));
            params.put("phone", ProfileUtils.getProfilePhone(getActivity()));
            Util.addDeviceInfoToParams(params);
            new IWaiterRequest(IWaiterRequest.ID_UPDATE_USER_INFO, params, this, getActivity()).makeRequest();
        } else {
            // When the profile needs no update, no request is sent and the flow moves straight to
            // the new order screen.
            gotoNextScreen(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
        }
    }

    private void saveUserData(String phone, String address, String code) {
        getApplication().setDeliveryPostcode(code);
        getApplication().setDeliveryAddress(address);
        getApplication().setDeliveryTelephone(phone);
        // The history stores trimmed values, while the application keeps the values as passed in;
        // the file is rewritten on every save.
        mHistoryHelper.addToHistory(address.trim(), phone.trim());
        mHistoryHelper.saveToFile(getActivity());
    }

    // Drops typed symbol characters from the telephone and address fields
    private InputFilter filter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Inserted text is blocked only when the whole of it appears as a substring of this
            // set. A single typed '#' is dropped, but a pasted "a#" is kept whole.
            String blockCharacterSet = "\"~#^|$%*!@':;?{}=!$^'×÷<>{}€£¥₩%~`¤♡♥_|《》¡¿°•○●□■◇◆♧♣▲▼▶◀↑↓←→☆★▪";
            if (source != null && blockCharacterSet.contains("" + source)) {
                // Per the InputFilter contract, returning an empty string replaces the inserted
                // text with nothing, and returning null accepts it unchanged.
                return "";
            }
            return null;
        }
    };

    private void addCharFilters() {
        // setFilters replaces any filters the fields already had, so this single filter is the
        // only one on each field.
        mDeliveryTelephoneEt.setFilters(new InputFilter[] { filter });
        mDeliveryAddressEt.setFilters(new InputFilter[] { filter });
    }

    /**
     * Focus changes on an empty field open the suggestion dropdown, so history entries appear
     * without any typing. Its TextWatcher callbacks do nothing.
     */
    private class OnEditTextFocused implements View.OnFocusChangeListener, TextWatcher {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The cast relies on the listener being attached only to AutoCompleteTextView fields,
            // as both registrations in setupFonts are.
            AutoCompleteTextView tv = (AutoCompleteTextView) v;
            // hasFocus is not checked, so an empty field opens its dropdown both when it gains
            // focus and when it loses it.
            if (tv.getText().length() == 0) {
                tv.showDropDown();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Each instance holds the view that should receive focus when the IME Next action fires on the
     * field it is attached to.
     */
    private class CustomEditorActionListener implements TextView.OnEditorActionListener {
        private final View mNextView;

        private CustomEditorActionListener(View nextView) {
            this.mNextView = nextView;
        }
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                mNextView.requestFocus();
                // Returning true consumes the Next action; any other action returns false, so the
                // framework's default handling still applies.
                return true;
            }
            return false;
        }
    }
}
