/*
 * Lets the user type a free-text note for the order and stores it as the IWaiterApplication's
 * additional info. The send button saves the text, clears the field and switches MainActivity to
 * the new-order screen. Back goes to the same screen without saving. onResume refills the field
 * from the stored note, so a saved note reappears on return, and onPause hides the keyboard. Title
 * and drawer handling come from BaseFragment with its defaults.
 */
package com.jalnetro.jalnetro.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.Util;

/**
 * This fragment is used to add additional comments to the order.
 * Fragment add a comment to the IWaiterApplication object that holds all necessary info about
 * the ordering.
 *
 */
public class CustomizeOrderFragment extends BaseFragment implements OnBackButtonPressedListener {
    private EditText mCustomMessageEt;
    private TextView mSendMessageBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.customize_order_fragment_layout, container, false);
        mSendMessageBtn = (TextView) v.findViewById(R.id.customize_order_send_message_tv);
        mCustomMessageEt = (EditText) v.findViewById(R.id.customize_order_custom_message);
        mSendMessageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((IWaiterApplication) getActivity().getApplication()).setAdditionalInfo(mCustomMessageEt.getText().toString());
                // Clearing is harmless because onResume puts the stored note back into the field
                // on the next visit.
                mCustomMessageEt.setText("");
                ((MainActivity) getActivity()).selectFragment(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
            }
        });

        // Called after the field lookups, because setTypeFace styles mCustomMessageEt and
        // mSendMessageBtn.
        setTypeFace(v);
        AnalyticsHelper.getInstance(getActivity()).sendScreenName("Comments");

        return v;
    }

    @Override
    public void onPause() {
        // Hides the keyboard as the screen leaves, so it does not stay open over the next
        // fragment.
        Util.hideKeyboard(getActivity(), mCustomMessageEt);
        super.onPause();
    }

    private void setTypeFace(View v) {
        Typeface mDaxCompactRegular = IWaiterFonts.get(getActivity()).getDaxCompactRegular();
        Typeface mDaxCompactMedium = IWaiterFonts.get(getActivity()).getDaxCompactMedium();
        ((TextView) v.findViewById(R.id.customize_order_tv)).setTypeface(mDaxCompactRegular);
        ((TextView) v.findViewById(R.id.customize_to_kitchen_tv)).setTypeface(mDaxCompactMedium);
        mCustomMessageEt.setTypeface(mDaxCompactRegular);
        mSendMessageBtn.setTypeface(mDaxCompactMedium);
    }

    public static CustomizeOrderFragment newInstance() {
        CustomizeOrderFragment f = new CustomizeOrderFragment();
        // The argument bundle stays empty; the fragment reads all its state from the application.
        Bundle bdl = new Bundle();

        f.setArguments(bdl);
        return f;
    }

    @Override
    public void onBackButtonPressed() {

        // Unsaved text is wiped only when no note is stored. Example: with "no onions" stored and
        // "extra cheese" typed, back keeps the field text and the stored note stays "no onions".
        if (((IWaiterApplication) getActivity().getApplication()).getAdditionalInfo() == null ||
                ((IWaiterApplication) getActivity().getApplication()).getAdditionalInfo().equals("")) {

            mCustomMessageEt.setText("");
        }

        ((MainActivity) getActivity()).selectFragment(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
    }

    @Override
    public void onResume() {
        super.onResume();
        String additionalInfo = ((IWaiterApplication) getActivity().getApplication()).getAdditionalInfo();
        // A null or empty stored note leaves the field as it is.
        if (additionalInfo != null && !additionalInfo.isEmpty()) {
            mCustomMessageEt.setText(additionalInfo);
        }
    }
}
