/*
 * Drives the start-up chain each time the fragment resumes and routes to the first real screen. In
 * demo mode it logs in and, when a token comes back, sends a bundle id update. Otherwise it first
 * asks the server whether an update is needed if the application flags that check as due, and then
 * either opens the update screen or loads the restaurants. Answers to IWaiterRequest calls come
 * back through OnFragmentReceivedResponse, which dispatches by response type, while the restaurant
 * list arrives through an Rx subscription kept in a field so that onPause can cancel it. The
 * loaded list and the chosen restaurant are stored on the application object before each screen
 * switch.
 */
package com.jalnetro.jalnetro.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.FamilyBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.network.NetworkService;
import com.jalnetro.jalnetro.other.DemoUtils;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.GetAllRestaurantsResponse;
import com.jalnetro.jalnetro.response.NeedUpdateResponse;
import com.jalnetro.jalnetro.response.UserLoginResponse;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Headless fragment that logs in the demo user or checks for updates, loads the restaurants
 * and routes to the next screen.
 */
public class WorkerFragment extends BaseFragment implements OnFragmentReceivedResponseListener {
    /**
     * Log tag used by OnFragmentReceivedResponse for its debug and error lines.
     */
    public static final String TAG = "Worker Fragment";
    /**
     * Holds the live restaurant load so that onPause can cancel it; each requestAllRestaurants
     * call overwrites it.
     */
    private Subscription mRestaurantsSubscription;

    //******** INITIALIZATION ********/
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // No view is inflated: the fragment only issues requests and picks the next screen.
        return null;
    }

    /**
     * Runs on every resume, so each return here restarts the chain. Demo mode wins over the update
     * check, and the update check wins over a direct restaurant load.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (DemoUtils.isDemo()){
            login();
        } else if (getApplication().isNeedMakeUpdateRequest()){
            requestNeedUpdate();
        } else {
            requestAllRestaurants();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume asks again, so an answer that would reach a paused or detached screen is dropped.
        if (mRestaurantsSubscription != null) {
            mRestaurantsSubscription.unsubscribe();
        }
    }

    /**
     * Repeats the demo check, so a call outside demo mode does nothing.
     */
    private void login() {
        if (DemoUtils.isDemo()){
            doUserLogin("demo.user@demo.example", "DEMO_PASSWORD");
        }
    }

    /**
     * Builds an ordered parameter map holding the password both as its MD5 hex and in plain form,
     * plus the family id from resources. The answer arrives later in OnFragmentReceivedResponse as
     * a UserLoginResponse.
     */
    private void doUserLogin(String email, String password){
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("email", email);
        params.put("password", getMD5(password));
        params.put("passwordDecode", password);
        params.put("name", "ruby_script");
        params.put("familyId", getString(R.string.family_id));
        IWaiterRequest iWaiterRequest = new IWaiterRequest(IWaiterRequest.ID_USER_LOGIN, params, this, getActivity());
        iWaiterRequest.makeRequest();
    }

    /**
     * Identifies the build by platform id 1, the family id and a fixed version string.
     * checkNeedUpdate handles the answer through the dispatcher.
     */
    private void requestNeedUpdate(){
        Map<String, Object> params = new LinkedHashMap<>();
        String familyId = getResources().getString(R.string.family_id);
        String version = "5.3.0";
        params.put("platformId", 1);
        params.put("familyId", familyId);
        params.put("version", version);
        IWaiterRequest iWaiterRequest = new IWaiterRequest(IWaiterRequest.ID_GET_NEED_UPDATE, params, this, getMainActivity());
        iWaiterRequest.makeRequest();
    }

    /**
     * Returns two lowercase hex digits per digest byte, so the 16 MD5 bytes give 32 characters.
     * For example, byte 0x0A becomes "a" and is padded to "0a". If MD5 is unavailable, the stack
     * trace is printed and the empty string is returned. getBytes uses the platform default
     * charset.
     */
    private String getMD5(String password) {
        String encoded = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(password.getBytes());
            byte[] digest = md.digest();
            StringBuilder builder = new StringBuilder();
            for (byte aDigest : digest) {
                // The 0xFF mask stops sign extension: byte -1 masks to 255 and gives "ff" rather
                // than "ffffffff".
                String hex = Integer.toHexString(0xFF & aDigest);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                builder.append(hex);
            }
            encoded = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return encoded;
    }

    /**
     * Sends a fixed bundle id for platform 1 and the family. It is reached only after a demo login
     * that returned a token.
     */
    private void updateBundleId(){
        Map<String, Object> params = new LinkedHashMap<>();
        String familyId = getResources().getString(R.string.family_id);
        String bundleId = "com.example.restaurantapp";
        params.put("platformId", 1);
        params.put("familyId", familyId);
        params.put("bundleId", bundleId);
        IWaiterRequest iWaiterRequest = new IWaiterRequest(IWaiterRequest.ID_UPDATE_BUNDLE_ID, params, this, getMainActivity());
        iWaiterRequest.makeRequest();
    }

    private void onUserLoginResponseReceived(UserLoginResponse serverResponse) {
        String authToken = serverResponse.getAuthToken();
        // A null token ends the chain here without saving a profile or showing any message.
        if (authToken!=null){
            ProfileUtils.saveUserByUserLoginResponse(getActivity(),serverResponse, "demo.user@demo.example",false, false);
            updateBundleId();
        }
    }

    /**
     * On success the three flags are stored and the due flag is cleared, so the next onResume
     * skips this check. If either update flag is set, the update screen opens; otherwise the
     * restaurants load. A null response does nothing at all.
     */
    private void checkNeedUpdate(NeedUpdateResponse response){
        if (response != null && !response.hasError()){
            getApplication().setNeedUpdate(response.isNeedUpdate());
            getApplication().setNeedForceUpdate(response.isNeedForceUpdate());
            getApplication().setNeedMakeUpdateRequest(false);
            if (response.isNeedUpdate() || response.isNeedForceUpdate()) {
                getMainActivity().selectFragment(FragmentOptions.ID_NEED_UPDATE);
            } else {
                requestAllRestaurants();
            }
        } else if (response != null) {
            // The check stays due for the next start; the restaurants are loaded meanwhile.
            Toast.makeText(getMainActivity(), response.getErrorString(), Toast.LENGTH_SHORT).show();
            requestAllRestaurants();
        }
    }

    private void requestAllRestaurants(){
        // The bar shown here is hidden by both onError and onNext, since onCompleted does nothing.
        getMainActivity().showProgressBar();
        // observeOn moves the callbacks to the main thread, because they touch the progress bar,
        // toasts and fragment switching.
        mRestaurantsSubscription = NetworkService.getInstance(getApplication()).getRestaurantsById(getResources().getString(R.string.family_id)).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<FamilyBean>() {
                    @Override
                    public void onCompleted() {
                    }
                    @Override
                    public void onError(Throwable e) {
                        getMainActivity().hideProgressBar();
                        Toast.makeText(getMainActivity(), getString(R.string.select_restaurant_getting_restaurant_list_error), Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onNext(FamilyBean familyBean) {
                        getMainActivity().hideProgressBar();
                        onRestaurantReceived(familyBean);
                    }
                });
    }



    /**Private extra getters*/

    private RestaurantBean getPushCampaignRestaurant(ArrayList<RestaurantBean> restaurantList){
        // Returns a restaurant only when the launching intent's extras carry an "ORDERS_AT" list
        // of exactly one id that matches an entry. An absent list, or a list of zero or several
        // ids, gives null.
        RestaurantBean result = null;
        Bundle extras = getActivity().getIntent().getExtras();
        if (Util.isBundleExtrasValid(extras)){
            ArrayList<Integer> ordersAt = extras.getIntegerArrayList("ORDERS_AT");
            if (ordersAt != null && ordersAt.size() == 1){
                Integer item = ordersAt.get(0);
                for (RestaurantBean restaurantBean : restaurantList){
                    if (item == restaurantBean.getId()){
                        result = restaurantBean;
                        break;
                    }
                }
            }
        }
        return result;
    }

    private RestaurantBean getRegularPushRestaurant(ArrayList<RestaurantBean> restaurantList){
        RestaurantBean result = null;
        Bundle extras = getActivity().getIntent().getExtras();
        if (Util.isBundleExtrasValid(extras)){
            // getInt yields 0 when the key is absent, so a missing key can match only a restaurant
            // whose id is 0.
            int item = extras.getInt("EXTRA_DELAYED_RESTAURANT_ID");
            for (RestaurantBean restaurantBean : restaurantList){
                if (item == restaurantBean.getId()){
                    result = restaurantBean;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Uses the same precedence as onRestaurantReceived: campaign push, then regular push, then the
     * list size. Two things differ: a non-empty server message shows a dialog instead of routing,
     * and demo mode also auto-picks the first entry. For example, a list of 3 opens the dishes
     * screen for the first entry in demo mode, but opens the restaurant selection screen
     * otherwise.
     */
    private void onRestaurantListReceived(GetAllRestaurantsResponse response){
        if (!response.hasError()){
            ArrayList<RestaurantBean> restaurantList = response.getRestaurants();
            getApplication().setRestaurantList(restaurantList);
            RestaurantBean pushRestaurant = getPushCampaignRestaurant(restaurantList);
            RestaurantBean regularPushRestaurant = getRegularPushRestaurant(restaurantList);
            String message = response.getMessage();
            if (pushRestaurant != null){
                goToNextFragment(FragmentOptions.ID_SELECT_DISHES_FRAGMENT, pushRestaurant);
            } else if (regularPushRestaurant != null){
                goToNextFragment(FragmentOptions.ID_SHOW_MY_ORDERS_FRAGMENT, regularPushRestaurant);
            } else if (TextUtils.isEmpty(message)){
                if ((restaurantList.size() == 1 && restaurantList.get(0)!=null)||((DemoUtils.isDemo() || Util.isScreenGrab()) && !restaurantList.isEmpty())){
                    goToNextFragment(FragmentOptions.ID_SELECT_DISHES_FRAGMENT, restaurantList.get(0));
                } else if (restaurantList.size() > 1){
                    getMainActivity().selectFragment(FragmentOptions.ID_SELECT_RESTAURANT_FRAGMENT);
                }
            } else {
                Util.showDialog(null, message, getActivity(),
                        null, getString(R.string.dialog_btn_ok_cap), null, null);
            }
        } else {
            Toast.makeText(getMainActivity(), getString(R.string.select_restaurant_getting_restaurant_list_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void onRestaurantReceived(FamilyBean familyBean){
        // The list and family name are stored before routing, so the next screen can read them
        // from the application.
        ArrayList<RestaurantBean> restaurantList = familyBean.getRestaurants();
        getApplication().setRestaurantList(restaurantList);
        getApplication().setFamilyName(familyBean.getName());
        RestaurantBean pushRestaurant = getPushCampaignRestaurant(restaurantList);
        RestaurantBean regularPushRestaurant = getRegularPushRestaurant(restaurantList);
        if (pushRestaurant != null){
            goToNextFragment(FragmentOptions.ID_SELECT_DISHES_FRAGMENT, pushRestaurant);
        } else if (regularPushRestaurant != null){
            goToNextFragment(FragmentOptions.ID_SHOW_MY_ORDERS_FRAGMENT, regularPushRestaurant);
        }
        else if ((restaurantList.size() == 1 && restaurantList.get(0) != null) || (Util.isScreenGrab() && !restaurantList.isEmpty())){
            goToNextFragment(FragmentOptions.ID_SELECT_DISHES_FRAGMENT, restaurantList.get(0));
        } else if (restaurantList.size() > 1){
            getMainActivity().selectFragment(FragmentOptions.ID_SELECT_RESTAURANT_FRAGMENT);
        }
    }

    private void goToNextFragment(int destinationFragmentId, RestaurantBean restaurantBean){
        // The restaurant is stored first so that the destination fragment finds it when it starts.
        getApplication().setRestaurantBean(restaurantBean);
        getMainActivity().selectFragment(destinationFragmentId);
    }

    //******** ANSWER MANAGEMENT ********//

    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        IWLogs.d(TAG, "OnFragmentReceivedResponse called");
        // Any response other than a login or update-check answer is only logged as an error.
        if (serverResponse instanceof UserLoginResponse){
            onUserLoginResponseReceived((UserLoginResponse)serverResponse);
        } else if (serverResponse instanceof NeedUpdateResponse){
            checkNeedUpdate((NeedUpdateResponse)serverResponse);
        } else {
            IWLogs.e(TAG, "Wrong response type.");
        }
    }
}
