/*
 * Shows the user's saved payment card and lets them add, scan or remove one, keeping the card's
 * last digits in ProfileUtils preferences. Once the activity exists, init wires the views, fonts
 * and listeners, hides the scan option when the camera can't read cards, and asks the server for
 * the current card; that answer updates preferences and the current-card row. Adding a card is a
 * chain: validate the fields, fetch a Braintree client token with Rx, build a BraintreeFragment,
 * tokenize the card, then send the resulting nonce to the server as an update request. All server
 * answers come back through OnFragmentReceivedResponse and are routed by type. The
 * mCreditCardScanned flag is shared by the scan result, the number field's text watcher and the
 * success event, so it records whether the submitted number came from card.io.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.cardform.view.CardEditText;
import com.braintreepayments.cardform.view.ExpirationDateEditText;
import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.models.BraintreeClientToken;
import com.jalnetro.jalnetro.models.PaymentMethod;
import com.jalnetro.jalnetro.network.NetworkService;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.MixpanelHelper;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.GetCreditCardResponse;
import com.jalnetro.jalnetro.response.RemoveCreditCardResponse;
import com.jalnetro.jalnetro.response.UpdateCreditCardResponse;

import io.card.payment.CardIOActivity;
import io.card.payment.CardType;
import io.card.payment.CreditCard;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Registers itself as the listener for server answers and, through BraintreeFragment.addListener,
 * for Braintree nonce and error callbacks, so every async result lands back in this instance.
 */
public class AddCreditCardFragment extends BaseFragment implements
        OnBackButtonPressedListener, OnFragmentReceivedResponseListener, PaymentMethodNonceCreatedListener, BraintreeErrorListener {

    private static final String TAG = "AddCreditCardFragment";
    /**
     * Maps card.io type names to the payment-method subtype strings that switchPaymentMethod
     * compares against; only Visa and Mastercard have entries, so any other type looks up null.
     */
    private static final HashMap<String, String> cardTypes = new HashMap<>();

    /**
     * Lets handleScanResult tell the card.io result apart from other activity results delivered to
     * this fragment.
     */
    private static final int MY_SCAN_REQUEST_CODE = 100;

    private Button addCard, removeCard, scanMyCreditCard;
    private TextView currentCreditCardTextView, addCreditCardTextView, creditCardNumberTextView, expirationDateTextView, doItEasyWayTextView;
    private CardEditText addCreditCardEditText, currentCreditCardEditText;
    private ExpirationDateEditText expirationEditText;
    private FrameLayout scanMyCardLayout;

    private BraintreeFragment braintreeFragment;
    /**
     * Kept so onDestroy can cancel the token request.
     */
    private Subscription mClientTokenSubscription;

    /**
     * Set true only after a scan fills the number field, cleared again by typing, and sent with
     * the card-added event.
     */
    private boolean mCreditCardScanned = false;

    static {
        cardTypes.put(CardType.VISA.name, "visa");
        cardTypes.put(CardType.MASTERCARD.name, "master-card");
    }

    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static AddCreditCardFragment newInstance() {
        AddCreditCardFragment addCreditCardFragment = new AddCreditCardFragment();
        Bundle args = new Bundle();
        addCreditCardFragment.setArguments(args);
        return addCreditCardFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AnalyticsHelper.getInstance(getActivity()).sendScreenName("Card Settings");
        return inflater.inflate(R.layout.fragment_add_credit_card, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs before super because getView is already non-null here, as onCreateView returned the
        // inflated layout, and init needs it to find the child views.
        init();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on; handleScanResult itself ignores ones that are not from the
        // scanner.
        handleScanResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
        // Wipes any partly typed number and expiry each time the screen pauses; a scan result is
        // written later, through onActivityResult, so it is not lost by this.
        clearEditText();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaches from the BraintreeFragment and drops it, so a tokenize still in flight does not
        // call back into a stopped screen; the next add builds a new one from a fresh token.
        removeBraintreeListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A token answer arriving after the screen is gone is dropped.
        if (mClientTokenSubscription != null) {
            mClientTokenSubscription.unsubscribe();
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.navigation_drawer_credit_card);
    }

    @Override
    protected boolean isDrawerEnabled() {
        // The drawer is only offered when the user came here from the settings screen.
        return getApplication().getPreviousFragmentId() == FragmentOptions.ID_MY_SETTINGS;
    }

    @Override
    protected boolean isOrderNowFabVisible() {
        // Same rule as the drawer: the order button shows only when arriving from settings.
        return getApplication().getPreviousFragmentId() == FragmentOptions.ID_MY_SETTINGS;
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        // Second half of adding a card: Braintree answers the tokenize call here with a nonce,
        // which is sent to the server.
        sendAddCreditCardRequest(paymentMethodNonce.getNonce());
    }

    @Override
    public void onBackButtonPressed() {
        // Returns to whichever screen the application recorded as the previous one.
        getMainActivity().selectFragment(getApplication().getPreviousFragmentId());
        AnalyticsHelper.getInstance(getActivity()).logEvent("Credit Card Payment","Navigation", "Go back");
    }

    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        // Dispatches on the runtime type of the answer; answers of any other type are ignored.
        if (serverResponse instanceof UpdateCreditCardResponse) {
            onUpdateCreditCardResponseReceived((UpdateCreditCardResponse) serverResponse);
        } else if (serverResponse instanceof RemoveCreditCardResponse) {
            onRemoveCreditCardResponseReceived((RemoveCreditCardResponse) serverResponse);
        } else if (serverResponse instanceof GetCreditCardResponse) {
            onCreditCardResponseReceived((GetCreditCardResponse)serverResponse);
        }
    }

    /**
     * initViews must run first because the later steps use the view fields it fills; getCreditCard
     * goes last since its answer calls checkIfCardAlreadyAdded, which needs those views ready.
     */
    private void init() {
        initViews();
        adjustViews();
        setTypeFace();
        setListeners();
        checkCanReadCardWithCamera();
        getCreditCard();
    }

    private void initViews() {
        View rootView = getView();
        currentCreditCardTextView = (TextView) rootView.findViewById(R.id.fragment_add_credit_card_current_cc_text_view);
        addCreditCardTextView = (TextView) rootView.findViewById(R.id.add_credit_card_add_credit_card_text_view);
        creditCardNumberTextView = (TextView) rootView.findViewById(R.id.fragment_add_cc_add_cc_text_view);
        expirationDateTextView = (TextView) rootView.findViewById(R.id.add_cc_fragment_expiration_date_text_view);
        doItEasyWayTextView = (TextView) rootView.findViewById(R.id.add_credit_card_fragment_do_it_easy_way_text_view);
        currentCreditCardEditText = (CardEditText) rootView.findViewById(R.id.fragment_add_cc_current_cc_edit_text);
        addCreditCardEditText = (CardEditText) rootView.findViewById(R.id.fragment_add_cc_add_cc_edit_text);
        expirationEditText = (ExpirationDateEditText) rootView.findViewById(R.id.add_credit_card_expiration_date_edit_text);
        removeCard = (Button) rootView.findViewById(R.id.add_credit_card_remove_card);
        addCard = (Button) rootView.findViewById(R.id.add_credit_card_fragment_add_cc_button);
        scanMyCreditCard = (Button) rootView.findViewById(R.id.add_cc_fragment_scan_my_credit_card_button);
        scanMyCardLayout = (FrameLayout) rootView.findViewById(R.id.add_cc_fragment_scan_my_credit_card_layout);
    }

    private void adjustViews() {
        // Hides the card-brand icon on the read-only current-card field and keeps expiry entry
        // inline, without a picker dialog, with focus moving on to the add button.
        currentCreditCardEditText.displayCardTypeIcon(false);
        expirationEditText.useDialogForExpirationDateEntry(getActivity(), false);
        expirationEditText.setNextFocusForwardId(R.id.add_credit_card_fragment_add_cc_button);
    }

    private void checkCanReadCardWithCamera() {
        //if scan card feature is not possible then hide button and layout from view
        if (!CardIOActivity.canReadCardWithCamera()) {
            setScanMyCardLayoutVisibility(View.GONE);
        } else {
            setScanMyCardLayoutVisibility(View.VISIBLE);
        }
    }

    private void checkIfCardAlreadyAdded() {
        // A stored value of "null" or of length one means no card; for anything else the last four
        // characters are shown behind a mask, so a stored "1111" reads as "**** **** ****1111".
        String cardNumber = ProfileUtils.getProfileIWaiterCCNumber(getActivity());
        if (!cardNumber.equals("null") && cardNumber.length() != 1) {
            setCurrentCreditCardVisibility(View.VISIBLE);
            currentCreditCardEditText.setText("**** **** ****" + cardNumber.substring(cardNumber.length() - 4, cardNumber.length()));
        } else {
            setCurrentCreditCardVisibility(View.GONE);
        }
    }

    private void setScanMyCardLayoutVisibility(int visibility) {
        // The scan button's frame and the hint text above it always share one visibility.
        scanMyCardLayout.setVisibility(visibility);
        doItEasyWayTextView.setVisibility(visibility);
    }

    private void setCurrentCreditCardVisibility(int visibility) {
        // The label and the masked number field are shown or hidden together.
        currentCreditCardTextView.setVisibility(visibility);
        currentCreditCardEditText.setVisibility(visibility);
    }


    private void setListeners() {
        addCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                addCard();
            }

        });

        removeCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showRemoveCardDialog();
            }

        });

        scanMyCreditCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                scanCard();
            }
        });

        // Returning false leaves the editor action to the default handling, so the forward focus
        // set in adjustViews still applies.
        expirationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        // Clears mCreditCardScanned whenever characters are inserted, whether one at a time or
        // several at once as with a paste; pure deletions, where count is 0, leave the flag
        // unchanged.
        addCreditCardEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                //when user put any symbol, then change mCreditCardScanned value to false
                if (count == 1) {
                    //there is only one symbol changed (user put symbol)
                    mCreditCardScanned = false;
                } else if (count > 1) {
                    //several symbols changed at once
                    if (mCreditCardScanned){
                        mCreditCardScanned = false;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void setTypeFace() {
        // Each call asks IWaiterFonts for the font again with the current activity; the fields get
        // the medium weight and the labels bold.
        currentCreditCardEditText.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactRegular());
        addCreditCardTextView.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactRegular());
        doItEasyWayTextView.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactRegular());
        creditCardNumberTextView.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactBold());
        expirationDateTextView.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactBold());
        currentCreditCardEditText.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        addCreditCardEditText.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        expirationEditText.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        addCard.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactRegular());
        removeCard.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactRegular());
    }

    private void onRemoveCreditCardResponseReceived(RemoveCreditCardResponse serverResponse) {
        // On success the stored card is cleared and checkIfCardAlreadyAdded then hides the
        // current-card row; on failure the server's error text appears in a dialog whose OK button
        // does nothing more.
        if (serverResponse.isResultIsOK()) {
            Toast.makeText(getActivity(),
                    getString(R.string.credit_card_remove_successfully_removed), Toast.LENGTH_LONG)
                        .show();
            // ProfileUtils stores an empty value as "null", which the later card checks read as no card.
            ProfileUtils.saveCreditCardToPreferences(getActivity(), "");
            checkIfCardAlreadyAdded();
        } else {
            Util.showDialog("Remove credit card error", serverResponse.getErrorString(), getActivity(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }, getString(R.string.dialog_btn_ok_cap), null, null);
        }
    }

    private void onUpdateCreditCardResponseReceived(UpdateCreditCardResponse serverResponse) {
        // saveCreditCard and switchPaymentMethod both read the number field, so they run before
        // selectFragment leaves this screen, whose onPause clears that field; the server's card
        // token is stored on the application for later payments.
        if (serverResponse.isResultIsOK()) {
            saveCreditCard();
            getApplication().setPaymentMethodToken(serverResponse.getCreditCard().getToken());
            Toast.makeText(getActivity(),
                    getString(R.string.add_credit_card_success), Toast.LENGTH_LONG).show();
            PaymentMethod paymentMethod = getApplication().getMethod();
            // Only realigns the payment method when one was already chosen; with none chosen, the
            // choice stays empty.
            if (paymentMethod != null) {
                switchPaymentMethod(paymentMethod);
            }
            getMainActivity().selectFragment(getApplication().getNextFragmentId());
            // Reports whether the submitted number came from a scan, as tracked by
            // mCreditCardScanned.
            MixpanelHelper.getInstance(getActivity()).trackCreditCardAddedEvent(mCreditCardScanned);
        } else {
            Util.showDialog(getString(R.string.add_credit_card_error), serverResponse.getErrorString(), getActivity(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }, getString(R.string.dialog_btn_ok_cap), null, null);
        }
    }

    private void onCreditCardResponseReceived(GetCreditCardResponse serverResponse){
        IWLogs.d(TAG, "onCreditCardResponseReceived() called");
        // When the server has a card its masked number replaces the stored value; when it has none
        // nothing is written, so the row reflects whatever value preferences already held.
        if(serverResponse.isCardFound()){
            ProfileUtils.saveCreditCardToPreferences(getActivity(), serverResponse.getCreditCard().getMaskedNumber());
            IWLogs.d(TAG, "Credit card = " + serverResponse.getCreditCard().getMaskedNumber());
        } else {
            IWLogs.d(TAG, "Credit card is not added");
        }
        checkIfCardAlreadyAdded();
    }

    private void getCreditCard(){
        // Passes no parameters and this fragment as listener, so the answer returns through
        // OnFragmentReceivedResponse as a GetCreditCardResponse.
        new IWaiterRequest(IWaiterRequest.ID_GET_CREDIT_CARD, null, this, getActivity()).makeRequest();
    }

    private void saveCreditCard() {
        // Stores only the last four characters of the entered number, e.g. "4111111111111111"
        // becomes "1111", which checkIfCardAlreadyAdded later shows behind the mask.
        String card = getNewCreditCard();
        ProfileUtils.saveCreditCardToPreferences(getActivity(), card
                .substring(card.length() - 4, card.length()));
    }

    private void switchPaymentMethod(PaymentMethod selectedPaymentMethod) {
        // Keeps the selected payment method consistent with the new card's brand; for example a
        // selected subtype of "visa" and a Mastercard number give "master-card", and the first
        // listed method with that subtype becomes current.
        CardType cardType = CardType.fromCardNumber(getNewCreditCard());
        String addedCardName = cardTypes.get(cardType.name);
        // When the selected subtype already matches, nothing changes.
        if (!selectedPaymentMethod.getSubtype().equals(addedCardName)) {
            for (PaymentMethod method : getApplication().getPaymentMethods()) {
                if (method.getSubtype().equals(addedCardName)) {
                    getApplication().setMethod(method);
                    return;
                }
            }
            //no payment method matches the added card type
            getApplication().setMethod(null);
        }
    }

    private void showRemoveCardDialog() {
        // The brand name and last four digits come from the stored value in preferences, not from
        // the input field, and are placed between the three message strings.
        String ccNumber = ProfileUtils.getProfileIWaiterCCNumber(getActivity());
        String ccBrandName = CardType.fromCardNumber(ccNumber).name;
        String dialogMessage = getResources().getString(R.string.credit_card_massage1)
                + "\n"
                + getApplication().getString(R.string.credit_card_massage2)
                + "\n"
                + ccBrandName
                + " **** **** **** "
                + ccNumber.substring(ccNumber.length()
                - 4, ccNumber.length())
                + "\n\n"
                + getApplication().getString(R.string.credit_card_massage3);
        // Only the confirming button starts the removal; the cancel button's handler is empty, so
        // the dialog just closes.
        Util.showDialogForRemoveCard(
                getResources().getString(R.string.credit_card_remove_card_dialog_title),
                dialogMessage, getActivity(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeCreditCard();
                    }
                }, getResources().getString(R.string.credit_card_remove_yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, getResources().getString(R.string.credit_card_remove_cancel));
    }

    private void removeCreditCard() {
        AnalyticsHelper.getInstance(getMainActivity()).logEvent("My credit card screen", "Action", "Remove Card");
        // The answer arrives as a RemoveCreditCardResponse and is handled by
        // onRemoveCreditCardResponseReceived.
        new IWaiterRequest(IWaiterRequest.ID_REMOVE_CREDIT_CARD, null, this, getActivity()).makeRequest();
    }

    private void addCard() {
        // Nothing is sent until both the number and the expiry pass; the keyboard is hidden before
        // the progress bar appears.
        if (validateData()) {
            hideKeyboard();
            getBraintreeClientToken();
        }
    }

    private int getRestaurantId() {
        // Uses the current restaurant's id cast to int when the application is available,
        // otherwise the number parsed from the family_id string resource.
        return getApplication() != null ?
                (int) getApplication().getRestaurantBean().getId() :
                Integer.parseInt(getString(R.string.family_id));
    }

    private void getBraintreeClientToken() {
        // The progress bar shown here is hidden by the error paths in this fragment, both the
        // token error below and the Braintree onError.
        getMainActivity().showProgressBar();
        mClientTokenSubscription = NetworkService.getInstance(getApplication())
                .getBraintreeClientToken(getRestaurantId())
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
                        // Only the token string is needed; onCompleted has nothing left to do.
                        onClientTokenReceived(braintreeClientToken.getClientToken());
                    }
                });
    }

    private void onClientTokenReceived(String clientToken) {
        setBraintreeFragment(clientToken);
        // If creating the BraintreeFragment failed, the catch path left the field null and the
        // error already shown, so tokenizing is skipped.
        if (braintreeFragment != null) {
            tokenize();
        }
    }

    private void setBraintreeFragment(String clientToken) {
         try {
             // The BraintreeFragment is attached to the main activity and built from the server's
             // client token; adding this as listener routes the nonce and any error back here.
             braintreeFragment = BraintreeFragment.newInstance(getMainActivity(), clientToken);
             braintreeFragment.addListener(this);
         } catch (InvalidArgumentException e) {
             e.printStackTrace();
             // On a rejected token the listeners are dropped and the field nulled, and onError
             // hides the progress bar and shows the message.
             removeBraintreeListeners();
             onError(e);
         }
    }

    private void removeBraintreeListeners() {
        if (braintreeFragment != null) {
            braintreeFragment.removeListener(this);
            braintreeFragment = null;
        }
    }

    private void tokenize() {
        // The raw field text and the expiry month and year are handed to Braintree; the result
        // arrives later, at onPaymentMethodNonceCreated on success or at onError on failure.
        String cardNumber = getNewCreditCard();
        String expirationMonth = expirationEditText.getMonth();
        String expirationYear = expirationEditText.getYear();

        CardBuilder cardBuilder = new CardBuilder()
                .cardNumber(cardNumber)
                .expirationMonth(expirationMonth)
                .expirationYear(expirationYear)
                .validate(false);
        Card.tokenize(braintreeFragment, cardBuilder);
    }

    private boolean validateData() {
        // The && short-circuits, so the expiry is checked only after the number passes and at most
        // one error dialog appears.
        return validateCard() && validateExpirationDate();
    }

    private boolean validateExpirationDate() {
        // On failure a dialog with a do-nothing OK button is shown and false stops the add.
        if (expirationEditText.isValid()) {
            return true;
        } else {
            Util.showDialog(getString(R.string.add_credit_card_invalid_date_title),
                    getString(R.string.add_credit_card_invalid_date_msg),
                    getActivity(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {}
                    }, getString(R.string.dialog_btn_ok_cap), null, null);
            return false;
        }
    }

    private boolean validateCard() {
        // Three outcomes: a valid number of a supported type passes; a field text shorter than 19
        // characters gets the invalid-card dialog; 19 or more characters failing either check get
        // the unsupported-type dialog.
        if (addCreditCardEditText.isValid() &&
                checkSupportedCreditCardType(addCreditCardEditText.getText().toString())) {
            return true;
        } else if (addCreditCardEditText.length() < 19) {
            //card number is incomplete or invalid
            Util.showDialog(getActivity().getString(R.string.add_credit_card_invalid_card),
                    getActivity().getString(R.string.add_credit_card_invalid_card_message),
                    getActivity(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {}
                    }, getString(R.string.dialog_btn_ok_cap), null, null);
            return false;
        } else {

            //card number is complete, but the card type is not mastercard/maestro/visa
            Util.showDialog(null, getActivity()
                            .getString(R.string.add_credit_card_screen_cc_type_error_message),
                    getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }, getString(R.string.dialog_btn_ok_cap), null, null);
            return false;
        }
    }

    private boolean checkSupportedCreditCardType(String card) {
        // Accepts Mastercard, Maestro and Visa; any other type detected by card.io fails here.
        CardType cardType = CardType.fromCardNumber(card);
        return cardType.equals(CardType.MASTERCARD) ||
                cardType.equals(CardType.MAESTRO) ||
                cardType.equals(CardType.VISA);
    }

    private void sendAddCreditCardRequest(String nonce) {
        // LinkedHashMap keeps the parameters in the order number, expDate, paymentMethodNonce.
        Map<String,Object> params = new LinkedHashMap<>();
        // The card itself reaches the server through the nonce; only its last four digits are sent.
        String card = getNewCreditCard();
        params.put("number", card.substring(card.length() - 4));
        // Built from the expiry field in MM/year form by getExpirationDate.
        params.put("expDate", getExpirationDate());
        params.put("paymentMethodNonce", nonce);

        IWaiterRequest iWaiterRequest = new IWaiterRequest(
                IWaiterRequest.ID_UPDATE_CREDIT_CARD,
                params, this, getActivity());
        // The answer arrives as an UpdateCreditCardResponse and is handled by
        // onUpdateCreditCardResponseReceived.
        iWaiterRequest.makeRequest();
    }

    public String getExpirationDate() {
        // Joins the field's month and year with a slash; month "07" and year "26" give "07/26".
        return (expirationEditText.getMonth() + "/" + expirationEditText.getYear());
    }

    private String getNewCreditCard() {
        return addCreditCardEditText.getText().toString();
    }

    private void hideKeyboard() {
        // Both input fields are covered, as either may hold focus.
        Util.hideKeyboard(getActivity(), addCreditCardEditText);
        Util.hideKeyboard(getActivity(), expirationEditText);
    }

    private void clearEditText(){
        addCreditCardEditText.setText("");
        expirationEditText.setText("");
    }

    private void scanCard() {
        // card.io is asked to read the expiry but not the CVV or postal code; its result comes
        // back through onActivityResult tagged with MY_SCAN_REQUEST_CODE.
        Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
        AnalyticsHelper.getInstance(getMainActivity()).logEvent("My credit card screen", "Action", "Scan Card");
    }

    private void handleScanResult(int requestCode, int resultCode, Intent data) {
        // Results from other requests, with no data or without a scan extra (as when the scanner
        // is closed) are ignored.
        if (requestCode == MY_SCAN_REQUEST_CODE && null != data
                && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {

            CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
            // A scan with an invalid expiry is dropped without filling either field.
            if (scanResult.isExpiryValid()) {
                // Keeps the year's last two digits and pads the month to two, so year 2027 and
                // month 3 become "27" and "03".
                String year = Integer.toString(scanResult.expiryYear).substring(2);
                String month = String.format("%02d", scanResult.expiryMonth);
                onCreditCardScanned(scanResult.cardNumber, month, year);
            }
        }
    }

    private void onCreditCardScanned(String cardNumber, String month, String year) {
        // The number is set before the flag because setText fires the text watcher, which clears
        // mCreditCardScanned; setting the flag afterwards keeps it true.
        addCreditCardEditText.setText(cardNumber);
        // The expiry goes in as four digits with no slash, e.g. "0327".
        expirationEditText.setText(month + year);
        mCreditCardScanned = true;
    }

    @Override
    public void onError(final Exception error) {
        getMainActivity().hideProgressBar();
        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
