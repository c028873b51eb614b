package com.jalnetro.jalnetro.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.Util;

/**
 * Delivery or collection, ASAP or a chosen time. Follows the cart's continue; the pick-up time,
 * address and postcode screens return here.
 */
public class DeliveryTakeawayFragment extends BaseFragment implements OnBackButtonPressedListener {

    private RadioButton mCollectionRb;
    private RadioButton mDeliveryRb;
    private RadioButton mAsapRb;
    private RadioButton mChooseTimeRb;

    public static DeliveryTakeawayFragment newInstance() {
        DeliveryTakeawayFragment f = new DeliveryTakeawayFragment();
        Bundle bdl = new Bundle();
        f.setArguments(bdl);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.delivery_takeaway_fragment_layout, container, false);

        mCollectionRb = (RadioButton) rootView.findViewById(R.id.delivery_takeaway_collection_rb);
        mDeliveryRb = (RadioButton) rootView.findViewById(R.id.delivery_takeaway_delivery_rb);
        mAsapRb = (RadioButton) rootView.findViewById(R.id.delivery_takeaway_asap_rb);
        mChooseTimeRb = (RadioButton) rootView.findViewById(R.id.delivery_takeaway_choose_time_rb);
        Button continueBtn = (Button) rootView.findViewById(R.id.delivery_takeaway_continue_btn);

        Typeface font = IWaiterFonts.get(getActivity()).getDaxCompactMedium();
        mCollectionRb.setTypeface(font);
        mDeliveryRb.setTypeface(font);
        mAsapRb.setTypeface(font);
        mChooseTimeRb.setTypeface(font);
        continueBtn.setTypeface(font);

        createStackNavigationMenu(rootView);

        mChooseTimeRb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseTime();
            }
        });

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onContinue();
            }
        });

        AnalyticsHelper.getInstance(getActivity()).sendScreenName("Delivery or collection");
        return rootView;
    }

    /**
     * The choices are set here, after the framework has restored the checked states of the
     * previous visit, so they always show what the application holds.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Delivery is offered only where the restaurant delivers.
        boolean canDelivery = getApplication().getRestaurantBean().isCanDelivery();
        mDeliveryRb.setVisibility(canDelivery ? View.VISIBLE : View.GONE);
        if (canDelivery && getApplication().isWantDelivery()) {
            mDeliveryRb.setChecked(true);
        } else {
            mCollectionRb.setChecked(true);
        }

        // PickUpTimeFragment sets the choose-time flag once a time other than the earliest is picked.
        if (getApplication().isUserPressChooseTimeButton() && getApplication().getPickUpHour() >= 0) {
            mChooseTimeRb.setChecked(true);
            mChooseTimeRb.setText(getString(R.string.delivery_takeaway_chosen_time,
                    Util.getFormattedTime(getApplication().getPickUpHour(), getApplication().getPickUpMinute())));
        } else {
            mAsapRb.setChecked(true);
        }
    }

    private void createStackNavigationMenu(View rootView) {
        TextView overview = (TextView) rootView.findViewById(R.id.stack_activities_menu);
        TextView time = (TextView) rootView.findViewById(R.id.stack_activities_time);
        TextView place = (TextView) rootView.findViewById(R.id.stack_activities_place);
        TextView checkout = (TextView) rootView.findViewById(R.id.stack_activities_checkout);
        overview.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        place.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        checkout.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        // Bold and green, with the tick in place of the position marker, mark the time step.
        time.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactBold());
        time.setTextColor(getResources().getColor(R.color.iwaiter_green));
        ((ImageView) rootView.findViewById(R.id.iv_time_navigation_stack)).setVisibility(View.INVISIBLE);
        ((ImageView) rootView.findViewById(R.id.iv_tick_time)).setVisibility(View.VISIBLE);
    }

    /**
     * PickUpTimeFragment checks the time against the chosen order type and shows the stored time,
     * so both are set before it opens; an unset time starts at the restaurant's earliest one.
     */
    private void chooseTime() {
        saveOrderType();
        if (getApplication().getPickUpHour() < 0 || getApplication().getPickUpMinute() < 0) {
            RestaurantBean rest = getApplication().getRestaurantBean();
            int minTime = rest.getMinimumTime(getApplication().isWantDelivery(), getApplication().isWantTakeaway());
            int hour = minTime / 1000 / 60 / 60;
            getApplication().setPickUpHour(hour >= 24 ? hour - 24 : hour);
            getApplication().setPickUpMinute(minTime / 1000 / 60 % 60);
        }
        getMainActivity().selectFragment(FragmentOptions.ID_PICK_UP_TME_FRAGMENT);
    }

    private void saveOrderType() {
        boolean delivery = mDeliveryRb.isChecked();
        getApplication().setWantDelivery(delivery);
        getApplication().setWantTakeaway(!delivery);
    }

    /**
     * ASAP clears the stored time, so the checkout counts it again from now. Both ways lead to the
     * cart in checkout mode, delivery through the address screen.
     */
    private void onContinue() {
        if (mAsapRb.isChecked()) {
            getApplication().setUserPressAssapButton(true);
            getApplication().setUserPressChooseTimeButton(false);
            getApplication().setPickUpHour(-1);
            getApplication().setPickUpMinute(-1);
        }
        saveOrderType();
        getApplication().setNeedShowOverviewScreen(false);
        if (mDeliveryRb.isChecked()) {
            getMainActivity().selectFragment(FragmentOptions.ID_DELIVERY_ADDRESS_FRAGMENT);
        } else {
            getMainActivity().selectFragment(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
        }
    }

    @Override
    public void onBackButtonPressed() {
        getApplication().setNeedShowOverviewScreen(true);
        getMainActivity().selectFragment(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
    }
}
