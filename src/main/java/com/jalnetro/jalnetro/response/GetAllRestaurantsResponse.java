/*
 * Holds the restaurants list Gson reads from the answer's "restaurants" key; it stays null when
 * that key is absent. getMessage returns the envelope's errorString unchanged, so it may be null
 * or empty.
 */
package com.jalnetro.jalnetro.response;

import android.content.res.Resources;

import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.other.ServerResponse;

import java.util.ArrayList;

/**
 * Restaurant/GetRestaurantsByFamilyId. The message is the server's errorString (empty/null: none).
 */
public class GetAllRestaurantsResponse extends ServerResponse {
    private ArrayList<RestaurantBean> restaurants;

    public GetAllRestaurantsResponse(Resources resources) {
    }

    public ArrayList<RestaurantBean> getRestaurants() {
        return restaurants;
    }

    public String getMessage() {
        return getErrorString();
    }
}
