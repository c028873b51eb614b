/*
 * Gson fills orders from the answer's "orders" key, and getOrdersList returns that list itself, or
 * null if the key is missing.
 */
package com.jalnetro.jalnetro.response;

import android.content.Context;

import com.jalnetro.jalnetro.beans.OrderBean;
import com.jalnetro.jalnetro.other.ServerResponse;

import java.util.ArrayList;

/**
 * Order/GetOrdersHistory: the user's past orders at one restaurant.
 */
public class GetVisitorOrdersResponse extends ServerResponse {
    private ArrayList<OrderBean> orders;

    public GetVisitorOrdersResponse(Context context) {
    }

    public ArrayList<OrderBean> getOrdersList() {
        return orders;
    }
}
