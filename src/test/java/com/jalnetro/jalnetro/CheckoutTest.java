/*
 * Drives the app through Robolectric from the restaurant list to the payment screen against the
 * stub server, asserting shown texts, money totals, stored pick-up times and what the server
 * saved. Each test starts with openMenu, which launches MainActivity (resetting the stub server)
 * and stores it in the activity field that the later helpers use. Screens are advanced by helpers
 * that click a view and then idle the main looper, and by on(), which waits until the wanted
 * fragment is shown with the progress bar hidden. The before and after methods replace the JVM's
 * default time zone so the local clock reads Wednesday 14:00, and then put the old zone back.
 */
package com.jalnetro.jalnetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.fragment.*;
import com.jalnetro.jalnetro.other.IWaiterApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The cart, comment, delivery or collection, pick-up time, address, delivery areas, postcode
 * screens and checkout, each from a basket filled on the menu. The local clock is set to a
 * Wednesday at 14:00, when both restaurants are open (10:00-22:00), so the times are certain.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class CheckoutTest {
    /**
     * The exact text of the restaurant's row, matched against the list by find().
     */
    private static final String NORREBRO = "Jalnetro Nørrebro";
    /**
     * localTime replaces the JVM-wide default zone with a fixed-offset one, so the zone saved here
     * is restored after each test to keep it from leaking into later tests.
     */
    private TimeZone savedZone;
    /**
     * Set by openMenu on every launch; app(), on(), the screen waits and onBackPressed all use it,
     * so they work only after openMenu has run.
     */
    private MainActivity activity;

    @Before
    public void wednesdayAt14() {
        savedZone = TimeZone.getDefault();
        // With the clock at 14:00, the minimums the tests check (now + 20 for collection, now + 45
        // for delivery) fall well inside the 10:00-22:00 opening hours.
        localTime(14, 0);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void cartRowsPerCombinationWithDiscountsAndEmptyCartDialog() throws Exception {
        SelectDishesFragment menu = openMenu(NORREBRO);
        addWithAddons(menu, "Caesar salad");
        addWithAddons(menu, "Caesar salad", "Extra dressing");
        addWithAddons(menu, "Margherita", "Large", "Extra cheese");
        View cart = openCart(menu);
        // A 20% discount of 15.00 means the plain salad costs 75 and is charged 60; the dressing
        // row loses 16 of 80 and is charged 64; the Margherita row lists 109 + 12 = 121, so the
        // total is 60 + 64 + 121 = 245.
        View plain = cartRow(cart, "Caesar salad");
        assertEquals("1x", text(plain, R.id.menu_item_quantity_tv));
        assertEquals("- 20% discount", text(plain, R.id.menu_item_dicount_tv));
        assertEquals("- DKK 15.00", text(plain, R.id.menu_item_discount_price_tv));
        assertEquals("- DKK 16.00", text(cartRow(cart, "Caesar salad\n+ Extra dressing"), R.id.menu_item_discount_price_tv));
        assertEquals("DKK 121.00\nDKK 109.00\nDKK 12.00", text(cartRow(cart, "Margherita\n   Large\n+ Extra cheese"), R.id.menu_item_price_tv));
        assertEquals("DKK 245.00", text(cart, R.id.new_order_total_sum_tv)); // 60 + 64 + 121

        // A second plain salad doubles its discount to 30 and adds another 60: 245 + 60 = 305.
        tap(plain, R.id.menu_item_plus_btn);
        assertEquals("2x", text(plain, R.id.menu_item_quantity_tv));
        assertEquals("- DKK 30.00", text(plain, R.id.menu_item_discount_price_tv));
        assertEquals("DKK 305.00", text(cart, R.id.new_order_total_sum_tv));

        // The cart is left for the next screen and reached again with back, so the minus taps
        // below act on the cart as it is shown again.
        tap(cart, R.id.new_order_pay_bill_btn);
        on(DeliveryTakeawayFragment.class);
        activity.onBackPressed();
        cart = on(NewOrderFragment.class);
        // The plain row at 2x needs two taps to reach zero and the dressing row one; the emptied
        // row stays in the list, so cartRow still finds it and its label is hidden.
        for (String row : new String[]{"Caesar salad", "Caesar salad", "Caesar salad\n+ Extra dressing"}) {
            tap(cartRow(cart, row), R.id.menu_item_minus_btn);
        }
        assertEquals(View.GONE, cartRow(cart, "Caesar salad").findViewById(R.id.menu_item_tv).getVisibility());
        // No dialog appears while the Margherita is still in the basket; removing it empties the
        // basket, and the dialog's positive button leads back to the menu.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tap(cartRow(cart, "Margherita\n   Large\n+ Extra cheese"), R.id.menu_item_minus_btn);
        assertEquals("Your basket is empty. Add something from the menu.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        on(SelectDishesFragment.class);
    }

    /** Each cart row shows its quantity as the cart opens. */
    @Test
    public void cartRowsShowTheirQuantity() throws Exception {
        SelectDishesFragment menu = openMenu(NORREBRO);
        add(menu, "Cola 0.5 l");
        add(menu, "Cola 0.5 l");
        // Two adds of the same dish with no add-ons make a single row, whose quantity reads 2x as
        // soon as the cart opens.
        View quantity = cartRow(openCart(menu), "Cola 0.5 l").findViewById(R.id.menu_item_quantity_tv);
        assertEquals(View.VISIBLE, quantity.getVisibility());
        assertEquals("2x", ((TextView) quantity).getText().toString());
    }

    @Test
    public void commentToTheKitchenIsShownInTheCart() throws Exception {
        SelectDishesFragment menu = openMenu(NORREBRO);
        add(menu, "Cola 0.5 l");
        // The cart's comment link opens the comment screen; sending returns to the cart, which
        // then shows the comment and renames the link.
        tap(openCart(menu), R.id.new_order_add_comment_tv);
        View comment = on(CustomizeOrderFragment.class);
        type(comment, R.id.customize_order_custom_message, "No ice, please");
        tap(comment, R.id.customize_order_send_message_tv);
        View cart = on(NewOrderFragment.class);
        assertEquals(View.VISIBLE, cart.findViewById(R.id.new_order_custom_message).getVisibility());
        assertEquals("No ice, please", text(cart, R.id.new_order_custom_message));
        assertEquals("Edit comment", text(cart, R.id.new_order_add_comment_tv));
    }

    @Test
    public void collectionGoesToCheckoutAndDeliveryToTheAddress() throws Exception {
        SelectDishesFragment menu = openMenu(NORREBRO);
        add(menu, "Cola 0.5 l");
        tap(openCart(menu), R.id.new_order_pay_bill_btn);
        View choice = on(DeliveryTakeawayFragment.class);
        // Collection is preselected, and Nørrebro also offers delivery (unlike Camden below).
        assertTrue(checked(choice, R.id.delivery_takeaway_collection_rb));
        assertEquals(View.VISIBLE, choice.findViewById(R.id.delivery_takeaway_delivery_rb).getVisibility());
        // The minute is read before and after continuing, so the stored pick-up of now + 20 passes
        // even if the real clock ticks over a minute in between.
        int before = minuteOfDay();
        tap(choice, R.id.delivery_takeaway_continue_btn);
        View checkout = on(NewOrderFragment.class);
        assertPickUpIn(before + 20, minuteOfDay() + 20); // the take-away time
        assertEquals("Collection", text(checkout, R.id.new_order_type_order));
        assertEquals("As soon as possible", text(checkout, R.id.new_order_pickup_time));

        // Back returns to the choice screen; choosing delivery then leads to the address screen
        // instead of the checkout.
        activity.onBackPressed();
        choice = on(DeliveryTakeawayFragment.class);
        tap(choice, R.id.delivery_takeaway_delivery_rb);
        tap(choice, R.id.delivery_takeaway_continue_btn);
        on(DeliveryAddressFragment.class);
    }

    @Test
    public void pickUpTimeIsCheckedAgainstTheMinimumAndTheOpeningHours() throws Exception {
        SelectDishesFragment menu = openMenu(NORREBRO);
        add(menu, "Cola 0.5 l");
        tap(openCart(menu), R.id.new_order_pay_bill_btn);
        int before = minuteOfDay();
        // At 14:00 the minimum is about 14:20, so 11:00 is raised to it and the screen marks "as
        // soon as possible".
        pickTime(11, 0); // before the minimum: moved to it, which is "as soon as possible"
        assertTrue(checked(on(DeliveryTakeawayFragment.class), R.id.delivery_takeaway_asap_rb));
        assertPickUpIn(before + 20, minuteOfDay() + 20);

        // 23:00 lies after the 22:00 closing, so the opening-hours dialog shows; its positive
        // button closes it before the next pick.
        pickTime(23, 0); // after closing
        assertEquals("We are open today from 10:00 to 22:00.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A time inside the hours and after the minimum is kept and shown both on the radio
        // button's label and on the checkout.
        pickTime(16, 30);
        View choice = on(DeliveryTakeawayFragment.class);
        assertTrue(checked(choice, R.id.delivery_takeaway_choose_time_rb));
        assertEquals("At 16:30 (change)", text(choice, R.id.delivery_takeaway_choose_time_rb));
        tap(choice, R.id.delivery_takeaway_continue_btn);
        assertEquals("16:30", text(on(NewOrderFragment.class), R.id.new_order_pickup_time));

        activity.onBackPressed();
        // At 21:50 the collection minimum is 22:10, after closing, so a pick of 21:00, before that
        // minimum, is refused with the same dialog.
        localTime(21, 50); // the minimum, 22:10, is after closing too
        pickTime(21, 0);
        assertEquals("We are open today from 10:00 to 22:00.", dialogMessage());
    }

    /** The checkout with a chosen time is built again when the activity is recreated. */
    @Test
    public void checkoutWithAChosenTimeSurvivesRecreation() throws Exception {
        // The test passes when recreating the activity and running its posted work throw nothing;
        // it asserts nothing afterwards.
        SelectDishesFragment menu = openMenu(NORREBRO);
        add(menu, "Cola 0.5 l");
        tap(openCart(menu), R.id.new_order_pay_bill_btn);
        pickTime(16, 30);
        tap(on(DeliveryTakeawayFragment.class), R.id.delivery_takeaway_continue_btn);
        on(NewOrderFragment.class);
        // recreate destroys and rebuilds the activity; idling runs the posted fragment work, so
        // the checkout is rebuilt inside the test.
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void knownPostcodeUpdatesTheProfileAndChecksOutWithTheFee() throws Exception {
        // Signed in, because validating the address stores phone and address in the user's profile
        // on the server.
        SelectDishesFragment menu = loggedInMenu();
        addWithAddons(menu, "Margherita");
        add(menu, "Cola 0.5 l");
        View address = toAddress(menu);
        // Validating empty fields shows the fill-in dialog, which is dismissed before the fields
        // are filled.
        tap(address, R.id.delivery_address_validate_tv);
        assertEquals("Please fill in your phone number, address and postcode.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        fillAddress(address, "2200");
        int before = minuteOfDay();
        // 2200 is a served postcode, so the checkout opens with the delivery time (now + 45) and a
        // 19.00 fee: 79 + 25 + 19 = 123, and the server holds the new phone and address.
        tap(address, R.id.delivery_address_validate_tv);
        View checkout = on(NewOrderFragment.class);
        assertPickUpIn(before + 45, minuteOfDay() + 45); // the delivery time
        assertEquals("2200", text(checkout, R.id.new_order_delivery_postcode_tv));
        assertEquals("DKK 19.00", text(checkout, R.id.new_order_delivery_price_tv));
        assertEquals("DKK 123.00", text(checkout, R.id.new_order_total_sum_tv)); // 79 + 25 + 19
        assertEquals("20304050", AppTestSupport.server().getUser("eva@example.com").get("phone"));
        assertEquals("Jagtvej 1", AppTestSupport.server().getUser("eva@example.com").get("address"));

        // The first item of each field's autocomplete adapter is the value typed before, read back
        // after returning to the address screen.
        activity.onBackPressed(); // the history offers what was entered
        address = on(DeliveryAddressFragment.class);
        assertEquals("Jagtvej 1", ((AutoCompleteTextView) address.findViewById(R.id.delivery_address_address_et)).getAdapter().getItem(0));
        assertEquals("20304050", ((AutoCompleteTextView) address.findViewById(R.id.delivery_address_telephone_et)).getAdapter().getItem(0));
    }

    @Test
    public void deliveryAreasSearchFillsThePostcodeAndKeepsHistory() throws Exception {
        SelectDishesFragment menu = openMenu(NORREBRO);
        add(menu, "Cola 0.5 l");
        tap(toAddress(menu), R.id.delivery_address_postcode_et);
        View areas = on(DeliveryAreasFragment.class);
        // Typing "21" starts a search; clicking the 2100 result row fills the address screen's
        // postcode field.
        type(areas, R.id.delivery_areas_postcode, "21");
        click(row(waitForText(areas.findViewById(R.id.delivery_areas_list), "2100")));
        View address = on(DeliveryAddressFragment.class);
        assertEquals("2100", text(address, R.id.delivery_address_postcode_et));

        tap(address, R.id.delivery_address_postcode_et);
        areas = on(DeliveryAreasFragment.class);
        assertEquals("2100", text(areas, R.id.delivery_areas_postcode));
        // Reopening shows 2100 in the search field; clearing it lists the saved history, which
        // still holds 2100, and back leaves the address postcode unchanged.
        tap(areas, R.id.deliavery_areas_clear_postcode_button);
        waitForText(areas.findViewById(R.id.delivery_areas_list), "2100"); // the saved history
        activity.onBackPressed();
        assertEquals("2100", text(on(DeliveryAddressFragment.class), R.id.delivery_address_postcode_et));
    }

    /** A new search ends the one before it, which leaves the field and its watcher. */
    @Test
    public void postcodeSearchEndsThePreviousSearch() throws Exception {
        View areas = deliveryAreas();
        search(areas, "2");
        // The watcher count after the first search must stay the same after the second, so each
        // new search leaves the field with as many watchers as before.
        int watchers = watchers(areas);
        search(areas, "21");
        assertEquals(watchers, watchers(areas));
    }

    /** The app sent to the background and back keeps one search watcher on the field. */
    @Test
    public void postcodeSearchWatcherIsNotDoubledByAStop() throws Exception {
        View areas = deliveryAreas();
        int watchers = watchers(areas);
        // A full pause, stop, restart and resume of the activity; idling runs any posted work
        // before the watchers are counted again.
        AppTestSupport.controller().pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(watchers, watchers(areas));
    }

    /** A search the server fails ends as one that finds nothing. */
    @Test
    public void failedPostcodeSearchFindsNothing() throws Exception {
        View areas = deliveryAreas();
        // The stub server fails calls to this path, so the search gets no list back and shows the
        // same toast as one that finds no postcode.
        AppTestSupport.server().setFailingCall("Restaurant/GetZipCodes");
        search(areas, "2200");
        assertEquals("No postcodes found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postcodeNotServedOrNotRecognised() throws Exception {
        SelectDishesFragment menu = loggedInMenu();
        addWithAddons(menu, "Margherita");
        // The basket then holds 79 + 25 = 104, over the 100 delivery minimum, so validation
        // reaches the postcode checks.
        add(menu, "Cola 0.5 l"); // 104 reaches the delivery minimum (100)
        View address = toAddress(menu);
        // 9999 is not served: the no-match screen lists example postcodes, and "got it" returns to
        // the choice screen with collection checked again.
        fillAddress(address, "9999");
        tap(address, R.id.delivery_address_validate_tv);
        View noMatch = on(ZipCodeNoMatchFragment.class);
        assertEquals("2100, 8000, 5000", text(noMatch, R.id.zip_code_no_match_zip_code_examples));
        tap(noMatch, R.id.zip_code_no_match_got_it_btn);
        View choice = on(DeliveryTakeawayFragment.class);
        assertTrue(checked(choice, R.id.delivery_takeaway_collection_rb));

        tap(choice, R.id.delivery_takeaway_delivery_rb);
        tap(choice, R.id.delivery_takeaway_continue_btn);
        address = on(DeliveryAddressFragment.class);
        // 8000 is a partial match: "review" returns to the address screen, validating again shows
        // the same screen, and "order anyway" reaches the checkout with a 49.00 fee.
        fillAddress(address, "8000");
        tap(address, R.id.delivery_address_validate_tv);
        View partial = on(ZipCodePartialMatchFragment.class);
        assertEquals("2100, 8000, 5000", text(partial, R.id.zip_code_partial_match_zip_code_examples));
        tap(partial, R.id.zip_code_partial_match_review_btn);
        tap(on(DeliveryAddressFragment.class), R.id.delivery_address_validate_tv);
        tap(on(ZipCodePartialMatchFragment.class), R.id.zip_code_partial_match_order_anyway_btn);
        View checkout = on(NewOrderFragment.class);
        assertEquals("8000", text(checkout, R.id.new_order_delivery_postcode_tv));
        assertEquals("DKK 49.00", text(checkout, R.id.new_order_delivery_price_tv));
    }

    @Test
    public void checkoutPromoCodesPhonePromptAndPaymentFees() throws Exception {
        SelectDishesFragment menu = loggedInMenu();
        addWithAddons(menu, "Margherita");
        add(menu, "Greek salad");
        tap(openCart(menu), R.id.new_order_pay_bill_btn);
        tap(on(DeliveryTakeawayFragment.class), R.id.delivery_takeaway_continue_btn);
        View checkout = on(NewOrderFragment.class);
        // The Greek salad is 20% off: 79 + 69 × 0.8 = 79 + 55.20 = 134.20.
        assertEquals("DKK 134.20", text(checkout, R.id.new_order_total_sum_tv)); // 79 + 69 * 0.8

        // A bad code leaves the total; WELCOME10 takes 10% of 134.20 = 13.42, giving 120.78;
        // BIGDEAL25 takes 25% = 33.55, giving 100.65; WELCOME10 again saves less, so the result
        // area stays hidden and BIGDEAL25 remains.
        promoCode(checkout, "BOGUS", "Invalid promo code");
        promoCode(checkout, "WELCOME10", "Promo code accepted");
        assertEquals("-DKK 13.42", text(checkout, R.id.new_order_promo_code_discount_amount));
        assertEquals("DKK 120.78", text(checkout, R.id.new_order_total_sum_tv));
        promoCode(checkout, "BIGDEAL25", "Promo code accepted");
        assertEquals("DKK 100.65", text(checkout, R.id.new_order_total_sum_tv)); // 13420 - 3355
        promoCode(checkout, "WELCOME10", null); // not better: dropped
        assertEquals("BIGDEAL25", text(checkout, R.id.new_order_promo_code_title));
        assertEquals("DKK 100.65", text(checkout, R.id.new_order_total_sum_tv));

        // The profile has no phone yet, so paying first opens a prompt; it holds only the phone
        // field because the name was given at sign-up.
        tap(checkout, R.id.new_order_pay_bill_btn);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields = (ViewGroup) find(prompt.getWindow().getDecorView(), "Phone number").getParent();
        assertEquals(1, fields.getChildCount()); // the name is known from the sign-up
        ((EditText) fields.getChildAt(0)).setText("20304050");
        click(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
        // The phone is saved on the server by a request, so the test waits for it before paying
        // again, which now reaches the payment screen with the same total.
        AppTestSupport.waitFor("the phone on the server", 20000,
                () -> "20304050".equals(AppTestSupport.server().getUser("eva@example.com").get("phone")));
        tap(checkout, R.id.new_order_pay_bill_btn);
        assertEquals("DKK 100.65", text(on(SelectPaymentMethodFragment.class), R.id.select_payment_total_sum_tv));
    }

    @Test
    public void freeDeliveryOfferAndDeliveryMinimum() throws Exception {
        SelectDishesFragment menu = loggedInMenu();
        add(menu, "Cola 0.5 l");
        View address = toAddress(menu);
        fillAddress(address, "2200");
        tap(address, R.id.delivery_address_validate_tv);
        View checkout = on(NewOrderFragment.class);
        tap(checkout, R.id.new_order_pay_bill_btn);
        // A lone Cola of 25 is under the 100 delivery minimum, so paying shows the minimum dialog.
        assertEquals("The minimum order for delivery is DKK 100.0", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Back to the menu keeps the Cola in the basket; with two large pizzas it reaches 253, and
        // the address screen is validated without typing anything again.
        tap(checkout, R.id.new_order_back_to_menu_tv);
        menu = menu();
        addWithAddons(menu, "Margherita", "Large");
        addWithAddons(menu, "Pepperoni", "Large");
        tap(openCart(menu), R.id.new_order_pay_bill_btn);
        tap(on(DeliveryTakeawayFragment.class), R.id.delivery_takeaway_continue_btn);
        tap(on(DeliveryAddressFragment.class), R.id.delivery_address_validate_tv);
        checkout = on(NewOrderFragment.class);
        // 253 reaches the free-delivery offer (200), though not the free-delivery amount (300)
        assertEquals("DKK 0", text(checkout, R.id.new_order_special_offer_amount));
        // Over the 200 offer the fee row is hidden and the offer shows 0, so the total stays
        // 253.00 on the payment screen too.
        assertEquals(View.GONE, checkout.findViewById(R.id.new_order_delivery_sum_ll).getVisibility());
        assertEquals("DKK 253.00", text(checkout, R.id.new_order_total_sum_tv));
        tap(checkout, R.id.new_order_pay_bill_btn);
        assertEquals("DKK 253.00", text(on(SelectPaymentMethodFragment.class), R.id.select_payment_total_sum_tv));
    }

    @Test
    public void camdenOffersNoDeliveryAndTakesItsOfferBeforeThePromoCode() throws Exception {
        SelectDishesFragment menu = openMenu("Jalnetro Camden");
        for (int i = 0; i < 4; i++) {
            add(menu, "Veggie burger");
        }
        View cart = openCart(menu);
        // Four burgers cost 31.80; the 15% offer takes 4.77, leaving 27.03.
        assertEquals("-GBP 4.77", text(cart, R.id.new_order_special_offer_amount)); // 15% of 31.80
        assertEquals("GBP 27.03", text(cart, R.id.new_order_total_sum_tv));
        tap(cart, R.id.new_order_pay_bill_btn);
        View choice = on(DeliveryTakeawayFragment.class);
        // Camden hides the delivery option, so continuing goes straight to a collection checkout.
        assertEquals(View.GONE, choice.findViewById(R.id.delivery_takeaway_delivery_rb).getVisibility());
        tap(choice, R.id.delivery_takeaway_continue_btn);
        View checkout = on(NewOrderFragment.class);
        promoCode(checkout, "LONDON15", "Promo code accepted");
        // The code applies after the offer: 15% of 27.03 = 4.0545, shown as 4.05, so the total is
        // 27.03 - 4.05 = 22.98.
        assertEquals("-GBP 4.05", text(checkout, R.id.new_order_promo_code_discount_amount)); // 15% of 27.03
        assertEquals("GBP 22.98", text(checkout, R.id.new_order_total_sum_tv));
    }

    // ---- the user's steps ----

    private IWaiterApplication app() {
        // The application object holds the stored pick-up time and the id of the screen to show
        // after login.
        return (IWaiterApplication) activity.getApplication();
    }

    private SelectDishesFragment openMenu(String restaurant) throws Exception {
        // launch resets the stub server and builds the activity; the restaurant's name text is
        // found in the list and its whole row clicked.
        activity = AppTestSupport.launch(null);
        click(row(waitForText(on(SelectRestaurantFragment.class), restaurant)));
        return menu();
    }

    private SelectDishesFragment menu() throws Exception {
        // Waits for the menu screen and then for the "Drinks" category, so the dishes have been
        // loaded before any are added.
        SelectDishesFragment menu = AppTestSupport.waitForScreen(activity, SelectDishesFragment.class);
        waitForText(menu.getView(), "Drinks");
        return menu;
    }

    /** Nørrebro's menu after signing up (the screens that update the profile need the token). */
    private SelectDishesFragment loggedInMenu() throws Exception {
        openMenu(NORREBRO);
        // The screen to come back to is set before the login screen is opened directly, so a
        // successful sign-up returns to the menu.
        app().setNextFragmentId(FragmentOptions.ID_SELECT_DISHES_FRAGMENT);
        activity.selectFragment(FragmentOptions.ID_USER_LOGIN_FRAGMENT);
        View login = on(UserLoginFragment.class);
        type(login, R.id.user_login_fragment_name_et, "Eva");
        type(login, R.id.user_login_fragment_email_et, "eva@example.com");
        type(login, R.id.user_login_fragment_password_et, "secret");
        tap(login, R.id.user_login_button);
        return menu();
    }

    private void add(SelectDishesFragment menu, String dish) throws Exception {
        // Climbs from the dish's text view to the nearest ancestor holding a plus button, which is
        // that dish's row.
        View row = waitForText(menu.getView().findViewById(R.id.menu_categories_lv), dish);
        while (row.findViewById(R.id.menu_item_plus_btn) == null) {
            row = (View) row.getParent();
        }
        tap(row, R.id.menu_item_plus_btn);
    }

    /** Adds the dish through the add-on panel, choosing the price level and extras named. */
    private void addWithAddons(SelectDishesFragment menu, String dish, String... choices) throws Exception {
        // Adding a dish that has add-ons opens the panel; each named choice is clicked by its
        // text, then the panel's add button confirms.
        add(menu, dish);
        View panel = menu.getView().findViewById(R.id.select_dishes_addons_lt);
        for (String choice : choices) {
            click(waitForText(panel, choice));
        }
        tap(panel, R.id.menu_add_addons_btn);
    }

    private View openCart(SelectDishesFragment menu) throws Exception {
        // The floating basket button opens the cart.
        tap(menu.getView(), R.id.select_dishes_shopping_basket_fab);
        return on(NewOrderFragment.class);
    }

    private View toAddress(SelectDishesFragment menu) throws Exception {
        tap(openCart(menu), R.id.new_order_pay_bill_btn);
        View choice = on(DeliveryTakeawayFragment.class);
        tap(choice, R.id.delivery_takeaway_delivery_rb);
        tap(choice, R.id.delivery_takeaway_continue_btn);
        return on(DeliveryAddressFragment.class);
    }

    private View deliveryAreas() throws Exception {
        SelectDishesFragment menu = openMenu(NORREBRO);
        add(menu, "Cola 0.5 l");
        tap(toAddress(menu), R.id.delivery_address_postcode_et);
        return on(DeliveryAreasFragment.class);
    }

    /** Types into the postcode search and waits for its end (the spinner hidden). */
    private static void search(View areas, String postcode) throws Exception {
        // The search counts as ended once its progress bar is GONE.
        type(areas, R.id.delivery_areas_postcode, postcode);
        AppTestSupport.waitFor(postcode, 20000,
                () -> areas.findViewById(R.id.delivery_areas_progress_bar).getVisibility() == View.GONE);
    }

    private static int watchers(View areas) {
        // The number of TextWatchers on the search field, as recorded by Robolectric's shadow of
        // the TextView.
        return shadowOf((TextView) areas.findViewById(R.id.delivery_areas_postcode)).getWatchers().size();
    }

    private static void fillAddress(View address, String postcode) {
        type(address, R.id.delivery_address_telephone_et, "20304050");
        type(address, R.id.delivery_address_address_et, "Jagtvej 1");
        type(address, R.id.delivery_address_postcode_et, postcode);
    }

    /** Enters the code and waits for the answer's message; null: the code is dropped silently. */
    private static void promoCode(final View checkout, String code, final String message) throws Exception {
        // Waits until the field has been cleared and the result area matches: visible with the
        // expected message, or gone when message is null.
        type(checkout, R.id.promo_code_edit_text, code);
        tap(checkout, R.id.promo_code_submit_button);
        final View result = checkout.findViewById(R.id.promo_code_submit_result_linear_layout);
        AppTestSupport.waitFor(code, 20000, () -> text(checkout, R.id.promo_code_edit_text).isEmpty() && (message == null
                ? result.getVisibility() == View.GONE
                : result.getVisibility() == View.VISIBLE && message.equals(text(checkout, R.id.promo_code_submit_result_message))));
    }

    /** From the delivery-or-collection screen: choose a time on the picker and select it. */
    private void pickTime(int hour, int minute) throws Exception {
        // Choosing the time radio button opens the picker; its hour and minute are set before
        // "select" returns to the choice screen.
        tap(on(DeliveryTakeawayFragment.class), R.id.delivery_takeaway_choose_time_rb);
        View screen = on(PickUpTimeFragment.class);
        TimePicker picker = (TimePicker) screen.findViewById(R.id.pick_up_time_picker);
        picker.setHour(hour);
        picker.setMinute(minute);
        tap(screen, R.id.pick_up_time_select_tv);
    }

    /** Sets the local clock to this week's Wednesday at the time given. */
    private static void localTime(int hour, int minute) {
        // Passes Wednesday to the shared helper, which sets the default zone's offset so the local
        // clock reads that time.
        AppTestSupport.localTime(Calendar.WEDNESDAY, hour, minute);
    }

    private static int minuteOfDay() {
        // Uses the default zone that localTime set, so at 14:00 this gives 14 × 60 + 0 = 840.
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }

    /** The stored pick-up time lies between the two minutes of the day. */
    private void assertPickUpIn(int from, int to) {
        // The stored pick-up as a minute of the day, checked inclusively against both ends.
        int pickUp = app().getPickUpHour() * 60 + app().getPickUpMinute();
        assertTrue(pickUp + " not in " + from + ".." + to, pickUp >= from && pickUp <= to);
    }

    private static View cartRow(View cart, String name) {
        // Compares the label exactly, including the newline and add-on lines, against each direct
        // child of the list; the first match is returned and an AssertionError is thrown when none
        // matches.
        ViewGroup rows = (ViewGroup) cart.findViewById(R.id.new_order_ll);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (name.equals(text(rows.getChildAt(i), R.id.menu_item_tv))) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no cart row " + name);
    }

    private View on(Class<? extends Fragment> screen) throws Exception {
        // Waits up to 20 seconds for the fragment to be shown with the progress bar hidden and
        // returns its root view.
        return AppTestSupport.waitForScreen(activity, screen).getView();
    }

    private static String dialogMessage() {
        // Fails unless the latest dialog is still showing, then reads its message through
        // Robolectric's shadow.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static boolean checked(View root, int id) {
        return ((Checkable) root.findViewById(id)).isChecked();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static void tap(View root, int id) {
        click(root.findViewById(id));
    }

    private static void click(View v) {
        // Idling the main looper runs what the click posted before the next step; replies to
        // requests on other threads are waited for with waitFor instead.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View row(View v) {
        // Climbs to the direct child of the RecyclerView, the item view that carries the row's
        // click.
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static View waitForText(final View root, final String text) throws Exception {
        // find runs again after the wait, to return the matching view itself.
        AppTestSupport.waitFor(text, 20000, () -> find(root, text) != null);
        return find(root, text);
    }

    /** The text view under root showing the text, or the hint. */
    private static View find(View view, String text) {
        // A null hint becomes "null" through String.valueOf; the search is depth-first in child
        // order, so the first match in layout order wins.
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(((TextView) view).getHint())))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
