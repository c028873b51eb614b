/*
 * Shows the visitor's favourite dishes for the current restaurant and lets them go on to order
 * them. onCreateView builds the screen only when a restaurant is set. It wires the place-order and
 * back-to-menu controls and then sends a favourites request, whose reply comes back through
 * OnFragmentReceivedResponse. A good reply builds an adapter over the returned categories and the
 * application's restaurant menu. The adapter's callbacks show or hide the place-order button
 * according to whether anything is ordered, and both back paths return to the dish selection
 * screen.
 */
package com.jalnetro.jalnetro.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.adapters.MyFavouritesListAdapter;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.response.GetFavoritesResponse;

import java.util.ArrayList;

public class MyFavouritesFragment extends BaseFragment implements OnFragmentReceivedResponseListener,
        OnBackButtonPressedListener {

    private final static String TAG = "MyFavouritesFragment";
    /**
     * Assigned in onCreateView and read again in initFavoritesList, so the favourites reply relies
     * on the view having been built first.
     */
    private RecyclerView mMyFavouritesListView;
    /**
     * Its visibility is driven by the adapter listener set up in initFavoritesList.
     */
    private Button mPlaceOrderButton;

    @Override
    public void onBackButtonPressed() {
        getMainActivity().selectFragment(FragmentOptions.ID_SELECT_DISHES_FRAGMENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IWLogs.d(TAG, "onCreateView called");
        View v;
        // With no restaurant bean the fragment returns a null view, sends no request and leaves
        // both view fields null.
        if(getApplication().getRestaurantBean() == null) {
            v=null;
        } else {
            v = inflater.inflate(R.layout.my_favourites_fragment_layout, container, false);
            mMyFavouritesListView = (RecyclerView) v.findViewById(R.id.my_favourites_list_view);
            // A RecyclerView lays out no rows until it has a layout manager, so this must be set
            // before the adapter arrives.
            mMyFavouritesListView.setLayoutManager(new LinearLayoutManager(getActivity()));

            mPlaceOrderButton = (Button) v.findViewById(R.id.my_favourites_place_order);
            mPlaceOrderButton.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
            TextView backToMenuBtn = (TextView) v.findViewById(R.id.my_favourites_back_tv);

            mPlaceOrderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both application flags are set before the fragment switch, so they are
                    // already in place when the new-order screen is selected.
                    getApplication().setMyFavouritesDishesSelected(true);
                    getApplication().setNeedShowOverviewScreen(true);
                    getMainActivity().selectFragment(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
                }
            });

            backToMenuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getMainActivity().selectFragment(FragmentOptions.ID_SELECT_DISHES_FRAGMENT);
                }
            });

            setTypeFace(v);
            // The request is sent only after the view fields are assigned, because the reply
            // handler writes to the list and the button.
            getFavourites();
            AnalyticsHelper.getInstance(getActivity()).sendScreenName("Favourites");
        }
        return v;

    }

    protected String getTitle() {
        return getString(R.string.navigation_drawer_favourites);
    }

    @Override
    protected boolean isDrawerEnabled() {
        return true;
    }

    @Override
    protected long getSelectedItem() {
        // Fixed value handed to the base fragment. The orders and profile screens return 3 and 2,
        // so each screen has its own value.
        return 4;
    }

    @Override
    protected boolean isOrderNowFabVisible() {
        return true;
    }

    /**
     * Attaches an empty argument bundle.
     */
    public static MyFavouritesFragment newInstance() {
        MyFavouritesFragment f = new MyFavouritesFragment();
        Bundle bdl = new Bundle();
        f.setArguments(bdl);
        return f;
    }

    /**
     * Only the back-to-menu label gets its font here; the place-order button gets its font in
     * onCreateView.
     */
    private void setTypeFace(View v) {
        Typeface mDaxCompactMedium = IWaiterFonts.get(getActivity()).getDaxCompactMedium();
        ((TextView) v.findViewById(R.id.my_favourites_back_tv)).setTypeface(mDaxCompactMedium);
    }


    /**
     * Replies of any other type are ignored.
     */
    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        if (serverResponse instanceof GetFavoritesResponse) {
            onFavouritesReceived((GetFavoritesResponse) serverResponse);
        }
    }

    private void onFavouritesReceived(GetFavoritesResponse serverResponse) {
        // A null or failed reply only shows a short toast, and the list stays without an adapter.
        if (serverResponse != null && !serverResponse.hasError()) {
            initFavoritesList(serverResponse.getMyFavouritesDishesList());
        } else {
            Toast.makeText(getActivity(), getString(R.string.restaurant_main_menu_menu_error_favourite_dishes), Toast.LENGTH_SHORT).show();
        }
    }

    private void initFavoritesList(ArrayList<MenuCategoryBean> favourites) {

        // The adapter gets the category row layout, the favourites and the restaurant menu held by
        // the application.
        MyFavouritesListAdapter favouritesListAdapter = new MyFavouritesListAdapter(getActivity(),
                R.layout.menu_category_item_layout, favourites,getApplication().getRestaurantMenu());
        // The listener is registered before checkOrderedItems runs, so any callback made during
        // that first check reaches the button.
        favouritesListAdapter.setListener(new MyFavouritesListAdapter.OnDishOrderedListener() {
            @Override
            public void onIfAtLeastOneDishOrdered(ArrayList<MenuCategoryBean> orderedList) {
                mPlaceOrderButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingOrdered() {
                mPlaceOrderButton.setVisibility(View.GONE);
            }
        });
        mMyFavouritesListView.setAdapter(favouritesListAdapter);
        // Called only after the adapter is attached to the list.
        favouritesListAdapter.checkOrderedItems();
    }


    private void getFavourites() {
        // Sends no parameters and passes this fragment as the receiver of the reply.
        new IWaiterRequest(IWaiterRequest.ID_GET_FAVORITE_MENU_ITEM, null, this, getActivity()).makeRequest();
    }

}
