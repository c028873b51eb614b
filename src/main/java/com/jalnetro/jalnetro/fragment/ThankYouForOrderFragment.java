/*
 * Confirms a placed order. While the activity's countdown flag is on, it goes back to the dishes
 * screen 20 seconds later. The timer starts during view creation and is cancelled in onPause,
 * which also turns that flag off, so later visits start no timer. A link opens the user's orders,
 * and back goes straight to the dishes screen without waiting.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.Util;

/**
 * Returns to the menu automatically after a timer, unless the user is asked to enter a
 * phone number first.
 */
public class ThankYouForOrderFragment extends BaseFragment implements OnBackButtonPressedListener {
	
	/**
	 * Holds at most one live countdown, because startExitTimer cancels the previous one before
	 * replacing it.
	 */
	private CountDownTimer mExitTimer;

	public static ThankYouForOrderFragment newInstance() {
        ThankYouForOrderFragment f = new ThankYouForOrderFragment();
        Bundle bdl = new Bundle();
        f.setArguments(bdl);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.thank_you_for_order_layout, container, false);
		TextView showMyOrders = (TextView)v.findViewById(R.id.thank_you_for_order_show_my_orders);
		showMyOrders.setTypeface(IWaiterFonts.get(getMainActivity()).getDaxCompactMedium());
		showMyOrders.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMyOrdersFragment();
			}
		});
		startExitTimer();

		TextView forward = (TextView) v.findViewById(R.id.thank_you_for_order_forward_tv);
		forward.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

		TextView title = (TextView) v.findViewById(R.id.thank_you_for_order_title_tv);
		title.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

		String phone = ProfileUtils.getProfilePhone(getActivity());
		// A number counts as missing when it is empty or the text "null". The prompt is also
		// skipped while Util.isScreenGrab() is true.
		if ( (TextUtils.isEmpty(phone) || "null".equals(phone)) && !Util.isScreenGrab()) {
			// The countdown only waits for the prompt: OK starts it again.
			if (mExitTimer != null) {
				mExitTimer.cancel();
			}
			Util.showDialog(null, getString(R.string.please_fill_phone_number), getActivity(),
							new  DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Going to the profile leaves the timer cancelled, so no
									// automatic return follows.
									getMainActivity().selectFragment(FragmentOptions.ID_MY_PROFILE);
								}
							},
							getString(R.string.goto_profile),
							new  DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startExitTimer();
								}
							},
							getString(R.string.dialog_btn_ok_cap));
		}


        AnalyticsHelper.getInstance(getActivity()).sendScreenName("Order confirmed");
        return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AnalyticsHelper.getInstance(getMainActivity()).logEvent("Thanks Screen", "Navigation", "Showed");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling here keeps onFinish from navigating after the fragment has left.
		disableExitTimer();
	}

	@Override
	protected boolean isDrawerEnabled() {
		return true;
	}

	@Override
	protected long getSelectedItem() {
		return 1L;
	}

	private void startExitTimer() {
		if (getMainActivity().isCountDownEnabled()) {
			if (mExitTimer != null) {
				mExitTimer.cancel();
			}
			// Runs 20,000 ms in all (5 × 4000) with 1,000 ms ticks that do nothing. Only onFinish
			// acts, and it reuses the back handling.
			mExitTimer = new CountDownTimer(5 * 4000, 1000) {

				public void onTick(long millisUntilFinished) {
				}
				public void onFinish() {
					onBackButtonPressed();
					AnalyticsHelper.getInstance(getMainActivity()).logEvent("Thanks Screen", "Navigation", "Auto Dismiss");
				}
			}.start();
		}
	}

	@Override
	public void onBackButtonPressed() {
        getMainActivity().selectFragment(FragmentOptions.ID_SELECT_DISHES_FRAGMENT);
	}
	
	private void disableExitTimer() {
		if (mExitTimer != null) {
			mExitTimer.cancel();
			// Reached only if a timer was ever created, so when no timer ran the activity flag
			// keeps its value.
			getMainActivity().setCountDownEnabled(false);
		}
	}
	
	private void showMyOrdersFragment()	{
        getMainActivity().selectFragment(FragmentOptions.ID_SHOW_MY_ORDERS_FRAGMENT);
		AnalyticsHelper.getInstance(getMainActivity()).logEvent("Thanks Screen", "Navigation", "Show My Order Tapped");
	}
}
