/*
 * Drives MainActivity under Robolectric through the account screens: login and sign-up, order
 * history with reorder, favourites, profile editing, settings and terms. Each test starts from
 * openMenu, which launches on the restaurant's menu. Drawer rows that need a token first show
 * UserLoginFragment, which logIn fills and submits. Server data is seeded with addOrder before
 * login and read back through AppTestSupport.server(), so assertions check both the screen and
 * what was stored. Asynchronous steps are awaited with waitFor and waitForScreen for at most 20000
 * ms, and dialogs are read through ShadowAlertDialog.
 */
package com.jalnetro.jalnetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.widget.LoginButton;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.AddCreditCardFragment;
import com.jalnetro.jalnetro.fragment.DeliveryTakeawayFragment;
import com.jalnetro.jalnetro.fragment.DeliveryAreasFragment;
import com.jalnetro.jalnetro.fragment.MyFavouritesFragment;
import com.jalnetro.jalnetro.fragment.MyOrdersFragment;
import com.jalnetro.jalnetro.fragment.MyProfileFragment;
import com.jalnetro.jalnetro.fragment.MySettingsFragment;
import com.jalnetro.jalnetro.fragment.RestaurantInfoFragment;
import com.jalnetro.jalnetro.fragment.TermsAndConditionsFragment;
import com.jalnetro.jalnetro.fragment.NewOrderFragment;
import com.jalnetro.jalnetro.fragment.SelectDishesFragment;
import com.jalnetro.jalnetro.fragment.UserLoginFragment;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Login and sign-up, my orders, favourites, profile, settings, terms. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The existing account most tests log in with. It also keys the seeded orders and the user
     * record the tests read back.
     */
    private static final String ANNA = "anna@example.com";

    /** The drawer's "my orders" needs the token: login (2), back, wrong password, sign-up -> 3. */
    @Test
    public void loginSignsUpAndOpensTheAskedScreen() throws Exception {
        MainActivity activity = openMenu();
        // No token is stored yet, so drawer position 3 first shows the login screen. After login
        // the app goes on to MyOrdersFragment, as the end of this test checks.
        activity.getDrawer().setSelection(3, true);
        UserLoginFragment login = AppTestSupport.waitForScreen(activity, UserLoginFragment.class);
        LoginButton facebook = (LoginButton) login.getView().findViewById(R.id.authButton);
        assertEquals(View.VISIBLE, facebook.getVisibility());
        // Registered with the activity's CallbackManager: a cancelled Facebook login is taken.
        assertTrue(activity.getCallbackManager().onActivityResult(
                CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_CANCELED, null));

        // Back from the login screen returns to the menu without logging in, so the drawer row
        // must be chosen again.
        activity.onBackPressed();
        AppTestSupport.waitForScreen(activity, SelectDishesFragment.class);
        activity.getDrawer().setSelection(3, true);
        // A null name makes logIn switch to sign-in mode before it fills in the wrong password.
        logIn(activity, null, ANNA, "wrong-password");
        // dialogMessage() is null while no dialog shows, hence the null check before the
        // comparison with the sign-in error text.
        AppTestSupport.waitFor("the error dialog", 20000, () -> dialogMessage() != null
                && dialogMessage().equals(activity.getString(R.string.user_login_sign_in_error_dialog_content)));
        // A failed sign-in keeps the login screen and stores no token.
        assertTrue(AppTestSupport.shown(activity) instanceof UserLoginFragment);
        assertTrue(Util.isNeedLogin(activity));

        activity.onBackPressed();
        AppTestSupport.waitForScreen(activity, SelectDishesFragment.class);
        activity.getDrawer().setSelection(3, true);
        // With a name given, logIn stays on the account-creation form, so this registers a new
        // account.
        logIn(activity, "Ben Hansen", "ben@example.com", "ben-secret");
        // After sign-up the app opens the screen the drawer asked for, not the menu.
        AppTestSupport.waitForScreen(activity, MyOrdersFragment.class);
        // The name reaches the server's user record and, as the next lines check, the local
        // profile.
        assertEquals("Ben Hansen", AppTestSupport.server().getUser("ben@example.com").get("name"));
        assertEquals("ben@example.com", ProfileUtils.getProfileEmail(activity));
        assertEquals("Ben Hansen", ProfileUtils.getProfileName(activity));
        assertFalse(Util.isNeedLogin(activity));
    }

    /** "Continue with Facebook" starts FacebookActivity; cancelled there, the login screen stays. */
    @Test
    public void facebookLoginCancelledKeepsTheLoginScreen() throws Exception {
        MainActivity activity = openMenu();
        activity.getDrawer().setSelection(3, true);
        UserLoginFragment login = AppTestSupport.waitForScreen(activity, UserLoginFragment.class);
        // The click starts the Facebook SDK's login activity for a result.
        login.getView().findViewById(R.id.authButton).performClick();
        // Takes the start request Robolectric recorded, so its intent can be checked and then
        // answered.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        // Delivers RESULT_CANCELED with no data to that request, as if the user backed out.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // Runs the callbacks the result posted to the main looper before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Compared by identity: the same fragment instance is still shown, not a recreated login
        // screen.
        assertTrue(AppTestSupport.shown(activity) == login);
        // The token stays the literal "null", which isNeedLogin reads as logged out.
        assertEquals("null", ProfileUtils.getProfileIWaiterToken(activity));
    }

    /** The sign-up note's links open the terms and the privacy policy as given. */
    @Test
    public void signUpNoteLinksOpenTheirAddresses() throws Exception {
        MainActivity activity = openMenu();
        activity.getDrawer().setSelection(3, true);
        View v = AppTestSupport.waitForScreen(activity, UserLoginFragment.class).getView();
        // getUrls() returns the spans in text order, so index 0 is the terms link and index 1 the
        // privacy link.
        URLSpan[] links = ((TextView) v.findViewById(R.id.user_login_fragment_by_creating_account)).getUrls();
        assertEquals(2, links.length);
        assertEquals("http://ordering-app.example/terms-and-conditions", links[0].getURL());
        assertEquals("http://ordering-app.example/privacy", links[1].getURL());
    }

    /** Orders newest first (by id, whatever the server's order); reorder -> cart, missing dish / add-on named. */
    @Test
    public void myOrdersNewestFirstAndReorderFillsTheCart() throws Exception {
        MainActivity activity = openMenu();
        // Stub test setter: two earlier orders; 1002 is newer, 199 is no longer on the menu.
        addOrder(1002, 2, "{id:101,qty:2,price:121,title:'Margherita',addons:["
                + "{id:1002,price:109,title:'Large'},{id:1003,price:12,title:'Extra cheese'}]},"
                + "{id:199,qty:1,price:60,title:'Calzone',addons:[]}");
        // Order 1001 holds a cola and a Pepperoni whose add-on 1099 is the one the second reorder
        // must report.
        addOrder(1001, 3, "{id:301,qty:1,price:25,title:'Cola 0.5 l',addons:[]},"
                + "{id:102,qty:1,price:89,title:'Pepperoni',addons:[{id:1099,price:10,title:'Truffle oil'}]}");
        activity.getDrawer().setSelection(3, true);
        // The app then goes on to MyOrdersFragment, the drawer's target.
        logIn(activity, null, ANNA, "anna1234");
        MyOrdersFragment orders = AppTestSupport.waitForScreen(activity, MyOrdersFragment.class);
        RecyclerView list = (RecyclerView) orders.getView().findViewById(R.id.orders_list_view);
        // Rows are bound asynchronously, so this waits until both exist before reading them.
        AppTestSupport.waitFor("two order rows", 20000, () -> list.getChildCount() == 2);
        // Row 0 carries the larger order id, 1002, and row 1 carries 1001.
        assertTrue(text(list.getChildAt(0), R.id.my_orders_row_number_tv).endsWith("#1002"));
        assertTrue(text(list.getChildAt(1), R.id.my_orders_row_number_tv).endsWith("#1001"));

        // Reordering order 1002 opens the cart and a dialog listing what could not be added, each
        // entry after "- ".
        list.getChildAt(0).findViewById(R.id.my_orders_row_reorder_btn).performClick();
        NewOrderFragment cart = AppTestSupport.waitForScreen(activity, NewOrderFragment.class);
        // The dialog text is the assertion message, so a failure shows what the dialog said.
        assertTrue(dialogMessage(), dialogMessage().contains("- Calzone"));
        List<String> texts = AppTestSupport.texts(cart.getView());
        // Large is price level 2 (109) plus extra cheese (12), twice.
        assertTrue(texts.toString(), texts.toString().contains("Margherita\n   Large\n+ Extra cheese")
                && texts.contains("DKK 242.00"));
        // Only the reordered order's dishes are in the cart; the cola from order 1001 is absent.
        assertFalse(texts.contains("Cola 0.5 l"));

        // Back from the cart returns to my orders; an add-on no longer on the menu is named.
        activity.onBackPressed();
        // Back from the cart returns to the orders list. The RecyclerView is looked up again from
        // the fragment now shown before its rows are read.
        orders = AppTestSupport.waitForScreen(activity, MyOrdersFragment.class);
        RecyclerView again = (RecyclerView) orders.getView().findViewById(R.id.orders_list_view);
        AppTestSupport.waitFor("two order rows", 20000, () -> again.getChildCount() == 2);
        // Child 1 is order 1001, whose Pepperoni add-on is no longer on the menu.
        again.getChildAt(1).findViewById(R.id.my_orders_row_reorder_btn).performClick();
        cart = AppTestSupport.waitForScreen(activity, NewOrderFragment.class);
        assertTrue(dialogMessage(), dialogMessage().contains("- Truffle oil"));
        texts = AppTestSupport.texts(cart.getView());
        // Both dishes of order 1001 reach the cart.
        assertTrue(texts.toString(), texts.contains("Cola 0.5 l") && texts.contains("Pepperoni"));
        // No Margherita from the first reorder remains, so a reorder replaces the cart rather than
        // adding to it.
        assertFalse(texts.toString().contains("Margherita"));
    }

    /** Favourites = the most ordered dishes; +/- show and hide place order; place order -> cart. */
    @Test
    public void favouritesPlaceOrderOpensTheCart() throws Exception {
        MainActivity activity = openMenu();
        // Three Margheritas in one order and one cola in another. Both show as favourites, while
        // Pepperoni, never ordered here, does not.
        addOrder(1001, 2, "{id:101,qty:3,price:79,title:'Margherita',addons:[]}");
        addOrder(1002, 1, "{id:301,qty:1,price:25,title:'Cola 0.5 l',addons:[]}");
        activity.getDrawer().setSelection(4, true);
        logIn(activity, null, ANNA, "anna1234");
        MyFavouritesFragment favourites = AppTestSupport.waitForScreen(activity, MyFavouritesFragment.class);
        RecyclerView list = (RecyclerView) favourites.getView().findViewById(R.id.my_favourites_list_view);
        AppTestSupport.waitFor("two favourites", 20000, () -> list.getChildCount() == 2);
        List<String> texts = AppTestSupport.texts(list);
        assertTrue(texts.toString(), texts.contains("Margherita") && texts.contains("Cola 0.5 l"));
        assertFalse(texts.contains("Pepperoni"));
        View placeOrder = favourites.getView().findViewById(R.id.my_favourites_place_order);
        // Place order stays hidden while no favourite has a quantity.
        assertEquals(View.GONE, placeOrder.getVisibility());
        View margherita = list.getChildAt(0);
        assertEquals("Margherita", text(margherita, R.id.menu_item_tv));
        // One plus shows place order, and the matching minus, bringing the quantity back to zero,
        // hides it again.
        margherita.findViewById(R.id.menu_item_plus_btn).performClick();
        assertEquals(View.VISIBLE, placeOrder.getVisibility());
        margherita.findViewById(R.id.menu_item_minus_btn).performClick();
        assertEquals(View.GONE, placeOrder.getVisibility());
        // Two more presses leave the quantity at two, shown as "2x".
        margherita.findViewById(R.id.menu_item_plus_btn).performClick();
        margherita.findViewById(R.id.menu_item_plus_btn).performClick();
        assertEquals("2x", text(margherita, R.id.menu_item_quantity_tv));

        placeOrder.performClick();
        NewOrderFragment cart = AppTestSupport.waitForScreen(activity, NewOrderFragment.class);
        texts = AppTestSupport.texts(cart.getView());
        // Two Margheritas at 79 each give "DKK 158.00". The cola is absent because its quantity
        // stayed zero.
        assertTrue(texts.toString(), texts.contains("Margherita") && texts.contains("DKK 158.00"));
        assertFalse(texts.contains("Cola 0.5 l"));
    }

    /** Favourites' place order opens the cart in overview mode: continue -> 18, back -> favourites. */
    @Test
    public void favouritesPlaceOrderOpensTheCartOverview() throws Exception {
        MainActivity activity = openMenu();
        addOrder(1001, 2, "{id:101,qty:3,price:79,title:'Margherita',addons:[]}");
        activity.getDrawer().setSelection(4, true);
        logIn(activity, null, ANNA, "anna1234");
        MyFavouritesFragment favourites = AppTestSupport.waitForScreen(activity, MyFavouritesFragment.class);
        RecyclerView list = (RecyclerView) favourites.getView().findViewById(R.id.my_favourites_list_view);
        AppTestSupport.waitFor("a favourite", 20000, () -> list.getChildCount() == 1);
        // One plus press on the only favourite is enough to reveal place order.
        list.getChildAt(0).findViewById(R.id.menu_item_plus_btn).performClick();
        favourites.getView().findViewById(R.id.my_favourites_place_order).performClick();
        NewOrderFragment cart = AppTestSupport.waitForScreen(activity, NewOrderFragment.class);
        // The pay bill button is the cart's continue step and leads to the delivery or takeaway
        // choice.
        cart.getView().findViewById(R.id.new_order_pay_bill_btn).performClick();
        AppTestSupport.waitForScreen(activity, DeliveryTakeawayFragment.class);
        // Two back presses retrace the path: from the delivery choice to the cart, then from the
        // cart to favourites rather than to the menu.
        activity.onBackPressed();
        AppTestSupport.waitForScreen(activity, NewOrderFragment.class);
        activity.onBackPressed();
        AppTestSupport.waitForScreen(activity, MyFavouritesFragment.class);
    }

    /** Fields from the stored profile, postcode through 21, phone length 4-15, save -> stub + profile. */
    @Test
    public void profileSavesToServerAndProfile() throws Exception {
        MainActivity activity = openMenu();
        // Drawer position 2 needs login too; after it the profile screen opens.
        activity.getDrawer().setSelection(2, true);
        logIn(activity, null, ANNA, "anna1234");
        View v = AppTestSupport.waitForScreen(activity, MyProfileFragment.class).getView();
        // The fields are filled from the account's stored profile after login.
        assertEquals(ANNA, text(v, R.id.my_profile_email));
        assertEquals("Anna Jensen", text(v, R.id.my_profile_name_et));
        assertEquals("Nørrebrogade 20", text(v, R.id.my_profile_address_et));
        assertEquals("+4520304050", text(v, R.id.my_profile_phone_et));

        // Tapping the postcode field opens the delivery areas screen to pick from.
        v.findViewById(R.id.my_profile_postcode_autocomplete).performClick();
        DeliveryAreasFragment areas = AppTestSupport.waitForScreen(activity, DeliveryAreasFragment.class);
        ((TextView) areas.getView().findViewById(R.id.delivery_areas_postcode)).setText("21");
        // After "21" is typed, the wait holds until exactly one row, 2100, remains in the filtered
        // list.
        RecyclerView codes = (RecyclerView) areas.getView().findViewById(R.id.delivery_areas_list);
        AppTestSupport.waitFor("postcode 2100", 20000, () -> codes.getChildCount() == 1
                && AppTestSupport.texts(codes).contains("2100"));
        // Choosing the row returns to the profile with that postcode in the field.
        codes.getChildAt(0).performClick();
        View profile = AppTestSupport.waitForScreen(activity, MyProfileFragment.class).getView();
        assertEquals("2100", text(profile, R.id.my_profile_postcode_autocomplete));

        TextView phone = (TextView) profile.findViewById(R.id.my_profile_phone_et);
        View progress = activity.findViewById(R.id.activity_main_progress_bar);
        // "123" is 3 characters long and the other refused value 16. Each one sets an error on the
        // field, and the progress bar staying GONE shows that no save request started.
        for (String refused : new String[]{"123", "1234567890123456"}) {
            phone.setText(refused);
            profile.findViewById(R.id.my_profile_save_btn).performClick();
            assertTrue(refused, phone.getError() != null);
            assertEquals("no request", View.GONE, progress.getVisibility());
        }
        ((TextView) profile.findViewById(R.id.my_profile_address_et)).setText("Jagtvej 5");
        // The accepted values are 4 and 15 characters long. The address changed above is sent with
        // each save.
        for (String accepted : new String[]{"1234", "+45 1122 334455"}) {
            phone.setText(accepted);
            profile.findViewById(R.id.my_profile_save_btn).performClick();
            // Waits for the saved phone in the local profile, then checks that the server record
            // holds the same value.
            AppTestSupport.waitFor(accepted, 20000, () -> accepted.equals(ProfileUtils.getProfilePhone(activity)));
            assertEquals(accepted, AppTestSupport.server().getUser(ANNA).get("phone"));
        }
        // The new address and the postcode chosen earlier reach both the server record and the
        // local profile.
        assertEquals("Jagtvej 5", AppTestSupport.server().getUser(ANNA).get("address"));
        assertEquals("Jagtvej 5", ProfileUtils.getProfileAddress(activity));
        assertEquals("2100", ProfileUtils.getProfilePostcode(activity));
    }

    /** Feedback chooser or toast, restaurant info, credit card via login, logout with confirmation. */
    @Test
    public void settingsRowsAndLogout() throws Exception {
        MainActivity activity = openMenu();
        activity.getDrawer().setSelection(5, true);
        View v = AppTestSupport.waitForScreen(activity, MySettingsFragment.class).getView();
        // The logout row is hidden while no one is logged in.
        assertEquals(View.GONE, v.findViewById(R.id.my_settings_logout_layout).getVisibility());

        v.findViewById(R.id.my_settings_send_us_feedback).performClick();
        // Feedback starts a chooser wrapping an ACTION_SEND mail intent, which is read back from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("feedback@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // With checkActivities on, Robolectric resolves started intents against installed
        // activities. None handle mail here, so the screen shows the no-email-clients toast
        // instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        v.findViewById(R.id.my_settings_send_us_feedback).performClick();
        assertEquals(activity.getString(R.string.settings_no_email_clients), ShadowToast.getTextOfLatestToast());
        // Switched off again so later screen starts in this test are not refused.
        shadowOf(activity.getApplication()).checkActivities(false);

        v.findViewById(R.id.my_settings_restaurant_info).performClick();
        AppTestSupport.waitForScreen(activity, RestaurantInfoFragment.class);
        activity.onBackPressed();
        // Views are fetched again after each back press, from the settings screen now shown.
        v = AppTestSupport.waitForScreen(activity, MySettingsFragment.class).getView();
        // The credit card row needs a token, so it goes through login before AddCreditCardFragment
        // opens.
        v.findViewById(R.id.my_settings_my_credit_cards).performClick();
        logIn(activity, null, ANNA, "anna1234");
        AppTestSupport.waitForScreen(activity, AddCreditCardFragment.class);
        activity.onBackPressed();
        v = AppTestSupport.waitForScreen(activity, MySettingsFragment.class).getView();
        // Now that a user is logged in, the logout row is visible.
        assertEquals(View.VISIBLE, v.findViewById(R.id.my_settings_logout_layout).getVisibility());

        // The push token the device registered; logout tells the server to forget it.
        activity.getSharedPreferences("device_settings", Context.MODE_PRIVATE).edit()
                .putString("GCMRegistrationID", "device-token-1").commit();
        // The push token above is written to the same preference file and key that Settings reads.
        // commit() stores it at once, before logout runs.
        v.findViewById(R.id.my_settings_log_out).performClick();
        // The negative button declines the confirmation; after idling, the token is still stored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Util.isNeedLogin(activity));
        v.findViewById(R.id.my_settings_log_out).performClick();
        // Confirming logs out, and the logout row hides once that completes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View logout = v.findViewById(R.id.my_settings_logout_layout);
        AppTestSupport.waitFor("the logout", 20000, () -> logout.getVisibility() == View.GONE);
        // The server received the stored push token as the device to forget. The token is back to
        // "null", and the stored email is cleared to an empty string.
        assertEquals("device-token-1", AppTestSupport.server().getUser(ANNA).get("logoutDeviceToken"));
        assertTrue(Util.isNeedLogin(activity));
        assertEquals("", ProfileUtils.getProfileEmail(activity));
    }

    /** Settings -> terms (14) with the terms link; back -> settings (7). */
    @Test
    public void termsShowTheLinkAndGoBackToSettings() throws Exception {
        MainActivity activity = openMenu();
        activity.getDrawer().setSelection(5, true);
        View v = AppTestSupport.waitForScreen(activity, MySettingsFragment.class).getView();
        // Terms open from the settings row, and back returns there rather than to the menu.
        v.findViewById(R.id.my_settings_terms_and_conditions).performClick();
        View terms = AppTestSupport.waitForScreen(activity, TermsAndConditionsFragment.class).getView();
        TextView text = (TextView) terms.findViewById(R.id.terms_and_conditions_tv);
        // Exactly one link span, pointing to the terms page.
        assertEquals(1, text.getUrls().length);
        assertEquals("http://ordering-app.example/terms-and-conditions", text.getUrls()[0].getURL());
        activity.onBackPressed();
        AppTestSupport.waitForScreen(activity, MySettingsFragment.class);
    }

    // ---- helpers ----

    /** Launches with the ORDERS_AT extra: the menu (1) of the Danish restaurant 1. */
    private static MainActivity openMenu() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // ORDERS_AT holds a single restaurant id, 1.
        intent.putIntegerArrayListExtra("ORDERS_AT", new ArrayList<>(Arrays.asList(1)));
        MainActivity activity = AppTestSupport.launch(intent);
        // Each test begins once the menu screen is shown.
        AppTestSupport.waitForScreen(activity, SelectDishesFragment.class);
        return activity;
    }

    /** Fills the login screen; a null name first switches to "I already have an account". */
    private static void logIn(MainActivity activity, String name, String email, String password) throws Exception {
        View v = AppTestSupport.waitForScreen(activity, UserLoginFragment.class).getView();
        if (name == null) {
            // The create-account text switches the form to sign-in. Idling lets that switch apply
            // before the fields are filled in.
            v.findViewById(R.id.user_login_fragment_create_acc_tv).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            ((TextView) v.findViewById(R.id.user_login_fragment_name_et)).setText(name);
        }
        ((TextView) v.findViewById(R.id.user_login_fragment_email_et)).setText(email);
        ((TextView) v.findViewById(R.id.user_login_fragment_password_et)).setText(password);
        // Submits the form; callers wait for the resulting screen or dialog themselves.
        v.findViewById(R.id.user_login_button).performClick();
    }

    /** Anna's order at restaurant 1, placed daysAgo days ago. */
    private static void addOrder(int orderId, int daysAgo, String items) throws Exception {
        // JsonParser accepts the unquoted keys and single quotes used here. date is now minus
        // daysAgo days in milliseconds. The L makes the product long, so 25 days (2160000000 ms)
        // would not overflow int. Every seeded order is a takeaway with amount 100.
        JsonObject order = new JsonParser().parse("{orderId:" + orderId + ",restaurantId:1,date:"
                + (System.currentTimeMillis() - daysAgo * 86400000L)
                + ",amount:100,isDelivery:false,isTakeaway:true,items:[" + items + "]}").getAsJsonObject();
        // Attached to ANNA on the server, so these orders only show after logging in with that
        // account.
        AppTestSupport.server().addOrder(ANNA, order);
    }

    private static String text(View row, int id) {
        // Assumes id names a TextView inside row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // null when no dialog has been shown or the latest one has been dismissed, so waits can
        // poll it.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }
}
