/*
 * Drives the app under Robolectric against the stub server through the payment flow: the dish
 * menu, the payment-method picker, card entry, CVV, MobilePay and the thank-you screen. Each test
 * builds its path from the helpers in order: launch (optionally logging in over HTTP), toMenu and
 * toCheckout tapping through the restaurant list and basket, continueToPayment handling the
 * profile dialog or login screen, and toCvvWithVisa adding an approved card. The default time zone
 * and the MobilePay install flag are JVM-wide state, so setup changes the zone and teardown
 * restores both for later tests. Screen changes are asynchronous, so steps idle the main looper
 * and then wait with waitForScreen or waitFor.
 */
package com.jalnetro.jalnetro;

import static com.jalnetro.jalnetro.AppTestSupport.server;
import static com.jalnetro.jalnetro.AppTestSupport.shown;
import static com.jalnetro.jalnetro.AppTestSupport.waitFor;
import static com.jalnetro.jalnetro.AppTestSupport.waitForScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.AddCreditCardFragment;
import com.jalnetro.jalnetro.fragment.CvvNumberFragment;
import com.jalnetro.jalnetro.fragment.DeliveryTakeawayFragment;
import com.jalnetro.jalnetro.fragment.MyOrdersFragment;
import com.jalnetro.jalnetro.fragment.MyProfileFragment;
import com.jalnetro.jalnetro.fragment.NewOrderFragment;
import com.jalnetro.jalnetro.fragment.SelectDishesFragment;
import com.jalnetro.jalnetro.fragment.SelectPaymentMethodFragment;
import com.jalnetro.jalnetro.fragment.SelectRestaurantFragment;
import com.jalnetro.jalnetro.fragment.ThankYouForOrderFragment;
import com.jalnetro.jalnetro.fragment.UserLoginFragment;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.response.UserLoginResponse;

import dk.danskebank.mobilepay.sdk.MobilePay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Payment method (15), credit card (8), CVV (10) and thanks (13), reached through the menu of the
 * Nørrebro restaurant (open 10:00-22:00 Monday to Saturday): the JVM's zone is set so that the
 * local time is between 11:00 and 19:00 on a day other than Sunday.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Indices into the payment picker's values, in the order the cash test asserts it shows them
     * (Cash, Visa, Mastercard, MobilePay); pay() sets the picker to one of them.
     */
    private static final int CASH = 0, VISA = 1, MASTERCARD = 2, MOBILE_PAY = 3;
    /**
     * The default zone as it was before openingHours replaced it, so restore can put it back.
     */
    private TimeZone zone;
    private MainActivity activity;

    @Before
    public void openingHours() {
        // Prints Android log output to the console while the tests run.
        ShadowLog.stream = System.out;
        zone = TimeZone.getDefault();
        // Adding h hours to now and reading the result in UTC gives the wall-clock time of a fixed
        // UTC+h zone. The loop tries offsets from -23 to +23 and keeps the first one where the
        // hour is 11 to 18 and the day is not Sunday. For example, at 03:00 UTC on a Tuesday, h =
        // 8 gives 11:00 Tuesday, so the default zone becomes UTC+8. If no offset matches, the zone
        // is left unchanged.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        for (int h = -23; h <= 23; h++) {
            c.setTimeInMillis(now + h * 3600000L);
            if (c.get(Calendar.HOUR_OF_DAY) >= 11 && c.get(Calendar.HOUR_OF_DAY) < 19
                    && c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                // SimpleTimeZone takes its raw offset in milliseconds and has no daylight saving,
                // so the local hour stays the one the loop computed.
                TimeZone.setDefault(new SimpleTimeZone(h * 3600000, "Test"));
                return;
            }
        }
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        // The MobilePay instance is a singleton, so a true flag left by the MobilePay test would
        // change the MobilePay path of later tests.
        MobilePay.getInstance().setInstalledForTest(false);
    }

    /** Fees in the picker, cash order through sign-up, state reset, thanks. */
    @Test
    public void cashOrderSignsUpAndReachesThanks() throws Exception {
        launch(null);
        // The same dish named twice taps its plus button twice, giving one basket line with
        // quantity 2, which is checked below as qty; the 50.00 total comes from 2 × 25.00.
        toCheckout("Cola 0.5 l", "Cola 0.5 l");
        continueToPayment("cash@example.com");
        // 50.00 DKK: Visa 1.5 %, Mastercard 2 %, MobilePay 1.00 fixed, cash without a fee
        assertArrayEquals(new String[]{"Cash", "Visa (0.75 DKK)", "Mastercard (1.00 DKK)", "MobilePay (1.00 DKK)"},
                picker().getDisplayedValues());
        // Cash needs no card screen, so the order is placed and the thanks screen follows
        // directly.
        pay(CASH);
        waitForScreen(activity, ThankYouForOrderFragment.class);
        // The stub records orders per e-mail; exactly one proves the order was sent once, with the
        // basket total as its amount and no fee added.
        List<JsonObject> orders = server().getOrders("cash@example.com");
        assertEquals(1, orders.size());
        assertEquals(50.0, orders.get(0).get("amount").getAsDouble(), 0.001);
        assertEquals(2, orders.get(0).getAsJsonArray("items").get(0).getAsJsonObject().get("qty").getAsInt());
        // After the order the shared application state is cleared: the basket is empty, no method
        // is chosen and the pick-up hour is back to -1.
        IWaiterApplication app = (IWaiterApplication) activity.getApplication();
        assertTrue(app.getOrderedMenu().isEmpty());
        assertNull(app.getMethod());
        assertEquals(-1, app.getPickUpHour());
    }

    /**
     * A card without a saved card: dialogs, decline, approve, then the CVV screen; the
     * Mastercard added while Visa was chosen switches the payment method to Mastercard.
     */
    @Test
    public void cardIsAddedFromPaymentThenCvv() throws Exception {
        // toPayment logs the user in over HTTP first, so there is a token, but no card has been
        // saved yet, which makes Visa open the add-card screen.
        toPayment("card@example.com", "Cola 0.5 l");
        pay(VISA);
        View root = waitForScreen(activity, AddCreditCardFragment.class).getView();
        // The scan-card option is hidden on the add-card screen when it is reached from payment.
        assertEquals(View.GONE, root.findViewById(R.id.add_cc_fragment_scan_my_credit_card_layout).getVisibility());
        // Each refused entry shows a dialog; dialogTitle reads its title and dismisses it, so the
        // next attempt starts with no dialog showing. "5555" is too short for a card number, and
        // the next entry has a full number but an expiry that is refused.
        enterCard("5555", "1230");
        assertEquals("Invalid card", dialogTitle());
        enterCard("5555555555554444", "1320");
        assertEquals("Invalid expiration date", dialogTitle());
        // Input that passes the local checks reaches the stub's gateway, which declines it because
        // approval has not been turned on yet in this test; the decline shows as a toast.
        enterCard("5555555555554444", "1230");
        waitFor("the decline", 20000, () -> "Credit card is invalid".equals(ShadowToast.getTextOfLatestToast()));
        server().setBraintreeApproves(true);
        enterCard("5555555555554444", "1230");
        // Once approved, the card is saved and the flow continues to the CVV screen, which masks
        // all digits but the last four.
        CvvNumberFragment cvv = waitForScreen(activity, CvvNumberFragment.class);
        assertEquals("Your card has been added", ShadowToast.getTextOfLatestToast());
        assertEquals("**** **** **** 4444", text(cvv.getView(), R.id.cvv_card_number));
        // The card entered was a Mastercard while Visa was chosen, and the chosen method's subtype
        // now follows the card's brand.
        assertEquals("master-card", ((IWaiterApplication) activity.getApplication()).getMethod().getSubtype());
        // Every app request logged under the "Request" tag is checked, so the raw card number must
        // be absent from each of them.
        for (ShadowLog.LogItem sent : ShadowLog.getLogsForTag("Request")) {
            assertFalse("the full card number goes to the gateway alone", sent.msg.contains("5555555555554444"));
        }
    }

    /** A saved card: same brand -> CVV, other brand -> add card; the saved card shown and removed. */
    @Test
    public void savedCardOpensCvvOnlyForItsBrandAndCanBeRemoved() throws Exception {
        // After this step a Visa card ending in 1111 is saved on the account.
        toCvvWithVisa("brand@example.com", "Cola 0.5 l");
        // Back from CVV returns to the picker; choosing Visa again goes straight to CVV because it
        // matches the saved card's brand.
        activity.onBackPressed();
        waitForScreen(activity, SelectPaymentMethodFragment.class);
        pay(VISA);
        waitForScreen(activity, CvvNumberFragment.class);
        activity.onBackPressed();
        waitForScreen(activity, SelectPaymentMethodFragment.class);
        // Mastercard does not match the saved Visa, so the add-card screen opens instead and shows
        // the saved card once it has loaded.
        pay(MASTERCARD);
        View root = waitForScreen(activity, AddCreditCardFragment.class).getView();
        waitFor("the saved card", 20000, () -> root.findViewById(R.id.fragment_add_cc_current_cc_edit_text).getVisibility() == View.VISIBLE);
        // This masked format has no space before the last four digits, unlike the CVV screen's.
        assertEquals("**** **** ****1111", text(root, R.id.fragment_add_cc_current_cc_edit_text));
        // Removal first asks for confirmation, naming the brand and masked number; the positive
        // button confirms it.
        click(R.id.add_credit_card_remove_card);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("Visa **** **** **** 1111"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The saved-card field is hidden once the removal has completed.
        waitFor("the removal", 20000, () -> root.findViewById(R.id.fragment_add_cc_current_cc_edit_text).getVisibility() == View.GONE);
        assertEquals("Your card has been removed", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        waitForScreen(activity, SelectPaymentMethodFragment.class);
        // With no saved card left, Visa also leads to the add-card screen.
        pay(VISA);
        waitForScreen(activity, AddCreditCardFragment.class);
    }

    /** MobilePay: not installed -> the download; installed -> the app's result places the order. */
    @Test
    public void mobilePayDownloadsTheAppOrPaysThroughIt() throws Exception {
        toPayment("mobile@example.com", "Cola 0.5 l");
        // The install flag is false at this point, so choosing MobilePay starts a view intent for
        // the app's store listing and places no order.
        pay(MOBILE_PAY);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("market://details?id=dk.danskebank.mobilepay", download.getDataString());
        assertTrue(server().getOrders("mobile@example.com").isEmpty());

        // Once MobilePay is marked installed, choosing it starts the MobilePay activity for a
        // result.
        MobilePay.getInstance().setInstalledForTest(true);
        pay(MOBILE_PAY);
        Intent payment = shadowOf(activity).getNextStartedActivityForResult().intent;
        // the total plus MobilePay's fee
        assertEquals(0, new BigDecimal(26).compareTo((BigDecimal) payment.getSerializableExtra(MobilePay.EXTRA_PRODUCT_PRICE)));
        // The app sends a preliminary order first; answering only after the progress bar hides
        // makes sure that order exists.
        waitFor("the preliminary order", 20000, () -> activity.findViewById(R.id.activity_main_progress_bar).getVisibility() != View.VISIBLE);
        // Simulates MobilePay's reply: a signature, the order id the app sent, and a transaction
        // id.
        Intent result = new Intent().putExtra(MobilePay.EXTRA_SIGNATURE, "signature")
                .putExtra(MobilePay.EXTRA_ORDER_ID, payment.getStringExtra(MobilePay.EXTRA_ORDER_ID))
                .putExtra(MobilePay.EXTRA_TRANSACTION_ID, "transaction-1");
        // The result goes straight to the shown fragment with request code 111 and RESULT_OK, as a
        // successful return from the payment app.
        shown(activity).onActivityResult(111, Activity.RESULT_OK, result);
        waitForScreen(activity, ThankYouForOrderFragment.class);
        List<JsonObject> orders = server().getOrders("mobile@example.com");
        assertEquals(1, orders.size());
        // the preliminary request's order id: the order came with the same MobilePay order id
        assertEquals(1001, orders.get(0).get("orderId").getAsInt());
    }

    /** Payment with a saved card -> CVV; three digits are tokenized and pay the order with the card. */
    @Test
    public void cvvPaysTheOrderWithTheCard() throws Exception {
        // Backing out and choosing Visa again reaches CVV through the saved card, not through card
        // entry.
        toCvvWithVisa("cvv@example.com", "Cola 0.5 l");
        activity.onBackPressed();
        waitForScreen(activity, SelectPaymentMethodFragment.class);
        pay(VISA);
        waitForScreen(activity, CvvNumberFragment.class);
        // Three digits pass the local check; the app then sends them to the gateway and pays the
        // order with the card.
        enterCvv("123");
        waitForScreen(activity, ThankYouForOrderFragment.class);
        assertEquals(1, server().getOrders("cvv@example.com").size());
        // After the paid order no payment-method token remains in the application state.
        assertNull(((IWaiterApplication) activity.getApplication()).getPaymentMethodToken());
    }

    /** CVV rules: only three digits, a declined CVV and a server error show their messages. */
    @Test
    public void cvvErrorsAreShown() throws Exception {
        toCvvWithVisa("cvverr@example.com", "Cola 0.5 l");
        // Two and four digits are both refused locally with the same toast, before any request is
        // sent.
        enterCvv("12");
        assertEquals("Please enter the 3-digit security code", ShadowToast.getTextOfLatestToast());
        enterCvv("1234");
        assertEquals("Please enter the 3-digit security code", ShadowToast.getTextOfLatestToast());
        // With approval off, the gateway declines the CVV itself.
        server().setBraintreeApproves(false);
        enterCvv("123");
        waitFor("the decline", 20000, () -> "Credit card is invalid".equals(ShadowToast.getTextOfLatestToast()));
        server().setBraintreeApproves(true);
        // Deletes the saved card on the server with the user's own token, so the gateway approves
        // the CVV but the server's payment finds no card and answers with an error; the app shows
        // that error as a toast, stays on CVV and records no order.
        post("User/DeleteCreditCard", "", ProfileUtils.getProfileIWaiterToken(activity));
        enterCvv("123");
        waitFor("the server error", 20000, () -> "Payment failed: No credit card saved".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(activity) instanceof CvvNumberFragment);
        assertTrue(server().getOrders("cvverr@example.com").isEmpty());
    }

    /** With no payment methods offered and none chosen, a saved card leads to the card screen. */
    @Test
    public void savedCardWithoutOfferedMethodsOpensTheCardScreen() throws Exception {
        toCvvWithVisa("nomethods@example.com", "Cola 0.5 l");
        IWaiterApplication app = (IWaiterApplication) activity.getApplication();
        app.getPaymentMethods().clear(); // as a fee answer without methods leaves them
        app.setMethod(null); // as an order leaves it
        // Re-entering the payment screen with no methods offered and none chosen forwards straight
        // to the add-card screen, because a card is saved.
        activity.selectFragment(FragmentOptions.ID_SELECT_PAYMENT_METHOD);
        waitForScreen(activity, AddCreditCardFragment.class);
    }

    /**
     * Above the stub's 3-D Secure amount (500) the server answers 4010; the verification's nonce
     * pays, with the CVV kept through the pause and resume that the 3-D Secure screen causes.
     */
    @Test
    public void bigCardOrderIsPaidAfterThreeDSecure() throws Exception {
        // 21 colas at 25.00 each come to 525.00, above the stub's 500 threshold.
        String[] colas = new String[21];
        java.util.Arrays.fill(colas, "Cola 0.5 l");
        // Each repeated name is one more tap on the plus button, so the basket holds a quantity of
        // 21.
        toCvvWithVisa("threeds@example.com", colas);
        enterCvv("123");
        // Pausing and resuming the activity controller reproduces what the 3-D Secure screen does;
        // the CVV entered before it must survive for the nonce payment to finish.
        AppTestSupport.controller().pause().resume();
        waitForScreen(activity, ThankYouForOrderFragment.class);
        List<JsonObject> orders = server().getOrders("threeds@example.com");
        assertEquals(1, orders.size());
        // The recorded amount is 21 × 25.00 = 525.00, without the Visa fee.
        assertEquals(525.0, orders.get(0).get("amount").getAsDouble(), 0.001);
    }

    /** Back to the menu 20 s after the order. */
    @Test
    public void thanksReturnsToTheMenuAfterTwentySeconds() throws Exception {
        toPayment("thanks@example.com", "Cola 0.5 l");
        pay(CASH);
        waitForScreen(activity, ThankYouForOrderFragment.class);
        // This user gave a phone at checkout, so no prompt is shown and the countdown runs on its
        // own.
        assertFalse(showingDialog());
        // Advances the looper's clock by 19 s, which is still inside the 20 s, and then by 2 s
        // more, 21 s in all, which is past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertTrue(shown(activity) instanceof ThankYouForOrderFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitForScreen(activity, SelectDishesFragment.class);
    }

    /** No phone -> the prompt (OK keeps the countdown) leads to the profile; "show my orders" opens them. */
    @Test
    public void thanksAsksForAPhoneAndShowsMyOrders() throws Exception {
        // The login body sends no phone, so the thanks screen prompts for one.
        launch("nophone@example.com");
        toMenu();
        // Placing an order normally turns the countdown on; setting it here lets the thanks screen
        // be opened directly.
        activity.setCountDownEnabled(true); // as a created order leaves it
        activity.selectFragment(FragmentOptions.ID_THANK_YOU_FOR_ORDER_FRAGMENT);
        waitForScreen(activity, ThankYouForOrderFragment.class);
        // The negative button dismisses the prompt, and the countdown still returns to the menu
        // after 21 s.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        waitForScreen(activity, SelectDishesFragment.class);
        // Opening thanks again shows the prompt again; its positive button leads to the profile.
        activity.selectFragment(FragmentOptions.ID_THANK_YOU_FOR_ORDER_FRAGMENT);
        waitForScreen(activity, ThankYouForOrderFragment.class);
        assertTrue(showingDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForScreen(activity, MyProfileFragment.class);
        // A third visit: the prompt is dismissed, and then the show-my-orders button is tapped.
        activity.selectFragment(FragmentOptions.ID_THANK_YOU_FOR_ORDER_FRAGMENT);
        waitForScreen(activity, ThankYouForOrderFragment.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        click(R.id.thank_you_for_order_show_my_orders);
        waitForScreen(activity, MyOrdersFragment.class);
    }

    // ---- the way to the payment screen ----

    /** Launches the app; with an e-mail, logs in as the login screen does (the stub signs it up). */
    private void launch(String email) throws Exception {
        // Posts to the stub's login endpoint as the login screen would, then saves the parsed
        // answer into the profile, so the app holds that user's token before any screen needs it.
        activity = AppTestSupport.launch(null);
        if (email != null) {
            String body = post("User/Login", "{\"email\":\"" + email + "\",\"password\":\"5eb65d433a752f20d1da4eb86c784c8a\","
                    + "\"name\":\"Pay Tester\",\"familyId\":\"1\"}", null);
            ProfileUtils.saveUserByUserLoginResponse(activity,
                    (UserLoginResponse) new UserLoginResponse().build(body), email, false, true);
        }
    }

    private void toMenu() throws Exception {
        // Finds Nørrebro by its name rather than by position, because the list holds more than one
        // restaurant.
        SelectRestaurantFragment list = waitForScreen(activity, SelectRestaurantFragment.class);
        RecyclerView restaurants = (RecyclerView) list.getView().findViewById(R.id.restaurantsListView);
        row(restaurants, R.id.select_restaurants_row_name_tv, "Jalnetro Nørrebro").performClick();
        waitForScreen(activity, SelectDishesFragment.class);
    }

    /**
     * Each name in dishes is one tap on that dish's plus button, so repeating a name raises its
     * quantity. The first pay-bill tap leads to the delivery or takeaway choice, and continuing
     * from there returns to checkout, ready for continueToPayment to tap pay-bill again.
     */
    private void toCheckout(String... dishes) throws Exception {
        toMenu();
        RecyclerView items = (RecyclerView) activity.findViewById(R.id.menu_categories_lv);
        for (String dish : dishes) {
            row(items, R.id.menu_item_tv, dish).findViewById(R.id.menu_item_plus_btn).performClick();
        }
        click(R.id.select_dishes_shopping_basket_fab);
        waitForScreen(activity, NewOrderFragment.class);
        click(R.id.new_order_pay_bill_btn);
        waitForScreen(activity, DeliveryTakeawayFragment.class);
        click(R.id.delivery_takeaway_continue_btn); // collection, as soon as possible
        waitForScreen(activity, NewOrderFragment.class);
    }

    /**
     * Checkout's continue: a profile without phone (and name) is asked for them first, then
     * continue again; without a token the login screen comes first and signs the user up.
     */
    private void continueToPayment(String email) throws Exception {
        // If the profile lacks a phone or name, a dialog appears. Each field whose input type
        // equals TYPE_CLASS_PHONE gets a phone number and every other field gets the name. After
        // the profile update has finished, pay-bill is tapped again.
        click(R.id.new_order_pay_bill_btn);
        if (showingDialog()) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            for (EditText field : editTexts(dialog.getWindow().getDecorView())) {
                field.setText(field.getInputType() == InputType.TYPE_CLASS_PHONE ? "+4511223344" : "Pay Tester");
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The progress bar hides once the profile update's answer has arrived; tapping before
            // that would meet the same dialog.
            waitFor("the profile update", 20000, () -> activity.findViewById(R.id.activity_main_progress_bar).getVisibility() != View.VISIBLE);
            click(R.id.new_order_pay_bill_btn);
        }
        // Either screen can follow: the payment picker when a token is held, the login screen when
        // not.
        waitFor("payment or login", 20000, () -> shown(activity) instanceof SelectPaymentMethodFragment
                || shown(activity) instanceof UserLoginFragment);
        if (shown(activity) instanceof UserLoginFragment) {
            View login = waitForScreen(activity, UserLoginFragment.class).getView();
            ((EditText) login.findViewById(R.id.user_login_fragment_name_et)).setText("Pay Tester");
            ((EditText) login.findViewById(R.id.user_login_fragment_email_et)).setText(email);
            ((EditText) login.findViewById(R.id.user_login_fragment_password_et)).setText("secret");
            // Sign-up on the login screen leads on to the payment picker.
            click(R.id.user_login_button);
        }
        waitForScreen(activity, SelectPaymentMethodFragment.class);
    }

    /** A logged-in user (phone given at checkout) on the payment screen. */
    private void toPayment(String email, String... dishes) throws Exception {
        launch(email);
        toCheckout(dishes);
        continueToPayment(email);
    }

    /** Payment -> Visa -> a Visa card added (approved) -> the CVV screen. */
    private void toCvvWithVisa(String email, String... dishes) throws Exception {
        // Approval is turned on before the Visa test number is entered, so the card is added on
        // the first try and the CVV screen opens.
        toPayment(email, dishes);
        pay(VISA);
        waitForScreen(activity, AddCreditCardFragment.class);
        server().setBraintreeApproves(true);
        enterCard("4111111111111111", "1230");
        waitForScreen(activity, CvvNumberFragment.class);
    }

    // ---- helpers ----

    private NumberPicker picker() {
        // The picker's displayed values are the methods and their fees; the order button uses its
        // current value.
        return (NumberPicker) activity.findViewById(R.id.select_payment_method_picker);
    }

    private void pay(int method) throws Exception {
        // Runs pending main-thread work first, so the picker has its values before setValue.
        idle();
        picker().setValue(method);
        click(R.id.select_payment_method_order_btn);
    }

    private void enterCard(String number, String expiry) throws Exception {
        // Uses the currently shown fragment's view, so the add-card screen must already be shown.
        View root = shown(activity).getView();
        ((EditText) root.findViewById(R.id.fragment_add_cc_add_cc_edit_text)).setText(number);
        ((EditText) root.findViewById(R.id.add_credit_card_expiration_date_edit_text)).setText(expiry);
        click(R.id.add_credit_card_fragment_add_cc_button);
    }

    private void enterCvv(String cvv) throws Exception {
        ((EditText) shown(activity).getView().findViewById(R.id.cvv_num_et1)).setText(cvv);
        click(R.id.cvv_num_continue_btn);
    }

    private void click(int id) {
        // Idling before the click lets pending transactions settle so that the shown fragment is
        // current; idling after it runs the work the click posted.
        idle();
        shown(activity).getView().findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without advancing its clock; the countdown
        // tests use idleFor for that.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean showingDialog() {
        idle();
        // The latest dialog can be one that was already dismissed, and is null if none was
        // created, so both are checked.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing();
    }

    private static String dialogTitle() {
        assertTrue(showingDialog());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Dismisses the dialog after reading its title, so a later showingDialog call does not see
        // it again.
        String title = shadowOf(dialog).getTitle().toString();
        dialog.dismiss();
        return title;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row of the list whose TextView textId shows text (scrolled into place). */
    private static View row(final RecyclerView list, final int textId, final String text) throws Exception {
        final View[] found = new View[1];
        // A RecyclerView binds only rows near the visible area, so each position is scrolled into
        // place and bound before its text is compared. waitFor retries for up to 20 s until the
        // adapter has loaded and the row is found; the one-element array carries the row out of
        // the lambda.
        waitFor(text, 20000, () -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                idle();
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                if (holder != null && text.equals(((TextView) holder.itemView.findViewById(textId)).getText().toString())) {
                    found[0] = holder.itemView;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static List<EditText> editTexts(View view) {
        // Collects EditTexts depth-first through the view tree, in child order.
        List<EditText> result = new ArrayList<>();
        if (view instanceof EditText) {
            result.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(editTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }

    /** A POST to the stub server, as the app's legacy requests send it. */
    private static String post(String path, String body, String token) throws Exception {
        // setDoOutput makes the request a POST. Every call carries the app's security token, and
        // user calls also carry the profile token as Authorization-Token. The "\A" delimiter makes
        // Scanner return the whole body as one token; next() throws on an empty body, and an error
        // status makes getInputStream throw.
        HttpURLConnection c = (HttpURLConnection) new URL(server().getBaseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Security-Token", IWaiterRequest.getSecurityToken());
        if (token != null) {
            c.setRequestProperty("Authorization-Token", token);
        }
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }
}
