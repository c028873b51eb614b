/*
 * Holds one process-wide application object that activities and fragments reach through
 * getInstance to share the ordering session: the restaurant list and chosen restaurant, its menu
 * with ordered quantities, order mode, pickup time, delivery contact details, payment choices,
 * promo code and many screen flags. onCreate stores the instance first, then starts crash
 * reporting and configures MobilePay, so getInstance returns null until the platform has created
 * the application. Most members are plain accessors over mutable fields with no locking. The
 * derived values are getTotalOrderSumWithFees and getDeliveryFee, which read the restaurant bean
 * and rebuild a cents subtotal from the restaurant menu through NewOrderFragment helpers.
 */
package com.jalnetro.jalnetro.other;

import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.beans.SpinnerSelected;
import com.jalnetro.jalnetro.fragment.NewOrderFragment;
import com.jalnetro.jalnetro.models.PaymentMethod;
import com.jalnetro.jalnetro.models.PromoCodeResponse;
import com.jalnetro.jalnetro.models.SpecialOffer;

import dk.danskebank.mobilepay.sdk.CaptureType;
import dk.danskebank.mobilepay.sdk.MobilePay;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashSet;

public class IWaiterApplication extends MultiDexApplication {

    private ArrayList<MenuCategoryBean> mOrderedMenu;
    /**
     * Menu whose items carry the quantities the user picked; setZeroQuantityInMenu clears them in
     * place and getDeliveryFee rebuilds its subtotal from them on every call.
     */
    private ArrayList<MenuCategoryBean> mRestaurantMenu;
    private int mPreviousFragmentId;
    private int mNextFragmentId;


    private ServerResponse mGetRestaurantMenuResponse;
    private RestaurantBean mRestaurantBean;
    private ArrayList<RestaurantBean> mRestaurantList;
    /**
     * Static holder written once in onCreate; it stays null before that, so callers running
     * earlier get null from getInstance.
     */
    private static IWaiterApplication mInstance;
    /**
     * Starts as an empty string, and the getter also turns a stored null into an empty string, so
     * readers never see null here.
     */
    private String mAdditionalInfo = "";
    private int mOrderId = 0;

    /**
     * Pickup hour and minute start at -1, outside any clock range, and keep that value until the
     * setters run.
     */
    private int mPickUpHour = -1;
    private int mPickUpMinute = -1;

    private boolean mUserPressAssapButton;
    private boolean mUserPressChooseTimeButton;
    private boolean mWantTakeaway;
    private boolean mWantDelivery;
    /**
     * Stored by callers rather than computed here; getTotalOrderSumWithFees adds the delivery fee
     * on top of it.
     */
    private double mTotalOrderSum;

    private boolean mShowMenuFromTop = false;

    private int mTable = 0;
    private String mDeliveryTelephone;
    private String mDeliveryAddress;
    private boolean mFavouritesDishesSelected = false;
    private boolean mMyOrdersDishesSelected = false;
    private boolean mNeedShowPopUp = false;
    private boolean mCurrentTimeLessOpenTime = false;
    private boolean mShowRestInfoSolo = false;
    private boolean mIsBackNeed = false;
    private boolean mNeedUpdate = false;
    private boolean mNeedForceUpdate = false;
    /**
     * The only flag here that starts as true; the other screen and update flags start as false.
     */
    private boolean mNeedMakeUpdateRequest = true;
    private boolean mPriceLvlOneSpinnedShowed;
    private boolean mNextDayOrder;
    /**
     * Public and mutable, so any caller can change this list directly without a setter.
     */
    public ArrayList<SpinnerSelected> mSpinnerSelected = new ArrayList<>();

    private boolean mNeedShowDialogMissingItem;
    private boolean mNeedShowDialogMissingAddon;
    private boolean mNeedShowOverviewScreen;
    /**
     * The two missing-item lists are created once and have no setters, so callers fill and clear
     * these same instances through the getters.
     */
    private ArrayList<MenuItemBean> mMissingOrderedItem = new ArrayList<>();
    private ArrayList<MenuAddonBean.MenuAddonItem> mMissingOrderedAddons = new ArrayList<>();
    private String mDeliveryPostcode;
    /**
     * Raw fee as set by setDeliveryFee; getDeliveryFee returns 0 instead of this value when a
     * free-delivery rule applies.
     */
    private double deliveryFee;
    private PaymentMethod method;
    private long specialOfferId;
    private String paymentMethodToken;
    private ArrayList<PaymentMethod> paymentMethods;

    public PaymentMethod getMethod() {
        return method;
    }

    public void setMethod(PaymentMethod method) {
        this.method = method;
    }

    /**
     * List of available methods, kept apart from the single method chosen through setMethod.
     */
    public ArrayList<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(ArrayList<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    /**
     * A set, so adding an id that is already present leaves one copy; getOrderedIds returns this
     * live set rather than a copy.
     */
    private HashSet<Long> mOrderedIds = new HashSet<>();

    public static IWaiterApplication getInstance() {
        return mInstance;
    }

    private String familyName = "";


    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is stored before the third-party services start, so any code reached during
        // their setup can already use getInstance.
        mInstance = this;
        initializeThirdPartyServices();
    }

    private void initializeThirdPartyServices() {
        initializeFabric();
        initializeMobilePayInstance();
    }

    /**
     * Initializes an instance of MobilePay and sets the parameters MobilePay needs:
     * - merchantId: The ID that MobilePay has assigned to the merchant
     * - captureType: The payment type
     * - timeoutSeconds: The timeout MobilePay will respect when a request for capturing a payment fails, and the user is unsure about whether the payment
     * has been reserved at MobilePay's.
     */
    private void initializeMobilePayInstance() {
        MobilePay.getInstance().init("YOUR_MOBILEPAY_MERCHANT_ID");
        MobilePay.getInstance().setCaptureType(CaptureType.RESERVE);
        // The timeout is 10 * 60 = 600 seconds, that is ten minutes.
        MobilePay.getInstance().setTimeoutSeconds(10 * 60);
    }

    /**
     * Initializes an instance of Crashlytics
     */
    private void initializeFabric() {
        Fabric.with(this, new Crashlytics());
    }

    public ServerResponse getGetRestaurantMenuResponse() {
        return mGetRestaurantMenuResponse;
    }

    public void setGetRestaurantMenuResponse(ServerResponse getRestaurantMenuResponse) {
        this.mGetRestaurantMenuResponse = getRestaurantMenuResponse;
    }



    public ArrayList<MenuCategoryBean> getOrderedMenu() {
        return mOrderedMenu;
    }

    public void setOrderedMenu(ArrayList<MenuCategoryBean> orderedMenu) {
        this.mOrderedMenu = orderedMenu;
    }



    public ArrayList<MenuCategoryBean> getRestaurantMenu() {
        return mRestaurantMenu;
    }

    public void setRestaurantMenu(ArrayList<MenuCategoryBean> restaurantMenu) {
        this.mRestaurantMenu = restaurantMenu;
    }

    /**
     * Does nothing when the menu is null or empty; otherwise calls clearOrdered on every item of
     * every category, assuming each category returns a non-null item list. It leaves mOrderedMenu
     * and mOrderedIds untouched, so callers that reset an order must clear those separately.
     */
    public void setZeroQuantityInMenu() {
        if (mRestaurantMenu != null && !mRestaurantMenu.isEmpty()) {
            for (MenuCategoryBean categoryBean : mRestaurantMenu) {
                for (MenuItemBean itemBean : categoryBean.getMenuItems()) {
                    itemBean.clearOrdered();
                }
            }
        }
    }

    /**
     * A restaurant must be set before getDeliveryFee runs, since that method reads the bean
     * without a null check.
     */
    public void setRestaurantBean(RestaurantBean rb) {
        mRestaurantBean = rb;
    }

    public RestaurantBean getRestaurantBean() {
        return mRestaurantBean;
    }

    public int getPreviousFragmentId() {
        return mPreviousFragmentId;
    }

    public void setPreviousFragmentId(int mPreviousFragmentId) {
        this.mPreviousFragmentId = mPreviousFragmentId;
    }

    public int getOrderId() {
        return mOrderId;
    }


    /**
     * Maps null to an empty string so callers can append or send the text without checking.
     */
    public String getAdditionalInfo() {
        return mAdditionalInfo == null ? "" : mAdditionalInfo;
    }

    public void setAdditionalInfo(String mAdditionalInfo) {
        this.mAdditionalInfo = mAdditionalInfo;
    }

    public int getNextFragmentId() {
        return mNextFragmentId;
    }

    public void setNextFragmentId(int mNextFragmentId) {
        this.mNextFragmentId = mNextFragmentId;
    }


    public ArrayList<RestaurantBean> getRestaurantList() {
        return mRestaurantList;
    }

    public void setRestaurantList(ArrayList<RestaurantBean> mRestaurantList) {
        this.mRestaurantList = mRestaurantList;
    }

    public boolean isShowMenuFromTop() {
        return mShowMenuFromTop;
    }

    public void setShowMenuFromTop(boolean showMenuFromTop) {
        this.mShowMenuFromTop = showMenuFromTop;
    }

    /**
     * Returns the live set, so additions and removals by callers change the shared state directly.
     */
    public HashSet<Long> getOrderedIds() {
        return mOrderedIds;
    }

    public double getTotalOrderSum() {
        return mTotalOrderSum;
    }

    public void setTotalOrderSum(double mTotalOrderSum) {
        this.mTotalOrderSum = mTotalOrderSum;
    }

    public int getPickUpHour() {
        return mPickUpHour;
    }

    public void setPickUpHour(int pickUpHour) {
        this.mPickUpHour = pickUpHour;
    }

    public int getPickUpMinute() {
        return mPickUpMinute;
    }

    public void setPickUpMinute(int pickUpMinute) {
        this.mPickUpMinute = pickUpMinute;
    }

    public boolean isWantDelivery() {
        return mWantDelivery;
    }

    /**
     * Delivery and takeaway are stored as independent booleans and nothing here keeps them
     * exclusive; only the delivery flag affects getTotalOrderSumWithFees.
     */
    public void setWantDelivery(boolean wantDelivery) {
        this.mWantDelivery = wantDelivery;
    }

    public boolean isWantTakeaway() {
        return mWantTakeaway;
    }

    public void setWantTakeaway(boolean wantTakeaway) {
        this.mWantTakeaway = wantTakeaway;
    }

    public int getTable() {
        return mTable;
    }

    /**
     * Table number defaults to 0 until a caller sets it.
     */
    public void setTable(int table) {
        this.mTable = table;
    }

    public String getDeliveryTelephone() {
        return mDeliveryTelephone;
    }

    public void setDeliveryTelephone(String deliveryTelephone) {
        this.mDeliveryTelephone = deliveryTelephone;
    }

    public String getDeliveryAddress() {
        return mDeliveryAddress;
    }

    public void setDeliveryAddress(String deliveryAddress) {
        this.mDeliveryAddress = deliveryAddress;
    }

    public String getDeliveryPostcode() {
        return mDeliveryPostcode;
    }

    public void setDeliveryPostcode(String deliveryPostcode) {
        mDeliveryPostcode = deliveryPostcode;
    }

    public boolean isFavouritesDishesSelected() {
        return mFavouritesDishesSelected;
    }

    public void setMyFavouritesDishesSelected(boolean myFavouritesDishesSelected) {
        this.mFavouritesDishesSelected = myFavouritesDishesSelected;
    }

    public boolean isMyOrdersDishesSelected() {
        return mMyOrdersDishesSelected;
    }

    public void setMyOrdersDishesSelected(boolean myOrdersDishesSelected) {
        this.mMyOrdersDishesSelected = myOrdersDishesSelected;
    }


    /**
     * For delivery adds getDeliveryFee, which may be 0, to the stored total; otherwise returns the
     * stored total alone. For example, a total of 120.0 with a fee of 25.0 gives 145.0 for
     * delivery and 120.0 otherwise. Because getDeliveryFee runs only on the delivery branch, a
     * missing restaurant bean matters only then.
     */
    public double getTotalOrderSumWithFees() {

        return isWantDelivery() ? (getDeliveryFee() + getTotalOrderSum()) : getTotalOrderSum();
    }

    /**
     * Charges the stored fee unless delivery is free, and returns 0 when it is. Delivery is free
     * when the first special offer is of type 1 and the subtotal reaches its minimum (the rule the
     * checkout shows as free delivery), or when the subtotal reaches the free-delivery threshold.
     * Requires a restaurant bean to be set, since mRestaurantBean is dereferenced unguarded.
     */
    public double getDeliveryFee() {
        // Only the first special offer in the list is considered; a null or empty list leaves no
        // offer, so only the threshold test can make delivery free.
        SpecialOffer specialOffer = (mRestaurantBean.getSpecialOffers() != null && !mRestaurantBean.getSpecialOffers().isEmpty()) ? mRestaurantBean.getSpecialOffers().get(0) : null;
        // The subtotal is rebuilt from the restaurant menu on each call rather than taken from
        // mTotalOrderSum, so it follows the quantities currently stored on the menu items.
        double subTotalSum = NewOrderFragment.calculateSubTotalSumCents(NewOrderFragment.createOrderedMenu(getRestaurantMenu()));
        // The threshold is scaled by 100 to match the cents subtotal. For example, a free-delivery
        // amount of 150 gives 15000; a subtotal of 12000 is below it, so the fee applies unless the
        // offer makes delivery free.
        if (!(specialOffer != null && specialOffer.getOfferTypeId() == 1 && subTotalSum >= specialOffer.getMinimumAmount() * 100)
                && (subTotalSum < (getRestaurantBean().getFreeDeliveryAmount() * 100))) {
            return deliveryFee;
        }
        // Reached when either free rule holds. For example, a type 1 offer with a minimum of 100
        // gives 10000 cents; a subtotal of 12000 meets it, so the fee is waived even below the
        // free-delivery threshold.
        return 0;
    }

    /**
     * Stores the full fee; whether it is charged is decided later in getDeliveryFee.
     */
    public void setDeliveryFee(double deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    public boolean isBackNeed() {
        return mIsBackNeed;
    }

    public void setIsBackNeed(boolean isBackNeed) {
        this.mIsBackNeed = isBackNeed;
    }

    public void setNextDayOrder(boolean nextDayOrder) {
        this.mNextDayOrder = nextDayOrder;
    }

    public boolean isNeedShowPopUp() {
        return mNeedShowPopUp;
    }

    public void setNeedShowPopUp(boolean needShowPopUp) {
        this.mNeedShowPopUp = needShowPopUp;
    }

    public boolean isCurrentTimeLessOpenTime() {
        return mCurrentTimeLessOpenTime;
    }

    public void setCurrentTimeLessOpenTime(boolean currentTimeLessOpenTime) {
        this.mCurrentTimeLessOpenTime = currentTimeLessOpenTime;
    }

    public boolean isShowRestInfoSolo() {
        return mShowRestInfoSolo;
    }

    public void setShowRestInfoSolo(boolean showRestInfoSolo) {
        this.mShowRestInfoSolo = showRestInfoSolo;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.mNeedUpdate = needUpdate;
    }

    public boolean isNeedForceUpdate() {
        return mNeedForceUpdate;
    }

    public void setNeedForceUpdate(boolean needForceUpdate) {
        this.mNeedForceUpdate = needForceUpdate;
    }

    public boolean isNeedMakeUpdateRequest() {
        return mNeedMakeUpdateRequest;
    }

    public void setNeedMakeUpdateRequest(boolean needMakeUpdateRequest) {
        this.mNeedMakeUpdateRequest = needMakeUpdateRequest;
    }

    public boolean isNeedShowDialogMissingItem() {
        return mNeedShowDialogMissingItem;
    }

    public void setNeedShowDialogMissingItem(boolean needShowDialogMissingItem) {
        this.mNeedShowDialogMissingItem = needShowDialogMissingItem;
    }

    public boolean isNeedShowDialogMissingAddon() {
        return mNeedShowDialogMissingAddon;
    }

    public void setNeedShowDialogMissingAddon(boolean needShowDialogMissingAddon) {
        this.mNeedShowDialogMissingAddon = needShowDialogMissingAddon;
    }

    /**
     * Returns the live list created with the field, never null.
     */
    public ArrayList<MenuItemBean> getMissingOrderedItem() {
        return mMissingOrderedItem;
    }

    public ArrayList<MenuAddonBean.MenuAddonItem> getMissingOrderedAddons() {
        return mMissingOrderedAddons;
    }

    public boolean isPriceLvlOneSpinnedShowed() {
        return mPriceLvlOneSpinnedShowed;
    }

    public void setPriceLvlOneSpinnedShowed(boolean priceLvlOneSpinnedShowed) {
        this.mPriceLvlOneSpinnedShowed = priceLvlOneSpinnedShowed;
    }

    public boolean isUserPressChooseTimeButton() {
        return mUserPressChooseTimeButton;
    }

    public void setUserPressChooseTimeButton(boolean userPressChooseTimeButton) {
        this.mUserPressChooseTimeButton = userPressChooseTimeButton;
    }

    public boolean isUserPressAssapButton() {
        return mUserPressAssapButton;
    }

    public void setUserPressAssapButton(boolean userPressAssapButton) {
        this.mUserPressAssapButton = userPressAssapButton;
    }

    public boolean isNeedShowOverviewScreen() {
        return mNeedShowOverviewScreen;
    }

    public void setNeedShowOverviewScreen(boolean needShowOverviewScreen) {
        this.mNeedShowOverviewScreen = needShowOverviewScreen;
    }

    /**
     * Last promo code response stored by a caller; it stays null until one is set.
     */
    private PromoCodeResponse promoCodeResponse;

    public PromoCodeResponse getPromoCodeResponse() {
        return promoCodeResponse;
    }

    public void setPromoCodeResponse(PromoCodeResponse promoCodeResponse) {
        this.promoCodeResponse = promoCodeResponse;
    }

    public String getPaymentMethodToken() {
        return paymentMethodToken;
    }

    public void setPaymentMethodToken(String paymentMethodToken) {
        this.paymentMethodToken = paymentMethodToken;
    }

    public long getSpecialOfferId() {
        return specialOfferId;
    }

    public void setSpecialOfferId(long specialOfferId) {
        this.specialOfferId = specialOfferId;
    }

    /**
     * Kept apart from mDeliveryPostcode; setting one of the two postcodes does not change the
     * other.
     */
    private String deliveryAreasPostCode;

    public String getDeliveryAreasPostCode() {
        return deliveryAreasPostCode;
    }

    public void setDeliveryAreasPostCode(String deliveryAreasPostCode) {
        this.deliveryAreasPostCode = deliveryAreasPostCode;
    }

    public String getFamilyName() {
        return familyName;
    }

    /**
     * Starts as an empty string, but unlike getAdditionalInfo the getter does not map a stored
     * null back to an empty string.
     */
    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }


}
