/*
 * Shows the screen for a postcode outside the delivery area. It inflates the layout, applies the
 * medium typeface, fills in example postcodes taken from the application, and reports the screen
 * name to analytics. "Got it" turns delivery off and opens the delivery-or-takeaway choice, while
 * the back button returns to address entry.
 */
package com.jalnetro.jalnetro.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.Util;

/**
 * This fragment is shown in case that delivery is not available for the zip code
 */
public class ZipCodeNoMatchFragment extends BaseFragment implements OnBackButtonPressedListener {

    private TextView snapTextView;
    private TextView weDontDeliverTextView;
    private TextView weRecommendTextView;
    private TextView collectionTextView;
    private TextView orToReviewTextView;
    private TextView didYouTypeItTextView;
    private TextView hereAreSomeExamplesTextView;
    private TextView zipCodeExamples;
    private Button gotItButton;

    /**
     * The arguments bundle is empty, so the fragment needs nothing from its creator.
     */
    public static ZipCodeNoMatchFragment newInstance() {
        ZipCodeNoMatchFragment fragment = new ZipCodeNoMatchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.fragment_zip_code_no_match, container, false);
        initializeUI(viewRoot);
        // The analytics screen name is sent each time the view is created, not once per fragment
        // instance.
        AnalyticsHelper.getInstance(getActivity()).sendScreenName("Can't locate you");
        return viewRoot;
    }

    /**************INITIALIZATION*****************/

    private void initializeUI(View viewRoot){
        // initializeViews must run first, because the typeface, listener and example steps all use
        // the fields it fills.
        initializeViews(viewRoot);
        setTypeFace();
        setOnClickListener();
        setExampleZipCodes();
    }

    private void initializeViews(View viewRoot){
        snapTextView = (TextView)viewRoot.findViewById(R.id.zip_code_no_match_snap);
        weDontDeliverTextView = (TextView)viewRoot.findViewById(R.id.zip_code_no_match_top_we_dont_deliver);
        weRecommendTextView = (TextView)viewRoot.findViewById(R.id.zip_code_no_match_top_we_recommend);
        collectionTextView = (TextView)viewRoot.findViewById(R.id.zip_code_no_match_collection);
        orToReviewTextView = (TextView)viewRoot.findViewById(R.id.zip_code_no_match_or_to_review);
        didYouTypeItTextView = (TextView)viewRoot.findViewById(R.id.zip_code_no_match_did_you_type);
        hereAreSomeExamplesTextView =  (TextView)viewRoot.findViewById(R.id.zip_code_no_match_here_are_some);
        zipCodeExamples = (TextView)viewRoot.findViewById(R.id.zip_code_no_match_zip_code_examples);
        gotItButton = (Button)viewRoot.findViewById(R.id.zip_code_no_match_got_it_btn);
    }

    private void setTypeFace(){
        // The example postcode view is left out of this list and keeps its layout typeface.
        snapTextView.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
        weDontDeliverTextView.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
        weRecommendTextView.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
        collectionTextView.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
        orToReviewTextView.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
        didYouTypeItTextView.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
        hereAreSomeExamplesTextView.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
        gotItButton.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
    }

    private void setOnClickListener(){
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delivery flag is cleared before the switch, so the user returns to the
                // choice with takeaway as the current mode.
                getApplication().setWantDelivery(false);
                getMainActivity().selectFragment(FragmentOptions.ID_DELIVERY_TAKEAWAY_FRAGMENT);
            }
        });
    }

    private void setExampleZipCodes(){
        zipCodeExamples.setText(Util.getExamplesZipCodes(getApplication()));
    }

    /***************************************/

    @Override
    public void onBackButtonPressed() {
        // Back goes explicitly to address entry rather than to whatever screen came before.
        getMainActivity().selectFragment(FragmentOptions.ID_DELIVERY_ADDRESS_FRAGMENT);
    }
}
