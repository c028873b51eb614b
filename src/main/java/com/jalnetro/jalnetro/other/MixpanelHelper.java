/*
 * Wraps a single MixpanelAPI instance, created lazily from the application context and the token
 * string resource. Each public track method turns its arguments into alternating key/value pairs
 * and hands them to the private track(), which packs them into a JSONObject and sends one event.
 * identify and setUserAttribute go to the distinct id and the people profile instead of sending an
 * event.
 */
package com.jalnetro.jalnetro.other;

import android.content.Context;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product analytics through the Mixpanel SDK: the user's identity and attributes, and one event
 * per tracked action.
 */
public class MixpanelHelper {

    private static MixpanelHelper sInstance;

    private final MixpanelAPI mMixpanel;

    private MixpanelHelper(Context context) {
        // Only getInstance calls this constructor, so the context given to MixpanelAPI is always
        // the application context.
        mMixpanel = MixpanelAPI.getInstance(context, context.getString(R.string.mixpanel_token));
    }

    public static synchronized MixpanelHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context keeps the cached singleton from holding onto the calling
            // activity.
            sInstance = new MixpanelHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public void identify(String distinctId) {
        // The same id goes to both event tracking and the people profile, so later events and
        // set() calls attach to one user.
        mMixpanel.identify(distinctId);
        mMixpanel.getPeople().identify(distinctId);
    }

    public void setUserAttribute(String key, String value) {
        mMixpanel.getPeople().set(key, value);
    }

    public void trackSignUpEvent(boolean isFacebook, String phone, String name, String created,
                                 String postcode, String email, String address) {
        track("Sign Up", "Facebook", isFacebook, "Phone", phone, "Name", name, "Created", created,
                "Postcode", postcode, "Email", email, "Address", address);
    }

    public void trackCreditCardAddedEvent(boolean scanned) {
        track("Credit Card Added", "Scanned", scanned);
    }

    public void trackConfirmOrderEvent(int itemCount, double total, boolean fromMyOrders, String orderType,
                                       String time, String paymentType, RestaurantBean restaurant) {
        // restaurant must be non-null: its name and id are read directly, so a null throws before
        // any event is sent.
        track("Confirm Order", "Items", itemCount, "Total", total, "Reorder", fromMyOrders,
                "Order Type", orderType, "Time", time, "Payment Type", paymentType,
                "Restaurant", restaurant.getName(), "Restaurant Id", restaurant.getId());
    }

    public void trackLogoutEvent() {
        track("Logout");
    }

    public void trackItemAddedToCartEvent(String category, String item, String price) {
        track("Item Added To Cart", "Category", category, "Item", item, "Price", price);
    }

    public void trackItemRemovedFromCartEvent(String category, String item, String price) {
        track("Item Removed From Cart", "Category", category, "Item", item, "Price", price);
    }

    public void trackRestaurantSelectedEvent(RestaurantBean restaurant) {
        track("Restaurant Selected", "Restaurant", restaurant.getName(), "Restaurant Id", restaurant.getId());
    }

    /** Tracks the event with the given key, value, key, value... properties (null values left out). */
    private void track(String event, Object... keysAndValues) {
        JSONObject properties = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                // Arguments must come in key/value pairs with String keys. An odd count makes
                // keysAndValues[i + 1] run past the end, and a non-String key fails the cast.
                // putOpt also skips a pair whose key is null.
                properties.putOpt((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // putOpt rejects a non-finite number such as NaN with JSONException. The loop stops
            // there, pairs after it are lost, and the event is still sent with what was collected.
            IWLogs.e("MixpanelHelper", "track " + event + ": " + e);
        }
        mMixpanel.track(event, properties);
    }
}
