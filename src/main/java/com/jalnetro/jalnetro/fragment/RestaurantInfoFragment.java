/*
 * Shows the restaurant held on the application (name, address, phone and open hours for each day,
 * Monday to Sunday) and hides any text field whose value is missing. If there is no restaurant at
 * all, every day is shown as closed. Tapping the phone number opens the dialer. The OK button and
 * back both go through onBackButtonPressed, which returns to dish selection when the application's
 * show-rest-info-solo flag is set and to settings otherwise. The OK button clears that flag
 * afterwards.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterFonts;

import java.util.ArrayList;

public class RestaurantInfoFragment extends BaseFragment implements OnBackButtonPressedListener {
    private static final String TAG = "MyProfileFragment";

    /**
     * The OK button, assigned in onCreateView.
     */
    private Button mOkBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IWLogs.d(TAG, "onCreateView() called");

        View v = inflater.inflate(R.layout.restaurant_info_fragment_layout, container, false);

        TextView titleTv = (TextView) v.findViewById(R.id.rest_info_title_tv);
        titleTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        TextView nameTv = (TextView) v.findViewById(R.id.rest_info_name_tv);
        TextView addrTv = (TextView) v.findViewById(R.id.rest_info_addr_tv);
        TextView telTv = (TextView) v.findViewById(R.id.rest_info_phone_tv);

        nameTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        addrTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        telTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        mOkBtn = (Button) v.findViewById(R.id.rest_info_ok_btn);
        mOkBtn.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        mOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackButtonPressed();
                // Cleared only after onBackButtonPressed has read it. For example, with the flag
                // true, OK goes to dish selection and then sets the flag false. Clearing it first
                // would always lead to settings.
                getApplication().setShowRestInfoSolo(false);
            }
        });

        RestaurantBean rest = getApplication().getRestaurantBean();

        // A null restaurant or an empty value hides the view, and the same rule applies to address
        // and phone.
        if (rest != null && !TextUtils.isEmpty(rest.getName())) {
            nameTv.setText(rest.getName());
        } else {
            nameTv.setVisibility(View.GONE);
        }

        if (rest != null && !TextUtils.isEmpty(rest.getAddress())) {
            addrTv.setText(rest.getAddress());
        } else {
            addrTv.setVisibility(View.GONE);
        }

        if (rest != null && !TextUtils.isEmpty(rest.getPhone())) {
            telTv.setText(rest.getPhone());
        } else {
            telTv.setVisibility(View.GONE);
        }

        // The listener is attached even when the phone view is hidden. It reads the phone number
        // again from the application at click time.
        telTv.setOnClickListener(new OnPhoneNumberClicked());

        setRestaurandOpenHours(v, rest);
        AnalyticsHelper.getInstance(getActivity()).sendScreenName("Restaurant Info");
        return v;
    }

    /**
     * Fills the seven day views in Monday-to-Sunday order. Index i reads getOpenTime()[i], so the
     * array must hold at least seven entries in that order.
     */
    private void setRestaurandOpenHours(View v, RestaurantBean rest) {


        TextView mondayTV = (TextView) v.findViewById(R.id.rest_info_monday_oh_tv);
        TextView tuesdayTV = (TextView) v.findViewById(R.id.rest_info_tuesday_oh_tv);
        TextView wednesdayTV = (TextView) v.findViewById(R.id.rest_info_wednesday_oh_tv);
        TextView thursdayTV = (TextView) v.findViewById(R.id.rest_info_thursday_oh_tv);
        TextView fridayTV = (TextView) v.findViewById(R.id.rest_info_friday_oh_tv);
        TextView saturdayTV = (TextView) v.findViewById(R.id.rest_info_saturday_oh_tv);
        TextView sundayTV = (TextView) v.findViewById(R.id.rest_info_sunday_oh_tv);
        ArrayList<TextView> weekTVList = new ArrayList<>();
        weekTVList.add(mondayTV);
        weekTVList.add(tuesdayTV);
        weekTVList.add(wednesdayTV);
        weekTVList.add(thursdayTV);
        weekTVList.add(fridayTV);
        weekTVList.add(saturdayTV);
        weekTVList.add(sundayTV);

        for (int i = 0; i < weekTVList.size(); i++) {
            final TextView textView = weekTVList.get(i);
            textView.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
            if (rest != null) {
                RestaurantBean.OpenTime openTime = rest.getOpenTime()[i];
                if (openTime.isClosed()) {
                    textView.setText(getString(R.string.rest_info_closed));
                    // Closed days are shown in red. Open days keep the text colour set by the
                    // layout.
                    textView.setTextColor(getResources().getColor(R.color.iwaiter_closed_red));
                } else {
                    // Shown as "from - to", using the open time's own string formatting.
                    textView.setText(openTime.getOpenHourFromString() + " - " + openTime.getOpenHourToString());
                }
            } else {
                textView.setTextColor(getResources().getColor(R.color.iwaiter_closed_red));
                textView.setText(getString(R.string.rest_info_closed));
            }

        }
    }


    @Override
    protected boolean isDrawerEnabled() {
        return true;
    }

    @Override
    protected long getSelectedItem() {
        // Same value as MySettingsFragment returns, so both screens report the same selected item.
        return 5;
    }

    @Override
    protected boolean isOrderNowFabVisible() {
        return true;
    }

    public static RestaurantInfoFragment newInstance() {
        RestaurantInfoFragment f = new RestaurantInfoFragment();
        Bundle bdl = new Bundle();
        f.setArguments(bdl);
        return f;
    }


    @Override
    public void onBackButtonPressed() {
        IWLogs.d(TAG, "onBackButtonPressed() called");
        // Once the fragment has no activity, back does nothing.
        if (getActivity() != null) {
            if (getApplication().isShowRestInfoSolo()) {
                ((MainActivity) getActivity()).selectFragment(FragmentOptions.ID_SELECT_DISHES_FRAGMENT);
            } else {
                ((MainActivity) getActivity()).selectFragment(FragmentOptions.ID_MY_SETTINGS);
            }
        }
    }

    private class OnPhoneNumberClicked implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String phone = getApplication().getRestaurantBean().getPhone();
            // ACTION_DIAL with a tel: URI opens the dialer with the number filled in; the user
            // still has to place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
            startActivity(intent);
        }
    }
}
