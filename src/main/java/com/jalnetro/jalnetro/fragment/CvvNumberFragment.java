/*
 * Collects the card's three-digit CVV and turns it into a card-paid order. Continue or the
 * keyboard's Done calls onContinueClicked, which checks the code and fetches a Braintree client
 * token through NetworkService. On arrival, a BraintreeFragment tokenizes the CVV, and
 * onPaymentMethodNonceCreated sends a CreditCardOrder through SelectPaymentMethodFragment. The
 * server reply reaches OnFragmentReceivedResponse and then onOrderWasCreated. Success resets the
 * ordering state and opens the thank-you screen; the 3-D Secure error code runs ThreeDSecure
 * verification and resends the order with is3ds true. onDestroy detaches the listener and cancels
 * the token request.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.ThreeDSecure;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.models.BraintreeClientToken;
import com.jalnetro.jalnetro.models.CreditCardOrder;
import com.jalnetro.jalnetro.models.PaymentMethod;
import com.jalnetro.jalnetro.network.NetworkService;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.MixpanelHelper;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.CreateOrderResponse;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * This fragment is used to input CVV code of the credit card. For the API it is required
 * to have a nonce key, CVV code of the card, and credit card token.
 * Also it is used to make the 3DS verification.
 *
 */
public class CvvNumberFragment extends BaseFragment implements OnBackButtonPressedListener,
        OnFragmentReceivedResponseListener, PaymentMethodNonceCreatedListener, BraintreeErrorListener {

    /**
     * Declared as TextView, although the view is cast to Button when it is looked up.
     */
    private TextView mContinueBtn;
    private EditText mCvvNumEt;
    private BraintreeFragment braintreeFragment;
    private String clientToken;
    // The code the payment was started with: the field is cleared when the screen pauses and
    // resumes, as it does around the 3-D Secure screen.
    private String mCvv;
    private Subscription mClientTokenSubscription;
    private final static String TAG = "CvvNumberFragment";

    /**
     * Server error code that sends onOrderWasCreated into the 3-D Secure branch instead of showing
     * an error toast.
     */
    private static final int OYPayment3DSRequired = 4010;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cvv_code_fragment_layout, container, false);

        TextView cardNumber = (TextView) rootView.findViewById(R.id.cvv_card_number);

        // A stored value equal to the literal text "null" is treated as no card, and an error is
        // shown and logged instead.
        String cardNumberFromPrefs = ProfileUtils.getProfileIWaiterCCNumber(getActivity());
        if (!cardNumberFromPrefs.equals("null")) {
            // Only the last four characters are shown. Example: "1234567812345678" becomes "****
            // **** **** 5678".
            cardNumber.setText("**** **** **** " + cardNumberFromPrefs.substring(cardNumberFromPrefs.length() - 4, cardNumberFromPrefs.length()));
        } else {
            cardNumber.setText(getString(R.string.cvv_cant_get_card));
            IWLogs.e(TAG, "Can't get the card number");
        }

        mContinueBtn = (Button) rootView.findViewById(R.id.cvv_num_continue_btn);
        mCvvNumEt = (EditText) rootView.findViewById(R.id.cvv_num_et1);

        mCvvNumEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action submits; other actions return false so the editor keeps its
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onContinueClicked();
                    handled = true;
                }
                return handled;
            }
        });

        mCvvNumEt.setTypeface(Typeface.MONOSPACE);
        seTypeFace(rootView);
        mContinueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onContinueClicked();
            }
        });

        AnalyticsHelper.getInstance(getActivity()).sendScreenName("Card payment");
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        // The field is emptied on every resume, so a code is never prefilled, and the soft
        // keyboard is forced open for typing.
        mCvvNumEt.setText("");
        mCvvNumEt.requestFocus();
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mCvvNumEt.getText().clear();
        Util.hideKeyboard(getActivity(), mCvvNumEt);
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    private void onContinueClicked() {
        Util.hideKeyboard(getActivity(), mCvvNumEt);

        PaymentMethod paymentMethod = getApplication().getMethod();

        // Only the length is checked. Example: "12" gives the enter-CVV toast; "123" with no
        // payment method selected gives the card-type error toast.
        if (getCvv().length() == 3 && paymentMethod != null) {
            // The code is copied into mCvv before the network call because onPause clears the
            // field while the payment continues.
            mCvv = getCvv();
            getBraintreeClientToken();
        } else if (getCvv().length() != 3) {
            Toast.makeText(getActivity(), getString(R.string.cvv_enter_cvv), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.add_credit_card_screen_cc_type_error_message), Toast.LENGTH_LONG).show();
        }
    }

    private void tokenize() {
        // Only the CVV is tokenized, and client-side validation is switched off. The stored
        // payment-method token is sent separately inside CreditCardOrder.
        Card.tokenize(braintreeFragment, new CardBuilder()
                .cvv(mCvv)
                .validate(false));
    }

    public static CvvNumberFragment newInstance() {
        CvvNumberFragment f = new CvvNumberFragment();

        Bundle bdl = new Bundle();

        f.setArguments(bdl);

        return f;
    }

    private void seTypeFace(View v) {
        TextView mTypeInTv = (TextView) v.findViewById(R.id.cvv_type_in_text);
        Typeface mDaxCompactRegular = IWaiterFonts.get(getActivity()).getDaxCompactRegular();
        mTypeInTv.setTypeface(mDaxCompactRegular);
        TextView mCardNumberTv = (TextView) v.findViewById(R.id.cvv_card_number);
        mCardNumberTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mContinueBtn.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        TextView mTypeBackCardTV = (TextView) v.findViewById(R.id.cvv_back_of_the_card);
        mTypeBackCardTV.setTypeface(mDaxCompactRegular);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is detached and the token request dropped, so their callbacks cannot reach
        // this fragment after it is destroyed.
        removeBraintreeListeners();
        // Null when Continue was never pressed, because the subscription is created only in
        // getBraintreeClientToken.
        if (mClientTokenSubscription != null) {
            mClientTokenSubscription.unsubscribe();
        }
    }

    @Override
    public void onBackButtonPressed() {
        IWLogs.e(TAG, "onBackButtonPressed()");
        // Back returns to payment-method selection, discarding nothing stored in the application.
        getMainActivity().selectFragment(FragmentOptions.ID_SELECT_PAYMENT_METHOD);
    }


    private void onOrderWasCreated(CreateOrderResponse response) {
        // On success, a Mixpanel event is tracked with the cart size, total and delivery or
        // takeaway mode, and then all ordering state is reset.
        if (response.isResultIsOK()) {
            MixpanelHelper.getInstance(getActivity()).trackConfirmOrderEvent(
                    getApplication().getOrderedMenu().size(),
                    getApplication().getTotalOrderSum(),
                    getApplication().isMyOrdersDishesSelected(),
                    getApplication().isWantDelivery() ? "Delivery" : "Takeaway",
                    getApplication().isUserPressAssapButton() ? "ASAP" : "Scheduled",
                    "CC",
                    getApplication().getRestaurantBean()
            );

            // The cart, note, delivery choice, menu, payment method and token are cleared, and
            // timing goes back to ASAP with pickup hour and minute set to -1. The countdown is
            // enabled before the thank-you screen opens.
            getApplication().getOrderedMenu().clear();
            getApplication().getOrderedIds().clear();
            getApplication().setAdditionalInfo(null);
            getApplication().setZeroQuantityInMenu();
            getApplication().setWantDelivery(false);
            // Set ASAP time by default:
            getApplication().setUserPressChooseTimeButton(false);
            getApplication().setUserPressAssapButton(true);
            getApplication().setWantTakeaway(false);
            getApplication().setPickUpHour(-1);
            getApplication().setPickUpMinute(-1);
            getApplication().setRestaurantMenu(null);
            getApplication().setGetRestaurantMenuResponse(null);
            // Unselect payment method:
            getApplication().setMethod(null);
            getApplication().setPaymentMethodToken(null);
            getMainActivity().setCountDownEnabled(true);
            getMainActivity().selectFragment(FragmentOptions.ID_THANK_YOU_FOR_ORDER_FRAGMENT);
        } else {
            if (response.getErrorCode() == OYPayment3DSRequired) {
                try {
                    // A separate BraintreeFragment is built with the client token saved in
                    // onClientTokenReceived. Its anonymous listener resends the order with the
                    // verified nonce and is3ds set to true.
                    BraintreeFragment fragment = BraintreeFragment.newInstance(getMainActivity(), clientToken);
                    fragment.addListener(new PaymentMethodNonceCreatedListener() {
                        @Override
                        public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                            sendNewOrderRequest(paymentMethodNonce.getNonce(), true);
                        }
                    });

                    // The amount is the total with fees plus the payment method's fee, formatted
                    // by Util.priceToString. Example: 20.00 plus 0.50 gives priceToString(20.5).
                    ThreeDSecure.performVerification(fragment, response.getNonceFor3Ds(),
                            Util.priceToString(getApplication().getTotalOrderSumWithFees() + getApplication().getMethod().getFee()));
                } catch (InvalidArgumentException e) {
                    Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Any other failure shows the server's error text after the localized prefix.
                Toast.makeText(getActivity(), getString(R.string.cvv_error_msg_prefix) + ": " + response.getErrorString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        // Other response types are ignored, so only order-creation replies move this screen
        // forward.
        if (serverResponse instanceof CreateOrderResponse) {
            onOrderWasCreated((CreateOrderResponse) serverResponse);
        }
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        // The first attempt after tokenizing the CVV goes out with is3ds set to false.
        sendNewOrderRequest(paymentMethodNonce.getNonce(), false);
    }

    private void sendNewOrderRequest(String paymentMethodNonce, boolean is3ds) {
        // The order carries mCvv, the application's payment-method token and the nonce, and the
        // last argument is passed as null.
        SelectPaymentMethodFragment.sendNewOrderRequest(getActivity(), this,
                new CreditCardOrder(mCvv, getApplication().getPaymentMethodToken(), paymentMethodNonce, is3ds),
                getApplication(),
                getApplication().getMethod(),
                null);
    }

    @Override
    public void onError(Exception error) {
        // Braintree errors, and a failed BraintreeFragment setup, hide the progress bar shown by
        // getBraintreeClientToken and toast the message.
        getMainActivity().hideProgressBar();
        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    private String getCvv() {
        return mCvvNumEt.getText().toString();
    }

    private int getRestaurantId() {
        // Uses the loaded restaurant's id, narrowed from long to int. Otherwise it parses the
        // family_id string resource as an int.
        return getApplication() != null
                ? (int) getApplication().getRestaurantBean().getId()
                : Integer.parseInt(getString(R.string.family_id));
    }

    private void getBraintreeClientToken() {
        // The progress bar is hidden here only on failure paths; on success it stays up while
        // tokenizing and ordering proceed.
        getMainActivity().showProgressBar();
        mClientTokenSubscription = NetworkService.getInstance(getApplication()).getBraintreeClientToken(getRestaurantId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BraintreeClientToken>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        getMainActivity().hideProgressBar();
                        Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(BraintreeClientToken braintreeClientToken) {
                        onClientTokenReceived(braintreeClientToken.getClientToken());
                    }
                });
    }

    private void onClientTokenReceived(String clientToken) {
        // Kept so the 3-D Secure branch in onOrderWasCreated can build its own BraintreeFragment
        // with the same token.
        this.clientToken = clientToken;
        setBraintreeFragment(clientToken);
        // Null when setBraintreeFragment failed, in which case the error has already been shown
        // and nothing is tokenized.
        if (braintreeFragment != null) {
            tokenize();
        }
    }

    private void setBraintreeFragment(String clientToken) {
        try {
            braintreeFragment = BraintreeFragment.newInstance(getMainActivity(), clientToken);
            // This fragment receives both nonce and error callbacks. On InvalidArgumentException
            // nothing is tokenized and the error is shown.
            braintreeFragment.addListener(this);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
            removeBraintreeListeners();
            onError(e);
        }
    }

    /**
     * Does nothing when no fragment was set up, so onDestroy can call it whether or not a payment
     * was started.
     */
    private void removeBraintreeListeners() {
        if (braintreeFragment != null) {
            braintreeFragment.removeListener(this);
            braintreeFragment = null;
        }
    }
}
