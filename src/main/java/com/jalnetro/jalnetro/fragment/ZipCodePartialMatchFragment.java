/*
 * Shows the screen for a postcode the service does not recognise, with example postcodes and two
 * choices. "Review" and the back button return to address entry. "Order anyway" goes straight to
 * the new-order screen unless ProfileUtils reports that the stored profile needs updating for the
 * delivery phone, address and postcode held by the application. In that case it first sends an
 * update-user-info request, whose answer comes back through OnFragmentReceivedResponse. An OK
 * result then opens the new-order screen, and a failure shows an error dialog that leaves the user
 * here.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.UpdateUserInfoResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This fragment is shown in case that the zip code is not recognised
 */
public class ZipCodePartialMatchFragment extends BaseFragment implements OnFragmentReceivedResponseListener, OnBackButtonPressedListener {
    private TextView snapTextView;
    private TextView weDontRecogniseTextView;
    private TextView didYouTypeItTextView;
    private TextView hereAreSomeExamplesTextView;
    private TextView zipCodeExamplesTextView;

    private Button orderAnywayButton;
    private Button reviewButton;

    /**
     * The empty arguments bundle means no state is passed in.
     */
    public static ZipCodePartialMatchFragment newInstance() {
        ZipCodePartialMatchFragment fragment = new ZipCodePartialMatchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.fragment_dialog_zip_code_partial_match, container, false);
        initializeUI(viewRoot);
        return viewRoot;
    }

    /**************INITIALIZATION*****************/

    private void initializeUI(View viewRoot){
        // The views are looked up before the typeface, listener and example steps that dereference
        // them.
        initializeViews(viewRoot);
        setTypeFace();
        setOnClickListener();
        setExampleZipCodes();
    }

    private void initializeViews(View viewRoot){
        snapTextView = (TextView)viewRoot.findViewById(R.id.zip_code_partial_match_snap);
        weDontRecogniseTextView = (TextView)viewRoot.findViewById(R.id.zip_code_partial_match_top_we_dont_recognise);
        didYouTypeItTextView = (TextView)viewRoot.findViewById(R.id.zip_code_partial_match_did_you_type);
        hereAreSomeExamplesTextView = (TextView)viewRoot.findViewById(R.id.zip_code_partial_match_here_are_some);
        zipCodeExamplesTextView = (TextView)viewRoot.findViewById(R.id.zip_code_partial_match_zip_code_examples);
        orderAnywayButton = (Button)viewRoot.findViewById(R.id.zip_code_partial_match_order_anyway_btn);
        reviewButton = (Button)viewRoot.findViewById(R.id.zip_code_partial_match_review_btn);
    }

    private void setExampleZipCodes(){
        zipCodeExamplesTextView.setText(Util.getExamplesZipCodes(getApplication()));
    }

    private void setTypeFace(){
        snapTextView.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
        weDontRecogniseTextView.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
        didYouTypeItTextView.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
        hereAreSomeExamplesTextView.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
        orderAnywayButton.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
        reviewButton.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
        zipCodeExamplesTextView.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
    }

    private void setOnClickListener(){
        // "Order anyway" may send a network request, while "Review" always switches screens at
        // once.
        orderAnywayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orderAnyway();
            }
        });
        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().selectFragment(FragmentOptions.ID_DELIVERY_ADDRESS_FRAGMENT);
            }
        });
    }

    //******** PRIVATE METHODS *********//

    private void orderAnyway(){
        // The check compares the stored profile with the delivery values kept on the application.
        // When nothing differs, the new-order screen opens without any request.
        if (ProfileUtils.needUpdateData(getMainActivity(), getApplication().getDeliveryTelephone(),
                getApplication().getDeliveryAddress(), getApplication().getDeliveryPostcode())) {

            // The request parameters are read from the stored profile, not from the application's
            // delivery values used in the check above.
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("name",ProfileUtils.getProfileName(getActivity()));
            params.put("address",ProfileUtils.getProfileAddress(getActivity()));
            params.put("phone",ProfileUtils.getProfilePhone(getActivity()));
            Util.addDeviceInfoToParams(params);

            // Passing this as the listener routes the answer to OnFragmentReceivedResponse below.
            IWaiterRequest request = new IWaiterRequest(IWaiterRequest.ID_UPDATE_USER_INFO, params, this, getActivity());
            request.makeRequest();
        } else {
            getMainActivity().selectFragment(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
        }
    }

    /**************************************/
    @Override
    public void onBackButtonPressed() {
        getMainActivity().selectFragment(FragmentOptions.ID_DELIVERY_ADDRESS_FRAGMENT);
    }

    /** Handles the response of the update user info request*/
    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        // Responses of any other type are ignored, so the screen stays as it is.
        if (serverResponse instanceof UpdateUserInfoResponse){
            onUserInfoUpdated((UpdateUserInfoResponse)serverResponse);
        }
    }

    private void onUserInfoUpdated(UpdateUserInfoResponse response){
        // Only an OK result moves on. Any other result shows a connection error dialog, whose
        // empty click handler just closes it, so the user can retry from this screen.
        if (response.isResultIsOK()){
            getMainActivity().selectFragment(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
        } else {
            Util.showDialog(getString(R.string.dilog_error_title), getString(R.string.dilog_connection_error_msg), getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }, getString(R.string.dialog_btn_ok_cap), null, null, 101);
        }

    }
}
