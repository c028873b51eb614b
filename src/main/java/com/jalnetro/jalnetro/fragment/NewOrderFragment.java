/*
 * Drives the cart preview and the checkout screen of an order. The view is built from the
 * application-wide menu: each category that has ordered items becomes a block of rows, one per
 * item-and-addon combination, and each row has plus and minus buttons that change quantities.
 * Every change recomputes the totals in cents from the category discounts, the restaurant's first
 * special offer, a stored promo code and the delivery fee. Most of the order state lives on the
 * application object (pickup time, promo response, special offer id, delivery data, total), so
 * other screens read what this one writes. In preview mode the continue button leads to choosing a
 * delivery type. In checkout mode it checks the delivery minimum, the pickup time and the profile
 * phone and name, then asks the server for payment fees and opens payment method selection.
 */
package com.jalnetro.jalnetro.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.models.Addon;
import com.jalnetro.jalnetro.models.Item;
import com.jalnetro.jalnetro.models.NewOrderInfo;
import com.jalnetro.jalnetro.models.PaymentMethod;
import com.jalnetro.jalnetro.models.PromoCode;
import com.jalnetro.jalnetro.models.PromoCodeResponse;
import com.jalnetro.jalnetro.models.SpecialOffer;
import com.jalnetro.jalnetro.network.NetworkService;
import com.jalnetro.jalnetro.other.AdapterTools;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.MixpanelHelper;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.UpdateUserInfoResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Back presses arrive through OnBackButtonPressedListener, and the reply to the user-info update
 * arrives through OnFragmentReceivedResponseListener. onCreateView never reads savedInstanceState,
 * so each time the view is created it is rebuilt entirely from the application object.
 */
public class NewOrderFragment extends BaseFragment implements OnBackButtonPressedListener, OnFragmentReceivedResponseListener {

    private static final String TAG = "NewOrderFragment";

    private TextView mPickUpTimeTv;
    private EditText mNewOrderTableET;
    private TextView mTotal;
    private TextView mOrderDate;
    private View mInflaterView;
    private TextView mAddCommentBtn;
    private TextView backToMenu;
    private LinearLayout mDeliveryTitleLl;
    private LinearLayout mDeliverySumLl;
    /**
     * Full restaurant menu taken from the application. mOrderedMenu is filtered from it and holds
     * the same category objects, not copies.
     */
    List<MenuCategoryBean> restaurantMenu;

    private TextView mDeliveryTv;
    private TextView mDeliveryPostcode;
    private TextView mDeliveryPrice;
    private Button mContinue;
    private TextView mCustomMessage;
    /**
     * Delivery fee in cents. It is read from the application in onCreateView and read again by
     * checkDeliveryPriceCent each time a delivery total is shown.
     */
    private float mDeliveryAmountCents;


    /**
     * mIsDelivery and mIsTakeAway are copied from the application partway through
     * createViewsAndAddListeners. Until then both are false, so any code earlier in onCreateView
     * must read the application flags directly, as the pickup-time shift does.
     */
    private boolean mIsDelivery;
    private boolean mIsTakeAway;
    private boolean mItemNotFoundFromReorder;

    private RestaurantBean mRestaurantBean;
    /**
     * Used only to read the current hour and minute when no pickup time has been stored yet.
     */
    private Calendar mCalendar;
    private View mTypeCollectionDivider;
    private LinearLayout mTypeCollectionLl;
    private TextView mTypeOrder;
    /**
     * Only the categories that had at least one item with quantity above zero when the view was
     * built. Quantities inside these categories change as plus and minus are pressed, but no code
     * here adds categories to or removes them from this list afterwards.
     */
    private ArrayList<MenuCategoryBean> mOrderedMenu;
    /**
     * True for the cart preview and false for checkout. It decides the continue button's text and
     * target, whether promo code input is hidden, which navigation step is highlighted, and where
     * the back button leads.
     */
    private boolean mNeedShowOverviewScreen;

    private View dividerAboveSubtotal;
    private View dividerBelowSubtotal;

    private TextView mOverviewNavigationStack;
    private TextView mTimeNavigationStack;
    private TextView mAdressNavigationStack;
    private TextView mCheckoutNavigationStack;
    private ImageView mCurrentPositionInStack;
    private ImageView mCurrentPositionTick;

    private RelativeLayout specialOfferLayout;
    private TextView specialOfferTextView;
    private TextView specialOfferType;
    private TextView specialOfferAmount;

    /**
     * Order total in cents after category discounts and, when they apply, the special offer and
     * the promo code. It does not include the delivery fee, which setTotal adds only when the
     * total is displayed.
     */
    private float mTotalSumCents;
    /**
     * The restaurant's first special offer, or null when the restaurant has none. Only this first
     * entry is ever considered.
     */
    private SpecialOffer specialOffer;
    /**
     * True only while a type 1 offer currently applies. setTotal then leaves the delivery fee out
     * of the displayed total.
     */
    private boolean specialOfferFreeDelivery;

    private TextView subtotalTextView;
    private TextView subtotalAmount;
    private LinearLayout subtotalLayout;

    private RelativeLayout promoCodeSubmitRelativeLayout;
    private RelativeLayout promoCodeDiscountRelativeLayout;
    private LinearLayout promoCodeSubmitResultLinearLayout;
    private EditText promoCodeEditText;
    private Button promoCodeSubmitButton;
    private TextView promoCodeSubmitResult;
    private TextView promoCodeTitle;
    private TextView promoCodeDiscount;
    private TextView promoCodeDiscountAmount;
    private ImageView promoCodeSubmitResultIcon;
    /**
     * Read once from the application in onCreateView. When true, the pickup field shows the ASAP
     * text instead of a clock time, although the stored pickup hour and minute are still updated.
     */
    private boolean isAsapOrder;
    /**
     * A code whose trimmed length is below this value is marked invalid locally, and no network
     * request is made.
     */
    private static final int MIN_PROMO_CODE_LENGTH = 3;

    /**
     * Menu item ids of every row built, passed to AdapterTools.showMinusAndQuantity on each plus
     * or minus press. Because it is a set, an item ordered with several addon combinations is
     * stored once.
     */
    private HashSet<Long> mOrderedIds = new HashSet<Long>();
    /**
     * Maps a category id to the header and separator views of that category's first row. The minus
     * handler uses it to hide a header once its category has no items left.
     */
    private HashMap<Long, HeaderViewsContainer> headers = new HashMap<Long, HeaderViewsContainer>();
    /**
     * mPhoneNumber and mUserName hold the values last sent by updatePhoneName. They are kept until
     * the server replies, so that onUserInfoUpdated can save the phone.
     */
    private String mPhoneNumber = "";
    private String mUserName = "";
    /**
     * Holds the promo-check and payment-fee subscriptions. It is created only at the end of
     * onCreateView, so neither request may be started before the view exists.
     */
    private CompositeSubscription subscriptions;

    /**
     * The favourites flag is cleared only after getPreviousFragment has run, because
     * getPreviousFragment reads that flag to choose the target screen.
     */
    @Override
    public void onBackButtonPressed() {

        getMainActivity().selectFragment(getPreviousFragment());
        getApplication().setMyFavouritesDishesSelected(false);
    }

    /**
     * In checkout mode, back leads to the previous checkout step: the delivery address screen for
     * delivery, or the delivery/takeaway choice otherwise. In preview mode, back leads to the list
     * the dishes came from: favourites, then my orders, then the dish menu as the fallback.
     */
    private int getPreviousFragment() {
        int previousFragmentId;
        if (!mNeedShowOverviewScreen) {
            if (mIsDelivery) {
                previousFragmentId = FragmentOptions.ID_DELIVERY_ADDRESS_FRAGMENT;
            } else {
                previousFragmentId = FragmentOptions.ID_DELIVERY_TAKEAWAY_FRAGMENT;
            }
        } else {
            // Each source flag is reset as soon as it is used, so a later visit that starts from
            // the menu does not return to a stale list.
            if (getApplication().isFavouritesDishesSelected()) {
                previousFragmentId = FragmentOptions.ID_MY_FAVOURITES_FRAGMENT;
                getApplication().setMyFavouritesDishesSelected(false);
            } else if (getApplication().isMyOrdersDishesSelected()) {
                previousFragmentId = FragmentOptions.ID_SHOW_MY_ORDERS_FRAGMENT;
                getApplication().setMyOrdersDishesSelected(false);
            } else {
                previousFragmentId = FragmentOptions.ID_SELECT_DISHES_FRAGMENT;
                AnalyticsHelper.getInstance(getMainActivity()).logEvent("Order Screen",
                                                                        "Navigation",
                                                                        "Back to Menu");
            }
        }
        return previousFragmentId;
    }

    /**
     * The arguments bundle is empty. All inputs come from the application object.
     */
    public static NewOrderFragment newInstance() {
        NewOrderFragment f = new NewOrderFragment();

        Bundle bdl = new Bundle();

        f.setArguments(bdl);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IWLogs.d(TAG, "onCreateView called");
        // The special offer id is reset to -1, which createNewOrderInfo treats as no offer.
        // setSpecialOffer sets it again only if an offer qualifies while this view is shown.
        getApplication().setSpecialOfferId(-1L);
        mDeliveryAmountCents = Util.doubleToCents((float) getApplication().getDeliveryFee());

        mInflaterView = inflater.inflate(R.layout.new_order_layout, container, false);

        mPickUpTimeTv = (TextView)mInflaterView.findViewById(R.id.new_order_pickup_time);
        mNewOrderTableET= (EditText)mInflaterView.findViewById(R.id.new_order_table_et);

        // The ASAP flag must be read before any call to setPickupTime or setShiftedPickupTime,
        // because both use it to choose the displayed text.
        isAsapOrder = IWaiterApplication.getInstance().isUserPressAssapButton();

        mRestaurantBean = getApplication().getRestaurantBean();
        // A negative stored hour or minute means no pickup time has been chosen yet. The default
        // is then the current time plus the restaurant's delta for the chosen order type. For
        // example, 14:50 with a delta of 20 gives 15:10.
        if (getApplication().getPickUpHour() < 0 || getApplication().getPickUpMinute() < 0) {
            mCalendar = Calendar.getInstance();
            setShiftedPickupTime(mCalendar.get(Calendar.HOUR_OF_DAY),
                                 mCalendar.get(Calendar.MINUTE),
                                 mRestaurantBean.getPickupTimeDelta(getApplication().isWantTakeaway(),
                                                                    getApplication().isWantDelivery()));
        } else {
            setPickupTime(isAsapOrder);
        }
        // This must be set before createViewsAndAddListeners and logAnalyticsEvent, because
        // showOrHidePromoCodeInputLayout and the analytics screen type both read it.
        mNeedShowOverviewScreen = IWaiterApplication.getInstance().isNeedShowOverviewScreen();

        logAnalyticsEvent();

        // Builds every view field used below, computes the ordered menu and totals, and sets
        // mIsDelivery and specialOfferFreeDelivery. setTypeFace and the visibility checks that
        // follow depend on those fields.
        createViewsAndAddListeners(inflater, container);
        setTypeFace(mInflaterView);

        IWLogs.d(TAG, "onCreateView() finished");
        createStackNavigationMenu();
        // The delivery fee rows are shown only for delivery orders with no free-delivery offer
        // whose category-discounted sum reaches the restaurant's minimum.
        if (mIsDelivery && !specialOfferFreeDelivery && !isTotalLessMinDeliveryAmount()) {
            setVisibilityDeliveryLl(View.VISIBLE);
        } else {
            setVisibilityDeliveryLl(View.GONE);
        }

        // Preview mode hides the collection-type row and labels the button Continue. Checkout
        // shows the row and labels the button as going to payment.
        if (mNeedShowOverviewScreen) {
            mTypeCollectionLl.setVisibility(View.GONE);
            mTypeCollectionDivider.setVisibility(View.GONE);
            mContinue.setText(R.string.new_order_continue);
        } else {
            mTypeCollectionLl.setVisibility(View.VISIBLE);
            mTypeCollectionDivider.setVisibility(View.VISIBLE);
            mContinue.setText(R.string.new_order_go_to_payment);
        }

        mCustomMessage.setText(getApplication().getAdditionalInfo());

        // The container is created after the listeners are registered. This works because those
        // listeners only fire on user input, which comes after onCreateView returns.
        subscriptions = new CompositeSubscription();

        AnalyticsHelper.getInstance(getActivity()).sendScreenName(mNeedShowOverviewScreen ? "Cart"
                                                                                          : "Checkout");
        return mInflaterView;
    }

    @Override
    public void onDestroy() {
        // Clearing the CompositeSubscription unsubscribes pending promo and fee requests, so their
        // callbacks no longer run against a destroyed fragment.
        super.onDestroy();
        clearSubscriptions();
    }

    /**
     * Records that the order screen was opened, tagged as Preview or Checkout from
     * mNeedShowOverviewScreen.
     */
    private void logAnalyticsEvent() {
        Bundle parameters = new Bundle();
        parameters.putString("Navigation", "Opened");
        parameters.putString("Order Screen type", mNeedShowOverviewScreen ? "Preview"
                                                                          : "Checkout");
        AnalyticsHelper.getInstance(getMainActivity()).logEvent("Order Screen", parameters);
    }

    private void clearSubscriptions() {
        if (subscriptions != null) {
            subscriptions.clear();
        }
    }

    /**
     * The delivery title row and the delivery sum row are always shown or hidden together.
     */
    private void setVisibilityDeliveryLl(int visibility) {
        mDeliveryTitleLl.setVisibility(visibility);
        mDeliverySumLl.setVisibility(visibility);
    }

    /**
     * Marks the current step in the navigation strip: the menu step in preview mode, the checkout
     * step otherwise. The step's position marker is hidden and its tick is shown in its place.
     */
    private void createStackNavigationMenu() {
        mOverviewNavigationStack = (TextView) mInflaterView.findViewById(R.id.stack_activities_menu);
        mTimeNavigationStack =(TextView) mInflaterView.findViewById(R.id.stack_activities_time);
        mAdressNavigationStack =(TextView) mInflaterView.findViewById(R.id.stack_activities_place);
        mCheckoutNavigationStack =(TextView) mInflaterView.findViewById(R.id.stack_activities_checkout);
        setTypefaceNavigationMenu();

        if(mNeedShowOverviewScreen) {
            mCurrentPositionInStack = (ImageView) mInflaterView.findViewById(R.id.iv_menu_navigation_stack);
            mCurrentPositionTick =(ImageView) mInflaterView.findViewById(R.id.iv_tick_menu);
        }else {
            mCurrentPositionInStack = (ImageView) mInflaterView.findViewById(R.id.iv_checkout_navigation_stack);
            mCurrentPositionTick =(ImageView) mInflaterView.findViewById(R.id.iv_tick_checkout);
        }
        mCurrentPositionInStack.setVisibility(View.INVISIBLE);
        mCurrentPositionTick.setVisibility(View.VISIBLE);


    }

    /**
     * The current step is drawn bold in green, and the other three steps use the medium font.
     */
    private void setTypefaceNavigationMenu(){
        if(mNeedShowOverviewScreen) {
            mOverviewNavigationStack.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactBold());
            mOverviewNavigationStack.setTextColor(getResources().getColor(R.color.iwaiter_green));
            mCheckoutNavigationStack.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        }else{
            mCheckoutNavigationStack.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactBold());
            mCheckoutNavigationStack.setTextColor(getResources().getColor(R.color.iwaiter_green));
            mOverviewNavigationStack.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        }
        mTimeNavigationStack .setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mAdressNavigationStack .setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
    }

    /**
     * Adds delta minutes to the given time and wraps within one day. For example, 23:50 plus 30
     * gives 1460 minutes, and 1460 % 1440 = 20, which is 00:20. For 00:10 minus 30, the result -20
     * becomes 1420, which is 23:40. The result is stored on the application, then the pickup text
     * is refreshed.
     */
    private void setShiftedPickupTime(int oldHour, int oldMinute, int delta) {
        int curTimeMin = oldHour * 60 + oldMinute + delta;
        // One day is added to a negative sum so that the modulo below yields a time within the
        // same day.
        if (curTimeMin < 0) {
            curTimeMin += 24*60;
        }
        curTimeMin = curTimeMin % (24*60);

        int newHour = curTimeMin/60;
        int newMinute = curTimeMin % 60;

        if (newHour == 24) {
            getApplication().setPickUpHour(0);
        } else {
            getApplication().setPickUpHour(newHour);
        }
        getApplication().setPickUpMinute(newMinute);

        // The displayed text still follows the ASAP flag, so an ASAP order keeps showing ASAP
        // while the shifted time is stored.
        setPickupTime(isAsapOrder);
    }

    /**
     * Shows the ASAP string when isAsap is true. Otherwise it formats the application's stored
     * pickup hour and minute through Util.getFormattedTime.
     */
    private void setPickupTime(boolean isAsap) {
        if(isAsap) {
            mPickUpTimeTv.setText(getString(R.string.new_order_asap));
        }else {
            mPickUpTimeTv.setText(Util.getFormattedTime(getApplication().getPickUpHour(), getApplication().getPickUpMinute()));
        }
    }

    /**
     * Order matters here. The ordered menu and the base total come first, because the subtotal,
     * promo and special-offer code all read them. The stored promo is applied before the special
     * offer, and setTotal runs only after both have settled mTotalSumCents and
     * specialOfferFreeDelivery.
     */
    private void createViewsAndAddListeners(LayoutInflater inflater, ViewGroup container) {
        restaurantMenu = getApplication().getRestaurantMenu();
        mOrderedMenu = createOrderedMenu(restaurantMenu);
        // This is the category-discounted sum. setPromoCode and setSpecialOffer may lower it
        // further below.
        mTotalSumCents = calculateTotalSumCents(mOrderedMenu);

        // This needs mOrderedMenu, which is why it runs after createOrderedMenu.
        initSubtotalViews();
        // The promo rows start hidden. setPromoCode further down shows them again if the
        // application already holds a response.
        initializePromoCodeUI();

        mOrderDate = (TextView) mInflaterView.findViewById(R.id.new_order_date_tv);
        mTotal = (TextView) mInflaterView.findViewById(R.id.new_order_total_sum_tv);

        // Only a Danish device locale uses its own month names. Every other locale is formatted
        // with English month names in the pattern "dd. MMM yyyy".
        if (String.valueOf(getResources().getConfiguration().locale).equals("da_DK")) {
            mOrderDate.setText(new SimpleDateFormat("dd. MMM yyyy", getResources().getConfiguration().locale).format(new Date()));
        } else {
            mOrderDate.setText(new SimpleDateFormat("dd. MMM yyyy", Locale.ENGLISH).format(new Date()));
        }

        mIsTakeAway = getApplication().isWantTakeaway();
        mIsDelivery = getApplication().isWantDelivery();

        mAddCommentBtn = (TextView) mInflaterView.findViewById(R.id.new_order_add_comment_tv);
        backToMenu = (TextView) mInflaterView.findViewById(R.id.new_order_back_to_menu_tv);

        mDeliveryTv = (TextView) mInflaterView.findViewById(R.id.new_order_delivery_title_tv);

        mDeliveryTitleLl = (LinearLayout) mInflaterView.findViewById(R.id.new_order_delivery_title_ll);
        mDeliverySumLl = (LinearLayout) mInflaterView.findViewById(R.id.new_order_delivery_sum_ll);

        mTypeCollectionDivider = mInflaterView.findViewById(R.id.surfaceView30);
        mTypeCollectionLl = (LinearLayout) mInflaterView.findViewById(R.id.new_order_type_collection_ll);

        mTypeOrder = (TextView) mInflaterView.findViewById(R.id.new_order_type_order);

        mDeliveryPostcode = (TextView) mInflaterView.findViewById(R.id.new_order_delivery_postcode_tv);
        // An empty string stands in when the application has no postcode or an empty one.
        String postcode = "";
        if (getApplication().getDeliveryPostcode() != null && !getApplication().getDeliveryPostcode().isEmpty()) {
            postcode = getApplication().getDeliveryPostcode();
        }
        mDeliveryPrice = (TextView) mInflaterView.findViewById(R.id.new_order_delivery_price_tv);
        setTypeface(mDeliveryPostcode, mDeliveryPrice);

        mDeliveryPostcode.setText(postcode);
        // Re-applies any promo response stored earlier on the application. When a promo code is
        // present, this recomputes mTotalSumCents including the special offer.
        setPromoCode(getApplication().getPromoCodeResponse());
        initSpecialOffer();
        // setTotal runs here with mIsDelivery already set, so the total and the order type label
        // reflect delivery versus collection.
        setTotal();
        // The table row is shown only when the is_table_need resource is true. Otherwise the table
        // field stays empty, and createNewOrderInfo and saveOrder both send table 0.
        if (getResources().getBoolean(R.bool.is_table_need)) {
            mInflaterView.findViewById(R.id.new_order_table_ll).setVisibility(View.VISIBLE);
        }
        setOrderNumber(mInflaterView);
        LinearLayout mMenuLayout = (LinearLayout) mInflaterView.findViewById(R.id.new_order_ll);

        // A missing-item dialog takes precedence, and the missing-addon dialog is shown only when
        // no item dialog fires. Each flag is cleared once its dialog is shown, so the dialog
        // appears only once per reorder.
        if (getApplication().isNeedShowDialogMissingItem() && !getApplication().getMissingOrderedItem().isEmpty()) {
            createMissingItemOrAddonDialog(createStringItemNotFound(getApplication().getMissingOrderedItem()));
            mItemNotFoundFromReorder = true;
            getApplication().setNeedShowDialogMissingItem(false);
        } else if (getApplication().isNeedShowDialogMissingAddon() && !getApplication().getMissingOrderedAddons().isEmpty()) {
            createMissingItemOrAddonDialog(createStringAddonNotFound(getApplication().getMissingOrderedAddons()));
            getApplication().setNeedShowDialogMissingAddon(false);
        }

        // Builds the item rows. This also fills mOrderedIds and the headers map that the minus
        // handler relies on.
        addOrderedDishes(inflater, container, mMenuLayout);

        mContinue = (Button) mInflaterView.findViewById(R.id.new_order_pay_bill_btn);

        mCustomMessage = (TextView) mInflaterView.findViewById(R.id.new_order_custom_message);
        // The comment text and the button's edit/add label follow whether the application holds
        // non-empty additional info. onResume repeats this check after the customize screen.
        if (getApplication().getAdditionalInfo() != null && !getApplication().getAdditionalInfo().equals("")) {
            mCustomMessage.setVisibility(View.VISIBLE);
            mCustomMessage.setText(getApplication().getAdditionalInfo());
            mAddCommentBtn.setText(getString(R.string.new_order_edit_comment));
        } else {
            mAddCommentBtn.setText(getString(R.string.new_order_add_comment));
        }

        // This runs last because it needs mContinue, mAddCommentBtn and backToMenu, which are all
        // looked up above.
        setListeners();
    }

    /**
     * The subtotal is the category-discounted sum, before any special offer, promo code or
     * delivery fee.
     */
    private void initSubtotalViews() {
        String currency = IWaiterApplication.getInstance().getRestaurantBean().getCurrency();
        subtotalLayout = (LinearLayout) mInflaterView.findViewById(R.id.new_order_subtotal_layout);
        subtotalTextView = (TextView) mInflaterView.findViewById(R.id.new_order_subtotal_tv);
        subtotalAmount = (TextView) mInflaterView.findViewById(R.id.new_order_subtotal_amount);
        dividerAboveSubtotal = mInflaterView.findViewById(R.id.surfaceView_above_subtotal);
        dividerBelowSubtotal = mInflaterView.findViewById(R.id.surfaceView_below_subtotal);
        subtotalAmount.setText(currency + " " + Util.priceInCentsToString(calculateSubTotalSumCents(mOrderedMenu)));
    }

    private void initializePromoCodeUI() {
        initializePromoCodeViews();
        setPromoCodeViewsTypeFace();
        setPromoCodeListeners();
        // Hides the result message and the discount row, giving a clean starting state before a
        // stored promo code is re-applied.
        removePromoCode();
    }

    private void initializePromoCodeViews() {
        promoCodeSubmitRelativeLayout = (RelativeLayout) mInflaterView.findViewById(R.id.promo_code_submit_relative_layout);
        promoCodeDiscountRelativeLayout = (RelativeLayout) mInflaterView.findViewById(R.id.promo_code_discount_relative_layout);
        promoCodeSubmitResultLinearLayout = (LinearLayout) mInflaterView.findViewById(R.id.promo_code_submit_result_linear_layout);
        promoCodeEditText = (EditText) mInflaterView.findViewById(R.id.promo_code_edit_text);
        promoCodeSubmitButton = (Button) mInflaterView.findViewById(R.id.promo_code_submit_button);
        promoCodeSubmitResult = (TextView) mInflaterView.findViewById(R.id.promo_code_submit_result_message);
        promoCodeTitle = (TextView) mInflaterView.findViewById(R.id.new_order_promo_code_title);
        promoCodeDiscount = (TextView) mInflaterView.findViewById(R.id.new_order_delivery_promo_discount);
        promoCodeDiscountAmount = (TextView) mInflaterView.findViewById(R.id.new_order_promo_code_discount_amount);
        promoCodeSubmitResultIcon = (ImageView) mInflaterView.findViewById(R.id.promo_code_result_icon);
    }

    private void setPromoCodeViewsTypeFace() {
        promoCodeEditText.setTypeface(IWaiterFonts.getMediumTypeface(getActivity()));
        promoCodeSubmitButton.setTypeface(IWaiterFonts.getMediumTypeface(getActivity()));
        promoCodeSubmitResult.setTypeface(IWaiterFonts.getMediumTypeface(getActivity()));
        promoCodeTitle.setTypeface(IWaiterFonts.getMediumTypeface(getActivity()));
        promoCodeDiscount.setTypeface(IWaiterFonts.getMediumTypeface(getActivity()));
        promoCodeDiscountAmount.setTypeface(IWaiterFonts.getMediumTypeface(getActivity()));
    }

    /**
     * Both the submit button and the keyboard's Done action call checkPromoCode. The editor
     * listener hides the keyboard for any action but reports only IME_ACTION_DONE as handled.
     */
    private void setPromoCodeListeners() {
        promoCodeSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPromoCode();
            }
        });

        promoCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Util.hideKeyboard(getContext(), v);
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkPromoCode();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Validates the code locally, then sends it together with the restaurant id. The length check
     * uses the trimmed text but the request sends the text as typed, so for example " ab " counts
     * as length 2 and is rejected. The reply is observed on the main thread, because
     * onPromoCodeSubmitted updates views.
     */
    private void checkPromoCode() {
        Util.hideKeyboard(getContext(), promoCodeEditText);
        if (promoCodeEditText.getText().toString().trim().length() >= MIN_PROMO_CODE_LENGTH) {
            subscriptions.add(NetworkService.getInstance(getApplication()).checkPromoCode(promoCodeEditText.getText().toString(),
                                    getApplication().getRestaurantBean().getId())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<PromoCodeResponse>() {
                        @Override
                        public void onCompleted() {}

                        @Override
                        public void onError(Throwable e) {}

                        @Override
                        public void onNext(PromoCodeResponse promoCodeResponse) {
                            onPromoCodeSubmitted(promoCodeResponse);
                        }
                    }));
        } else {
            setPromoCodeIsInvalid();
        }
    }

    /**
     * There are three outcomes. If the response is stored (no code held yet, or a strictly higher
     * percent), it is shown and the total is recomputed. If it is not stored but is null or
     * reports success, the input is cleared and the message hidden; for example, 5% offered while
     * 10% is held. Otherwise the code is shown as invalid.
     */
    private void onPromoCodeSubmitted(PromoCodeResponse promoCodeResponse) {
        if (savePromoCodeResponse(promoCodeResponse)) {
            setPromoCode(promoCodeResponse);
            setTotal();
        } else if (promoCodeResponse == null || promoCodeResponse.isResult()) {
            promoCodeEditText.setText("");
            promoCodeSubmitResultLinearLayout.setVisibility(View.GONE);
        } else {
            setPromoCodeIsInvalid();
        }
    }

    /**
     * Writes the response to the application only when isNeededToSavePromoCode allows it. A failed
     * response can still be stored when nothing is held yet, and setPromoCodeSubmitResult then
     * marks it invalid.
     */
    private boolean savePromoCodeResponse(PromoCodeResponse newPromoCodeResponse) {
        boolean isSaved = false;
        if (newPromoCodeResponse != null && isNeededToSavePromoCode(newPromoCodeResponse.getPromoCode())) {
            getApplication().setPromoCodeResponse(newPromoCodeResponse);
            isSaved = true;
        }
        return isSaved;
    }

    /**
     * A new code replaces the held one only when nothing is held, the held response has no code,
     * or the new percent is strictly greater. For example, with 10% held, 15% replaces it, while
     * 10% or 5% does not.
     */
    private boolean isNeededToSavePromoCode(PromoCode promoCode) {
        boolean isNeeded = false;
        if (getApplication().getPromoCodeResponse() == null) {
            isNeeded = true;
        } else if (getApplication().getPromoCodeResponse().getPromoCode() == null) {
            isNeeded = true;
        } else if (promoCode != null &&
                promoCode.getDiscountPercent() > getApplication().getPromoCodeResponse().getPromoCode().getDiscountPercent()) {
                        isNeeded = true;
        }
        return isNeeded;
    }

    /**
     * A null response changes nothing except the input visibility. Otherwise the result message is
     * updated and the discount is applied to mTotalSumCents.
     */
    private void setPromoCode(PromoCodeResponse response) {
        if (response != null) {
            setPromoCodeSubmitResult(response);
            applyPromoCodeDiscount(mTotalSumCents, response.getPromoCode());
        }
        showOrHidePromoCodeInputLayout();
    }

    /**
     * Promo input and results are hidden in preview mode. In checkout mode their visibility is
     * left as it is.
     */
    private void showOrHidePromoCodeInputLayout() {
        if (mNeedShowOverviewScreen) {
            promoCodeSubmitRelativeLayout.setVisibility(View.GONE);
            promoCodeSubmitResultLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A code is shown as accepted only when the server reports success and includes a PromoCode.
     * Success without a code counts as invalid.
     */
    private void setPromoCodeSubmitResult(PromoCodeResponse response) {
        if (response.isResult()) {
            PromoCode code = response.getPromoCode();
            if (code != null) {
                setPromoCodeIsAccepted(code.getCode());
            } else {
                setPromoCodeIsInvalid();
            }
        } else {
            setPromoCodeIsInvalid();
        }
    }

    /**
     * Clears the input and shows the accepted code name with a green message and the check icon.
     */
    private void setPromoCodeIsAccepted(String promoCodeName) {
        promoCodeEditText.setText("");
        promoCodeTitle.setText(promoCodeName);
        promoCodeSubmitResult.setText(getString(R.string.new_order_promo_code_is_accepted));
        promoCodeSubmitResult.setTextColor(getResources().getColor(R.color.iwaiter_green));
        promoCodeSubmitResultIcon.setImageDrawable(getResources().getDrawable(R.drawable.check_promo_code));
        promoCodeSubmitResultLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the input and shows the invalid message in red with the block icon. The discount row
     * is left as it was.
     */
    private void setPromoCodeIsInvalid() {
        promoCodeEditText.setText("");
        promoCodeSubmitResult.setText(getString(R.string.new_order_promo_code_is_invalid));
        promoCodeSubmitResult.setTextColor(getResources().getColor(R.color.iwaiter_closed_red));
        promoCodeSubmitResultIcon.setImageDrawable(getResources().getDrawable(R.drawable.block_promo_code));
        promoCodeSubmitResultLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides only the result message and the discount row. The stored promo response on the
     * application is left untouched.
     */
    private void removePromoCode() {
        promoCodeSubmitResultLinearLayout.setVisibility(View.GONE);
        promoCodeDiscountRelativeLayout.setVisibility(View.GONE);
    }

    /**
     * Recomputes mTotalSumCents from mOrderedMenu, applying the special offer and then the promo
     * code. The displayed discount is the promo percent of the total after the special offer. For
     * example, 2000 cents with a qualifying 10% offer gives 1800, and 20% of that shows -360,
     * leaving 1440.
     */
    private void applyPromoCodeDiscount(float totalSumInCents, PromoCode promoCode) {
        if (promoCode != null) {
            int discount = promoCode.getDiscountPercent();
            mTotalSumCents = calculateTotalInCents(mOrderedMenu, true, true);
            float discountPriceCents = calculateTotalInCents(mOrderedMenu, true, false) * discount / 100.0F;

            // The format "%d%%" shows the percent with a literal percent sign, for example 15%.
            promoCodeDiscount.setText(String.format(Locale.getDefault(), "%d%%", discount));
            promoCodeDiscountAmount.setText("-" + getApplication().getRestaurantBean().getCurrency() + " " + Util.priceInCentsToString(discountPriceCents));
            promoCodeDiscountRelativeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the first special offer of the restaurant is used. With none, every special-offer
     * effect is reset.
     */
    private void initSpecialOffer() {
        initSpecialOfferView();
        if (mRestaurantBean.getSpecialOffers() == null || mRestaurantBean.getSpecialOffers().isEmpty()) {
            specialOffer = null;
            hideSpecialOfferView();
        } else {
            specialOffer = mRestaurantBean.getSpecialOffers().get(0);
            setSpecialOfferTypeface();
            setSpecialOffer();
        }
    }

    /**
     * Besides hiding the offer row, this turns free delivery off, shows the delivery rows again
     * for delivery orders, and resets the offer id so it is not sent with the order.
     */
    private void hideSpecialOfferView() {
        setSpecialOfferLayoutVisibility(View.GONE);
        specialOfferFreeDelivery = false;
        setVisibilityDeliveryLl(mIsDelivery ? View.VISIBLE : View.GONE);
        getApplication().setSpecialOfferId(-1L);
    }

    /**
     * The minimum amount is multiplied by 100 and compared with the category-discounted sum in
     * cents; a minimum of 15 means 1500 cents. Type 2 shows a percentage discount and lowers
     * mTotalSumCents. Type 1 applies only to delivery orders and makes the delivery free. Any
     * other type, or a sum below the minimum, hides the offer.
     */
    private void setSpecialOffer() {
        if (specialOffer != null) {
            if (specialOffer.getOfferTypeId() == 2 && calculateTotalSumCents(mOrderedMenu) >= (specialOffer.getMinimumAmount() * 100)) {
                // The percent label combines the offer percent and the discount word, for example
                // "10% " followed by that string.
                String type = String.format(Locale.getDefault(), "%1$d%% %2$s", specialOffer.getDiscountPercent(), getString(R.string.my_orders_discount));
                // The shown amount is the percent of the category-discounted sum. For example, 10%
                // of 2500 cents is shown as minus 250 cents.
                String amount = String.format(Locale.getDefault(), "-%1$s %2$s",
                        getApplication().getRestaurantBean().getCurrency(),
                        Util.priceInCentsToString(calculateTotalSumCents(mOrderedMenu) * specialOffer.getDiscountPercent() / 100.0F));

                setSpecialOfferValue(getString(R.string.new_order_special_offer), type, amount, Util.priceInCentsToString(calculateSubTotalSumCents(mOrderedMenu)));
                // Recomputes the total with both the offer and any promo code, so a promo code is
                // applied on top of the offer.
                mTotalSumCents = calculateTotalInCents(mOrderedMenu, true, true);
                getApplication().setSpecialOfferId(specialOffer.getSpecialOfferId());
                specialOfferFreeDelivery = false;
            } else if (specialOffer.getOfferTypeId() == 1 && calculateTotalSumCents(mOrderedMenu) >= (specialOffer.getMinimumAmount() * 100) && mIsDelivery) {
                // The amount is shown as the currency followed by 0, standing in for the delivery
                // price in the offer row.
                String amount = String.format(Locale.getDefault(), "%1$s %2$d", getApplication().getRestaurantBean().getCurrency(), 0);
                setSpecialOfferValue(getString(R.string.new_order_delivery), getApplication().getDeliveryPostcode(), amount, Util.priceInCentsToString(mTotalSumCents));
                // The normal delivery rows are hidden, because the offer row now shows delivery
                // with price 0.
                setVisibilityDeliveryLl(View.GONE);
                getApplication().setSpecialOfferId(specialOffer.getSpecialOfferId());
                specialOfferFreeDelivery = true;
            } else {
                hideSpecialOfferView();
            }
        }
    }

    /**
     * Fills the offer row's title, type text and amount, then makes the row visible.
     */
    private void setSpecialOfferValue(String title, String specialOfferTypeValue, String specialOfferAmountValue, String subtotal) {
        specialOfferTextView.setText(title);
        specialOfferType.setText(specialOfferTypeValue);
        specialOfferAmount.setText(specialOfferAmountValue);
        setSpecialOfferLayoutVisibility(View.VISIBLE);
    }

    private void setSpecialOfferLayoutVisibility(int visibility) {
        specialOfferLayout.setVisibility(visibility);
    }

    /**
     * The subtotal row and its two dividers are always toggled together.
     */
    private void setSubtotalVisibility(int visibility) {
        subtotalLayout.setVisibility(visibility);
        dividerAboveSubtotal.setVisibility(visibility);
        dividerBelowSubtotal.setVisibility(visibility);
    }

    private void initSpecialOfferView() {
        specialOfferLayout = (RelativeLayout) mInflaterView.findViewById(R.id.new_order_special_offer);
        specialOfferTextView = (TextView) mInflaterView.findViewById(R.id.new_order_special_offer_tv);
        specialOfferType = (TextView) mInflaterView.findViewById(R.id.new_order_special_offer_type);
        specialOfferAmount = (TextView) mInflaterView.findViewById(R.id.new_order_special_offer_amount);
    }

    /**
     * Also sets the subtotal fonts. It is called only when the restaurant has a special offer.
     */
    private void setSpecialOfferTypeface() {
        Typeface typeface = IWaiterFonts.get(getActivity()).getDaxCompactMedium();
        specialOfferTextView.setTypeface(typeface);
        specialOfferType.setTypeface(typeface);
        specialOfferAmount.setTypeface(typeface);
        subtotalTextView.setTypeface(typeface);
        subtotalAmount.setTypeface(typeface);
    }


    /**
     * A delivery order that reaches the minimum shows the total plus the fee, unless free delivery
     * applies. For example, a total of 1500 cents with a 300-cent fee shows 1800. Below the
     * minimum, or for collection, the total is shown without any fee.
     */
    private void setTotal() {
        if (mIsDelivery && !isTotalLessMinDeliveryAmount()) {
            // Reloads the fee from the application so that a fee changed elsewhere is used.
            checkDeliveryPriceCent();
            setTotalPrice(specialOfferFreeDelivery ?  mTotalSumCents : (mTotalSumCents + mDeliveryAmountCents));
            setDeliveryPrice(mDeliveryPrice, mDeliveryAmountCents);
            mTypeOrder.setText(getResources().getString(R.string.my_orders_row_delivery));
        } else {
            setTotalPrice(mTotalSumCents);
            if (mIsDelivery) {
                mTypeOrder.setText(getResources().getString(R.string.my_orders_row_delivery));
            } else {
                mTypeOrder.setText(getResources().getString(R.string.delivery_takeaway_collection));
            }
        }
    }

    /**
     * The delivery row turns green when the fee is zero or less, and black otherwise.
     */
    private void setDeliveryPrice(TextView mDeliveryPrice, float deliveryPriceCent) {
        String deliveryPrice = getApplication().getRestaurantBean().getCurrency() + " " + Util.priceInCentsToString(deliveryPriceCent);
        mDeliveryPrice.setText(deliveryPrice);
        setupDeliveryColors(deliveryPriceCent <= 0);
    }

    private void setupDeliveryColors(boolean isFreeDelivery) {
        if (isFreeDelivery) {
            mDeliveryPrice.setTextColor(ContextCompat.getColor(getContext(),R.color.iwaiter_green));
            mDeliveryPostcode.setTextColor(ContextCompat.getColor(getContext(),R.color.iwaiter_green));
            mDeliveryTv.setTextColor(ContextCompat.getColor(getContext(),R.color.iwaiter_green));
        } else {
            mDeliveryPrice.setTextColor(ContextCompat.getColor(getContext(),R.color.iwaiter_black));
            mDeliveryPostcode.setTextColor(ContextCompat.getColor(getContext(),R.color.iwaiter_black));
            mDeliveryTv.setTextColor(ContextCompat.getColor(getContext(),R.color.iwaiter_black));
        }

    }

    private void setTypeface(TextView mQuntityDelivery, TextView mDeliveryPostcode, TextView mDeliveryPrice) {
        mDeliveryPostcode.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactRegular());
        mQuntityDelivery.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mDeliveryPostcode.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mDeliveryPrice.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
    }

    private void setTypeface(TextView mDeliveryPostcode, TextView mDeliveryPrice) {
        mDeliveryPostcode.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactRegular());
        mDeliveryPostcode.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mDeliveryPrice.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
    }

    /**
     * Rounds to whole cents before formatting. The subtotal row appears whenever the displayed
     * total differs from the category-discounted sum. For example, 2000 against 1800 shows it,
     * while 2000 for collection with no discounts hides it.
     */
    private void setTotalPrice(double totalPriceInCents) {
        mTotal.setText(getApplication().getRestaurantBean().getCurrency() + " " + Util.priceInCentsToString(Math.round(totalPriceInCents)));
        if(totalPriceInCents != calculateSubTotalSumCents(mOrderedMenu)) {
            setSubtotalVisibility(View.VISIBLE);
        }else{
            setSubtotalVisibility(View.GONE);
        }
    }

    /**
     * The minimum is checked against the category-discounted sum, before any special offer, promo
     * code or delivery fee. For example, a minimum of 10 becomes 1000 cents, and 950 counts as too
     * low.
     */
    private boolean isTotalLessMinDeliveryAmount() {
        float totalSumCents = calculateTotalSumCents(mOrderedMenu);
        float deliveryMinDeliveryCents = Util.doubleToCents(getApplication().getRestaurantBean().getDeliveryMinAmount());
        return totalSumCents < deliveryMinDeliveryCents;
    }

    /**
     * Shows the error title followed by the currency and the minimum as stored on the restaurant
     * bean. The OK listener is empty.
     */
    private void showErrorDeliveryDialog() {
        Util.showDialog(null, getString(R.string.dilog_min_delivery_error_title)
                       + getApplication().getRestaurantBean().getCurrency() + " "
                       + getApplication().getRestaurantBean().getDeliveryMinAmount(),
                        getActivity(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        }, getString(R.string.dialog_btn_ok_cap), null, null);
    }

    /**
     * The continue button checks its cases in this order. In screen-grab mode it opens the
     * thank-you screen directly. In preview mode it stores the total and opens the delivery-type
     * choice. A delivery order below the minimum gets the error dialog. Otherwise the payment flow
     * starts.
     */
    private void setListeners() {
        mContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Util.isScreenGrab()){
                    getMainActivity().selectFragment(FragmentOptions.ID_THANK_YOU_FOR_ORDER_FRAGMENT);
                }else if(mNeedShowOverviewScreen) {
                    // The total is rounded to whole cents before conversion, so the stored amount
                    // matches the displayed total, which is also rounded.
                    getApplication().setTotalOrderSum(Util.centsToDouble(Math.round(mTotalSumCents)));
                    getMainActivity().selectFragment(FragmentOptions.ID_DELIVERY_TAKEAWAY_FRAGMENT);
                    AnalyticsHelper.getInstance(getMainActivity()).logEvent("Order Screen",
                            "Navigation",
                            "Choose delivery type");
                } else if(mIsDelivery && isTotalLessMinDeliveryAmount()) {
                    showErrorDeliveryDialog();
                }else {
                    payOrder();
                    AnalyticsHelper.getInstance(getMainActivity()).logEvent("Order Screen",
                            "Navigation",
                            "Choose payment type");
                }
            }
        });

        // The comment button opens the customize-order screen, and onResume picks up the new
        // comment on return.
        mAddCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().selectFragment(FragmentOptions.ID_CUSTOMIZE_ORDER_FRAGMENT);
                AnalyticsHelper.getInstance(getMainActivity()).logEvent("Order Screen",
                        "Navigation",
                        "Customize order");
            }
        });

        backToMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().selectFragment(FragmentOptions.ID_SELECT_DISHES_FRAGMENT);
            }
        });
    }

    /**
     * Gathers the order for the fee request. Delivery address, postcode, phone and fee are added
     * only for delivery orders. A promo code id and discount are added only when a code is held.
     * The amount is mTotalSumCents rounded to whole cents, and items come from getItems.
     */
    private NewOrderInfo createNewOrderInfo() {
        IWaiterApplication application = getApplication();

        NewOrderInfo newOrderInfo = new NewOrderInfo();
        if (mIsDelivery) {
            newOrderInfo.setDeliveryAddress1(application.getDeliveryAddress());
            newOrderInfo.setDeliveryAddress2(application.getDeliveryPostcode());
            newOrderInfo.setDeliveryPhone(application.getDeliveryTelephone());
            newOrderInfo.setDeliveryAmount(application.getDeliveryFee());
        }
        if (application.getPromoCodeResponse() != null) {
            PromoCode promoCode = application.getPromoCodeResponse().getPromoCode();
            if (promoCode != null) {
                newOrderInfo.setPromoCodeId(promoCode.getId());
                // The promo discount amount is computed by SelectPaymentMethodFragment from the
                // category-discounted sum, not from the total after the special offer.
                newOrderInfo.setPromoCodeDiscountAmount(SelectPaymentMethodFragment.calculatePromoCodeDiscountAmount(calculateTotalSumCents(mOrderedMenu),
                                                        promoCode.getDiscountPercent()));
            }
        }

        newOrderInfo.setAmount(Util.centsToDouble(Math.round(mTotalSumCents)));
        String tableStr = mNewOrderTableET.getText().toString();
        // An empty table field is sent as 0.
        newOrderInfo.setTable(TextUtils.isEmpty(tableStr) ? 0 : Integer.parseInt(tableStr));
        newOrderInfo.setRestaurantId(application.getRestaurantBean().getId());
        newOrderInfo.setOrderId(0);
        newOrderInfo.setType(0);
        newOrderInfo.setIsDelivery(mIsDelivery);
        newOrderInfo.setIsTakeaway(mIsTakeAway);
        newOrderInfo.setItems(getItems());

        newOrderInfo.setAsap(application.isUserPressAssapButton());
        // Uses two zero-padded digits in Locale.US, so hour 9 and minute 5 give "09:05".
        newOrderInfo.setPickupTime(String.format(Locale.US, "%02d:%02d", application.getPickUpHour(), application.getPickUpMinute()));
        newOrderInfo.setCustomizeOrder(application.getAdditionalInfo());

        // An id of -1 means no offer qualified, and the field is left unset.
        if (application.getSpecialOfferId() != -1) {
            newOrderInfo.setSpecialOfferId(application.getSpecialOfferId());
        }

        return newOrderInfo;
    }

    /**
     * Creates one Item per item-and-addon combination, so the same dish with two different addon
     * sets yields two entries, each with its own quantity.
     */
    private List<Item> getItems() {
        List<Item> items = new ArrayList<>();
        for (MenuCategoryBean categoryItem : mOrderedMenu) {
            for (MenuItemBean menuItem : categoryItem.getMenuItems()) {
                for (List<MenuAddonBean.MenuAddonItem> orderedAddons : menuItem.getOrderedAddonsSet()) {
                    int q = menuItem.getQuantityForOrderedAddons(orderedAddons);
                    Item item = new Item();
                    item.setId(menuItem.getRestaurantMenuItemId());
                    item.setQty(q);
                    double price = menuItem.getPriceWithAddonWithoutDiscountCents(orderedAddons);
                    // The unit price includes the addons and has the category discount removed.
                    // For example, 1000 cents at 15% gives 1000 - 150 = 850 cents before
                    // conversion.
                    item.setPrice(Util.centsToDouble(price - ((categoryItem.getDiscount() * price) / 100.0)));
                    List<Addon> addons = new ArrayList<>();
                    for (MenuAddonBean.MenuAddonItem addonBean : orderedAddons) {
                        Addon addon = new Addon();
                        addon.setId(addonBean.getRestaurantMenuAddonItemId().intValue());
                        // Each addon's price is read at the addon's own price position.
                        addon.setPrice(addonBean.getPrice(addonBean.getPricePosition()));
                        addons.add(addon);
                    }
                    item.setAddons(addons);
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * Sends the current order to the server. On success, handleCalculatePaymentFeesResponse saves
     * the order and moves on. On error, the error's message is shown as a short toast.
     */
    private void calculatePaymentFees() {
        subscriptions.add(NetworkService.getInstance(getApplication()).calculatePaymentFees(createNewOrderInfo())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<ArrayList<PaymentMethod>>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    Toast.makeText(NewOrderFragment.this.getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onNext(ArrayList<PaymentMethod> paymentMethods) {
                                    handleCalculatePaymentFeesResponse(paymentMethods);
                                }
                            }));
    }

    /**
     * The order is saved to the application before navigation, so the payment method screen reads
     * the current menu, total and table.
     */
    private void handleCalculatePaymentFeesResponse(ArrayList<PaymentMethod> paymentMethods) {
        saveOrder();
        goToNextScreen(paymentMethods);
    }

    private void goToNextScreen(ArrayList<PaymentMethod> paymentMethods) {
        getApplication().setPaymentMethods(paymentMethods);
        getMainActivity().selectFragment(FragmentOptions.ID_SELECT_PAYMENT_METHOD);
    }

    /**
     * Copies the ordered menu, the takeaway flag, the rounded total and the table number to the
     * application. The minimum delivery check only shows a dialog; it does not stop the save.
     */
    private void saveOrder() {
        float deliveryMinAmount = Util.doubleToCents(getApplication().getRestaurantBean().getDeliveryMinAmount());
        checkDeliveryMinAmount(deliveryMinAmount);
        getApplication().setOrderedMenu(mOrderedMenu);
        getApplication().setWantTakeaway(mIsTakeAway);
        getApplication().setTotalOrderSum(Util.centsToDouble(Math.round(mTotalSumCents)));

        String tableStr = mNewOrderTableET.getText().toString();
        if (TextUtils.isEmpty(tableStr)) {
            getApplication().setTable(0);
        } else {
            getApplication().setTable(Integer.parseInt(tableStr));
        }
    }

    /**
     * The order must contain at least one item with quantity above zero, and the pickup time must
     * be valid. If the phone or name is missing, the dialog collects them but does not resume
     * payment, so the user taps continue again afterwards.
     */
    private void payOrder() {
        IWLogs.d(TAG, "onClick() called");
        if (isOrdered(mOrderedMenu)) {
            if (checkPickupTime()) {
                if (checkPhoneNumber() && checkNameUser()) {
                    calculatePaymentFees();
                } else {
                    createPhoneNameDialog();
                }
            }
        } else {
            IWLogs.d(TAG, "onClick() the order is empty");
        }
    }

    /**
     * Compares the minimum in cents with the category-discounted sum and shows a dialog for
     * delivery orders below it.
     */
    private void checkDeliveryMinAmount(float deliveryMinAmount) {
        float totalSumCent = calculateTotalSumCents(mOrderedMenu);
        if (mIsDelivery && deliveryMinAmount > totalSumCent) {
            Util.showDialog(null, getString(R.string.dilog_min_delivery_error_title)
                                + getApplication().getRestaurantBean().getCurrency() + " "
                                + Util.priceInCentsToString(deliveryMinAmount), getActivity(), null,
                                getString(R.string.dialog_btn_ok_cap), null, null);
        }
    }

    /**
     * Converts the stored pickup time to milliseconds since midnight and asks the restaurant bean
     * to validate it. When validation fails and the restaurant's minimum time is later, the pickup
     * time is moved to that minimum. Either way, a failed check returns false.
     */
    private boolean checkPickupTime() {
        int pickupTime;
        boolean isValid;
        mRestaurantBean = getApplication().getRestaurantBean();

        String errStr;
        if (!IWaiterApplication.getInstance().isCurrentTimeLessOpenTime() && getApplication().getPickUpHour() == 0) {
            // hour 0 after the opening time belongs to the next day
            pickupTime = (24 * 60 + getApplication().getPickUpMinute()) * 60 * 1000;
        } else {
            // For example, 18:30 becomes (18 * 60 + 30) * 60 * 1000 = 66,600,000 ms.
            pickupTime = (getApplication().getPickUpHour() * 60 + getApplication().getPickUpMinute()) * 60 * 1000;
        }
        errStr = mRestaurantBean.isPickTimeValid(pickupTime, mIsDelivery, mIsTakeAway, getActivity(), 300000);
        if (errStr != null) {
            int minTime = mRestaurantBean.getMinimumTime(getApplication().isWantDelivery(), getApplication().isWantTakeaway());
            // Only a pickup earlier than the minimum is moved forward. For example, a minimum of
            // 88,200,000 ms gives hour 24, stored as 0, and minute 1470 % 60 = 30, so the new time
            // is 00:30.
            if (minTime > pickupTime) {
                int minHour = minTime / 1000 / 60 / 60;
                int minMinute = minTime / 1000 / 60 % 60;
                if(minHour == 24){
                    getApplication().setPickUpHour(0);
                }else{
                    getApplication().setPickUpHour(minHour);
                }
                getApplication().setPickUpMinute(minMinute);
                setPickupTime(isAsapOrder);
            }

            // Before opening time, the dialog is skipped when the error is the minimum-time
            // message. After opening time, every error is shown.
            if (IWaiterApplication.getInstance().isCurrentTimeLessOpenTime() && !errStr.contains(getResources().getString(R.string.new_order_dialog_pickuptime_min_time_err))) {
                Util.showDialog(null, errStr, getActivity(), null, getString(R.string.dialog_btn_ok_cap), null, null);
            } else if (!IWaiterApplication.getInstance().isCurrentTimeLessOpenTime()) {
                Util.showDialog(null, errStr, getActivity(), null, getString(R.string.dialog_btn_ok_cap), null, null);
            }
            isValid = false;

        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * A profile phone equal to the literal text "null" counts as missing.
     */
    private boolean checkPhoneNumber() {
        return !(ProfileUtils.getProfilePhone(getActivity()).equals("null"));
    }

    /**
     * A profile name equal to the literal text "null" counts as missing.
     */
    private boolean checkNameUser() {
        return !(ProfileUtils.getProfileName(getActivity()).equals("null"));
    }

    /**
     * Sends the name and phone together with device info. The server's reply comes back through
     * OnFragmentReceivedResponse. The values are kept in fields so the reply handler can save the
     * phone.
     */
    private void updatePhoneName(String phone, String name) {
        mPhoneNumber = phone;
        mUserName = name;
        Context ctx = getActivity();
        Map<String, Object> paramsForUpdate = new LinkedHashMap<>();
        paramsForUpdate.put("name", name);
        paramsForUpdate.put("phone", phone);
        Util.addDeviceInfoToParams(paramsForUpdate);

        new IWaiterRequest(IWaiterRequest.ID_UPDATE_USER_INFO, paramsForUpdate, this, getActivity()).makeRequest();
        // The profile is saved locally right away, without waiting for the server, and keeps the
        // stored address, postcode and contact preference.
        ProfileUtils.saveUser(ctx, name, ProfileUtils.getProfileAddress(ctx), phone,
                ProfileUtils.getProfilePostcode(ctx),
                ProfileUtils.isDoNotWishToBeContacted(ctx));
    }

    /**
     * Builds a dialog containing only the fields that are missing from the profile: phone, name,
     * or both.
     */
    private void createPhoneNameDialog() {
        final Context ctx = getActivity();
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);

        TextView titleTv = new TextView(ctx);
        final EditText etTel = new EditText(ctx);
        final EditText etName = new EditText(ctx);

        titleTv.setText(getString(R.string.please_fill_phone_name));
        titleTv.setTypeface(IWaiterFonts.get(ctx).getDaxCompactRegular());
        titleTv.setGravity(Gravity.CENTER);
        titleTv.setPadding(0, 15, 0, 15);
        titleTv.setTextSize(20);
        titleTv.setTextColor(getResources().getColor(R.color.iwaiter_theme_color_3));

        dialogBuilder.setCustomTitle(titleTv);

        LinearLayout ll = new LinearLayout(ctx);
        ll.setPadding(25, 0, 25, 0);
        if (!checkPhoneNumber() && !checkNameUser()) {
            fillPhoneEt(ctx, etTel, ll);
            fiillNameEt(ctx, etName, ll);
        } else if (!checkPhoneNumber()) {
            fillPhoneEt(ctx, etTel, ll);
        } else if (!checkNameUser()) {
            fiillNameEt(ctx, etName, ll);
        }

        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);

        dialogBuilder.setView(ll);
        // The positive button gets a null listener here and is rewired in onShow. Because of this,
        // a tap with invalid input does not dismiss the dialog.
        dialogBuilder.setPositiveButton(getString(R.string.dialog_btn_ok_cap), null);

        final AlertDialog alert = dialogBuilder.create();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // android.R.id.button1 is the dialog's positive button, which exists only after
                // the dialog is shown.
                Button b = (Button) alert.findViewById(android.R.id.button1);
                b.setTypeface(IWaiterFonts.get(ctx).getDaxCompactMedium());
                b.setTextColor(getResources().getColor(R.color.iwaiter_theme_color_3));
                b.setTextSize(18);

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When both fields are missing, both must be valid. The && stops at the
                        // first failing check, so an invalid phone leaves the name unchecked and
                        // only the phone error appears. If none of the three branches match, the
                        // dialog simply stays open.
                        if (!checkPhoneNumber() && isTelNumberFilledCorrectly(etTel)
                                && !checkNameUser() && isNameFilledCorrectly(etName)) {
                            updatePhoneName(etTel.getText().toString(), etName.getText().toString());
                            alert.dismiss();
                        } else if (!checkPhoneNumber() && isTelNumberFilledCorrectly(etTel) && checkNameUser()) {
                            updatePhoneName(etTel.getText().toString(), ProfileUtils.getProfileName(ctx));
                            alert.dismiss();
                        } else if (!checkNameUser() && isNameFilledCorrectly(etName) && checkPhoneNumber()) {
                            updatePhoneName(ProfileUtils.getProfilePhone(ctx), etName.getText().toString());
                            alert.dismiss();
                        }
                    }
                });
            }
        });
        alert.show();
    }

    private void fiillNameEt(Context ctx, EditText etName, LinearLayout ll) {
        // Uses the person-name input type. The view is added to the dialog's layout.
        etName.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        etName.setTypeface(IWaiterFonts.get(ctx).getDaxCompactRegular());
        etName.setTextSize(24);
        etName.setHint(R.string.new_order_fragment_missing_name);
        etName.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT));
        ll.addView(etName);
    }

    private void fillPhoneEt(Context ctx, EditText etTel, LinearLayout ll) {
        etTel.setInputType(InputType.TYPE_CLASS_PHONE);
        etTel.setTypeface(IWaiterFonts.get(ctx).getDaxCompactRegular());
        etTel.setTextSize(24);
        etTel.setHint(R.string.new_order_fragment_missing_phone);
        etTel.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT));
        ll.addView(etTel);
    }

    /**
     * Accepts 4 to 15 characters inclusive. For example, "123" gets the minimum-length error and
     * 16 digits get the maximum-length error.
     */
    private boolean isTelNumberFilledCorrectly(EditText tel) {
        boolean isFilled = false;
        if (tel.getText().length() < 4) {
            tel.setError(getMainActivity().getResources().getString(R.string.new_order_fragment_enter_phone_min));
        } else if (tel.getText().length() > 15) {
            tel.setError(getMainActivity().getResources().getString(R.string.new_order_fragment_enter_phone_max));
        } else {
            isFilled = true;
        }
        return isFilled;
    }

    /**
     * Any non-empty name is accepted. An empty one gets an error message on the field.
     */
    private boolean isNameFilledCorrectly(EditText name) {
        boolean isFilled;
        if (name.getText().length() == 0) {
            name.setError(getMainActivity().getResources().getString(R.string.new_order_fragment_enter_name));
            isFilled = false;
        } else {
            isFilled = true;
        }
        return isFilled;
    }

    /**
     * The order number line is filled only when the application holds a non-zero order id.
     */
    private void setOrderNumber(View v) {
        if (getApplication().getOrderId() != 0) {
            TextView mOrderNumber = (TextView)v.findViewById(R.id.new_order_order_number_tv);
            mOrderNumber.setText(getString(R.string.new_order_order) + " #" + getApplication().getOrderId());
        }
    }

    /**
     * Adds one row per ordered item-and-addon combination, in category order, putting the category
     * header on each category's first row. Each row shows the name, the price and the addon lines,
     * the quantity, and the category discount when one exists, and gets its own plus and minus
     * handlers.
     */
    private void addOrderedDishes(final LayoutInflater inflater,
                                  final ViewGroup container,
                                  LinearLayout mMenuLayout) {
        for (final MenuCategoryBean menuCategory : mOrderedMenu) {
            boolean isHeaderPrinted = false;
            for (final MenuItemBean menuItem : menuCategory.getMenuItems()) {
                for (final List<MenuAddonBean.MenuAddonItem> orderedAddons : menuItem.getOrderedAddonsSet()) {
                    final int quantity = menuItem.getQuantityForOrderedAddons(orderedAddons);
                    // The id is recorded for every row, including rows of the same item with other
                    // addons. The set keeps it once.
                    mOrderedIds.add(menuItem.getRestaurantMenuItemId());
                    View mMenuItemLayout = inflater.inflate(R.layout.menu_category_item_layout, container, false);
                    mMenuLayout.addView(mMenuItemLayout);

                    // printHeader always returns true, so only the first row of each category
                    // carries the visible header.
                    if (!isHeaderPrinted) {
                        isHeaderPrinted = printHeader(menuCategory, mMenuItemLayout);
                    }

                    final ImageView plusBtn = (ImageView) mMenuItemLayout.findViewById(R.id.menu_item_plus_btn);
                    final ImageView minusBtn = (ImageView) mMenuItemLayout.findViewById(R.id.menu_item_minus_btn);
                    final TextView quantityTv = (TextView) mMenuItemLayout.findViewById(R.id.menu_item_quantity_tv);
                    final TextView mMenuItemName = (TextView) mMenuItemLayout.findViewById(R.id.menu_item_tv);
                    final TextView mMenuItemPrice = (TextView) mMenuItemLayout.findViewById(R.id.menu_item_price_tv);
                    final TextView mItemDiscount = (TextView) mMenuItemLayout.findViewById(R.id.menu_item_dicount_tv);
                    final TextView mItemDiscountPrice = (TextView) mMenuItemLayout.findViewById(R.id.menu_item_discount_price_tv);
                    final View mItemDiscountLt = mMenuItemLayout.findViewById(R.id.menu_item_discount_lt);
                    Typeface mDaxCompactMedium = IWaiterFonts.get(getActivity()).getDaxCompactMedium();
                    mMenuItemName.setTypeface(mDaxCompactMedium, Typeface.BOLD);
                    mItemDiscount.setTypeface(mDaxCompactMedium, Typeface.BOLD);
                    mMenuItemPrice.setTypeface(mDaxCompactMedium);
                    mItemDiscountPrice.setTypeface(mDaxCompactMedium);
                    StringBuilder nameStr = new StringBuilder(menuItem.getTitle());
                    // The headline price is the item with its addons before the category discount.
                    StringBuilder priceStr = new StringBuilder(getApplication().getRestaurantBean().getCurrency() + " "
                                             + Util.priceToString(Util.centsToDouble(menuItem.getPriceWithAddonWithoutDiscountCents(orderedAddons))));

                    for (MenuAddonBean.MenuAddonItem addon : orderedAddons) {
                        // Addons with price position -1 are prefixed with "+ ", while the others
                        // are only indented.
                        if (addon.getPricePosition() == -1) {
                            nameStr.append("\n+ ");
                        } else {
                            nameStr.append("\n   ");
                        }
                        nameStr.append(addon.getTitle());
                        priceStr.append("\n").append(getApplication().getRestaurantBean().getCurrency()).append(" ");
                        // Each addon line shows the addon's price at position -1.
                        priceStr.append(Util.priceToString(addon.getPrice(-1)));
                    }
                    mMenuItemName.setText(nameStr.toString());
                    mMenuItemPrice.setText(priceStr.toString());
                    plusBtn.setColorFilter(getResources().getColor(R.color.iwaiter_theme_color_3));
                    minusBtn.setColorFilter(getResources().getColor(R.color.iwaiter_theme_color_3));
                    minusBtn.setVisibility(View.VISIBLE);
                    quantityTv.setTypeface(mDaxCompactMedium);
                    quantityTv.setTextColor(getResources().getColor(R.color.iwaiter_theme_color_3));
                    quantityTv.setText(String.valueOf(quantity) + "x");
                    addPlusMinusBtnClickListeners(menuItem, menuCategory, plusBtn, minusBtn,
                                                  quantityTv, mMenuItemName, mMenuItemPrice, orderedAddons,
                                                  mItemDiscountLt, mItemDiscountPrice);

                    // The discount line shows the category percent and the discount amount for the
                    // whole row quantity. For example, 1200 cents times 2 at 10% gives minus 240
                    // cents.
                    if (menuCategory.getDiscount() > 0) {
                        mItemDiscountLt.setVisibility(View.VISIBLE);
                        mItemDiscount.setText(String.format("- %d%% %s", menuCategory.getDiscount(), getActivity().getString(R.string.new_order_discount)));

                        float discountPriceCents = (float) (menuItem.getPriceWithAddonWithoutDiscountCents(orderedAddons)
                                                   * quantity * menuCategory.getDiscount() / 100.0);
                        mItemDiscountPrice.setText("- " + getApplication().getRestaurantBean().getCurrency() + " " + Util.priceInCentsToString(discountPriceCents));
                    }
                }
            }

        }
    }

    /**
     * The message is the missing-item header string followed by one "- title" line per missing
     * item.
     */
    private StringBuilder createStringItemNotFound(ArrayList<MenuItemBean> missingItem) {
        StringBuilder missingMessage = new StringBuilder();
        missingMessage.append(getActivity().getString(R.string.my_orders_fragment_missing_item));
        for (int i = 0; i < missingItem.size(); i++) {
            missingMessage.append("- ").append(missingItem.get(i).getTitle()).append("\n");
        }
        return missingMessage;
    }

    /**
     * Same layout as the item message, with the missing-addon header string.
     */
    private StringBuilder createStringAddonNotFound(ArrayList<MenuAddonBean.MenuAddonItem> missingAddons) {
        StringBuilder missingMessage = new StringBuilder();
        missingMessage.append(getActivity().getString(R.string.my_orders_fragment_missing_addons));
        for (int i = 0; i < missingAddons.size(); i++) {
            missingMessage.append("- ").append(missingAddons.get(i).getTitle()).append("\n");
        }
        return missingMessage;
    }

    /**
     * Shows the message with an OK button whose listener is empty.
     */
    private void createMissingItemOrAddonDialog(StringBuilder missingMessage) {
        Util.showDialog(null, missingMessage.toString(), getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }, getActivity().getString(R.string.dialog_btn_ok_cap), null, null);
    }

    /**
     * This relies on createViewsAndAddListeners having assigned mOrderedDate, mTotal, mDeliveryTv,
     * backToMenu, mAddCommentBtn, mTypeOrder and mContinue.
     */
    private void setTypeFace(View v) {
        Typeface mDaxCompactRegular = IWaiterFonts.get(getActivity()).getDaxCompactRegular();
        Typeface mDaxCompactMedium = IWaiterFonts.get(getActivity()).getDaxCompactMedium();
        Typeface daxCompactBold = IWaiterFonts.get(getActivity()).getDaxCompactBold();
        ((TextView) v.findViewById(R.id.new_order_order_number_tv)).setTypeface(daxCompactBold);
        mOrderDate.setTypeface(daxCompactBold);
        mTotal.setTypeface(mDaxCompactMedium);
        ((TextView) v.findViewById(R.id.new_order_tot_tv)).setTypeface(mDaxCompactRegular);
        ((TextView) v.findViewById(R.id.new_order_forgot_something)).setTypeface(mDaxCompactRegular);
        ((TextView) v.findViewById(R.id.new_order_customize)).setTypeface(mDaxCompactRegular);
        mDeliveryTv.setTypeface(mDaxCompactMedium);
        mPickUpTimeTv.setTypeface(mDaxCompactMedium);
        mNewOrderTableET.setTypeface(mDaxCompactRegular);
        backToMenu.setTypeface(mDaxCompactMedium);
        mAddCommentBtn.setTypeface(mDaxCompactMedium);
        ((TextView) v.findViewById(R.id.new_order_custom_message)).setTypeface(mDaxCompactMedium);
        ((TextView) v.findViewById(R.id.new_order_type_collection_tv)).setTypeface(mDaxCompactRegular);
        ((TextView) v.findViewById(R.id.new_order_table_tv)).setTypeface(mDaxCompactRegular);
        mTypeOrder.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mContinue.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
    }

    /**
     * Styles the row's header with the category title and stores its header and separator under
     * the category id for later hiding.
     */
    private boolean printHeader(MenuCategoryBean menuCategory, View mMenuItemLayout) {
        TextView mCategoryTitle = (TextView) mMenuItemLayout.findViewById(R.id.menu_category_header_tv);
        mCategoryTitle.setTextColor(getResources().getColor(R.color.iwaiter_theme_color_3));
        mCategoryTitle.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactRegular());
        mCategoryTitle.setVisibility(View.VISIBLE);
        mCategoryTitle.setText(menuCategory.getTitle());
        View separator = mMenuItemLayout.findViewById(R.id.grey_separator);
        headers.put(menuCategory.getId(), new HeaderViewsContainer(mCategoryTitle, separator));
        return true;
    }

    /**
     * Wires one row's plus and minus buttons. Both buttons change the quantity of this
     * item-and-addon combination only, then recheck the delivery minimum, recompute all totals and
     * refresh the row's quantity and discount text.
     */
    private void addPlusMinusBtnClickListeners(final MenuItemBean menuItem, final MenuCategoryBean menuCategory,
                                               final ImageView plusBtn, final ImageView minusBtn,
                                               final TextView quantityTv, final TextView menuItemName,
                                               final TextView menuItemPrice, final List<MenuAddonBean.MenuAddonItem> orderedAddons,
                                               final View discountLt, final TextView menuItemDiscount) {
        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IWLogs.d("NewOrderFragment.mPlus", String.valueOf(menuItem.getTitle()));
                // Adds one unit of exactly this addon combination.
                menuItem.addItemWithAddon(1, orderedAddons);

                // The minimum check comes before calculateTotal, so the delivery rows are set
                // first and setTotal then shows a total with or without the fee to match.
                checkingMinDeliveryAmount();
                calculateTotal();
                plusBtn.setVisibility(View.INVISIBLE);
                AdapterTools.showMinusAndQuantity(menuItem, minusBtn, quantityTv, mOrderedIds, orderedAddons, false);
                plusBtn.setVisibility(View.VISIBLE);

                // The discount amount is rounded to whole cents. For example, 1250 cents times 3
                // at 15% gives 562.5, which rounds to 563.
                float discountPriceCents = (float) Math.round(menuItem.getPriceWithAddonWithoutDiscountCents(orderedAddons)
                                                    * menuItem.getQuantityForOrderedAddons(orderedAddons) * menuCategory.getDiscount() / 100.0);

                menuItemDiscount.setText("- " + getApplication().getRestaurantBean().getCurrency() + " " + Util.priceInCentsToString(discountPriceCents));

                AnalyticsHelper.getInstance(getMainActivity()).logEvent("Order Screen",
                        "Item",
                        menuItem.getTitle());

                MixpanelHelper.getInstance(getContext()).trackItemAddedToCartEvent(menuCategory.getTitle(), menuItem.getTitle(),
                        Util.priceInCentsToString(Math.round(menuItem.getMenuItemPriceInCents())));
            }
        });

        minusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.getInstance(getMainActivity()).logEvent("Order Screen",
                        "Item",
                        menuItem.getTitle());

                MixpanelHelper.getInstance(getContext()).trackItemRemovedFromCartEvent(menuCategory.getTitle(), menuItem.getTitle(),
                        Util.priceInCentsToString(Math.round(menuItem.getMenuItemPriceInCents())));

                IWLogs.d("NewOrderFragment.mMinus", String.valueOf(menuItem.getTitle()));

                // Removes one unit of this addon combination. When the quantity reaches zero, the
                // row's views are hidden below.
                menuItem.decreaseItemQuantity(orderedAddons);
                minusBtn.setVisibility(View.GONE);
                AdapterTools.showMinusAndQuantity(menuItem, minusBtn, quantityTv, mOrderedIds, orderedAddons, false);

                checkingMinDeliveryAmount();
                calculateTotal();

                double discountPriceCents = (double) Math.round(menuItem.getPriceWithAddonWithoutDiscountCents(orderedAddons)
                                                                * menuItem.getQuantityForOrderedAddons(orderedAddons) * menuCategory.getDiscount() / 100.0);

                menuItemDiscount.setText("- " + getApplication().getRestaurantBean().getCurrency() + " " + Util.priceInCentsToString(discountPriceCents));

                // A row whose combination reaches zero is hidden rather than removed from the
                // layout, so its listeners stay attached to hidden views.
                if (menuItem.getQuantityForOrderedAddons(orderedAddons) == 0) {
                    menuItemPrice.setVisibility(View.GONE);
                    menuItemName.setVisibility(View.GONE);
                    minusBtn.setVisibility(View.GONE);
                    plusBtn.setVisibility(View.GONE);
                    quantityTv.setVisibility(View.GONE);
                    discountLt.setVisibility(View.GONE);

                    boolean backToMenu = true;
                    // These loop variables shadow the captured menuCategory and menuItem. Inside
                    // the loop, they refer to every category and item of the ordered menu.
                    for (MenuCategoryBean menuCategory : mOrderedMenu) {
                        boolean eraseHeader = true;
                        for (MenuItemBean menuItem : menuCategory.getMenuItems()) {
                            if (menuItem.getQuantity() > 0) {
                                eraseHeader = false;
                                backToMenu = false;
                                break;
                            }
                        }
                        // A category header and separator are hidden once no item in that category
                        // has a quantity above zero.
                        if (eraseHeader) {
                            HeaderViewsContainer viewsContainer = headers.get(menuCategory.getId());
                            viewsContainer.mHeader.setVisibility(View.GONE);
                            viewsContainer.mSeparator.setVisibility(View.GONE);
                        }
                    }
                    // When the whole order is empty, the promo response and comment are cleared,
                    // the continue button is hidden and the application's ordered ids are emptied.
                    // The dialog's button returns to the dish menu and turns delivery off.
                    if (backToMenu) {
                        getApplication().setPromoCodeResponse(null);
                        removePromoCode();
                        getApplication().setAdditionalInfo(null);
                        Util.showDialog(getString(R.string.new_order_no_order_title),
                                        getString(R.string.new_order_no_order_msg),
                                        getActivity(),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                getMainActivity().selectFragment(FragmentOptions.ID_SELECT_DISHES_FRAGMENT);
                                                getApplication().setWantDelivery(false);

                                            }
                                        }, getString(R.string.new_order_back_to_menu), null, null);

                        mContinue.setVisibility(View.GONE);
                        getApplication().getOrderedIds().clear();
                    }
                }
            }
        });
    }

    /**
     * Applies only to delivery orders. It shows the minimum error dialog on every press while the
     * order is below the minimum, and toggles the delivery rows to match.
     */
    private void checkingMinDeliveryAmount() {
        if (mIsDelivery) {
            if (isTotalLessMinDeliveryAmount()) {
                showErrorDeliveryDialog();
                setVisibilityDeliveryLl(View.GONE);
            } else {
                setVisibilityDeliveryLl(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        // Refreshes the comment text and the edit/add label, because the comment may have changed
        // on the customize screen.
        if (getApplication().getAdditionalInfo() != null && !getApplication().getAdditionalInfo().equals("")) {
            mCustomMessage.setText(getApplication().getAdditionalInfo());
            mAddCommentBtn.setText(getString(R.string.new_order_edit_comment));
        } else {
            mAddCommentBtn.setText(getString(R.string.new_order_add_comment));
        }
        super.onResume();
    }

    /**
     * The labeled break ends both loops at the first item with quantity above zero. An empty list
     * returns false.
     */
    private boolean isOrdered(ArrayList<MenuCategoryBean> mOrderedMenu) {
        boolean result = false;
        menuCategories:
        for (MenuCategoryBean menuCategoryItem : mOrderedMenu) {
            for (MenuItemBean menuItem : menuCategoryItem.getMenuItems()) {
                if (menuItem.getQuantity() > 0) {
                    result = true;
                    break menuCategories;
                }
            }
        }
        return result;
    }

    /**
     * Sums each ordered item's getTotalPriceCents with its category discount. There is no special
     * offer, promo code or delivery fee here. This is public and static, so it also serves callers
     * outside this fragment.
     */
    public static float calculateTotalSumCents(ArrayList<MenuCategoryBean> mOrderedMenu) {
        float totalSumCents = 0;
        for (MenuCategoryBean menuCategoryBean : mOrderedMenu) {
            for (MenuItemBean menuItem : menuCategoryBean.getMenuItems()) {
                if (menuItem.isOrdered()) {
                    totalSumCents += menuItem.getTotalPriceCents(menuCategoryBean.getDiscount());
                }
            }
        }
        return totalSumCents;
    }

    /**
     * Computes the same sum as calculateTotalSumCents. setTotalPrice compares the displayed total
     * against it to decide whether the subtotal row is shown.
     */
    public static float calculateSubTotalSumCents(ArrayList<MenuCategoryBean> mOrderedMenu) {
        float totalSumCents = 0;
        for (MenuCategoryBean menuCategoryBean : mOrderedMenu) {
            for (MenuItemBean menuItem : menuCategoryBean.getMenuItems()) {
                if (menuItem.isOrdered()) {
                    totalSumCents += menuItem.getTotalPriceCents(menuCategoryBean.getDiscount());
                }
            }
        }
        return totalSumCents;
    }

    /**
     * The discount is rounded to whole cents before subtraction. For example, 1799 cents at 15%
     * gives 269.85, which rounds to 270 and leaves 1529. A null code returns the sum unchanged.
     */
    public static float calculateTotalSumCentsWithPromoCodeDiscount(float totalSumCents, PromoCode promoCode) {
        return promoCode != null ? totalSumCents - Math.round(promoCode.getDiscountPercent() * totalSumCents / 100.0F) : totalSumCents;
    }

    /**
     * The discount is taken from the category-discounted sum of mOrderedMenu, not from the first
     * argument, then subtracted from that argument after rounding.
     */
    public float calculateTotalSumCentsWithSpecialOfferDiscount(float totalSumCents, int speicalOfferDiscount) {
        return totalSumCents - Math.round(calculateTotalSumCents(mOrderedMenu) * speicalOfferDiscount / 100.0F);
    }

    /**
     * Starts from the category-discounted sum. It applies the first special offer (type 2 only, at
     * or above the minimum) when asked, and then the held promo code when asked. For example, 2000
     * cents with a 10% offer gives 1800, then a 20% promo gives 1440. A null menu returns 0.
     */
    private float calculateTotalInCents(ArrayList<MenuCategoryBean> orderedMenu,
                                        boolean isNeedIncludeSpecialOffer,
                                        boolean isNeedIncludePromocode) {
        float total = 0;

        if (orderedMenu != null) {
            total = NewOrderFragment.calculateTotalSumCents(orderedMenu);
            ArrayList<SpecialOffer> specialOfferArray = getApplication().getRestaurantBean().getSpecialOffers();
            SpecialOffer specialOffer = null;
            if (specialOfferArray != null && !specialOfferArray.isEmpty()) {
                specialOffer = specialOfferArray.get(0);
            }
            if (isNeedIncludeSpecialOffer && specialOffer != null && specialOffer.getOfferTypeId() == 2 &&
                total >= (specialOffer.getMinimumAmount() * 100)) {
                total = calculateTotalSumCentsWithSpecialOfferDiscount(total, specialOffer.getDiscountPercent());
            }

            if (isNeedIncludePromocode && getApplication().getPromoCodeResponse() != null) {
                PromoCode code = getApplication().getPromoCodeResponse().getPromoCode();
                if (code != null) {
                    total = calculateTotalSumCentsWithPromoCodeDiscount(total, code);
                }
            }
        }


        return total;
    }

    /**
     * Keeps, in menu order, each category that has at least one item with quantity above zero. The
     * break stops after the first such item, so a category is added once.
     */
    public static ArrayList<MenuCategoryBean> createOrderedMenu(List<MenuCategoryBean> mRestaurantMenu) {
        ArrayList<MenuCategoryBean> mOrderedMenu = new ArrayList<>();
        for (MenuCategoryBean menuCategory : mRestaurantMenu) {
            for (MenuItemBean menuItem : menuCategory.getMenuItems()) {
                if (menuItem.getQuantity() > 0) {
                    mOrderedMenu.add(menuCategory);
                    break;
                }
            }
        }
        return mOrderedMenu;
    }

    /**
     * Called after every quantity change. It resets the total to the category-discounted sum and
     * applies any promo code, then stores the rounded total on the application. Only after that
     * does setSpecialOffer run, which may lower mTotalSumCents again before setTotal and the
     * subtotal refresh.
     */
    public void calculateTotal() {
        mTotalSumCents = calculateTotalSumCents(mOrderedMenu);
        PromoCodeResponse response = getApplication().getPromoCodeResponse();
        if (response != null && response.getPromoCode() != null) {
            applyPromoCodeDiscount(mTotalSumCents, response.getPromoCode());
        }
        getApplication().setTotalOrderSum(Util.centsToDouble(Math.round(mTotalSumCents)));
        setSpecialOffer();
        setTotal();
        updateSubtotalPrice();
    }

    private void updateSubtotalPrice() {
        String currency = "";
        // Falls back to an empty currency when the application or restaurant bean is missing.
        if (getApplication() != null && getApplication().getRestaurantBean() != null) {
            currency = getApplication().getRestaurantBean().getCurrency();
        }
        subtotalAmount.setText(currency + " " + Util.priceInCentsToString(calculateSubTotalSumCents(mOrderedMenu)));
    }

    private void checkDeliveryPriceCent() {
        // The fee is held as a double on the application, and is narrowed to float and converted
        // to cents here.
        mDeliveryAmountCents = Util.doubleToCents((float) getApplication().getDeliveryFee());
    }

    /**
     * Only UpdateUserInfoResponse is handled. Any other response type is ignored.
     */
    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        if (serverResponse instanceof UpdateUserInfoResponse) {
            onUserInfoUpdated((UpdateUserInfoResponse)serverResponse);
        }
    }

    /**
     * On success the phone kept from updatePhoneName is saved to the profile again. On failure an
     * error dialog is shown, and the locally saved values stay as they were.
     */
    private void onUserInfoUpdated(UpdateUserInfoResponse response) {
        if (response.isResultIsOK()) {
            ProfileUtils.saveProfilePhone(getActivity(), mPhoneNumber);
        } else {
            Util.showDialog(getString(R.string.my_profile_dialog_title),
                            getString(R.string.my_profile_dialog_updating_info_error),
                            getActivity(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }, getString(R.string.dialog_btn_ok_cap), null, null,
                            101);
        }
    }

    /**
     * Holds one category's header text and separator, so the minus handler can hide both once the
     * category is empty.
     */
    private class HeaderViewsContainer {
        private TextView mHeader;
        private View mSeparator;
        private HeaderViewsContainer(TextView header, View separator) {
            mHeader = header;
            mSeparator = separator;
        }
    }
}
