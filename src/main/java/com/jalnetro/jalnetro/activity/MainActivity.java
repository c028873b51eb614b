package com.jalnetro.jalnetro.activity;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.facebook.CallbackManager;
import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.fragment.WorkerFragment;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.Util;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The only activity. It hosts every screen of FragmentOptions in one container, the drawer, the
 * order-now button and the progress bar, and keeps the previous and next screen ids the screens
 * read.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Called when an animation of SelectDishesFragment ends.
     */
    public interface onActionFinishedListener {
        void onActionFinished(int value);
    }

    private static final String WORKER_TAG = "worker";

    private final List<Fragment> mFragments = new ArrayList<>();
    private Drawer mDrawer;
    private FloatingActionButton mOrderNow;
    private ProgressBar mProgressBar;
    private CallbackManager mCallbackManager;
    private boolean mCountDownEnabled;

    /**
     * Before the first screen only the worker is shown; the menu (1) stands in as the screen to
     * return to.
     */
    private int mCurrentFragmentId = FragmentOptions.ID_SELECT_DISHES_FRAGMENT;
    private int mRealPreviousFragmentId = FragmentOptions.ID_SELECT_DISHES_FRAGMENT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        setSupportActionBar(toolbar);

        mProgressBar = (ProgressBar) findViewById(R.id.activity_main_progress_bar);
        mOrderNow = (FloatingActionButton) findViewById(R.id.activity_main_order_now);
        mOrderNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenu();
            }
        });

        mCallbackManager = CallbackManager.Factory.create();
        mDrawer = buildDrawer(toolbar);
        FragmentOptions.initFragmentsList(mFragments);

        // The worker goes into the screen container, so the first selectFragment replaces it and
        // its onResume (which starts the flow) does not run again when the activity resumes.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_main_container, new WorkerFragment(), WORKER_TAG)
                .commitAllowingStateLoss();
    }

    private Drawer buildDrawer(Toolbar toolbar) {
        View header = LayoutInflater.from(this).inflate(R.layout.drawer_header, null, false);
        return new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withHeader(header)
                .addDrawerItems(
                        new PrimaryDrawerItem().withIdentifier(1).withName(R.string.navigation_drawer_order_now),
                        new PrimaryDrawerItem().withIdentifier(2).withName(R.string.navigation_drawer_profile),
                        new PrimaryDrawerItem().withIdentifier(3).withName(R.string.navigation_drawer_my_orders),
                        new PrimaryDrawerItem().withIdentifier(4).withName(R.string.navigation_drawer_favourites),
                        new PrimaryDrawerItem().withIdentifier(5).withName(R.string.navigation_drawer_settings))
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        onDrawerItemClicked(drawerItem.getIdentifier());
                        // false lets the drawer close itself
                        return false;
                    }
                })
                .build();
    }

    /**
     * Drawer identifiers are not screen ids: 1 menu, 2 profile (9), 3 my orders, 4 favourites,
     * 5 settings (7).
     */
    private void onDrawerItemClicked(long identifier) {
        switch ((int) identifier) {
            case 1:
                openMenu();
                break;
            case 2:
                selectFragment(FragmentOptions.ID_MY_PROFILE);
                break;
            case 3:
                selectFragment(FragmentOptions.ID_SHOW_MY_ORDERS_FRAGMENT);
                break;
            case 4:
                selectFragment(FragmentOptions.ID_MY_FAVOURITES_FRAGMENT);
                break;
            case 5:
                selectFragment(FragmentOptions.ID_MY_SETTINGS);
                break;
        }
    }

    private void openMenu() {
        getIWaiterApplication().setShowMenuFromTop(true);
        selectFragment(FragmentOptions.ID_SELECT_DISHES_FRAGMENT);
    }

    /**
     * Shows screen id of FragmentOptions. Screens whose requests need the user's token go through
     * the login screen (2) while no token is stored: its back returns to the shown screen, its
     * success goes on to the asked one. Leaving the login screen keeps the previous id it was given,
     * so a card screen (8) reached through login still knows whether settings (7) or payment (15)
     * opened it. A card added from payment goes on to the CVV screen (10), otherwise back.
     */
    public void selectFragment(int id) {
        IWaiterApplication application = getIWaiterApplication();
        if (id == FragmentOptions.ID_SELECT_RESTAURANT_FRAGMENT && application.getRestaurantList() == null) {
            // The update screen (17) continues to the list before any restaurants were loaded:
            // the worker loads them and routes on.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_main_container, new WorkerFragment(), WORKER_TAG)
                    .commitAllowingStateLoss();
            return;
        }
        if (isTokenNeeded(id) && Util.isNeedLogin(this)) {
            application.setPreviousFragmentId(mCurrentFragmentId);
            application.setNextFragmentId(id);
            id = FragmentOptions.ID_USER_LOGIN_FRAGMENT;
        } else if (mCurrentFragmentId != FragmentOptions.ID_USER_LOGIN_FRAGMENT) {
            application.setPreviousFragmentId(mCurrentFragmentId);
        }
        if (id == FragmentOptions.ID_ADD_CREDIT_CARD) {
            int cameFrom = application.getPreviousFragmentId();
            application.setNextFragmentId(cameFrom == FragmentOptions.ID_SELECT_PAYMENT_METHOD ? FragmentOptions.ID_CVV : cameFrom);
        }
        mRealPreviousFragmentId = mCurrentFragmentId;
        mCurrentFragmentId = id;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_main_container, mFragments.get(id))
                .commitAllowingStateLoss();
    }

    private boolean isTokenNeeded(int id) {
        return id == FragmentOptions.ID_SHOW_MY_ORDERS_FRAGMENT || id == FragmentOptions.ID_MY_FAVOURITES_FRAGMENT
                || id == FragmentOptions.ID_ADD_CREDIT_CARD || id == FragmentOptions.ID_MY_PROFILE
                || id == FragmentOptions.ID_SELECT_PAYMENT_METHOD;
    }

    @Override
    public void onBackPressed() {
        if (mDrawer.isDrawerOpen()) {
            mDrawer.closeDrawer();
            return;
        }
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
        if (shown instanceof OnBackButtonPressedListener) {
            ((OnBackButtonPressedListener) shown).onBackButtonPressed();
        } else {
            super.onBackPressed();
        }
    }

    public void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    public Drawer getDrawer() {
        return mDrawer;
    }

    public FloatingActionButton getOrderNow() {
        return mOrderNow;
    }

    public CallbackManager getCallbackManager() {
        return mCallbackManager;
    }

    public boolean isCountDownEnabled() {
        return mCountDownEnabled;
    }

    public void setCountDownEnabled(boolean countDownEnabled) {
        mCountDownEnabled = countDownEnabled;
    }

    /**
     * The screen shown before the current one, whatever it was (DeliveryAreasFragment returns to
     * the address or profile screen that opened it).
     */
    public int getRealPreviousFragmentId() {
        return mRealPreviousFragmentId;
    }

    private IWaiterApplication getIWaiterApplication() {
        return (IWaiterApplication) getApplication();
    }
}
