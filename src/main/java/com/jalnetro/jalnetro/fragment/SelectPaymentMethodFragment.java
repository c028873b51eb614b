/*
 * Lets the user pick a payment method for the current order, then runs the card, cash or MobilePay
 * path. onCreateView fills a picker from the application's payment methods, and the order button
 * stores the chosen method in the application before dispatching on its paidBy value. Cash and
 * MobilePay build and send a create-order request through sendNewOrderRequest. Card first asks the
 * server for a saved card, then opens either the CVV screen or the add-card screen. Server replies
 * come back through OnFragmentReceivedResponse. A successful order clears the application's order
 * state and opens the thank-you screen.
 */
package com.jalnetro.jalnetro.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.models.CreditCardOrder;
import com.jalnetro.jalnetro.models.PaymentMethod;
import com.jalnetro.jalnetro.models.PromoCode;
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
import com.jalnetro.jalnetro.response.CreateOrderResponse;
import com.jalnetro.jalnetro.response.GetCreditCardResponse;

import dk.danskebank.mobilepay.sdk.MobilePay;
import dk.danskebank.mobilepay.sdk.ResultCallback;
import dk.danskebank.mobilepay.sdk.model.FailureResult;
import dk.danskebank.mobilepay.sdk.model.Payment;
import dk.danskebank.mobilepay.sdk.model.SuccessResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectPaymentMethodFragment extends BaseFragment implements
        OnBackButtonPressedListener, OnFragmentReceivedResponseListener {

    private final static String TAG = "SelectPaymentMethodFragment";
    /**
     * Static, so every instance shares it; initPaymentMethodNames fills it on each onCreateView.
     * Keys are payment subtypes; a subtype with no entry gives null, which String.format prints as
     * "null" in the picker.
     */
    private final static HashMap<String, String> paymentMethodNames = new HashMap<String, String>();
    private TextView mTotalSum;

    // Set while the preliminary MobilePay order request is pending; its response is ignored
    private boolean isMobilePayFirstRequestSent = false;

    private TextView mTotalTv;
    private ArrayList<PaymentMethod> mPaymentMethodList;
    private NumberPicker mPaymentMethodsPicker;
    /**
     * Matched in onActivityResult to pick out the MobilePay app's result from other activity
     * results.
     */
    private static final int MOBILE_PAY_PAYMENT_REQUEST_CODE = 111;

    public static SelectPaymentMethodFragment newInstance() {
        SelectPaymentMethodFragment fragment = new SelectPaymentMethodFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SelectPaymentMethodFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_select_payment_method,
                container, false);

        Button mOrderBtn = (Button) v
                .findViewById(R.id.select_payment_method_order_btn);

        TextView title = (TextView) v
                .findViewById(R.id.select_payment_method_order_title);
        title.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        mOrderBtn.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mTotalTv = (TextView)v.findViewById(R.id.select_payment_tot_tv);
        mTotalSum = (TextView)v.findViewById(R.id.select_payment_total_sum_tv);
        mTotalTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mTotalSum.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        // Shows the order total with fees but without the selected payment method's fee. The
        // MobilePay path adds that fee on top when it sets the price.
        setTotalSum(mTotalSum, getApplication().getTotalOrderSumWithFees());

        mPaymentMethodList = getApplication().getPaymentMethods();
        // Must run before the label loop below, which reads the map.
        initPaymentMethodNames();
        if (mPaymentMethodList.size() != 0) {
            String[] mPaymentMethodsNames = new String[mPaymentMethodList
                    .size()];

            final String currency = getApplication().getRestaurantBean().getCurrency();

            for (int i = 0; i < mPaymentMethodList.size(); i++) {
                final PaymentMethod paymentMethod = mPaymentMethodList.get(i);
                // paidBy 1 (cash) shows only the name. Other methods add their fee, e.g. fee 2.5
                // and currency "kr" give "Visa (2.50 kr)". Locale.getDefault() decides the decimal
                // separator, so some locales show "2,50".
                if (paymentMethod.getPaidBy() == 1) {
                    mPaymentMethodsNames[i] = String.format(Locale.getDefault(), "%1$s", paymentMethodNames.get(paymentMethod.getSubtype()));
                } else {
                    mPaymentMethodsNames[i] = String.format(Locale.getDefault(), "%1$s (%2$.2f %3$s)", paymentMethodNames.get(paymentMethod.getSubtype()), paymentMethod.getFee(), currency);
                }

            }
            mPaymentMethodsPicker = (NumberPicker) v
                    .findViewById(R.id.select_payment_method_picker);
            // The picker's minimum stays at its default of 0, so the picker value is a direct
            // index into mPaymentMethodList, as the click handler relies on.
            mPaymentMethodsPicker.setMaxValue(mPaymentMethodsNames.length - 1);
            mPaymentMethodsPicker.setDisplayedValues(mPaymentMethodsNames);
            mPaymentMethodsPicker.setWrapSelectorWheel(false);

            mOrderBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final PaymentMethod paymentMethod = mPaymentMethodList
                            .get(mPaymentMethodsPicker.getValue());
                    getApplication().setMethod(paymentMethod);
                    // 0 is card, 1 is cash and 2 is MobilePay. Any other value starts no payment,
                    // but the method is still stored and the analytics event is still logged.
                    switch (paymentMethod.getPaidBy()) {
                        case 0:
                            payByCard();
                            break;
                        case 1:
                            payByCash();
                            break;
                        case 2:
                            payByMobilePay();
                            break;
                    }
                    AnalyticsHelper.getInstance(getMainActivity()).logEvent("Payment Screen", "Payment Type",
                            paymentMethodNames.get(paymentMethod.getSubtype()));
                }
            });
            // With two or more methods, the second entry starts selected; with one, the picker
            // stays at index 0.
            if (mPaymentMethodsNames.length > 1) {
                mPaymentMethodsPicker.setValue(1);
            }
        } else {
            // An empty method list flips isBackNeed. The first time, the flag is set and the card
            // flow starts with no method chosen here. The next time this screen is built with an
            // empty list, the flag is cleared and the user goes back to the new-order screen
            // instead of looping into the card flow.
            if(!getApplication().isBackNeed()){
                getApplication().setIsBackNeed(true);
                payByCard();
            }else{
                getApplication().setIsBackNeed(false);
                onBackButtonPressed();
            }
        }
        AnalyticsHelper.getInstance(getActivity()).sendScreenName("Payment options");

        return v;
    }

    /**
     * put overwrites existing keys, so repeated calls are harmless. getString needs the fragment
     * to be attached, which holds inside onCreateView.
     */
    private void initPaymentMethodNames() {
        paymentMethodNames.put("cash", getString(R.string.payment_method_cash));
        paymentMethodNames.put("visa", getString(R.string.payment_method_visa));
        paymentMethodNames.put("master-card", getString(R.string.payment_method_master_card));
        paymentMethodNames.put("mobile-pay", getString(R.string.payment_method_mobile_pay));
    }

    /**
     * String.format without a locale uses the device default, e.g. 12.5 becomes "kr 12.50" or "kr
     * 12,50".
     */
    private void setTotalSum(TextView totalTv, double value) {
        totalTv.setText(getApplication().getRestaurantBean().getCurrency()
                + " " + String.format("%.2f", value));
    }

    /**
     * With MobilePay installed, sends a preliminary order request and then opens the MobilePay
     * app. The real order request is sent from onActivityResult on success. Without the app, only
     * the download intent is started and no order is sent.
     */
    private void payByMobilePay() {
        final boolean isMobilePayInstalled = MobilePay.getInstance().isMobilePayInstalled(getApplication());
        MobilePay.getInstance().setReturnSeconds(1);
        if (isMobilePayInstalled) {
            Payment payment = new Payment();
            // Price is the total with fees plus the method fee, rounded half-up to two decimals,
            // e.g. 120.0 + 2.5 gives 122.50.
            payment.setProductPrice(BigDecimal.valueOf(getApplication().getTotalOrderSumWithFees() + getApplication().getMethod().getFee())
                    .setScale(2, BigDecimal.ROUND_HALF_UP));
            payment.setProductName(getString(R.string.payment_mobilepay_product_name));
            payment.setReceiptMessage(getString(R.string.payment_mobilepay_receipt_message));
            // One random id is used by both the preliminary request and the MobilePay payment, so
            // both carry the same order id.
            String orderId = UUID.randomUUID().toString();

            payment.setOrderId(orderId);

            // Set before the request is sent, so the next CreateOrderResponse is dropped in
            // OnFragmentReceivedResponse instead of completing the order.
            isMobilePayFirstRequestSent = true;
            // Carries only the order id, with empty signature and transaction id and a zero
            // amount. It must be non-null because sendNewOrderRequest reads its fields when paidBy
            // is 2.
            SuccessResult result = new SuccessResult("", orderId, "", new BigDecimal(0));
            sendNewOrderRequest(getActivity(), this, null, getApplication(),
                    getApplication().getMethod(), result);

            Intent paymentIntent = MobilePay.getInstance().createPaymentIntent(payment);
            // Call MobilePay app
            startActivityForResult(paymentIntent, MOBILE_PAY_PAYMENT_REQUEST_CODE);
        } else {
            Intent intent = MobilePay.getInstance().createDownloadMobilePayIntent(getActivity().getApplicationContext());
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // handleResult decodes the result code and intent and calls exactly one of the three
        // callbacks below.
        if (requestCode == MOBILE_PAY_PAYMENT_REQUEST_CODE) {
            MobilePay.getInstance().handleResult(resultCode, data, new ResultCallback() {
                @Override
                public void onSuccess(SuccessResult result) {
                    // Sends the order again, now with the signature and transaction id from
                    // MobilePay. Its response reaches onOrderWasCreated once the preliminary
                    // response has cleared the flag.
                    sendNewOrderRequest(getActivity(), SelectPaymentMethodFragment.this, null, getApplication(),
                            getApplication().getMethod(), result);
                }

                @Override
                public void onFailure(FailureResult result) {
                    // Only a toast is shown. The chosen method stays stored, so the user can press
                    // order again.
                    Toast.makeText(getActivity(), getString(R.string.payment_method_payment_failed)+" " + result.getErrorMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCancel() {
                    // A cancelled payment asks the user whether to retry rather than leaving
                    // silently.
                    showInterruptionDialog();
                }
            });
        }
    }

    /**
     * The dialog cannot be dismissed without a choice. Yes restarts payByMobilePay from the start,
     * with a new order id and a new preliminary request. No does nothing, leaving the user on this
     * screen.
     */
    private void showInterruptionDialog() {
        new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setMessage(R.string.mobile_pay_interruption_dialog_message)
                .setPositiveButton(R.string.mobile_pay_interruption_dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        payByMobilePay();
                    }
                }).setNegativeButton(R.string.mobile_pay_interruption_dialog_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    /**
     * Asks the server for the user's saved card. The reply arrives as a GetCreditCardResponse and
     * is handled by onCreditCardResponseReceived.
     */
    private void payByCard() {
        new IWaiterRequest(
                IWaiterRequest.ID_GET_CREDIT_CARD, null, this,
                getActivity()).makeRequest();
    }

    /**
     * No card data and no MobilePay result. For cash, paidBy is 1, so the null result is never
     * read.
     */
    private void payByCash() {
        sendNewOrderRequest(getActivity(), this, null, getApplication(),
                getApplication().getMethod(), null);
    }

    /**
     * mobilePayResult must be non-null when paymentMethod.getPaidBy() is 2, because its fields are
     * read unguarded. A null creditCardOrder leaves out the card fields. LinkedHashMap keeps the keys
     * in insertion order.
     */
    public static void sendNewOrderRequest(Context context,
                                           Fragment fragment, CreditCardOrder creditCardOrder,
                                           IWaiterApplication application, PaymentMethod paymentMethod, SuccessResult mobilePayResult) {
        // Read once and used for both the promo discount and the items JSON, so both describe the
        // same ordered items.
        ArrayList<MenuCategoryBean> mOrderedMenu = application
                .getOrderedMenu();

        Map<String, Object> params2Server = new LinkedHashMap<String, Object>();

        final RestaurantBean restaurantBean = application
                .getRestaurantBean();

        // Delivery fields are sent only for delivery orders. deliveryAmount carries the delivery
        // fee separately from amount.
        if (application.isWantDelivery()) {
            params2Server.put("deliveryAddress1",
                    application.getDeliveryAddress());
            params2Server.put("deliveryAddress2",
                    application.getDeliveryPostcode());
            params2Server.put("deliveryPhone",
                    application.getDeliveryTelephone());
            params2Server.put("deliveryAmount",
                    application.getDeliveryFee());
        }

        if (application.getPromoCodeResponse() != null) {
            PromoCode promoCode = application.getPromoCodeResponse().getPromoCode();
            if (promoCode != null) {
                params2Server.put("promoCodeId", promoCode.getId());
                // The discount is worked out from the menu total in cents, e.g. 2550 cents at 10%
                // gives 2.55; see calculatePromoCodeDiscountAmount.
                params2Server.put("promoCodeDiscountAmount", calculatePromoCodeDiscountAmount(NewOrderFragment.calculateTotalSumCents(mOrderedMenu), promoCode.getDiscountPercent()));
            }
        }

        // getTotalOrderSum, not the total with fees; the payment fee goes in paymentFee below.
        params2Server.put("amount", application.getTotalOrderSum());
        params2Server.put("table", application.getTable());
        params2Server.put("restaurantId", restaurantBean.getId());
        // orderId and type are always the fixed string "0" here.
        params2Server.put("orderId", "0");

        params2Server.put("items", getOrderAsJson(mOrderedMenu));
        params2Server.put("type", "0");
        params2Server.put("isDelivery",
                application.isWantDelivery());
        params2Server.put("isTakeaway",
                application.isWantTakeaway());

        params2Server.put("asap",
                application.isUserPressAssapButton());

        // US locale and two-digit padding give e.g. 9 and 5 as "09:05". After a completed order,
        // hour and minute are reset to -1, which formats as "-1:-1".
        params2Server.put("pickupTime",
                String.format(Locale.US, "%02d:%02d", application.getPickUpHour(), application.getPickUpMinute()));

        // Sent as typed; getStringForPOST escapes its quotes and backslashes.
        params2Server.put("customizeOrder",
                application.getAdditionalInfo());

        params2Server.put("paidBy", paymentMethod.getPaidBy());
        params2Server.put("paymentSubType", paymentMethod.getSubtype());

        params2Server.put("paymentFee", paymentMethod.getFee());
        params2Server.put("paymentTypeId", paymentMethod.getPaymentTypeId());



        // Only MobilePay adds its signature, order id and transaction id, so mobilePayResult may
        // be null for the other methods.
        if (paymentMethod.getPaidBy() == 2) {
            params2Server.put("mobilePaySignature", mobilePayResult.getSignature());
            params2Server.put("mobilePayOrderId", mobilePayResult.getOrderId());
            params2Server.put("mobilePayTransactionId", mobilePayResult.getTransactionId());
        }
        if (creditCardOrder != null) {
            params2Server.put("cvv", creditCardOrder.getCvv());
            params2Server.put("paymentMethodToken", creditCardOrder.getPaymentMethodToken());
            params2Server.put("paymentMethodNonce", creditCardOrder.getPaymentMethodNonce());
            params2Server.put("isThreeDs", creditCardOrder.isThreeDs());
        }

        // -1 means no special offer, and then the key is left out.
        if (application.getSpecialOfferId() != -1) {
            params2Server.put("specialOfferId", application.getSpecialOfferId());
        }
        // Device details are added after all order fields, so they come last in the LinkedHashMap.
        Util.addDeviceInfoToParams(params2Server);
        // The reply comes back through the fragment passed in, not necessarily this one, since the
        // method is static.
        new IWaiterRequest(IWaiterRequest.ID_CREATE_ORDER_AND_PAY_BILL,
                params2Server, fragment, context)
                .makeRequest();
    }

    /**
     * Rounds the discount to whole cents, then converts to currency units. Example: 1999 cents at
     * 15% gives 299.85, rounded to 300, returned as 3.0.
     */
    public static float calculatePromoCodeDiscountAmount(float totalSumInCents, int discount) {
        float discountAmount = Math.round(discount * totalSumInCents/ 100f);
        return discountAmount / 100f;
    }

    /**
     * Emits one JSON entry for each distinct addon combination of each ordered item. An item
     * ordered with two different addon sets gives two entries, each with its own quantity.
     */
    public static String getOrderAsJson(ArrayList<MenuCategoryBean> mOrderedMenu) {
        JSONArray res = new JSONArray();

        for (MenuCategoryBean categoryItem : mOrderedMenu) {
            for (MenuItemBean menuItem : categoryItem.getMenuItems()) {
                for (List<MenuAddonBean.MenuAddonItem> orderedAddons : menuItem.getOrderedAddonsSet()) {
                    // Quantity counts only the units with this exact addon combination.
                    int q = menuItem.getQuantityForOrderedAddons(orderedAddons);

                    try {
                        JSONObject json = new JSONObject();
                        json.put("id", menuItem.getRestaurantMenuItemId());
                        json.put("qty", q);
                        double price = menuItem.getPriceWithAddonWithoutDiscountCents(orderedAddons);
                        // Unit price with the category's percent discount taken off before
                        // conversion, e.g. 1000 cents at 20% gives 800 cents, passed to
                        // Util.centsToDouble.
                        json.put("price", Util.centsToDouble(price - categoryItem.getDiscount() * (price) / 100.0));
                        JSONArray addonsArr = new JSONArray();
                        for (MenuAddonBean.MenuAddonItem addon : orderedAddons) {
                            addonsArr.put(addon.toJSONObject());
                        }
                        json.put("addons", addonsArr);
                        res.put(json);
                    } catch (JSONException e) {
                        IWLogs.e(TAG, String.format("Could not add menu item %s to order: %s", menuItem.toString(), e.getMessage()));
                        e.printStackTrace();
                    }
                }

            }
        }

        return res.toString();
    }

    /**
     * On success, tracks the order and then clears the application's order state. On failure, the
     * state is kept so the user can retry.
     */
    private void onOrderWasCreated(CreateOrderResponse response) {
        if (response.isResultIsOK()) {

            // Must run before the reset below, because it reads the ordered menu, the flags and
            // getMethod(). Any payment that is not MobilePay is reported as "Cash", card included.
            MixpanelHelper.getInstance(getActivity()).trackConfirmOrderEvent(
                    getApplication().getOrderedMenu().size(),
                    getApplication().getTotalOrderSum(),
                    getApplication().isMyOrdersDishesSelected(),
                    getApplication().isWantDelivery() ? "Delivery" : "Takeaway",
                    getApplication().isUserPressAssapButton() ? "ASAP" : "Scheduled",
                    getApplication().getMethod().getPaidBy() == 2 ? "MobilePay" : "Cash",
                    getApplication().getRestaurantBean());

            // Resets cart, notes, delivery and pickup choices, the menu, the promo code and the
            // method, so the next order starts from defaults: ASAP on and pickup time at -1.
            getApplication().getOrderedMenu().clear();
            getApplication().getOrderedIds().clear();
            getApplication().setAdditionalInfo(null);
            getApplication().setZeroQuantityInMenu();
            getApplication().setWantDelivery(false);
            getApplication().setUserPressChooseTimeButton(false);
            getApplication().setUserPressAssapButton(true);
            getApplication().setWantTakeaway(false);
            getApplication().setPickUpHour(-1);
            getApplication().setPickUpMinute(-1);
            getApplication().setRestaurantMenu(null);
            getApplication().setGetRestaurantMenuResponse(null);
            getMainActivity().setCountDownEnabled(true);
            getApplication().setPromoCodeResponse(null);
            getApplication().setMethod(null);
            getMainActivity().selectFragment(FragmentOptions.ID_THANK_YOU_FOR_ORDER_FRAGMENT);
        } else {
            // The server's error text is shown after the CVV error prefix, and nothing is reset.
            Toast.makeText(
                    getActivity(),
                    getString(R.string.cvv_error_msg_prefix) + ": "
                            + response.getErrorString(), Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onBackButtonPressed() {
        getMainActivity().selectFragment(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
    }

    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        // Create-order replies go to onOrderWasCreated unless the MobilePay flag is set;
        // saved-card replies go to the card handler. Other response types are ignored.
        if (serverResponse instanceof CreateOrderResponse) {
            // While the flag is set, the first create-order reply is consumed and the flag is
            // cleared, so only the next reply completes the order.
            if(!isMobilePayFirstRequestSent){
                onOrderWasCreated((CreateOrderResponse) serverResponse);
            }else
                isMobilePayFirstRequestSent=false;

        } else if (serverResponse instanceof GetCreditCardResponse) {
            onCreditCardResponseReceived((GetCreditCardResponse) serverResponse);
        }
    }

    /**
     * Decides between the CVV screen and the add-card screen from the saved-card reply.
     */
    private void onCreditCardResponseReceived(GetCreditCardResponse serverResponse) {
        IWLogs.d(TAG, "onCreditCardResponseReceived() called");
        boolean wasCardSaved = false;
        // The masked number is saved to preferences whenever a card is found, even if its type
        // does not match the chosen method.
        if (serverResponse.isCardFound()) {
            ProfileUtils.saveCreditCardToPreferences(getActivity(), serverResponse.getCreditCard().getMaskedNumber());
            IWLogs.d(TAG, "Credit card = " + serverResponse.getCreditCard().getMaskedNumber());
            // The saved token is used only when the stored card's type equals the selected
            // subtype. Otherwise, or with no method selected, the flow goes on as if no card were saved.
            if (getApplication().getMethod() != null
                    && serverResponse.getCreditCard().getCardType().equals(getApplication().getMethod().getSubtype())) {
                wasCardSaved = true;
                getApplication().setPaymentMethodToken(serverResponse.getCreditCard().getToken());
            }
        }
        goToTheNextFragment(wasCardSaved);
    }

    /**
     * A saved matching card leads to CVV entry with the stored token; otherwise the user goes to
     * adding a card. Each branch logs its own analytics type.
     */
    private void goToTheNextFragment(boolean wasCardSaved) {
        if (wasCardSaved) {
            getMainActivity().selectFragment(FragmentOptions.ID_CVV);
            AnalyticsHelper.getInstance(getMainActivity()).logEvent("Credit Card Payment", "Type", "CVV");
        } else {
            getMainActivity().selectFragment(FragmentOptions.ID_ADD_CREDIT_CARD);
            AnalyticsHelper.getInstance(getMainActivity()).logEvent("Credit Card Payment", "Type", "No card");
        }
    }
}
