/*
 * Builds the app's fixed list of screen fragments and names each list position with an integer
 * constant. initFragmentsList appends one new instance of each screen in a set order. The ID_
 * constants are used as indexes into that list, so the add calls and the constants must stay in
 * step.
 */
package com.jalnetro.jalnetro.other;

import android.support.v4.app.Fragment;

import com.jalnetro.jalnetro.fragment.AddCreditCardFragment;
import com.jalnetro.jalnetro.fragment.CustomizeOrderFragment;
import com.jalnetro.jalnetro.fragment.CvvNumberFragment;
import com.jalnetro.jalnetro.fragment.DeliveryAddressFragment;
import com.jalnetro.jalnetro.fragment.DeliveryAreasFragment;
import com.jalnetro.jalnetro.fragment.DeliveryTakeawayFragment;
import com.jalnetro.jalnetro.fragment.MyFavouritesFragment;
import com.jalnetro.jalnetro.fragment.MyOrdersFragment;
import com.jalnetro.jalnetro.fragment.MyProfileFragment;
import com.jalnetro.jalnetro.fragment.MySettingsFragment;
import com.jalnetro.jalnetro.fragment.NewOrderFragment;
import com.jalnetro.jalnetro.fragment.PickUpTimeFragment;
import com.jalnetro.jalnetro.fragment.RestaurantInfoFragment;
import com.jalnetro.jalnetro.fragment.SelectDishesFragment;
import com.jalnetro.jalnetro.fragment.SelectPaymentMethodFragment;
import com.jalnetro.jalnetro.fragment.SelectRestaurantFragment;
import com.jalnetro.jalnetro.fragment.TermsAndConditionsFragment;
import com.jalnetro.jalnetro.fragment.ThankYouForOrderFragment;
import com.jalnetro.jalnetro.fragment.UpdateFragment;
import com.jalnetro.jalnetro.fragment.UserLoginFragment;
import com.jalnetro.jalnetro.fragment.ZipCodeNoMatchFragment;
import com.jalnetro.jalnetro.fragment.ZipCodePartialMatchFragment;

import java.util.List;

public class FragmentOptions {

    /**
     * Appends 22 fragments. The ID constants match their positions only if the list is empty when
     * this is called, because existing items would shift every index. Each call creates fresh
     * instances through newInstance.
     */
    public static void initFragmentsList(List<Fragment> mFragments) {

        // The order here is the index contract: inserting a fragment in the middle renumbers every
        // later screen. A new screen is best appended at the end with the next constant, 22.
        mFragments.add(SelectRestaurantFragment.newInstance());
        mFragments.add(SelectDishesFragment.newInstance());
        mFragments.add(UserLoginFragment.newInstance());
        mFragments.add(MyOrdersFragment.newInstance());
        mFragments.add(MyFavouritesFragment.newInstance());
        mFragments.add(NewOrderFragment.newInstance());
        mFragments.add(CustomizeOrderFragment.newInstance());
        mFragments.add(MySettingsFragment.newInstance());
        mFragments.add(AddCreditCardFragment.newInstance());
        mFragments.add(MyProfileFragment.newInstance());
        mFragments.add(CvvNumberFragment.newInstance());
        mFragments.add(PickUpTimeFragment.newInstance());
        mFragments.add(DeliveryAddressFragment.newInstance());
        mFragments.add(ThankYouForOrderFragment.newInstance());
        mFragments.add(TermsAndConditionsFragment.newInstance());
        mFragments.add(SelectPaymentMethodFragment.newInstance());
        mFragments.add(RestaurantInfoFragment.newInstance());
        mFragments.add(UpdateFragment.newInstance());
        mFragments.add(DeliveryTakeawayFragment.newInstance());
        mFragments.add(ZipCodeNoMatchFragment.newInstance());
        mFragments.add(ZipCodePartialMatchFragment.newInstance());
        mFragments.add(DeliveryAreasFragment.newInstance());
    }

    /**
     * Each constant equals the position of the matching add call above, running from 0 to 21
     * without gaps.
     */
    public final static int ID_SELECT_RESTAURANT_FRAGMENT = 0;
    public final static int ID_SELECT_DISHES_FRAGMENT = 1;
    public final static int ID_USER_LOGIN_FRAGMENT = 2;
    public final static int ID_SHOW_MY_ORDERS_FRAGMENT = 3;
    public final static int ID_MY_FAVOURITES_FRAGMENT = 4;
    public final static int ID_SHOW_NEW_ORDER_FRAGMENT = 5;
    public final static int ID_CUSTOMIZE_ORDER_FRAGMENT = 6;
    public final static int ID_MY_SETTINGS = 7;
    public final static int ID_ADD_CREDIT_CARD = 8;
    public final static int ID_MY_PROFILE = 9;
    /**
     * ID_CVV is 10 because CvvNumberFragment is the eleventh fragment added.
     */
    public final static int ID_CVV = 10;
    public final static int ID_PICK_UP_TME_FRAGMENT = 11;
    public final static int ID_DELIVERY_ADDRESS_FRAGMENT = 12;
    public final static int ID_THANK_YOU_FOR_ORDER_FRAGMENT = 13;
    public final static int ID_TERMS_AND_CONDITIONS = 14;
    public final static int ID_SELECT_PAYMENT_METHOD = 15;
    public final static int ID_REST_INFO = 16;
    public final static int ID_NEED_UPDATE = 17;
    public final static int ID_DELIVERY_TAKEAWAY_FRAGMENT = 18;
    public final static int ID_ZIP_CODE_NO_MATCH = 19;
    public final static int ID_ZIP_CODE_PARTIAL_MATCH = 20;
    /**
     * ID_DELIVERY_AREAS, at 21, is the last index, so the list holds 22 entries after
     * initFragmentsList.
     */
    public final static int ID_DELIVERY_AREAS = 21;

}
