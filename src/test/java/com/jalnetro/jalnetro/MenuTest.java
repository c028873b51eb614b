/*
 * Robolectric tests that launch MainActivity and drive the restaurant list, the menu screen, its
 * add-on panel, the special-offer banner, the opening-hours dialogs and the restaurant info screen
 * by clicking views and reading their text. Most tests reach the menu through openMenu, which
 * waits for the two restaurant rows, overwrites the chosen restaurant's opening hours in the
 * application's restaurant list and then clicks its row. The week and today helpers build those
 * hours relative to the current weekday, so the same test holds on any day. After each click the
 * main looper is idled so that posted UI work has run before anything is asserted.
 */
package com.jalnetro.jalnetro;

import static com.jalnetro.jalnetro.AppTestSupport.texts;
import static com.jalnetro.jalnetro.AppTestSupport.waitFor;
import static com.jalnetro.jalnetro.AppTestSupport.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.fragment.MySettingsFragment;
import com.jalnetro.jalnetro.fragment.NewOrderFragment;
import com.jalnetro.jalnetro.fragment.RestaurantInfoFragment;
import com.jalnetro.jalnetro.fragment.SelectDishesFragment;
import com.jalnetro.jalnetro.fragment.SelectRestaurantFragment;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/** Restaurant list, menu and restaurant info, driven from MainActivity against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Opening-hours JSON parsed by Gson into RestaurantBean.OpenTime; from equal to to, as here,
     * is taken as open around the clock.
     */
    private static final String ALL_DAY = "{\"closed\":false,\"from\":\"00:00\",\"to\":\"00:00\"}";
    /**
     * Closed for the whole day; the times are ignored.
     */
    private static final String CLOSED = "{\"closed\":true,\"from\":\"00:00\",\"to\":\"00:00\"}";
    private static final String DAY = "{\"closed\":false,\"from\":\"10:00\",\"to\":\"22:00\"}";
    /**
     * Crosses midnight: a day set to LATE still counts as open until 02:00 the next morning.
     */
    private static final String LATE = "{\"closed\":false,\"from\":\"18:00\",\"to\":\"02:00\"}";
    /**
     * JUnit 4 makes a new instance for each test, so this holds the default zone as it was before
     * that test ran.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // Puts the zone back so a test that changes the local time cannot shift today() or the
        // dialogs in later tests.
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void restaurantListSortedByDistanceOffersNearestAndOpensMenu() throws Exception {
        // A fresh fix 110 m from Camden, the second restaurant of the stub's family.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix sits about 110 m from Camden, and distances are shown to one decimal, so the row
        // reads "0.1 km" (0.11 km rounded).
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5400);
        here.setLongitude(-0.1426);
        // Both the wall-clock and the elapsed-realtime stamps are set to now, so the fix is
        // current by either clock.
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow returns this fix as the last known GPS location when the app asks for one.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        MainActivity activity = AppTestSupport.launch(null);
        SelectRestaurantFragment list = waitForScreen(activity, SelectRestaurantFragment.class);
        final RecyclerView rows = (RecyclerView) list.getView().findViewById(R.id.restaurantsListView);
        // Up to 20 s for both restaurants from the stub server to be bound as rows.
        waitFor("rows", 20000, () -> rows.getChildCount() == 2);
        // Nearer first: Camden, at 0.1 km, comes before Nørrebro.
        assertEquals("Jalnetro Camden", texts(rows.getChildAt(0)).get(0));
        assertEquals("0.1 km", texts(rows.getChildAt(0)).get(2));
        assertEquals("Jalnetro Nørrebro", texts(rows.getChildAt(1)).get(0));

        // With a location known, the app asks whether the user is at the nearest restaurant.
        AlertDialog nearest = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you near Jalnetro Camden ?", shadowOf(nearest).getMessage().toString());
        // Declining keeps the list on screen instead of choosing Camden.
        click(nearest, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppTestSupport.shown(activity) == list);

        // The second row is Nørrebro; choosing it stores its bean (id 1) and opens the menu.
        rows.getChildAt(1).performClick();
        waitForScreen(activity, SelectDishesFragment.class);
        assertEquals(1, IWaiterApplication.getInstance().getRestaurantBean().getId());

        // The first back returns to the list; a second back on the list asks to leave instead of
        // going back.
        activity.onBackPressed();
        waitForScreen(activity, SelectRestaurantFragment.class);
        activity.onBackPressed();
        // The leave dialog is only shown once the main looper has run.
        idle();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to leave the app?", shadowOf(exit).getMessage().toString());
        // Confirming finishes the activity.
        click(exit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuJumpPlusMinusBasketAndCart() throws Exception {
        MainActivity activity = AppTestSupport.launch(null);
        // Open all day on every weekday, so no hours dialog gets in the way.
        View v = openMenu(activity, "Jalnetro Nørrebro", week(ALL_DAY, ALL_DAY, ALL_DAY)).getView();
        RecyclerView items = (RecyclerView) v.findViewById(R.id.menu_categories_lv);
        // Open all day (to <= from runs past midnight): no opening-hours dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The jump button shows the category list over the menu.
        v.findViewById(R.id.select_dishes_jump_to_category).performClick();
        ListView categories = (ListView) v.findViewById(R.id.select_dishes_menu_category_lv);
        assertEquals(View.VISIBLE, categories.getVisibility());
        assertEquals(3, categories.getAdapter().getCount());
        // Idling lays out the category rows so that getChildAt(2) is not null.
        idle();
        // Choosing the third category hides the list and scrolls the menu to it.
        categories.performItemClick(categories.getChildAt(2), 2, 2);
        assertEquals(View.GONE, categories.getVisibility());
        View cola = null;
        // The scroll only puts Cola on screen as the clock moves, so this advances it 100 ms at a
        // time for up to 5 s.
        for (int i = 0; i < 50 && cola == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            cola = row(items, "Cola 0.5 l");
        }
        assertNotNull(cola);

        cola.findViewById(R.id.menu_item_plus_btn).performClick();
        cola.findViewById(R.id.menu_item_plus_btn).performClick();
        idle();
        assertEquals("2x", text(cola, R.id.menu_item_quantity_tv));
        // Two colas at DKK 25.00 each: count 2, total 50.00.
        assertEquals("2", text(v, R.id.select_dishes_number_of_items));
        assertEquals("DKK 50.00", text(v, R.id.select_dishes_total_price));
        // Minus removes one: 1x and DKK 25.00.
        cola.findViewById(R.id.menu_item_minus_btn).performClick();
        idle();
        assertEquals("1x", text(cola, R.id.menu_item_quantity_tv));
        assertEquals("1", text(v, R.id.select_dishes_number_of_items));
        assertEquals("DKK 25.00", text(v, R.id.select_dishes_total_price));

        // Tapping the basket bar opens the new-order screen with the basket.
        v.findViewById(R.id.select_dishes_basket_price_linear_layout).performClick();
        waitForScreen(activity, NewOrderFragment.class);
    }

    @Test
    public void addonPanelChoosesPriceLevelAndAddsCombinations() throws Exception {
        MainActivity activity = AppTestSupport.launch(null);
        View v = openMenu(activity, "Jalnetro Nørrebro", week(ALL_DAY, ALL_DAY, ALL_DAY)).getView();
        RecyclerView items = (RecyclerView) v.findViewById(R.id.menu_categories_lv);
        View panel = v.findViewById(R.id.select_dishes_addons_lt);
        RecyclerView addons = (RecyclerView) v.findViewById(R.id.menu_addons_lv);

        // Margherita has add-ons, so plus opens the panel instead of adding the item at once; the
        // count only reaches 1 after the add button below.
        row(items, "Margherita").findViewById(R.id.menu_item_plus_btn).performClick();
        idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Size levels show full prices, while extras show a "+" surcharge.
        assertEquals(Arrays.asList("Size", "Medium", "DKK 79.00", "Large", "DKK 109.00",
                "Extra toppings", "Extra cheese", "+ DKK 12.00", "Olives", "+ DKK 8.00"), texts(addons));
        // Size radios are exclusive: choosing Large clears Medium.
        row(addons, "Large").findViewById(R.id.addon_item_radio_btn).performClick();
        idle();
        assertTrue(((RadioButton) row(addons, "Large").findViewById(R.id.addon_item_radio_btn)).isChecked());
        assertFalse(((RadioButton) row(addons, "Medium").findViewById(R.id.addon_item_radio_btn)).isChecked());
        row(addons, "Extra cheese").findViewById(R.id.addon_item_check_box).performClick();
        // Adding closes the panel and books Large 109 + Extra cheese 12 = DKK 121.00.
        v.findViewById(R.id.menu_add_addons_btn).performClick();
        idle();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("1", text(v, R.id.select_dishes_number_of_items));
        assertEquals("DKK 121.00", text(v, R.id.select_dishes_total_price));

        // A second, plain combination at the default level; - takes off the last one added.
        row(items, "Margherita").findViewById(R.id.menu_item_plus_btn).performClick();
        idle();
        // Added without changes: default level Medium, DKK 79.00, so 121 + 79 = 200.
        v.findViewById(R.id.menu_add_addons_btn).performClick();
        idle();
        assertEquals("2x", text(row(items, "Margherita"), R.id.menu_item_quantity_tv));
        assertEquals("DKK 200.00", text(v, R.id.select_dishes_total_price));
        // Minus removes the Medium one (79), leaving 200 - 79 = 121 and a count of 1.
        row(items, "Margherita").findViewById(R.id.menu_item_minus_btn).performClick();
        idle();
        assertEquals("1", text(v, R.id.select_dishes_number_of_items));
        assertEquals("DKK 121.00", text(v, R.id.select_dishes_total_price));
    }

    @Test
    public void addonTicksSurviveAPriceLevelChange() throws Exception {
        MainActivity activity = AppTestSupport.launch(null);
        View v = openMenu(activity, "Jalnetro Nørrebro", week(ALL_DAY, ALL_DAY, ALL_DAY)).getView();
        RecyclerView addons = (RecyclerView) v.findViewById(R.id.menu_addons_lv);
        row((RecyclerView) v.findViewById(R.id.menu_categories_lv), "Margherita").findViewById(R.id.menu_item_plus_btn).performClick();
        idle();
        // The tick is made before the level changes, so the re-rendered panel must keep it.
        row(addons, "Extra cheese").findViewById(R.id.addon_item_check_box).performClick();
        row(addons, "Large").findViewById(R.id.addon_item_radio_btn).performClick();
        idle();
        assertTrue(((CheckBox) row(addons, "Extra cheese").findViewById(R.id.addon_item_check_box)).isChecked());
        v.findViewById(R.id.menu_add_addons_btn).performClick();
        idle();
        assertEquals("DKK 121.00", text(v, R.id.select_dishes_total_price)); // 109 + 12
    }

    @Test
    public void percentOfferBannerShowsAmountMissingUntilMinimumReached() throws Exception {
        // Camden's first offer: 15 % off from GBP 30.
        MainActivity activity = AppTestSupport.launch(null);
        View v = openMenu(activity, "Jalnetro Camden", week(ALL_DAY, ALL_DAY, ALL_DAY)).getView();
        RecyclerView items = (RecyclerView) v.findViewById(R.id.menu_categories_lv);
        View banner = v.findViewById(R.id.select_dishes_special_offers_layout);
        // The banner shows up only after the offers arrive, so the test waits up to 20 s.
        waitFor("offer banner", 20000, () -> banner.getVisibility() == View.VISIBLE);
        assertEquals("Order over 30.0 GBP and get 15% off", text(banner, R.id.special_offer_message_tv));

        row(items, "Veggie burger").findViewById(R.id.menu_item_plus_btn).performClick();
        idle();
        // 30.00 - 22.05 gives a veggie burger at 7.95.
        assertEquals("Order for 22.05 GBP more and get 15% off", text(banner, R.id.special_offer_message_tv));
        // No idle here; the idle in the first loop pass runs this removal first.
        row(items, "Veggie burger").findViewById(R.id.menu_item_minus_btn).performClick();

        // Single cheeseburger with avocado: 8.50 + 1.50; three of them reach exactly 30.
        for (int i = 1; i <= 3; i++) {
            // Each pass opens the cheeseburger's panel, ticks Avocado and adds a 10.00
            // combination.
            row(items, "Cheeseburger").findViewById(R.id.menu_item_plus_btn).performClick();
            idle();
            row((RecyclerView) v.findViewById(R.id.menu_addons_lv), "Avocado").findViewById(R.id.addon_item_check_box).performClick();
            v.findViewById(R.id.menu_add_addons_btn).performClick();
            idle();
            if (i == 2) {
                // After two: 30 - 20 = 10 missing, shown with no decimals, unlike "22.05".
                assertEquals("Order for 10 GBP more and get 15% off", text(banner, R.id.special_offer_message_tv));
            }
        }
        // At exactly 30 the minimum is reached and the banner goes away.
        assertEquals(View.GONE, banner.getVisibility());
        // The total shows the discounted sum: 30.00 less 15 % (4.50) = 25.50.
        assertEquals("GBP 25.50", text(v, R.id.select_dishes_total_price));
    }

    @Test
    public void closedTodayAndOutsideHoursDialogs() throws Exception {
        MainActivity activity = AppTestSupport.launch(null);
        // Weekday index of today, 0 for Monday (see today()).
        int today = today();
        // Real clock: in the afternoon the 01:00 window is past, and in the morning 13:00 is still
        // ahead even after the 20 minutes.
        boolean afternoon = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 12;
        // Open only in a window that excludes now (take-away time 20 min).
        String window = afternoon ? "{\"from\":\"01:00\",\"to\":\"02:00\"}" : "{\"from\":\"13:00\",\"to\":\"14:00\"}";

        // Closed today and open all day after it, so the next open day is tomorrow.
        openMenu(activity, "Jalnetro Nørrebro", week(CLOSED, ALL_DAY, ALL_DAY));
        AlertDialog closed = ShadowAlertDialog.getLatestAlertDialog();
        // The day name is looked up by the same Monday-first index, wrapping from Sunday (6) to
        // Monday (0).
        assertEquals("Sorry, we are closed today. We open again on " + Util.daysOfWeek().get((today + 1) % 7) + ".",
                shadowOf(closed).getMessage().toString());
        // Accepting the closed notice leaves the menu open for browsing.
        click(closed, DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppTestSupport.shown(activity) instanceof SelectDishesFragment);

        // Closed from today to Sunday: the search for the next open day runs into next week, and
        // the closed dialog stays the only one (no opening-hours dialog for another day's hours).
        activity.onBackPressed();
        openMenu(activity, "Jalnetro Nørrebro", week(CLOSED, CLOSED, window));
        // The first closed dialog was dismissed by its click, so only the new one may still be
        // showing.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Sorry, we are closed"));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        activity.onBackPressed();
        // Every day has the same window, and it excludes now, so the hours dialog names today's
        // window.
        openMenu(activity, "Jalnetro Nørrebro", week(window, window, window));
        AlertDialog hours = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(afternoon ? "We are open today from 01:00 to 02:00." : "We are open today from 13:00 to 14:00.",
                shadowOf(hours).getMessage().toString());
        // The negative button leads to the restaurant info screen.
        click(hours, DialogInterface.BUTTON_NEGATIVE);
        waitForScreen(activity, RestaurantInfoFragment.class);
    }

    /** At Monday 01:00 Sunday's hours (to 02:00) still run: no dialog for Monday's hours. */
    @Test
    public void mondayNightIsInsideSundaysLateHours() throws Exception {
        // Fixes the local clock at Monday 01:00 before the activity starts.
        AppTestSupport.localTime(Calendar.MONDAY, 1, 0);
        MainActivity activity = AppTestSupport.launch(null);
        // Monday-first: Sunday (index 6) is LATE and runs until 02:00 on Monday.
        openMenu(activity, "Jalnetro Nørrebro", new String[]{DAY, DAY, DAY, DAY, DAY, DAY, LATE});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Open all day: at 23:45 now plus the take-away time passes midnight, and still no dialog. */
    @Test
    public void allDayHoursShowNoDialogBeforeMidnight() throws Exception {
        AppTestSupport.localTime(Calendar.WEDNESDAY, 23, 45);
        MainActivity activity = AppTestSupport.launch(null);
        openMenu(activity, "Jalnetro Nørrebro", week(ALL_DAY, ALL_DAY, ALL_DAY));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A visit inside the previous day's late hours leaves the next visit's closed dialog. */
    @Test
    public void lateHoursVisitDoesNotSilenceTheNextVisit() throws Exception {
        AppTestSupport.localTime(Calendar.TUESDAY, 1, 0);
        MainActivity activity = AppTestSupport.launch(null);
        // Tuesday 01:00 falls inside Monday's LATE hours.
        openMenu(activity, "Jalnetro Nørrebro", new String[]{LATE, DAY, DAY, DAY, DAY, DAY, DAY});
        activity.onBackPressed();
        // Same activity, later the same day; the earlier visit inside late hours must not stop
        // this check.
        AppTestSupport.localTime(Calendar.TUESDAY, 12, 0);
        openMenu(activity, "Jalnetro Nørrebro", new String[]{LATE, CLOSED, DAY, DAY, DAY, DAY, DAY});
        // Tuesday (index 1) is closed, so the next open day is Wednesday, index 2.
        assertEquals("Sorry, we are closed today. We open again on " + Util.daysOfWeek().get(2) + ".",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void restaurantInfoShowsWeekAndDialsPhone() throws Exception {
        MainActivity activity = AppTestSupport.launch(null);
        waitForScreen(activity, SelectRestaurantFragment.class);
        // As the list does when a restaurant is chosen; then settings -> restaurant info.
        IWaiterApplication.getInstance().setRestaurantBean(IWaiterApplication.getInstance().getRestaurantList().get(0));
        activity.selectFragment(FragmentOptions.ID_MY_SETTINGS);
        waitForScreen(activity, MySettingsFragment.class).getView().findViewById(R.id.my_settings_restaurant_info).performClick();
        View v = waitForScreen(activity, RestaurantInfoFragment.class).getView();

        assertEquals("Jalnetro Nørrebro", text(v, R.id.rest_info_name_tv));
        assertEquals("Nørrebrogade 10, 2200 København N", text(v, R.id.rest_info_addr_tv));
        assertEquals("10:00 - 22:00", text(v, R.id.rest_info_monday_oh_tv));
        // Hours running past midnight are shown as stored, 10:00 - 02:00.
        assertEquals("10:00 - 02:00", text(v, R.id.rest_info_friday_oh_tv));
        TextView sunday = (TextView) v.findViewById(R.id.rest_info_sunday_oh_tv);
        assertEquals("Closed", sunday.getText().toString());
        // A closed day is drawn in this opaque ARGB colour as well as saying "Closed".
        assertEquals(0xFFD32F2F, sunday.getCurrentTextColor());

        v.findViewById(R.id.rest_info_phone_tv).performClick();
        // Tapping the phone number starts a dial intent, which the shadow records without running
        // it.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number is compared as scheme plus scheme-specific part.
        assertEquals("tel:+4533123456", dial.getData().getScheme() + ":" + dial.getData().getSchemeSpecificPart());
        // OK returns to the settings screen that opened the info.
        v.findViewById(R.id.rest_info_ok_btn).performClick();
        waitForScreen(activity, MySettingsFragment.class);
    }

    /** Monday-first opening hours: today's, those of the days after it to Sunday, those before it. */
    private static String[] week(String today, String later, String earlier) {
        String[] week = new String[7];
        for (int i = 0; i < 7; i++) {
            week[i] = i == today() ? today : i > today() ? later : earlier;
        }
        return week;
    }

    private static int today() {
        // DAY_OF_WEEK runs Sunday 1 to Saturday 7; adding 5 mod 7 maps Monday 2 to 0 and Sunday 1
        // to 6.
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    /** Opens the named restaurant's menu from the list, its opening hours replaced as the server could send them. */
    private static SelectDishesFragment openMenu(MainActivity activity, String name, String[] week) throws Exception {
        SelectRestaurantFragment list = waitForScreen(activity, SelectRestaurantFragment.class);
        final RecyclerView rows = (RecyclerView) list.getView().findViewById(R.id.restaurantsListView);
        // The rows have to be bound before one of them can be clicked.
        waitFor("rows", 20000, () -> rows.getChildCount() == 2);
        for (RestaurantBean restaurant : IWaiterApplication.getInstance().getRestaurantList()) {
            if (restaurant.getName().equals(name)) {
                // The OpenTime array is filled in place on every restaurant with that name, so the
                // menu reads these hours once the row is clicked.
                for (int i = 0; i < 7; i++) {
                    restaurant.getOpenTime()[i] = new Gson().fromJson(week[i], RestaurantBean.OpenTime.class);
                }
            }
        }
        // row is null when the name is not on screen, and the click then throws.
        row(rows, name).performClick();
        SelectDishesFragment menu = waitForScreen(activity, SelectDishesFragment.class);
        final RecyclerView items = (RecyclerView) menu.getView().findViewById(R.id.menu_categories_lv);
        // The menu is ready once at least one menu row is laid out.
        waitFor("menu rows", 20000, () -> items.getChildCount() > 0);
        return menu;
    }

    private static View row(RecyclerView list, String text) {
        // Only attached children are searched: rows scrolled off screen are not found, and the
        // first matching row wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches one whole text of the row's views, not a part of one.
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        // The idle after the click lets the button's listener and the screen change it posts run
        // before the caller asserts.
        dialog.getButton(button).performClick();
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper for the current time, without moving the clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
