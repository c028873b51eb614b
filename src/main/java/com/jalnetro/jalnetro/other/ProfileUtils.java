package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.jalnetro.jalnetro.response.UserLoginResponse;

import java.util.Date;

public class ProfileUtils {
    public static String PROFILE_SHARED_PREFERENCE_NAME = "profile_settings";


    public static final String PROFILE_NAME_KEY = "name";
    public static final String PROFILE_ADDRESS_KEY = "address";
    public static final String PROFILE_PHONE_KEY = "phone";
    private static final String PROFILE_EMAIL_KEY = "email";
    private static final String PROFILE_POSTCODE_KEY = "postcode";
    private static final String PROFILE_IWAITER_TOKEN_KEY = "IWaiterToken";
    private static final String PROFILE_IWAITER_CC_NUMBER_KEY = "IWaiterCreditCardNumber";
    private static final String PROFILE_DO_NOT_WISH_TO_BE_CONTACTED = "DoNotWishToBeContacted";


    /**
     * private method to get shared preferences for profile settings
     *
     * @param ctx application context
     * @return pointer to profile settings
     */
    private static SharedPreferences getSharedPreferences(Context ctx) {
        return ctx.getSharedPreferences(PROFILE_SHARED_PREFERENCE_NAME,
                Context.MODE_PRIVATE);

    }

    /**
     * static method to get user name from saved settings
     *
     * @param ctx - application context
     * @return user name from saved settings as string
     */
    public static String getProfileName(Context ctx) {
        return getSharedPreferences(ctx)
                .getString(PROFILE_NAME_KEY, "null");
    }
    /**
     * static method to get user email from saved settings
     *
     * @param ctx - application context
     */
    public static String getProfileEmail(Context ctx) {
        return getSharedPreferences(ctx)
                .getString(PROFILE_EMAIL_KEY, "");
    }

    /**
     * static method to get user address from saved settings
     *
     * @param ctx - application context
     * @return user address from saved settings as string
     */
    public static String getProfileAddress(Context ctx) {
        return getSharedPreferences(ctx)
                .getString(PROFILE_ADDRESS_KEY, "null");
    }

    /**
     * static method to get user phone from saved settings
     *
     * @param ctx - application context
     * @return user phone from saved settings as string
     */
    public static String getProfilePhone(Context ctx) {
        return getSharedPreferences(ctx)
                .getString(PROFILE_PHONE_KEY, "null");
    }
    /**
     * static method to get user post code from saved settings
     *
     * @param ctx - application context
     * @return post code from SharedPreferences as string
     */
    public static String getProfilePostcode(Context ctx) {
        return getSharedPreferences(ctx)
                .getString(PROFILE_POSTCODE_KEY, "null");
    }
    /**
     * static method to get profile's IWaiterToken
     *
     * @param ctx - application context
     * @return IWaiterToken from SharedPreferences as string
     */
    public static String getProfileIWaiterToken(Context ctx) {
        return getSharedPreferences(ctx)
                .getString(PROFILE_IWAITER_TOKEN_KEY, "null");
    }
    /**
     * static method to get user Credit Card from saved settings
     *
     * @param ctx - application context
     * @return saved credit card value from SharedPreferences as string
     */
    public static String getProfileIWaiterCCNumber(Context ctx) {
        return getSharedPreferences(ctx)
                .getString(PROFILE_IWAITER_CC_NUMBER_KEY, "null");
    }

    /**
     * static method to check if do not want to be contacted user...
     *
     * @param context - application context
     * @return boolean true if user don't wish to be contacted or false otherwise
     */
    public static boolean isDoNotWishToBeContacted(Context context) {
        return getSharedPreferences(context).getBoolean(PROFILE_DO_NOT_WISH_TO_BE_CONTACTED, false);
    }

    /**
     * @param context                application context
     * @param isDoNotWishToBeContacted new value to save
     */
    public static void setDoNotWishToBeContaced(Context context, boolean isDoNotWishToBeContacted) {

        getSharedPreferences(context).edit().putBoolean(PROFILE_DO_NOT_WISH_TO_BE_CONTACTED, isDoNotWishToBeContacted).apply();
    }
    /**
     * checks needed values to determine if we really need to make updateUserInfo static method call
     *
     * @param context  - application context
     * @param phone    phone to check
     * @param address  person's address to check
     * @param postcode person's postal code to check
     * @return boolean true if one of values in the preferences was updated or false otherwise
     */
    public static boolean needUpdateData(Context context, String phone, String address, String postcode) {
        // Keep result; false while every value is the same
        boolean result = false;
        // Each changed value is saved, so the update sends all of them
        if (!getProfilePhone(context).equals(phone)) {
            // One of the values changed so we need to update data in preferences also
            saveProfilePhone(context, phone);
            // Assume result will be true at this point
            result = true;
        }
        if (!getProfileAddress(context).equals(address)) {
            // One of the values changed so we need to update data in preferences also
            saveProfileAddress(context, address);
            // Assume result will be true at this point
            result = true;
        }
        if (!getProfilePostcode(context).equals(postcode)) {
            // One of the values changed so we need to update data in preferences also
            saveProfilePostcode(context, postcode);
            // Assume result will be true at this point
            result = true;
        }
        // Finally return result
        return result;
    }


    /**
     * static method to save user data from UserLoginResponse to saved settings
     *
     * @param ctx       - application context
     * @param response  - user's profile response
     */
    public static void saveUserByUserLoginResponse(Context ctx, UserLoginResponse response, String email, boolean isSignUpUsingFacebook, boolean isSignUp) {
        SharedPreferences.Editor ed = getSharedPreferences(ctx).edit();
        MixpanelHelper.getInstance(ctx).identify(response.getAuthToken());

        ed.putString(PROFILE_IWAITER_TOKEN_KEY, response.getAuthToken());

        if (email != null)
            ed.putString(PROFILE_EMAIL_KEY, email);
        IWLogs.d(ctx.toString(),response.getName() + " " + response.getAddress() + " " + response.getPhone());
        ed.putString(PROFILE_NAME_KEY, getFormattedString(response.getName()));
        ed.putString(PROFILE_ADDRESS_KEY, getFormattedString(response.getAddress()));
        ed.putString(PROFILE_PHONE_KEY, getFormattedString(response.getPhone()));
        ed.putString(PROFILE_POSTCODE_KEY,  "null");
        ed.apply();

        if(isSignUp) {
            MixpanelHelper.getInstance(ctx).identify(response.getAuthToken());
            MixpanelHelper.getInstance(ctx).setUserAttribute("$email", email);
            MixpanelHelper.getInstance(ctx).setUserAttribute("$name", response.getName());
            if (response.getAddress() != null)
                MixpanelHelper.getInstance(ctx).setUserAttribute("Address", response.getAddress());
            MixpanelHelper.getInstance(ctx).setUserAttribute("$phone", response.getPhone());
            MixpanelHelper.getInstance(ctx).setUserAttribute("Created", DateFormat.format("MM/dd/yy", new Date()).toString());
            MixpanelHelper.getInstance(ctx).trackSignUpEvent(isSignUpUsingFacebook,response.getPhone(),response.getName(), DateFormat.format("MM/dd/yy", new Date()).toString(),null,email, response.getAddress());

        }
    }

    /**
     * static method to save user data from the fields below to saved settings
     *
     * @param ctx                       - application context
     * @param name                      - user's name
     * @param address                   - user's address
     * @param phone                     - user's phone
     * @param postcode                  - user's post code
     * @param isDoNotWishBeContacted    boolean to know if user want to be called again (in case if previous order wasn't fulfilled)
     */
    public static void saveUser(Context ctx, String name, String address, String phone, String postcode, boolean isDoNotWishBeContacted) {
        SharedPreferences.Editor ed = getSharedPreferences(ctx).edit();

        ed.putString(PROFILE_NAME_KEY, getFormattedString(name));
        ed.putString(PROFILE_ADDRESS_KEY, getFormattedString(address));
        ed.putString(PROFILE_PHONE_KEY, getFormattedString(phone));
        ed.putString(PROFILE_POSTCODE_KEY, getFormattedString(postcode));
        ed.putBoolean(PROFILE_DO_NOT_WISH_TO_BE_CONTACTED, isDoNotWishBeContacted);
        ed.apply();


        MixpanelHelper.getInstance(ctx).setUserAttribute("$name",name);
        MixpanelHelper.getInstance(ctx).setUserAttribute("Address",address);
        MixpanelHelper.getInstance(ctx).setUserAttribute("$phone",phone);
    }

    /**
     * static method to save user phone to SharedPreferences
     *
     * @param ctx   context
     * @param phone value to save
     */
    public static void saveProfilePhone(Context ctx, String phone) {
        getSharedPreferences(ctx).edit().putString(PROFILE_PHONE_KEY, getFormattedString(phone)).apply();
    }

    /**
     * static method to save user address to SharedPreferences
     *
     * @param ctx     context
     * @param address value to save
     */
    public static void saveProfileAddress(Context ctx, String address) {
        getSharedPreferences(ctx).edit().putString(PROFILE_ADDRESS_KEY, getFormattedString(address)).apply();
    }

    /**
     * static method to save user post code to SharedPreferences
     *
     * @param ctx      context
     * @param postcode value to save
     */
    public static void saveProfilePostcode(Context ctx, String postcode) {
        getSharedPreferences(ctx).edit().putString(PROFILE_POSTCODE_KEY, getFormattedString(postcode)).apply();
    }


    /**
     * @param ctx  application context
     * @param card card value to save
     */
    public static void saveCreditCardToPreferences(Context ctx, String card) {
        SharedPreferences.Editor ed = getSharedPreferences(ctx).edit();
        ed.putString(PROFILE_IWAITER_CC_NUMBER_KEY, getFormattedString(card));
        ed.apply();
    }


    /**
     * static method to delete user data from SharedPreferences
     *
     * @param ctx - application context
     */
    public static void deleteUserData(Context ctx) {
        SharedPreferences.Editor ed = getSharedPreferences(ctx).edit();
        ed.clear();
        ed.apply();
    }

    /**
     * static method to replace an empty or null string with "null"
     *
     * @param str - original string
     * @return "null" if str is empty or null, str otherwise
     */
    private static String getFormattedString(String str) {
        return TextUtils.isEmpty(str) ? "null" : str;
    }
}
