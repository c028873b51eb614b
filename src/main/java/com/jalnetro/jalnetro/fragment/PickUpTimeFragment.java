/*
 * Lets the user pick an order time on a 24-hour TimePicker that starts from the pick-up hour and
 * minute stored on the application. On select, checkPickupTime converts the picker value to
 * milliseconds since midnight and validates it with RestaurantBean.isPickTimeValid. It sets the
 * application's next-day flag and may move the picker to the restaurant's minimum time. On success
 * the ASAP and choose-time flags and the picker's time are stored, then the delivery/takeaway
 * screen opens. On failure an error dialog is shown, whose OK button also returns there.
 * Validation treats hour 0 as 24, so times just after midnight count as later than any time of the
 * current day.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.Util;

import java.util.Calendar;

/**
 * Fragment for choosing pick up time
 */
public class PickUpTimeFragment extends BaseFragment implements OnBackButtonPressedListener {
    /**
     * Package-private, and replaced by a new instance in setTimePickerCurrentTime, so code must
     * always read the field rather than hold an older reference.
     */
    TimePicker timePicker;

    private TextView mSelectTv;
    private static final String TAG = "PickUpTimeFragment";
    /**
     * Result of validating the picked time; null means valid. Written by checkPickupTime and read
     * by the select click handler.
     */
    private String error;
    /**
     * Result of validating the restaurant's minimum time. It is reset to null at the start of each
     * check and is preferred over error in the dialog when set.
     */
    private String minTimeError;
    private boolean isUpdateTime = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.pick_up_time_fragment_layout, container, false);

        Typeface mDaxCompactRegular = IWaiterFonts.get(getActivity()).getDaxCompactRegular();

        TextView mTitleTv = (TextView) rootView.findViewById(R.id.pick_up_time_title);
        mTitleTv.setTypeface(mDaxCompactRegular);

        timePicker = (TimePicker) rootView.findViewById(R.id.pick_up_time_picker);
        timePicker.setIs24HourView(true);

        // A stored hour of 24 is shown as 0, because the 24-hour picker only offers hours 0 to 23.
        if (getApplication().getPickUpHour() == 24)
            timePicker.setCurrentHour(0);
        else
            timePicker.setCurrentHour(getApplication().getPickUpHour());
        timePicker.setCurrentMinute(getApplication().getPickUpMinute());
        timePicker.invalidate();

        mSelectTv = (TextView) rootView.findViewById(R.id.pick_up_time_select_tv);
        mSelectTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());



        mSelectTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkPickupTime()) {
                    // The order matters. checkPickupTime may have moved the picker to the minimum
                    // time, so the ASAP check runs on the possibly moved value. Then
                    // setCurrentTimeToApplication stores it, and only then does the screen change.
                    setAsapAndChooseButtonState(checkIfTimeIsEqualsAsap());
                    setCurrentTimeToApplication();
                    getMainActivity().selectFragment(FragmentOptions.ID_DELIVERY_TAKEAWAY_FRAGMENT);

                } else {
                    // On failure the picked time is not stored. Pressing OK leaves for the
                    // delivery/takeaway screen anyway.
                    Util.showDialog(null, minTimeError != null ? minTimeError : error, getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getMainActivity().selectFragment(FragmentOptions.ID_DELIVERY_TAKEAWAY_FRAGMENT);
                        }
                    }, getString(R.string.dialog_btn_ok_cap), null, null);
                }
            }
        });

        AnalyticsHelper.getInstance(getActivity()).sendScreenName("Choose time");
        return rootView;
    }

    private boolean checkPickupTime() {
        RestaurantBean rest = getApplication().getRestaurantBean();
        //check for selected pick up time if it is valid
        Log.d(TAG, "checkPickupTime: "+timePicker.getCurrentHour());
        Calendar c = Calendar.getInstance();
        // Current time in milliseconds since midnight. For example, 14:05 gives (14*60+5)*60*1000
        // = 50,700,000. The largest possible value, 86,400,000, fits in an int.
        int currentTime = (c.get(Calendar.HOUR_OF_DAY) * 60
                + c.get(Calendar.MINUTE)) * 60 * 1000;
        int pickupTimeMillis;
        minTimeError = null;
        // Hour 0 is counted as hour 24 for validation, so 00:15 gives (15 + 1440)*60*1000 =
        // 87,300,000, which is past the end of the current day.
        if(timePicker.getCurrentHour() == 0 ) {
         pickupTimeMillis = (timePicker.getCurrentMinute() + (24 * 60)) * 60 * 1000;
        }else{
         pickupTimeMillis = (timePicker.getCurrentMinute() + timePicker.getCurrentHour() * 60) * 60 * 1000;
        }
        // Uses the raw hour, so picking 09:00 at 14:05 gives 32,400,000, which is below 50,700,000
        // and marks a next-day order. Picking 00:15 gives 900,000 and is next day whenever it is
        // already past 00:15.
        int checkTime = (timePicker.getCurrentMinute() + timePicker.getCurrentHour() * 60) * 60 * 1000;
        if(checkTime<currentTime){
            getApplication().setNextDayOrder(true);
        }else{
            getApplication().setNextDayOrder(false);
        }

        error = rest.isPickTimeValid(pickupTimeMillis, getApplication().isWantDelivery(),
                getApplication().isWantTakeaway(), getActivity(), 0);
        // If the chosen time is invalid but earlier than the minimum, the minimum itself is
        // checked. When that passes, the picker jumps to it and this counts as success, on the
        // minimum's day.
        if (error != null) {
            // Reached only when the picked time is invalid. The minimum is tried only if it lies
            // later than the picked time; otherwise the check fails.
            int minTime = rest.getMinimumTime(getApplication().isWantDelivery(), getApplication().isWantTakeaway());
            if (minTime > pickupTimeMillis) {
                minTimeError = rest.isPickTimeValid(minTime, getApplication().isWantDelivery(),
                        getApplication().isWantTakeaway(), getActivity(), 0);
                if (minTimeError == null) {
                    setTimePickerCurrentTime(minTime);
                    // A minimum of 86,400,000 ms or more lies past midnight and therefore on the
                    // next day.
                    getApplication().setNextDayOrder(minTime >= 24 * 60 * 60 * 1000);
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private void setTimePickerCurrentTime(int timeInMillis) {
        // Splits milliseconds since midnight into hour and minute. For example, 87,300,000 gives
        // hour 24 and minute 15.
        int hour = timeInMillis / 1000 / 60 / 60;
        int minute = timeInMillis / 1000 / 60 % 60;

        ViewGroup parent = (ViewGroup) timePicker.getParent();
        // The current picker is removed from its parent and a newly built one is added. The new
        // picker gets centred FrameLayout params and is appended as the parent's last child.
        parent.removeView(timePicker);

        timePicker = new TimePicker(getActivity());
        timePicker.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        timePicker.setIs24HourView(true);

        // Hours from 24 upward are shifted back by 24 for display, so 24:15 shows as 0:15.
        if (hour >= 24)
            timePicker.setCurrentHour(hour - 24);
        else
            timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        timePicker.invalidate();

        parent.addView(timePicker);
        // Stored on the application as well, so onResume and later screens see the moved time.
        // Hour 24 is stored as 0.
        if (hour == 24) {
            getApplication().setPickUpHour(0);
        } else {
            getApplication().setPickUpHour(hour);
        }
        getApplication().setPickUpMinute(minute);
    }

    /**
     * True only when the picker time in milliseconds equals the minimum time exactly. For example,
     * 12:30 gives 45,000,000. A minimum past midnight (counted past 24 h) is compared within the day.
     */
    private boolean checkIfTimeIsEqualsAsap() {
        int equalsTime = (timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute()) * 60 * 1000;
        if (equalsTime == getApplication().getRestaurantBean().getMinimumTime(getApplication().isWantDelivery(), getApplication().isWantTakeaway()) % (24 * 60 * 60 * 1000)) {
            return true;
        }
        return false;
    }

    private void setAsapAndChooseButtonState(boolean isShowAsapState) {
        // The two flags are always set to opposite values.
        IWaiterApplication.getInstance().setUserPressAssapButton(isShowAsapState);
        IWaiterApplication.getInstance().setUserPressChooseTimeButton(!isShowAsapState);
    }

    private void setCurrentTimeToApplication() {
        // Copies the picker's values as shown, so a midnight hour is stored as 0.
        getApplication().setPickUpMinute(timePicker.getCurrentMinute());
        getApplication().setPickUpHour(timePicker.getCurrentHour());
    }

    @Override
    public void onBackButtonPressed() {
        IWLogs.d(PickUpTimeFragment.this.getClass().toString(), "PickUpTimeFragment onBackButtonPressed");
        // Back returns to the delivery/takeaway screen without storing the picker's time.
        getMainActivity().selectFragment(FragmentOptions.ID_DELIVERY_TAKEAWAY_FRAGMENT);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView, so the stored values are what the picker shows after each
        // resume; a stored hour of 24 is shown as 0 here too.
        timePicker.setCurrentHour(getApplication().getPickUpHour() == 24 ? 0 : getApplication().getPickUpHour());
        timePicker.setCurrentMinute(getApplication().getPickUpMinute());
    }

    @Override
    public void onPause() {
        isUpdateTime = false;
        super.onPause();
    }

    /**
     * Sets an empty argument Bundle; the fragment reads no arguments in the shown code.
     */
    public static PickUpTimeFragment newInstance() {
        PickUpTimeFragment f = new PickUpTimeFragment();
        Bundle bdl = new Bundle();
        f.setArguments(bdl);
        return f;
    }
}
