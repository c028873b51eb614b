/*
 * Shows the restaurant list held on the application object and lets the user open one restaurant's
 * menu. On view creation it clears the chosen restaurant and stored menu, asks for location
 * updates, then builds the list. When a last known fix is under two minutes old, distances are set
 * and the list is sorted nearest first. The first entry, if it is within 500 meters and the list
 * has more than one entry, is offered in a yes/no dialog at most once per fragment instance.
 * Choosing a restaurant, from that dialog or from a row, stores it on the application and switches
 * to the dishes screen, and onPause removes the location updates.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.adapters.RestaurantsListAdapter;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.MixpanelHelper;
import com.jalnetro.jalnetro.other.Util;

import java.util.ArrayList;

public class SelectRestaurantFragment extends BaseFragment implements OnBackButtonPressedListener,
        RestaurantsListAdapter.OnRestaurantSelectedListener{
	private TextView mSelectRestaurantTitleBar;
	private RecyclerView mIWaiterRestaurantsListView;
    private RestaurantsListAdapter mRestaurantsListAdapter;
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Instance state, so it outlives a rebuilt view: once the nearest-restaurant dialog has been
     * shown, later calls to buildRestaurantsList on this instance do not show it again.
     */
    private boolean isNearstRestaurantDialogShown;
    private static final String TAG = "SelectRestaurant";
    /**
     * Static, so every instance of this fragment shares one reference; it is re-read from the
     * application object in each onCreateView.
     */
    private static ArrayList<RestaurantBean> mRestaurants;
    private RestaurantBean mNearestRestaurant;
    /**
     * Fix chosen by isLocationAccepted. It stays null until then and is cleared again in onPause.
     */
    private Location location;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.select_restaurant_fragment_layout, container, false);
        mIWaiterRestaurantsListView = (RecyclerView) v.findViewById(R.id.restaurantsListView);
        mIWaiterRestaurantsListView.setLayoutManager(new LinearLayoutManager(getMainActivity()));
        mSelectRestaurantTitleBar = (TextView) v.findViewById(R.id.select_restaurant_list_title_tv);
        initLocationUpdates();

		// The chosen restaurant is reset on each visit to this screen, and goToMenu sets it again
		// once the user picks one.
		getApplication().setNeedShowPopUp(true);
		getApplication().setRestaurantBean(null);
		mSelectRestaurantTitleBar.setTypeface(IWaiterFonts.get(getMainActivity()).getDaxCompactRegular());
		clearMenu();

		mRestaurants = getApplication().getRestaurantList();
		buildRestaurantsList(mRestaurants);
        AnalyticsHelper.getInstance(getActivity()).sendScreenName("Select restaurant");
        return v;
	}
	
	@Override
	public void onPause() {
        IWLogs.d(TAG, "onPause() called");
		// Nulling the manager after removeUpdates stops a second removal, and it makes
		// isLocationAccepted register again the next time it runs.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			locationManager = null;
			locationListener = null;
			location = null;
		}
		super.onPause();
	}
	
	public static SelectRestaurantFragment newInstance() {
        SelectRestaurantFragment f = new SelectRestaurantFragment();
        Bundle bdl = new Bundle();
        f.setArguments(bdl);
        return f;
    }
	
	private void clearMenu() {
		// Drops the menu data that belonged to the previously chosen restaurant.
		getApplication().setGetRestaurantMenuResponse(null);
		getApplication().setRestaurantMenu(null);
	}

	private void goToMenu(RestaurantBean restaurant) {
        MixpanelHelper.getInstance(getActivity()).trackRestaurantSelectedEvent(restaurant);
		getApplication().setRestaurantBean(restaurant);
        getMainActivity().selectFragment(FragmentOptions.ID_SELECT_DISHES_FRAGMENT);
	}
	
	/**
	 * Checks only the first entry, so it depends on the caller having sorted the list nearest
	 * first. With metersRange 500, a first entry at 320 m is returned, while one at 500 m or more,
	 * a negative distance or an empty list gives null.
	 */
	private RestaurantBean getNearestRestaurant(ArrayList<RestaurantBean> restaurantsList, int metersRange) {
		if(restaurantsList.size() > 0 && restaurantsList.get(0).getDistanceToUser() >= 0 && restaurantsList.get(0).getDistanceToUser() < metersRange) {
			return restaurantsList.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Registers again if onPause removed the updates, then takes the last known fix from GPS, then
	 * network, then passive. It returns true when any of them had one, and keeps that fix in
	 * location for isLocationTimeValid and buildRestaurantsList.
	 */
	private boolean isLocationAccepted() {
		if (locationManager == null) {
			initLocationUpdates();
		}

		location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		}

		return location != null;
	}

	private boolean isLocationTimeValid() {
		// A fix 90 s old passes, while one 150 s old fails. A missing fix fails before its age is
		// read.
		return location != null && getLocationAgeInSeconds() < 2 * 60;	// 2 minutes
	}

	private long getLocationAgeInSeconds() {
		long locationAgeInSeconds;
		// Below API 17 the age comes from wall-clock time. From API 17 on it uses elapsed realtime
		// since boot, with nanoseconds divided by 1,000,000,000, so 119.9 s truncates to 119 and
		// still passes.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			locationAgeInSeconds = (System.currentTimeMillis() - location.getTime())/1000;
		} else {
			locationAgeInSeconds = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos())/1000000000;
		}
		return locationAgeInSeconds;
	}

	private void initLocationUpdates()
    {
		try {
			// Each enabled provider gets updates with zero minimum time and distance. Any
			// exception is printed and swallowed, so view creation goes on.
			locationManager = (LocationManager) getMainActivity().getSystemService(Context.LOCATION_SERVICE);
			locationListener = new MyLocationListener();
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			}
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			}
			if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, locationListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	private void buildRestaurantsList(ArrayList<RestaurantBean> restaurantList)
    {
		// Only a fix younger than two minutes sets distances and reorders rows; otherwise the rows
		// keep the application's order.
		if (isLocationAccepted() && isLocationTimeValid()) {
			RestaurantBean.setDistanceToRestaurantList(restaurantList, location);
			RestaurantBean.sortRestaurantsByDistance(restaurantList);
		}
        // Passing this as the listener routes row taps to onRestaurantSelectedListener.
        mRestaurantsListAdapter = new RestaurantsListAdapter(getMainActivity(), R.layout.select_restaurants_list_row_layout, restaurantList, this);
		mIWaiterRestaurantsListView.setAdapter(mRestaurantsListAdapter);
		mIWaiterRestaurantsListView.setEnabled(true);

		if (!isNearstRestaurantDialogShown && isLocationTimeValid()) {
			showNearestRestaurantMessage(restaurantList);
		}
		// The same list object goes back on the application, in whatever order it now has.
		getApplication().setRestaurantList(restaurantList);
	}

	private void showNearestRestaurantMessage(ArrayList<RestaurantBean> restaurantList) {
		IWLogs.e(TAG, "mRestaurantsListAdapter built");

        mNearestRestaurant = getNearestRestaurant(restaurantList, 500);
        // A single-entry list never gets the dialog. Two restaurants with the nearest at 120 m
        // show it, but one restaurant at 120 m does not.
        if( mNearestRestaurant != null && !isNearstRestaurantDialogShown && restaurantList.size() > 1){
            showRestaurantConfirmMessage(mNearestRestaurant);
        }
	}

	private void showRestaurantConfirmMessage(final RestaurantBean nearestRestaurant) {
		String message = getString(R.string.select_restaurant_are_you_located) + nearestRestaurant.getName() + " ?";
		// The flag is set before the dialog appears, so a rebuild while it is open does not add a
		// second dialog.
		isNearstRestaurantDialogShown = true;

		Util.showDialog(null, message, getMainActivity(),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										goToMenu(nearestRestaurant);
									}
								},
								getString(R.string.dialog_btn_yes_cap),
								new DialogInterface.OnClickListener() {
									// No only dismisses the dialog, and the user then picks from
									// the list.
									public void onClick(DialogInterface dialog, int id) {

									}
								}, getString(R.string.dialog_btn_no_cap));
	}


	@Override
	public void onBackButtonPressed() {
		// Back asks before leaving: Yes finishes the activity and No just closes the dialog.
		Util.showDialog(null,
						getString(R.string.select_restaurant_exit_dialog_message),
						getMainActivity(),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The activity is checked because the click may arrive after the
								// fragment is detached.
								if (getMainActivity() != null) {
									getMainActivity().finish();
								}
							}
						},
						getString(R.string.dialog_btn_yes_cap),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
			
							}
						}, getString(R.string.dialog_btn_no_cap));
		
	}
	
	/**
	 * Every callback is empty, so positions reach this fragment only through getLastKnownLocation
	 * in isLocationAccepted.
	 */
	private class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc){
			
		}

		@Override
		public void onProviderDisabled(String provider){
			
		}

		@Override
		public void onProviderEnabled(String provider){
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras){
			
		}
	}

    @Override
    public void onRestaurantSelectedListener(RestaurantBean restaurant) {
        // A null selection is ignored, so nothing is stored, tracked or logged.
        if (restaurant != null) {
            goToMenu(restaurant);
            AnalyticsHelper.getInstance(getMainActivity()).logEvent("Enter menu", null);
        }
    }
}
