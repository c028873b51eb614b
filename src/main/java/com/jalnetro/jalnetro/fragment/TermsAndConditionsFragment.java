/*
 * Shows the terms text in a fixed font, reports the screen to analytics, titles itself with the
 * login screen's terms string and always sends the back key to the settings screen.
 */
package com.jalnetro.jalnetro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWaiterFonts;

/**
 * Terms and conditions, opened from settings: the link to the terms page that the login screen
 * also links to.
 */
public class TermsAndConditionsFragment extends BaseFragment implements OnBackButtonPressedListener {

    /**
     * An empty arguments bundle is attached so getArguments() returns a bundle instead of null.
     */
    public static TermsAndConditionsFragment newInstance() {
        TermsAndConditionsFragment f = new TermsAndConditionsFragment();
        Bundle bdl = new Bundle();
        f.setArguments(bdl);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.terms_and_conditions_fragment_layout, container, false);
        TextView termsTv = (TextView) rootView.findViewById(R.id.terms_and_conditions_tv);
        termsTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactRegular());
        AnalyticsHelper.getInstance(getActivity()).sendScreenName("Terms and conditions");
        return rootView;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.user_login_terms_and_conditions);
    }

    @Override
    public void onBackButtonPressed() {
        getMainActivity().selectFragment(FragmentOptions.ID_MY_SETTINGS);
    }
}
