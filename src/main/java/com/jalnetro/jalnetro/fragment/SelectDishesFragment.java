/*
 * Shows a restaurant's menu as one scrolling list of dishes, with a category jump list, a basket
 * bar with item count and total, a special-offer banner or discount messages, and an add-ons
 * panel. onCreateView binds the views, may send the push registration id, then takes the menu from
 * the application cache or requests it from the server. Both paths end in
 * initUIWithOnMenuReceived, which builds the adapters, fetches special offers and decides which
 * opening-hours pop-ups appear. Totals come from NewOrderFragment helpers over the application's
 * menu, then get the offer discount, promo code and delivery fee. Restaurant, menu, promo code and
 * the pop-up flag live on the application object and are shared with other screens.
 */
package com.jalnetro.jalnetro.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.adapters.AddonsAdapter;
import com.jalnetro.jalnetro.adapters.CategoriesListAdapter;
import com.jalnetro.jalnetro.beans.DiscountMassageBean;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.listeners.OnSwipeTouchListener;
import com.jalnetro.jalnetro.models.PromoCode;
import com.jalnetro.jalnetro.models.SpecialOffer;
import com.jalnetro.jalnetro.network.NetworkService;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.CrashlyticsHelper;
import com.jalnetro.jalnetro.other.DemoUtils;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Settings;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.GetMenuResponse;
import com.jalnetro.jalnetro.response.UpdateUserInfoResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements OnFragmentReceivedResponseListener so that IWaiterRequest results for both the menu
 * and the user-info update come back through OnFragmentReceivedResponse.
 */
public class SelectDishesFragment extends BaseFragment implements OnFragmentReceivedResponseListener, OnBackButtonPressedListener {

    private static final String TAG = "SelectDishesFragment";

    /**
     * Day selectors passed to RestaurantBean.getDateByTimeAndType, together with a flag choosing
     * the opening (true) or closing (false) time.
     */
    private static final int YESTERDAY_TYPE = -1;
    private static final int TODAY_TYPE = 0;
    private static final int TOMORROW_TYPE = 1;

    private Context context;
    private ImageButton mJumpToCategory;
    private RecyclerView mCategoriesListView;
    private RelativeLayout mDiscountMassageRl;
    /**
     * True while the discount message panel is expanded; the swipe handlers read it so they
     * collapse or expand the panel only once.
     */
    private boolean mDiscountVisible;
    private View dividerView;
    private View bottomCategoryListViewDivider;
    private ListView mCategoryLv;
    private CategoryNameListAdapter mCategoryNameListAdapter;
    /**
     * Menu categories, taken either from the application cache or from the server response; the
     * category name list shows this same list, so its positions index straight into it.
     */
    private ArrayList<MenuCategoryBean> mMenuCategoryBean;
    private RecyclerView mAddonsList;
    private View mAddonsLt;
    private CategoriesListAdapter mCategoriesAdapter;
    private AddonsAdapter mAddonsAdapter;
    private FloatingActionButton shoppingBasketFAB;

    /**
     * Row and dish whose add-ons panel is open, kept so mAddonFeedBack can rebuild the panel for
     * the same dish when the price position changes.
     */
    CategoriesListAdapter.ViewHolder mHolder;
    MenuItemBean mMenuItem;

    /**
     * All dishes of all categories in category order, so position i here is row i of
     * mCategoriesListView.
     */
    private ArrayList<MenuItemBean> mAdaptedMenu;

    private Calendar mCalendar;
    /**
     * Monday-first weekday index, 0 to 6, used to index getOpenTime() and Util.daysOfWeek().
     */
    private int mDayOfWeek;

    private TextView mTotalPrice;
    private TextView mNumberOfItems;
    private ImageButton mBasketIv;
    private TextView mAddToOrderBtn;

    /**
     * Set by checkPrevDay when the current time still falls in the previous day's hours that run
     * past midnight; while it is true no opening-hours pop-up is shown.
     */
    private boolean mNeedCheckPrevDay = false;
    private RestaurantBean mRestaurantBean;

    /**
     * Starts true because the banner is shown at full height when setSpecialOffer makes it
     * visible; the swipe handlers flip it as they collapse and expand the banner.
     */
    private boolean isSpecialOfferVisible = true;

    /**
     * True only when the restaurant has discount messages, so a swipe down may expand the discount
     * panel again after it was collapsed.
     */
    private boolean mNeedShowDiscount;

    private View view;

    private SpecialOffer specialOffer;

    private RelativeLayout specialOfferRelativeLayout;
    private TextView specialOfferTextView;
    private TextView specialOfferMessageTextView;

    /**
     * Set by setSpecialOffer: true while the basket total is still below the offer's minimum.
     */
    private boolean needShowSpecialOffer;

    @Override
    public void onBackButtonPressed() {
        if (mAddonsLt.getVisibility() == View.VISIBLE) {
            mAddonsLt.setVisibility(View.GONE);
            AnalyticsHelper.getInstance(getMainActivity()).logEvent("Addons Screen", "Navigation", "Back button");
        } else {
            goBackOrClose();
        }
    }

    /**
     * With exactly one restaurant in the application, asks whether to leave and finishes the
     * activity on yes, while no does nothing; with any other count it returns to the restaurant
     * selection screen.
     */
    private void goBackOrClose() {
        if (getApplication().getRestaurantList().size() == 1) {
            Util.showDialog(null, getString(R.string.select_restaurant_exit_dialog_message), getMainActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The dialog may be answered after the fragment has been detached, when there
                    // is no activity left to finish.
                    if (getMainActivity() != null) {
                        getMainActivity().finish();
                    }
                }
            }, getString(R.string.dialog_btn_yes_cap), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            }, getString(R.string.dialog_btn_no_cap));
        } else {
            getMainActivity().selectFragment(FragmentOptions.ID_SELECT_RESTAURANT_FRAGMENT);
        }
    }

    /**
     * Creates the fragment with an empty arguments bundle; everything it shows is read from the
     * application object.
     */
    public static SelectDishesFragment newInstance() {
        SelectDishesFragment f = new SelectDishesFragment();
        Bundle bdl = new Bundle();
        f.setArguments(bdl);
        return f;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public SelectDishesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a selected restaurant no layout is inflated and none of the view fields below
        // are assigned.
        if (getApplication().getRestaurantBean() == null) {
            return null;
        }

        IWLogs.d("SelectDishesFragment", "onCreateView called");

        view = inflater.inflate(R.layout.select_dishes_fragment_layout, container, false);
        dividerView = view.findViewById(R.id.surface_view_select_dishes_fragment);
        bottomCategoryListViewDivider = view.findViewById(R.id.bottom_category_list_view_divider);
        mCategoriesListView = (RecyclerView) view.findViewById(R.id.menu_categories_lv);
        // The layout manager is set now, but the adapter is attached only once the menu is
        // available, in showRestaurantMenu.
        mCategoriesListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        shoppingBasketFAB = (FloatingActionButton) view. findViewById(R.id.select_dishes_shopping_basket_fab);
        mAddonsList = (RecyclerView) view.findViewById(R.id.menu_addons_lv);
        mAddonsLt = view.findViewById(R.id.select_dishes_addons_lt);
        mDiscountMassageRl = (RelativeLayout) view.findViewById(R.id.restaurant_menu_discount_message);
        // Kept hidden until setDiscountMassages finds at least one message.
        mDiscountMassageRl.setVisibility(View.GONE);

        mCategoryLv = (ListView) view.findViewById(R.id.select_dishes_menu_category_lv);
        mJumpToCategory =(ImageButton) view.findViewById(R.id.select_dishes_jump_to_category);
        // Both this button and the menu title below toggle the category name list.
        mJumpToCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                showOrHideCategories();
            }
        });
        // Must come after view is assigned, since initBasketViews looks its views up through that
        // field.
        initBasketViews();

        mRestaurantBean = getApplication().getRestaurantBean();
        mAddToOrderBtn = (TextView) view.findViewById(R.id.menu_add_addons_btn);
        // Used by fonts, adapters and getOrderedIds, which casts it to Activity.
        context = getActivity();
        mAddToOrderBtn.setTypeface(IWaiterFonts.get(context).getDaxCompactMedium());
        TextView mMenuTv = (TextView)view.findViewById(R.id.menu_fm_menu_tv);
        mMenuTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOrHideCategories();
            }
        });
        mMenuTv.setTypeface(IWaiterFonts.get(context).getDaxCompactBold());

        shoppingBasketFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNewOrderFragment();
            }
        });

        // Both requests report back through OnFragmentReceivedResponse, which tells them apart by
        // response type.
        trySendGCMRegistrationID();
        downloadRestaurantMenu(mRestaurantBean);
        AnalyticsHelper.getInstance(getActivity()).sendScreenName("Menu");
        return view;
    }

    /**
     * Builds the menu screen once mMenuCategoryBean holds the categories, then runs the
     * opening-hours checks; both the cached and the downloaded menu path end here.
     */
    private void initUIWithOnMenuReceived() {
        // Runs asynchronously; the banner or discount messages are set up when the answer arrives,
        // after the dish list below already exists.
        gettingSpecialOffers();
        mCategoryNameListAdapter = new CategoryNameListAdapter(mMenuCategoryBean, getActivity());
        mCategoryLv.setAdapter(mCategoryNameListAdapter);
        mCategoryLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Scrolls to the first dish whose category id equals the tapped category's id.
                // With category A holding 3 dishes, tapping B scrolls to row 3. A category without
                // dishes matches nothing, so the list stays open and nothing scrolls.
                for (int i = 0; i < mAdaptedMenu.size(); i++) {
                    if (mMenuCategoryBean.get(position).getId() == mAdaptedMenu.get(i).getRestaurantMenuCategoryId()) {
                        hideDiscountLayout();
                        mCategoriesListView.smoothScrollToPosition(i);
                        showOrHideCategories();
                        break;
                    }
                }
            }
        });
        // The adapter is built before showButtons so that dishes already ordered in a cached menu
        // show up in the basket bar.
        showRestaurantMenu(mMenuCategoryBean);
        showButtons();
        mAddonsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Swiping the dish list up collapses the banner or discount panel to give the list more
        // room; swiping down expands it again.
        mCategoriesListView.setOnTouchListener(new OnSwipeTouchListener() {
            @Override
            public void onSwipeTop() {
                hideDiscountLayout();
            }

            @Override
            public void onSwipeBottom() {
                showDiscountLayout();
            }
        });

        // One calendar snapshot is taken here; checkPrevDay and showWorkingTimeDialog read the
        // hour and minute from it.
        mCalendar = Calendar.getInstance();
        //calendar week starts with Sunday (1), so Monday (2) becomes index 0
        mDayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
        // Sunday is 1, so 1 - 2 = -1, which becomes 6.
        if (mDayOfWeek < 0) {
            mDayOfWeek += 7;
        }

        // Must run before the pop-up checks below, which read mNeedCheckPrevDay.
        checkPrevDay();

        RestaurantBean.TemporaryClosing[] temporaryClosing = getApplication().getRestaurantBean().getTemporaryClosing();
        // The temporary-closing dialog clears the pop-up flag when a closing period covers the
        // current time, so the regular opening-hours dialogs below are then skipped.
        if (!mNeedCheckPrevDay && getApplication().isNeedShowPopUp() && temporaryClosing != null && temporaryClosing.length > 0) {
            showTemporaryClosingDialogIfNeeded(temporaryClosing);
        }

        // showCloseDialog does anything only when today is closed and the working-time dialog runs
        // only when today is open, so at most one of the two appears.
        if (getApplication().isNeedShowPopUp() && !mNeedCheckPrevDay) {
            showCloseDialog();
            if (!getApplication().getRestaurantBean().getOpenTime()[mDayOfWeek].isClosed()) {
                showWorkingTimeDialog();
            }
        }

        // Screen-grab mode pre-selects dishes and shows the basket as full.
        if (Util.isScreenGrab()) {
            mCategoriesAdapter.selectDishes(DemoUtils.SELECTED_DISHES_SCREENGRAB_MAX_NUMBER);
            showShoppingBasketButton(true);
            showFullEmptyBasket(true);
        }
    }

    /**
     * Clears the current offer, shows the progress bar, requests the offers on an io thread and
     * handles the answer on the main thread.
     */
    private void gettingSpecialOffers() {
        specialOffer = null;
        getMainActivity().showProgressBar();
        NetworkService.getInstance(getApplication())
                .getSpecialOffers(getRestaurantId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<SpecialOffer>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error the offer banner or discount messages are set up from what the
                        // restaurant already holds.
                        getMainActivity().hideProgressBar();
                        initSpecialOfferOrDiscountMessage();
                    }

                    @Override
                    public void onNext(ArrayList<SpecialOffer> specialOffers) {
                        onSpecialOffersReceived(specialOffers);
                    }
                });
    }

    /**
     * Both the application's restaurant and mRestaurantBean get the list, since
     * initSpecialOfferOrDiscountMessage reads the latter while calculateTotalInCents reads the
     * former.
     */
    private void onSpecialOffersReceived(ArrayList<SpecialOffer> specialOffers) {
        if (getApplication() != null) {
            getMainActivity().hideProgressBar();
            getApplication().getRestaurantBean().setSpecialOffers(specialOffers);
            if (mRestaurantBean != null) {
                mRestaurantBean.setSpecialOffers(specialOffers);
            }
        }
        initSpecialOfferOrDiscountMessage();
    }

    /**
     * Falls back to the numeric family_id string resource when no application object is available.
     */
    private int getRestaurantId() {
        return (getApplication() != null) ? (int) getApplication().getRestaurantBean().getId() : Integer.parseInt(getString(R.string.family_id));
    }

    /**
     * The basket button and basket icon follow whether the dish adapter has ordered items; with no
     * adapter yet both show an empty basket.
     */
    private void showButtons() {
        if (mCategoriesAdapter != null) {
            showShoppingBasketButton(!mCategoriesAdapter.isItemsListEmpty());
            showFullEmptyBasket(!mCategoriesAdapter.isItemsListEmpty());
        } else {
            showShoppingBasketButton(false);
            showFullEmptyBasket(false);
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.navigation_drawer_order_now);
    }

    @Override
    protected boolean isDrawerEnabled() {
        return true;
    }

    @Override
    protected long getSelectedItem() {
        return 1;
    }

    /**
     * Compares now with today's opening hours, in milliseconds since midnight, and offers
     * pre-order or restaurant info when ordering now is not possible. At 21:30, currentTime is 21
     * × 3,600,000 + 30 × 60,000 = 77,400,000.
     */
    private void showWorkingTimeDialog() {
        int currentTime = mCalendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 + mCalendar.get(Calendar.MINUTE) * 60 * 1000;
        Log.d("currentTime", "showWorkingTimeDialog: " + currentTime);

        Log.d("Hour", "showWorkingTimeDialog: 10");
        int todayOpenHourFrom;
        int todayOpenHourTo;

        getApplication().getRestaurantBean().getDateByTimeAndType(YESTERDAY_TYPE, false, mDayOfWeek);

        todayOpenHourFrom = getApplication().getRestaurantBean().getDateByTimeAndType(TODAY_TYPE, true, mDayOfWeek);
        todayOpenHourTo = getApplication().getRestaurantBean().getDateByTimeAndType(TODAY_TYPE, false, mDayOfWeek);
        Log.d("todayOpenHourFrom", "showWorkingTimeDialog: " + todayOpenHourFrom);
        Log.d("todayOpenHourTo", "showWorkingTimeDialog: " + todayOpenHourTo);

        getApplication().getRestaurantBean().getDateByTimeAndType(TOMORROW_TYPE, true, mDayOfWeek);
        // Equal open and close times skip the dialog (an all-day closing counts 24 h on). Otherwise
        // it shows before opening, or once now plus the take-away time (minutes turned into ms) is
        // past closing. With 30 min and closing at 22:00, that means from 21:30 on.
        if ((todayOpenHourFrom != todayOpenHourTo % (24 * 60 * 60 * 1000)) && ((currentTime < todayOpenHourFrom)
                || (currentTime + getApplication().getRestaurantBean().getTakeAwayTime() * 60 * 1000 > todayOpenHourTo))) {

            // Set each time the dialog is shown, both before opening and near closing time.
            getApplication().setCurrentTimeLessOpenTime(true);

            String time = getResources().getString(R.string.new_order_dialog_pickuptime_msg,
                    Util.millisTimeToStr(todayOpenHourFrom),
                    Util.millisTimeToStr(todayOpenHourTo));
            // The pre-order button only clears the pop-up flag, after logging whether the activity
            // references are null; the see-more button opens the restaurant info screen on its
            // own.
            Util.showDialogWhenRestaurantClosed(null, time, getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean isGetActivityNull = getActivity() == null;
                    CrashlyticsHelper.logError(
                            "RestaurantMainMenuFragment Util.showDialogWhenRestaurantClosed onClick()",
                            "isGetActivityNull = " + isGetActivityNull + ", isGetMainActivityNull = " + (getMainActivity() == null));

                    getApplication().setNeedShowPopUp(false);
                }
            }, getString(R.string.main_menu_dialog_pre_order), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getApplication().setShowRestInfoSolo(true);
                    getMainActivity().selectFragment(FragmentOptions.ID_REST_INFO);
                    getApplication().setNeedShowPopUp(false);
                }
            }, getString(R.string.main_menu_dialog_see_more));
        }
    }

    /**
     * When today is closed, looks for the next open day and names it in a dialog, or shows a
     * general closed message when every other day is closed too.
     */
    private void showCloseDialog() {
        if (getApplication().getRestaurantBean().getOpenTime()[mDayOfWeek].isClosed()) {

            // The scan starts at tomorrow and wraps its own copy, so mDayOfWeek still names today
            // for the checks after it.
            int dayOfWeek = mDayOfWeek + 1;
            int j = 0;
            for (int i = 0; i < 7; i++) {
                // Wrapping sets both dayOfWeek and i to 0, so dayOfWeek + i continues at Monday.
                // With today Saturday (5) the scan checks Sunday (6), then Monday (0), Tuesday
                // (1), and so on.
                if (dayOfWeek + i > 6) {
                    dayOfWeek = 0;
                    i = 0;
                }
                // After the six other days are found closed, the generic closed message is shown
                // instead of a day name.
                if (j == 6) {
                    Util.showDialogWhenRestaurantClosed(null, getString(R.string.restaurant_are_closed), getActivity(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getApplication().setNeedShowPopUp(false);
                                }
                            }, getString(R.string.main_menu_dialog_continue),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getApplication().setShowRestInfoSolo(true);
                                    getMainActivity().selectFragment(FragmentOptions.ID_REST_INFO);
                                    getApplication().setNeedShowPopUp(false);
                                }
                            }, getString(R.string.main_menu_dialog_see_more));
                    break;
                }
                // The first open day found is named through Util.daysOfWeek(), indexed the same
                // Monday-first way as getOpenTime().
                if (!getApplication().getRestaurantBean().getOpenTime()[dayOfWeek + i].isClosed()) {

                    String dayOpen = Util.daysOfWeek().get(dayOfWeek + i);

                    Util.showDialogWhenRestaurantClosed(null, getActivity().getResources()
                                    .getString(R.string.restaurant_main_menu_fragment_sorry_we_closed,
                                            dayOpen),
                            getActivity(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getApplication().setNeedShowPopUp(false);
                                }
                            }, getString(R.string.main_menu_dialog_continue), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getApplication().setShowRestInfoSolo(true);
                                    getMainActivity().selectFragment(FragmentOptions.ID_REST_INFO);
                                    getApplication().setNeedShowPopUp(false);
                                }
                            }, getString(R.string.main_menu_dialog_opening_hours));
                    break;
                }
                // Counts the closed days checked so far; a sixth one ends the scan through the
                // generic dialog above.
                j++;
            }
        }
    }

    /**
     * Shows a dialog for each closing period whose half-open range [from, to) contains the current
     * time, so overlapping periods show one dialog each, and clears the pop-up flag whenever one
     * matches.
     */
    private void showTemporaryClosingDialogIfNeeded(RestaurantBean.TemporaryClosing[] temporaryClosing) {
        long currentTime = System.currentTimeMillis();

        for (RestaurantBean.TemporaryClosing item : temporaryClosing) {
            if (item.getClosedFrom() <= currentTime && currentTime < item.getClosedTo()) {
                Util.buildAndShowTemporaryClosingDialog(getMainActivity(), item.getMessageHeader(), item.getMessage());
                getApplication().setNeedShowPopUp(false);
            }
        }
    }

    /**
     * Reads the previous day's closing time with TODAY_TYPE and the previous day's index, then
     * compares it with the current time of day.
     */
    private void checkPrevDay() {
        // On Monday (index 0) the previous day wraps to Sunday (index 6).
        int prevDayIndex = mDayOfWeek - 1;
        if (prevDayIndex < 0) {
            prevDayIndex = 6;
        }

        int yesterdayOpenHourToMillis = getApplication().getRestaurantBean().getDateByTimeAndType(TODAY_TYPE, false, prevDayIndex);
        // Same milliseconds-since-midnight value as in showWorkingTimeDialog, from the snapshot
        // taken in initUIWithOnMenuReceived.
        int currentTimeMillis = (mCalendar.get(Calendar.HOUR_OF_DAY) * 60 + mCalendar.get(Calendar.MINUTE)) * 60 * 1000;

        // A closing time past 24 hours means the previous day's hours run beyond midnight. For
        // example, closing at 26:00 is 93,600,000 ms; at 01:00 (3,600,000 ms) that is below
        // 93,600,000 - 86,400,000 = 7,200,000, so the flag is set and the opening pop-ups are
        // skipped. Otherwise it is cleared, as the fragment is reused for every visit.
        mNeedCheckPrevDay = false;
        if (yesterdayOpenHourToMillis > 24 * 60 * 60 * 1000
                && currentTimeMillis < (yesterdayOpenHourToMillis - 24 * 60 * 60 * 1000)) {
            mNeedCheckPrevDay = true;
        }
    }

    /**
     * Opens the new order screen only when the basket holds items, and tells the application that
     * screen should show its overview; reached from the floating button and from clickToBasket.
     */
    private void goToNewOrderFragment() {
        if (!mCategoriesAdapter.isItemsListEmpty()) {
            AnalyticsHelper.getInstance(getMainActivity()).logEvent("Menu Screen", "Navigation", "Continue Tapped");
            getMainActivity().selectFragment(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
            getApplication().setNeedShowOverviewScreen(true);
        }
    }

    /**
     * The adapter gets both the flat dish list for its rows and the category list, along with the
     * currency and this fragment.
     */
    private void showRestaurantMenu(ArrayList<MenuCategoryBean> menu) {
        mAdaptedMenu = adaptMenuListForAdapter(menu);
        mCategoriesAdapter = new CategoriesListAdapter(context, R.layout.menu_category_item_layout, mAdaptedMenu,
                menu, mRestaurantBean.getCurrency(), this);
        mCategoriesListView.setAdapter(mCategoriesAdapter);
    }

    /**
     * The price area is tappable and leads to clickToBasket; the basket icon starts empty until
     * showFullEmptyBasket runs.
     */
    private void initBasketViews() {
        view.findViewById(R.id.select_dishes_basket_price_linear_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickToBasket();
            }
        });
        mBasketIv =  (ImageButton)view.findViewById(R.id.select_dishes_shop_basket);
        mBasketIv.setImageDrawable(getResources().getDrawable(R.drawable.empty_basket));
        mNumberOfItems = (TextView) view.findViewById(R.id.select_dishes_number_of_items);
        mTotalPrice = (TextView) view.findViewById(R.id.select_dishes_total_price);
    }

    /**
     * With an empty basket a toast is shown instead of opening the order screen.
     */
    private void clickToBasket() {
        if (!mCategoriesAdapter.isItemsListEmpty()) {
            goToNewOrderFragment();
        } else {
            Toast.makeText(getContext(), getString(R.string.select_dishes_fragment_empty_basket), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Refreshes the total first, then shows the banner for the first offer only; the discount
     * messages are set up only when there are no offers at all.
     */
    private void initSpecialOfferOrDiscountMessage() {
        updateTotalPrice();
        if (mRestaurantBean.getSpecialOffers() == null || mRestaurantBean.getSpecialOffers().isEmpty()) {
            setDiscountMassages();
        } else {
            initSpecialOffer(mRestaurantBean.getSpecialOffers().get(0));
        }
    }

    /**
     * When nothing is ordered the price text is left as it is.
     */
    private void updateTotalPrice() {
        ArrayList<MenuCategoryBean> orderedMenu = NewOrderFragment.createOrderedMenu(getApplication().getRestaurantMenu());
        if (orderedMenu != null && !orderedMenu.isEmpty()) {
            setTotalPrice(calculateTotalInCents(orderedMenu, true, true));
        }
    }

    /**
     * Shows every discount message in one text view and marks the panel as shown and expandable;
     * with no messages the swipe handlers never expand it.
     */
    private void setDiscountMassages() {
        ArrayList<DiscountMassageBean> discountMassages = mRestaurantBean.getDiscountMassages();
        if (discountMassages != null && !discountMassages.isEmpty()) {

            TextView discountMassageView = (TextView) view.findViewById(R.id.discount_massage1);
            discountMassageView.setTypeface(IWaiterFonts.get(context).getDaxCompactBold());
            mDiscountMassageRl.setVisibility(View.VISIBLE);
            mNeedShowDiscount = true;
            mDiscountVisible = true;

            for (ListIterator<DiscountMassageBean> iterator = discountMassages.listIterator(); iterator.hasNext(); ) {
                // hasPrevious() is false only before the first next(), so each message after the
                // first starts on a new line: "A" and "B" become "A\nB".
                discountMassageView.append(iterator.hasPrevious() ? "\n" + iterator.next().getDiscountMassage() : iterator.next().getDiscountMassage());
            }
        } else {
            mNeedShowDiscount = false;
        }
    }

    /**
     * Views must be looked up before the typeface and text are applied to them.
     */
    private void initSpecialOffer(SpecialOffer specialOffer) {
        this.specialOffer = specialOffer;
        initSpecialOfferViews();
        setSpecialOfferTypeface();
        setSpecialOffer();
    }

    private void initSpecialOfferViews() {
        specialOfferRelativeLayout = (RelativeLayout) view.findViewById(R.id.select_dishes_special_offers_layout);
        specialOfferTextView = (TextView) specialOfferRelativeLayout.findViewById(R.id.special_offer_special_offer_tv);
        specialOfferMessageTextView = (TextView) specialOfferRelativeLayout.findViewById(R.id.special_offer_message_tv);
    }

    private void setSpecialOfferTypeface() {
        Typeface typeface = IWaiterFonts.get(context).getDaxCompactBold();
        specialOfferTextView.setTypeface(typeface);
        specialOfferMessageTextView.setTypeface(typeface);
    }

    /**
     * Does nothing without an offer; it can be called again to refresh the banner against the
     * current basket total.
     */
    public void setSpecialOffer() {
        if (specialOffer != null) {
            float total = NewOrderFragment.calculateTotalSumCents(NewOrderFragment.createOrderedMenu(getApplication().getRestaurantMenu()));
            // The minimum is in currency units, so it is scaled by 100 to compare with cents. The
            // total excludes offer and promo discounts and, as the offer's own check does, the
            // delivery fee. With minimum 20 and a total of 1500 cents, the banner shows 500 missing.
            needShowSpecialOffer = specialOffer.getMinimumAmount() * 100 > total;

            if (needShowSpecialOffer) {
                specialOfferRelativeLayout.setVisibility(View.VISIBLE);
                String offerType;
                String message;
                // Offer type id 1 gets the free-delivery text; every other id gets the percent-off
                // text.
                if (specialOffer.getOfferTypeId() == 1) {
                    offerType = getString(R.string.select_dishes_free_delivery);
                } else {
                    offerType = specialOffer.getDiscountPercent() + "% " + getString(R.string.select_dishes_special_offer_off);
                }

                // With something in the basket the banner names the missing amount; with an empty
                // basket it names the full minimum instead.
                if (total > 0) {
                    String missingAmount = Util.priceInCentsToStringWithoutTrailingZeroes(specialOffer.getMinimumAmount() * 100 - total);
                    message = getString(R.string.select_dishes_order_for, missingAmount + " " + mRestaurantBean.getCurrency(), offerType);
                } else {
                    message = getString(R.string.select_dishes_order_over, specialOffer.getMinimumAmount() + " " + mRestaurantBean.getCurrency(), offerType);
                }

                specialOfferMessageTextView.setText(message);
            } else {
                specialOfferRelativeLayout.setVisibility(View.GONE);
                // With both flags false, the swipe handlers skip the banner and act on the
                // discount panel instead.
                isSpecialOfferVisible = false;
            }
        }
    }

    /**
     * The banner takes precedence: the discount panel is collapsed only when the banner is not
     * expanded or not needed.
     */
    private void hideDiscountLayout() {
        if (isSpecialOfferVisible && needShowSpecialOffer) {
            isSpecialOfferVisible = false;
            collapse(specialOfferRelativeLayout, null);
        } else if (mDiscountVisible) {
            mDiscountVisible = false;
            collapse(mDiscountMassageRl, null);
        }
    }

    /**
     * Mirrors hideDiscountLayout: expands the banner if it is needed and collapsed, else the
     * discount panel if it has messages and is collapsed.
     */
    private void showDiscountLayout() {
        if (!isSpecialOfferVisible && needShowSpecialOffer) {
            isSpecialOfferVisible = true;
            expand(specialOfferRelativeLayout, null);
        } else if (!mDiscountVisible && mNeedShowDiscount) {
            mDiscountVisible = true;
            expand(mDiscountMassageRl, null);
        }
    }

    private void showOrHideCategories() {
        if(mCategoryLv.getVisibility() == View.VISIBLE) {
            hideCategories();
        } else {
            showCategories();
        }
    }


    /**
     * The top divider is hidden while the category list is open, and the list's own bottom divider
     * is shown in its place.
     */
    private void showCategories() {
        dividerView.setVisibility(View.GONE);
        mCategoryLv.setVisibility(View.VISIBLE);
        bottomCategoryListViewDivider.setVisibility(View.VISIBLE);
    }

    private void hideCategories() {
        bottomCategoryListViewDivider.setVisibility(View.GONE);
        mCategoryLv.setVisibility(View.GONE);
        dividerView.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the view visible, measures it with unspecified width and height specs to get its
     * natural height, and animates from 0 up to that height.
     */
    private void expand(View v, MainActivity.onActionFinishedListener listener) {
        v.setVisibility(View.VISIBLE);
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, heightSpec);

        ValueAnimator mAnimator = slideAnimator(0, v.getMeasuredHeight(), v, listener);
        mAnimator.start();
    }

    /**
     * Animates from the current height down to 0; the view stays VISIBLE with zero height, which
     * lets expand measure and grow it again.
     */
    private void collapse(View v, MainActivity.onActionFinishedListener listener) {
        int finalHeight = v.getHeight();

        ValueAnimator mAnimator = slideAnimator(finalHeight, 0, v, listener);
        mAnimator.start();
    }

    /**
     * On every animation frame the animated value is written into the view's layout height and
     * reapplied; a non-null listener receives each intermediate height.
     */
    private ValueAnimator slideAnimator(int start, int end, final View v, final MainActivity.onActionFinishedListener listener) {

        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = value;

                if (listener != null) {
                    listener.onActionFinished(value);

                }
                v.setLayoutParams(layoutParams);
            }
        });

        return animator;
    }

    /**
     * When the application asks for the menu from the top, scrolls to the first row once and
     * clears the request.
     */
    @Override
    public void onResume() {
        IWLogs.e("SelectDishesFragment", "onResume()");
        if (getApplication().isShowMenuFromTop()) {
            mCategoriesListView.scrollToPosition(0);
            getApplication().setShowMenuFromTop(false);
        }
        super.onResume();
    }

    /**
     * Hiding the button also clears the application's additional order info.
     */
    public void showShoppingBasketButton(boolean isVisible) {
        if(shoppingBasketFAB != null) {
            if (isVisible) {
                shoppingBasketFAB.show();
            } else {
                shoppingBasketFAB.hide();
                shoppingBasketFAB.hide();
                getApplication().setAdditionalInfo(null);
            }
        }
    }

    /**
     * A full basket shows the item count and total worked out from the application's ordered menu;
     * an empty one hides both texts.
     */
    public void showFullEmptyBasket(boolean isFull) {
        if (mBasketIv != null) {
            if (isFull) {
                ArrayList<MenuCategoryBean> orderedMenu = NewOrderFragment.createOrderedMenu(getApplication().getRestaurantMenu());
                mBasketIv.setImageDrawable(getResources().getDrawable(R.drawable.full_basket));
                mTotalPrice.setVisibility(View.VISIBLE);
                mNumberOfItems.setVisibility(View.VISIBLE);
                mNumberOfItems.setText(String.valueOf(calculateTotalItems(orderedMenu)));
                setTotalPrice(calculateTotalInCents(orderedMenu, true, true));
            } else {
                mBasketIv.setImageDrawable(getResources().getDrawable(R.drawable.empty_basket));
                mTotalPrice.setVisibility(View.GONE);
                mNumberOfItems.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rounds to whole cents before formatting, so 1234.6 cents shows as the price for 1235 cents.
     */
    private void setTotalPrice(double totalPriceInCents) {
        mTotalPrice.setText(getApplication().getRestaurantBean().getCurrency() + " " + Util.priceInCentsToString(Math.round(totalPriceInCents)));
    }

    /**
     * Order of steps: base sum, then the offer's percent discount (type id 2 only, and only when
     * the base sum reaches the minimum × 100), then the promo code on the discounted sum, then the
     * delivery fee. With 2500 cents, a 10% offer with minimum 20 and a 2.50 fee: 2500 - 250 =
     * 2250, plus 250 gives 2500.
     */
    private float calculateTotalInCents(ArrayList<MenuCategoryBean> orderedMenu, boolean isNeedIncludeSpecialOffer, boolean isNeedIncludePromocode) {
        float total = 0f;
        if (orderedMenu != null) {
            total = NewOrderFragment.calculateTotalSumCents(orderedMenu);
            SpecialOffer specialOffer = null;

            // Only the first offer is considered, matching the single banner shown by
            // initSpecialOfferOrDiscountMessage.
            ArrayList<SpecialOffer> specialOfferArray = getApplication().getRestaurantBean().getSpecialOffers();
            if (specialOfferArray != null && !specialOfferArray.isEmpty()) {
                specialOffer = specialOfferArray.get(0);
            }
            if (isNeedIncludeSpecialOffer && specialOffer != null && specialOffer.getOfferTypeId() == 2 &&
                    total >= specialOffer.getMinimumAmount() * 100) {

                total = calculateTotalSumCentsWithSpecialOfferDiscount(total, specialOffer.getDiscountPercent());
            }

            if (isNeedIncludePromocode && getApplication().getPromoCodeResponse() != null) {
                PromoCode code = getApplication().getPromoCodeResponse().getPromoCode();
                if (code != null) {
                    total = NewOrderFragment.calculateTotalSumCentsWithPromoCodeDiscount(total, code);
                }
            }
            if (getApplication().isWantDelivery()) {
                total = total + Util.doubleToCents((float) getApplication().getDeliveryFee());
            }
        }

        return total;

    }

    /**
     * The discount is rounded to whole cents before being taken off: 1999 cents at 15% gives
     * 299.85, rounded to 300, leaving 1699.
     */
    public float calculateTotalSumCentsWithSpecialOfferDiscount(float totalSumCents, int speicalOfferDiscount) {
        return totalSumCents - Math.round(totalSumCents * speicalOfferDiscount / (float) 100);
    }

    /**
     * Adds up the quantities of ordered dishes with a positive quantity: two of one dish and one
     * of another give 3.
     */
    private int calculateTotalItems(ArrayList<MenuCategoryBean> mOrderedMenu) {
        int totalNumberOfItems = 0;
        for (MenuCategoryBean menuCategoryBean : mOrderedMenu) {
            for (MenuItemBean menuItem : menuCategoryBean.getMenuItems()) {
                if (menuItem.isOrdered() && (menuItem.getQuantity() > 0)) {
                    totalNumberOfItems += menuItem.getQuantity();
                }
            }
        }
        return totalNumberOfItems;
    }

    /**
     * Flattens the categories into one dish list in category order, skipping null categories; a
     * null menu gives an empty list.
     */
    private ArrayList<MenuItemBean> adaptMenuListForAdapter(ArrayList<MenuCategoryBean> menu) {
        IWLogs.d(TAG, "adaptMenuListForAdapter() called");

        ArrayList<MenuItemBean> result = new ArrayList<>();
        if (menu != null) {
            for (MenuCategoryBean menuCategoryItem : menu) {
                if (menuCategoryItem != null) {
                    result.addAll(menuCategoryItem.getMenuItems());
                }
            }
        }

        return result;
    }

    /**
     * Needs context, which is set in onCreateView.
     */
    public HashSet<Long> getOrderedIds() {
        return ((IWaiterApplication) ((Activity) context).getApplication()).getOrderedIds();
    }

    /**
     * Opens the add-ons panel for one dish, recomputes the add-on prices and builds a new add-ons
     * adapter; the add button's listener uses the dishes adapter and row from this call.
     * mAddonFeedBack calls it again when the price position changes.
     */
    public void showAddonsSelectionDialog(final CategoriesListAdapter adapter, MenuItemBean menuItem, final CategoriesListAdapter.ViewHolder holder, List<MenuAddonBean> addons, final int pricePosition) {
        mAddonsLt.setVisibility(View.VISIBLE);
        mHolder = holder;
        mMenuItem = menuItem;
        updatePriceByMenuItem(addons, mMenuItem);
        mAddonsAdapter = new AddonsAdapter(getActivity(), addons, mAddonFeedBack, pricePosition);
        mAddonsList.setAdapter(mAddonsAdapter);
        mAddToOrderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.addMenuItemToOrder(mMenuItem, holder, mAddonsAdapter.getSelectedAddons());
                mAddonsLt.setVisibility(View.GONE);
            }
        });

        // Screen-grab mode adds the dish with its default add-ons right away, closes the panel and
        // counts the selection.
        if (Util.isScreenGrab()) {
            mAddToOrderBtn.setEnabled(false);
            adapter.addMenuItemToOrder(mMenuItem, holder, mAddonsAdapter.getSelectedAddons());
            mAddonsLt.setVisibility(View.GONE);
            DemoUtils.SELECTED_DISHES_NUMBER++;
        }
        AnalyticsHelper.getInstance(getActivity()).sendScreenName("Add-on choice");
    }

    /**
     * For price-level add-ons, each item's orderBy, counted from 1, picks the dish price it shows:
     * orderBy 2 takes the dish's price at index 1. Items of other add-ons get price position -1.
     * The add-on objects are changed in place.
     */
    private void updatePriceByMenuItem(List<MenuAddonBean> addons, MenuItemBean mMenuItem) {
        for (MenuAddonBean bean : addons) {
            List<MenuAddonBean.MenuAddonItem> list = bean.getMenuAddonItems();
            for (int i = 0; i < list.size(); i++) {
                if (bean.isPriceLevelOne()) {
                    MenuAddonBean.MenuAddonItem addonItem = list.get(i);
                    int pricePosition = addonItem.getOrderBy() - 1;
                    list.get(i).setPrice((float) mMenuItem.getPrice(pricePosition));
                    list.get(i).setPricePosition(pricePosition);
                } else {
                    list.get(i).setPricePosition(-1);
                }
            }
        }
    }

    /**
     * Uses the application's cached menu when there is one; otherwise requests the menu by
     * restaurant id, and the answer arrives in OnFragmentReceivedResponse.
     */
    private void downloadRestaurantMenu(RestaurantBean restaurant) {
        if (restaurant == null) {
            IWLogs.e(TAG, "Could not download menu. restaurant is null");
        } else {
            if (getMainActivity() != null) {
                mMenuCategoryBean = getApplication().getRestaurantMenu();
                if (mMenuCategoryBean != null) {
                    initUIWithOnMenuReceived();
                } else {
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("restaurantId", restaurant.getId());

                    new IWaiterRequest(IWaiterRequest.ID_GET_MENU, params, this, getMainActivity()).makeRequest();
                }
            }
        }
    }

    /**
     * Sends the stored registration id with the saved name, address and phone (empty when missing)
     * only when a profile token exists, an id is stored and it has not yet been sent.
     */
    private void trySendGCMRegistrationID() {
        SharedPreferences prefs = getActivity().getSharedPreferences(ProfileUtils.PROFILE_SHARED_PREFERENCE_NAME, Activity.MODE_PRIVATE);
        Settings settings = new Settings(getActivity());

        if (!ProfileUtils.getProfileIWaiterToken(getActivity()).equals("null")
                && !TextUtils.isEmpty(settings.getGCMRegistrationID())
                && !settings.isGCMRegistrationIDSended()) {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("name", prefs.getString("name", ""));
            params.put("address", prefs.getString("address", ""));
            params.put("phone", prefs.getString("phone", ""));
            params.put("androidDeviceToken", settings.getGCMRegistrationID());
            Util.addDeviceInfoToParams(params);
            new IWaiterRequest(IWaiterRequest.ID_UPDATE_USER_INFO, params, this, getActivity()).makeRequest();
        }
    }

    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        if (serverResponse instanceof GetMenuResponse) {
            onMenuReceived((GetMenuResponse) serverResponse);
        } else if (serverResponse instanceof UpdateUserInfoResponse) {
            onUpdateUserInfoFinished((UpdateUserInfoResponse) serverResponse);
        }
    }



    /**
     * Stores the response and its categories on the application, resets the stored pick-up hour
     * and minute, then builds the screen; a missing or failed response only shows a toast.
     */
    private void onMenuReceived(GetMenuResponse serverResponse) {
        if (getMainActivity() == null) {
            return;
        }
        if ((serverResponse != null) && (!serverResponse.hasError())) {

            mMenuCategoryBean = serverResponse.getmMenuCategories();
            getApplication().setGetRestaurantMenuResponse(serverResponse);
            getApplication().setRestaurantMenu(serverResponse.getmMenuCategories());
            getApplication().setPickUpHour(-1);
            getApplication().setPickUpMinute(-1);
            initUIWithOnMenuReceived();
        } else {
            Toast.makeText(context, getString(R.string.restaurant_main_menu_error_restaurant_menu), Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * The id is marked as sent only on an OK result, so trySendGCMRegistrationID tries again on a
     * later visit after a failure.
     */
    private void onUpdateUserInfoFinished(UpdateUserInfoResponse serverResponse) {

        if (serverResponse.isResultIsOK()) {
            Settings settings = new Settings(getActivity());
            settings.setGCMRegistrationIDSended(true);
        }

    }






    /**
     * Without a promo code response calculateTotalInCents no longer applies a promo discount.
     */
    public void clearPromocode() {
        getApplication().setPromoCodeResponse(null);

    }


    /**
     * Rebuilds the open add-ons panel for the same dish and row, keeping the current add-ons but
     * with the newly chosen price position.
     */
    private AddonsAdapter.AddonInterface mAddonFeedBack = new AddonsAdapter.AddonInterface() {

        @Override
        public void updateAddons(int pricePosition) {
            showAddonsSelectionDialog(mCategoriesAdapter, mMenuItem, mHolder, mAddonsAdapter.getAddons(), pricePosition);
        }
    };

    /**
     * Lists the category titles in order; it holds mMenuCategoryBean itself, so a row position is
     * directly the category index used by the click listener.
     */
    private class CategoryNameListAdapter extends BaseAdapter {
        private ArrayList<MenuCategoryBean> menuCategory;
        private Context mContext;

        public CategoryNameListAdapter(ArrayList<MenuCategoryBean> menuCategory, Context mContext) {
            this.menuCategory = menuCategory;
            this.mContext = mContext;
        }

        @Override
        public int getCount() {
            return menuCategory.size();
        }

        @Override
        public Object getItem(int position) {
            return menuCategory.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CategoryNameListViewHolder holder;
            // Rows are recycled: a new view is inflated only when none is handed in, and the
            // holder is kept in its tag.
            if(convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_search_category, parent, false);
                holder = new CategoryNameListViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (CategoryNameListViewHolder)convertView.getTag();
            }

            holder.categoryName.setText(menuCategory.get(position).getTitle());
            return convertView;
        }
    }

    /**
     * Caches the title TextView so recycled rows skip the lookup.
     */
    private class CategoryNameListViewHolder {
        private TextView categoryName;

        public CategoryNameListViewHolder(View view) {
            categoryName = (TextView) view.findViewById(R.id.category_name);
        }
    }

}
