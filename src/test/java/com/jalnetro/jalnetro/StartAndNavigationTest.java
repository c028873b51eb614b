/*
 * Checks under Robolectric, against the stub server, what the app shows on start (the restaurant
 * list, a menu, my orders, the update screen, the no-connection dialog) and how the drawer, the
 * order-now button and back move between screens. Most tests start through AppTestSupport.launch.
 * launchWithVersions sets the stub's app versions first, and serveOn replaces AppTestSupport's
 * private static server with a new StubServer on the same port, so the app keeps its base URL
 * while the data changes or the server comes back. Tests that stop the server start it again in
 * finally, so later tests find one running.
 */
package com.jalnetro.jalnetro;

import static com.jalnetro.jalnetro.AppTestSupport.server;
import static com.jalnetro.jalnetro.AppTestSupport.waitFor;
import static com.jalnetro.jalnetro.AppTestSupport.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.AddCreditCardFragment;
import com.jalnetro.jalnetro.fragment.MyFavouritesFragment;
import com.jalnetro.jalnetro.fragment.MyOrdersFragment;
import com.jalnetro.jalnetro.fragment.MyProfileFragment;
import com.jalnetro.jalnetro.fragment.MySettingsFragment;
import com.jalnetro.jalnetro.fragment.SelectDishesFragment;
import com.jalnetro.jalnetro.fragment.SelectRestaurantFragment;
import com.jalnetro.jalnetro.fragment.UpdateFragment;
import com.jalnetro.jalnetro.fragment.UserLoginFragment;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Start-up, the update screen and navigation (drawer, order-now button, back, progress, no connection). */
@RunWith(RobolectricTestRunner.class)
public class StartAndNavigationTest {

    // ---- start-up ----

    @Test
    public void startShowsTheListWhenTheFamilyHasSeveralRestaurants() throws Exception {
        // Both restaurants must appear, since several restaurants are what keep the list on
        // screen.
        MainActivity activity = AppTestSupport.launch(null);
        SelectRestaurantFragment list = waitForScreen(activity, SelectRestaurantFragment.class);
        waitFor("rows", 10000, () -> AppTestSupport.texts(list.getView()).containsAll(
                Arrays.asList("Jalnetro Nørrebro", "Jalnetro Camden")));
        // The progress bar is hidden once the list has loaded.
        assertEquals(View.GONE, activity.findViewById(R.id.activity_main_progress_bar).getVisibility());
    }

    @Test
    public void startUnderAnArabicLocaleSendsATokenTheServerAccepts() throws Exception {
        // The locale is process-wide, so it is restored in finally even if the launch fails.
        Locale saved = Locale.getDefault();
        Locale.setDefault(new Locale("ar")); // Arabic-Indic digits
        try {
            // CheckVersion (legacy request) and GetFamilyById (Retrofit) both pass the stub's token check
            waitForScreen(AppTestSupport.launch(null), SelectRestaurantFragment.class);
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void launchExtrasOrASingleRestaurantOpenAMenuOrMyOrders() throws Exception {
        // ORDERS_AT with one restaurant id: that restaurant's menu.
        Intent campaign = new Intent().putIntegerArrayListExtra("ORDERS_AT", new ArrayList<>(Arrays.asList(2)));
        // An ORDERS_AT list holding the single id 2 opens that restaurant's menu.
        MainActivity activity = AppTestSupport.launch(campaign);
        waitForScreen(activity, SelectDishesFragment.class);
        assertEquals(2, app(activity).getRestaurantBean().getId());

        // EXTRA_DELAYED_RESTAURANT_ID: My orders of that restaurant, through login while no token.
        activity = AppTestSupport.launch(new Intent().putExtra("EXTRA_DELAYED_RESTAURANT_ID", 2));
        logIn(activity, "delayed@example.com");
        waitForScreen(activity, MyOrdersFragment.class);
        assertEquals(2, app(activity).getRestaurantBean().getId());

        // A family of one restaurant: its menu straight away.
        JsonObject data = new JsonParser().parse(new InputStreamReader(
                StubServer.class.getResourceAsStream("/stub-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        // Drops the second entry from a copy of the stub's data, leaving one restaurant with id 1.
        // The copy is written to a temp file, and a stub serving it starts on the same port.
        JsonArray restaurants = data.getAsJsonArray("restaurants");
        restaurants.remove(1);
        File oneRestaurant = File.createTempFile("one-restaurant", ".json");
        oneRestaurant.deleteOnExit();
        Files.write(oneRestaurant.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The same port is kept because the app already uses it; finally starts the stub again
        // with a null data path, as in the other restarts.
        int port = server().getPort();
        server().stop();
        serveOn(port, oneRestaurant.getPath());
        try {
            activity = AppTestSupport.launch(null);
            waitForScreen(activity, SelectDishesFragment.class);
            assertEquals(1, app(activity).getRestaurantBean().getId());
        } finally {
            server().stop();
            serveOn(port, null);
        }
    }

    @Test
    public void closingWhileTheRestaurantsLoadDropsTheirAnswer() throws Exception {
        server().reset();
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        ((IWaiterApplication) RuntimeEnvironment.getApplication()).setNeedMakeUpdateRequest(false); // checked earlier
        // Exceptions escaping on the test thread are collected, so a crash from a late answer
        // fails the assertion below instead of being lost.
        List<Throwable> crashes = new ArrayList<>();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            synchronized (server()) { // the stub answers once the screen is gone
                // The activity is set up, paused, stopped and destroyed while the server's monitor
                // is held.
                Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            }
            // The sleep gives the held-back answer time to arrive after the monitor is released;
            // idling then delivers whatever it posted to the main thread.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
        // Compares against an empty list, so a failure prints the crashes that were collected.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void failedVersionCheckStillLoadsTheRestaurants() throws Exception {
        MainActivity activity = launchWithVersions("unknown", "unknown"); // the stub's check answers an error
        // The failed version check does not block the restaurant list.
        waitForScreen(activity, SelectRestaurantFragment.class);
        assertTrue("the next start checks the version again", app(activity).isNeedMakeUpdateRequest());
    }

    // ---- update screen ----

    @Test
    public void optionalUpdateLinksToTheStoreAndContinuesToTheList() throws Exception {
        // The minimum is below the latest version, and the update screen offers continue.
        MainActivity activity = launchWithVersions("5.0.0", "5.4.0");
        UpdateFragment update = waitForScreen(activity, UpdateFragment.class);
        View proceed = update.getView().findViewById(R.id.update_fragment_continue_tv);
        assertEquals(View.VISIBLE, proceed.getVisibility());

        // The store link starts a view intent whose host is the Play store.
        update.getView().findViewById(R.id.update_fragment_link_tv).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("play.google.com", store.getData().getHost());

        proceed.performClick();
        SelectRestaurantFragment list = waitForScreen(activity, SelectRestaurantFragment.class);
        waitFor("rows", 10000, () -> AppTestSupport.texts(list.getView()).contains("Jalnetro Camden"));
    }

    @Test
    public void forcedUpdateHidesContinueAndBackClosesTheApp() throws Exception {
        // With the minimum equal to the latest version the update is forced: continue is hidden
        // and back finishes the activity.
        MainActivity activity = launchWithVersions("5.4.0", "5.4.0");
        UpdateFragment update = waitForScreen(activity, UpdateFragment.class);
        assertEquals(View.GONE, update.getView().findViewById(R.id.update_fragment_continue_tv).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue("the next start checks the version again", app(activity).isNeedMakeUpdateRequest());
    }

    // ---- navigation ----

    @Test
    public void drawerOrderNowAndBackOpenTheirScreens() throws Exception {
        MainActivity activity = openFirstRestaurantsMenu();
        // On the menu the drawer is unlocked, the title is "Order now" and the order-now button is
        // hidden.
        assertDrawer(activity, true, "Order now", false);
        assertEquals(app(activity).getRestaurantBean().getName(), ((TextView) activity.getDrawer().getHeader()
                .findViewById(R.id.app_name_title)).getText().toString());

        // Drawer identifiers as used here: 1 menu, 2 profile, 3 my orders, 4 favourites, 5
        // settings.
        select(activity, 2); // profile needs a token: login first, then the profile
        waitForScreen(activity, UserLoginFragment.class);
        // The login screen locks the drawer closed and hides the button.
        assertDrawer(activity, false, null, false);
        logIn(activity, "nav@example.com");
        waitForScreen(activity, MyProfileFragment.class);
        assertDrawer(activity, true, "Profile", true);

        select(activity, 3);
        waitForScreen(activity, MyOrdersFragment.class);
        assertDrawer(activity, true, "My orders", true);
        select(activity, 4);
        waitForScreen(activity, MyFavouritesFragment.class);
        assertDrawer(activity, true, "Favourites", true);
        select(activity, 5);
        waitForScreen(activity, MySettingsFragment.class);
        assertDrawer(activity, true, "Settings", true);

        // The order-now button returns to the menu.
        activity.getOrderNow().performClick();
        waitForScreen(activity, SelectDishesFragment.class);
        select(activity, 5);
        waitForScreen(activity, MySettingsFragment.class);
        activity.onBackPressed(); // settings' own back: the menu
        waitForScreen(activity, SelectDishesFragment.class);
    }

    @Test
    public void loginDetourKeepsTheScreenToReturnToAndTheCardScreensOpener() throws Exception {
        MainActivity activity = openFirstRestaurantsMenu();
        // Back on the login screen returns to the screen that asked for it.
        select(activity, 5);
        waitForScreen(activity, MySettingsFragment.class);
        select(activity, 3);
        waitForScreen(activity, UserLoginFragment.class);
        activity.onBackPressed();
        MySettingsFragment settings = waitForScreen(activity, MySettingsFragment.class);

        // Settings -> credit card goes through login and still knows settings opened it.
        settings.getView().findViewById(R.id.my_settings_my_credit_cards).performClick();
        logIn(activity, "card@example.com");
        waitForScreen(activity, AddCreditCardFragment.class);
        // Opened from settings, the card screen keeps the drawer unlocked and the button shown,
        // and back returns to settings.
        assertDrawer(activity, true, "Credit card", true);
        activity.onBackPressed();
        waitForScreen(activity, MySettingsFragment.class);

        // Opened from any other screen the card screen keeps the drawer and the button off.
        select(activity, 1);
        waitForScreen(activity, SelectDishesFragment.class);
        // Opened from the menu instead, the card screen locks the drawer and hides the button, and
        // back returns to the menu.
        activity.selectFragment(FragmentOptions.ID_ADD_CREDIT_CARD);
        waitForScreen(activity, AddCreditCardFragment.class);
        assertDrawer(activity, false, "Credit card", false);
        activity.onBackPressed();
        waitForScreen(activity, SelectDishesFragment.class);
    }

    @Test
    public void noConnectionDialogRetriesTheRequestOnceTheServerAnswers() throws Exception {
        int port = server().getPort();
        server().stop();
        // Records whether the test body restarted the server, so finally starts one only when it
        // did not.
        boolean up = false;
        try {
            MainActivity activity = AppTestSupport.launch(null);
            View progress = activity.findViewById(R.id.activity_main_progress_bar);
            waitFor("the no-connection dialog", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("No connection", shadowOf(dialog).getTitle().toString());
            // The progress bar is hidden while the dialog is showing.
            assertEquals(View.GONE, progress.getVisibility());

            // The server is started before the retry, so the retried request succeeds and the list
            // loads.
            serveOn(port, null);
            up = true;
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForScreen(activity, SelectRestaurantFragment.class);
        } finally {
            if (!up) {
                serveOn(port, null);
            }
        }
    }

    // ---- helpers ----

    private static IWaiterApplication app(MainActivity activity) {
        return (IWaiterApplication) activity.getApplication();
    }

    /** Starts the app like AppTestSupport.launch, with the stub's minimum and latest app versions set first. */
    private static MainActivity launchWithVersions(String minimum, String latest) throws Exception {
        // Clears stub state left by earlier tests before setting the versions; the Facebook SDK is
        // initialised here because this launch does not go through AppTestSupport.launch.
        server().reset();
        server().setAppVersions(minimum, latest);
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A new stub server on the port the app already uses, in place of AppTestSupport's (stopped) one. */
    private static void serveOn(int port, String dataPath) throws Exception {
        // AppTestSupport's server field is private and static, so reflection sets it with a null
        // target.
        Field field = AppTestSupport.class.getDeclaredField("server");
        field.setAccessible(true);
        field.set(null, new StubServer(port, dataPath));
    }

    private static MainActivity openFirstRestaurantsMenu() throws Exception {
        MainActivity activity = AppTestSupport.launch(null);
        SelectRestaurantFragment list = waitForScreen(activity, SelectRestaurantFragment.class);
        RecyclerView rows = (RecyclerView) list.getView().findViewById(R.id.restaurantsListView);
        // Waits until at least one row is laid out, then opens whichever restaurant comes first.
        waitFor("rows", 10000, () -> rows.getChildCount() > 0);
        rows.getChildAt(0).performClick();
        waitForScreen(activity, SelectDishesFragment.class);
        return activity;
    }

    private static void select(MainActivity activity, long drawerItem) {
        // The true argument fires the drawer item's click handling, as a user's tap would.
        activity.getDrawer().setSelection(drawerItem, true);
    }

    /** Signs up on the shown login screen; the progress bar shows until the answer. */
    private static void logIn(MainActivity activity, String email) throws Exception {
        View login = waitForScreen(activity, UserLoginFragment.class).getView();
        ((EditText) login.findViewById(R.id.user_login_fragment_name_et)).setText("Nav Test");
        ((EditText) login.findViewById(R.id.user_login_fragment_email_et)).setText(email);
        ((EditText) login.findViewById(R.id.user_login_fragment_password_et)).setText("secret");
        login.findViewById(R.id.user_login_button).performClick();
        // The progress bar is visible right after the tap because the sign-up request is still
        // pending; callers wait for the next screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_main_progress_bar).getVisibility());
    }

    /** Drawer unlocked or locked closed, the title (null = not checked), the order-now button shown or hidden. */
    private static void assertDrawer(MainActivity activity, boolean unlocked, String title, boolean orderNow) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the button's show/hide animation
        // Checks the lock mode of the start-edge drawer.
        assertEquals(unlocked ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                activity.getDrawer().getDrawerLayout().getDrawerLockMode(Gravity.START));
        if (title != null) {
            assertEquals(title, activity.getTitle().toString());
        }
        assertEquals(orderNow, activity.getOrderNow().getVisibility() == View.VISIBLE);
    }
}
