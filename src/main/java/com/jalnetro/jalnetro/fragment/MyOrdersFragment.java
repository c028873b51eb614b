/*
 * Lists the visitor's orders at the current restaurant, with the highest order id first. When a
 * restaurant is set, onCreateView empties the missing-item and addon collections, sets the
 * overview flag and starts loading. A menu request is sent only when no menu response is cached.
 * The orders request goes out at once if a menu already exists, or from the menu reply if it does
 * not. OnFragmentReceivedResponse routes menu and orders replies; a failed orders reply sends the
 * user back to dish selection. If the activity's intent carries a delayed order id, the adapter is
 * told about it and the list scrolls to that order.
 */
package com.jalnetro.jalnetro.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.adapters.OrdersListAdapter;
import com.jalnetro.jalnetro.beans.OrderBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.GetMenuResponse;
import com.jalnetro.jalnetro.response.GetVisitorOrdersResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MyOrdersFragment extends BaseFragment implements
        OnBackButtonPressedListener, OnFragmentReceivedResponseListener {

    private static final String TAG = "MyOrdersFragment";

    /**
     * Set in onCreateView and filled when the orders reply arrives.
     */
    private RecyclerView mOrdersListView;

    @Override
    public void onBackButtonPressed() {
        ((MainActivity)getActivity()).selectFragment(FragmentOptions.ID_SELECT_DISHES_FRAGMENT);
    }

    public static MyOrdersFragment newInstance() {
        MyOrdersFragment f = new MyOrdersFragment();
        Bundle bdl = new Bundle();
        f.setArguments(bdl);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        IWLogs.d(TAG, "onCreateView called");
        View v;
        // With no restaurant bean this returns a null view and sends no requests.
        if(getApplication().getRestaurantBean() == null) {
            v=null;
        } else {
            // Clear the basket contents before showing the orders
            getApplication().getMissingOrderedItem().clear();
            // Addons are cleared together with the items, so neither collection keeps leftovers
            // when orders are shown.
            getApplication().getMissingOrderedAddons().clear();
            IWaiterApplication.getInstance().setNeedShowOverviewScreen(true);
            v = inflater.inflate(R.layout.my_orders_fragment_layout, container, false);
            mOrdersListView = (RecyclerView) v.findViewById(R.id.orders_list_view);
            mOrdersListView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // Loading starts only after mOrdersListView exists, because the orders reply sets its
            // adapter.
            getMenuAndMyOrders();
            AnalyticsHelper.getInstance(getActivity()).sendScreenName("My Orders");
        }
        return v;
    }

    protected String getTitle() {
        return getString(R.string.navigation_drawer_my_orders);
    }

    @Override
    protected boolean isDrawerEnabled() {
        return true;
    }

    @Override
    protected long getSelectedItem() {
        return 3;
    }

    @Override
    protected boolean isOrderNowFabVisible() {
        return true;
    }


    private void buildVisitorOrdersList(GetVisitorOrdersResponse response) {
        // A null or failed reply leaves this screen through the same path as the back button.
        if(response == null || response.hasError()) {
            onBackButtonPressed();
        } else {
            buildVisitorOrdersList(response.getOrdersList());
        }
    }

    private void buildVisitorOrdersList(ArrayList<OrderBean> orders) {
        // Sorts the list in place, so the positions used in the scroll loop below are the sorted
        // ones.
        Collections.sort(orders, new OrdersComparator());
        final OrdersListAdapter ordersListAdapter = new OrdersListAdapter(getActivity(), getMainActivity(),
                R.layout.my_orders_row_layout, orders);
        mOrdersListView.setAdapter(ordersListAdapter);
        // The extras come from the hosting activity's intent, not from this fragment's arguments.
        Bundle extras = getActivity().getIntent().getExtras();
        if(Util.isBundleExtrasValid(extras)) {
            // Bundle.getInt gives 0 when the key is absent.
            int orderID = extras.getInt("EXTRA_DELAYED_ORDER_ID");
            ordersListAdapter.setDelayedOrderID(orderID);
            // The loop does not stop at the first match, so with repeated ids the last match
            // decides the scroll. For sorted ids [9, 7, 5] and orderID 7, it scrolls to position
            // 1.
            for(int i = 0; i<orders.size();i++) {
                if(orders.get(i).getOrderId() == orderID) {
                    mOrdersListView.scrollToPosition(i);
                }
            }

        }
    }

    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        if (serverResponse instanceof GetMenuResponse) {
            onMenuReceived((GetMenuResponse) serverResponse);
        } else if (serverResponse instanceof GetVisitorOrdersResponse) {
            buildVisitorOrdersList((GetVisitorOrdersResponse) serverResponse);
        }
    }

    /**
     * With no menu yet, only the menu is requested, and orders follow from onMenuReceived. With a
     * menu present, the orders are requested at once alongside any menu refresh.
     */
    private void getMenuAndMyOrders() {
        if(getApplication().getRestaurantMenu() == null) {
            updateMenu();
        }
        else {
            updateMenu();
            getMyOrders();
        }
    }

    private void getMyOrders() {
        Map<String, Object> params = new LinkedHashMap<>();
        // The request is scoped to the current restaurant's id.
        params.put("restaurantId", getApplication().getRestaurantBean().getId());
        IWaiterRequest request = new IWaiterRequest(IWaiterRequest.ID_GET_VISITOR_ORDERS, params, this, getActivity());
        request.makeRequest();
    }

    private void updateMenu() {
        // A request goes out only when no menu response is cached in the application. Otherwise
        // nothing is sent, and onMenuReceived does not run.
        if(getApplication().getGetRestaurantMenuResponse() == null){
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("restaurantId", getApplication().getRestaurantBean().getId());
            IWaiterRequest request = new IWaiterRequest(IWaiterRequest.ID_GET_MENU, params, this, getActivity());
            request.makeRequest();
        }

    }

    private void onMenuReceived(GetMenuResponse response) {
        if(response != null && !response.hasError()) {
            // This null check must come before setRestaurantMenu. A missing menu here means
            // getMenuAndMyOrders sent no orders request, and storing the menu first would skip it.
            if(getApplication().getRestaurantMenu() == null ) {
                getMyOrders();
            }
            getApplication().setRestaurantMenu(response.getmMenuCategories());
        }
    }

    // Sorts orders by descending order id
    private static class OrdersComparator implements Comparator<OrderBean> {
        @Override
        public int compare(OrderBean orderBean, OrderBean newOrder) {
            // Returning -1 when the first order's id is larger puts larger ids first. For ids 12
            // and 8 it returns -1, so 12 sorts before 8.
            if(newOrder.getOrderId() < orderBean.getOrderId()) {
                return -1;
            }
            if(newOrder.getOrderId() == orderBean.getOrderId()) {
                return 0;
            }
            return 1;
        }
    }
}
