/*
 * Adapts the hosting MainActivity to each screen. Once the activity is created, it sets the title,
 * the drawer header text, the drawer lock and indicator, and the drawer selection, in that order.
 * On each resume it shows or hides the OrderNow button. Subclasses steer this by overriding
 * getSelectedItem, isDrawerEnabled, isOrderNowFabVisible and getTitle. The defaults give a locked
 * drawer, an unchanged selection, a hidden button, and the restaurant name or app name as title.
 * Both helpers use unchecked casts, so the host must be a MainActivity whose application is an
 * IWaiterApplication.
 */
package com.jalnetro.jalnetro.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.mikepenz.materialdrawer.Drawer;

/**
 * Base class for fragments to customize MainActivity based on specific rules.
 *
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Sentinel returned by the default getSelectedItem; setDrawerItemSelected compares against it
     * and skips selection when it matches.
     */
    private static final long NO_POSITION = -1L;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here, after the activity is attached, because every step reads getActivity()
        // through getMainActivity().
        setTitleAndSetDrawerEnabled();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the button state is refreshed each time this screen returns to
        // the foreground.
        showOrderNowFab();
    }

    private void setTitleAndSetDrawerEnabled() {
        getMainActivity().setTitle(getTitle());
        setupDrawerTitle();
        setDrawerState();
        setDrawerItemSelected();
    }

    private void setDrawerState() {
        // Enabled gives LOCK_MODE_UNDEFINED, so the layout's normal lock behaviour applies;
        // disabled locks the drawer closed so a swipe cannot open it.
        getMainActivity().getDrawer().getDrawerLayout().setDrawerLockMode(isDrawerEnabled() ? DrawerLayout.LOCK_MODE_UNDEFINED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getMainActivity().getDrawer().getActionBarDrawerToggle().setDrawerIndicatorEnabled(isDrawerEnabled());
        // The navigation_dissabeled drawable is set on every screen; the toggle shows it only
        // where the drawer indicator was just turned off.
        getMainActivity().getDrawer().getActionBarDrawerToggle().setHomeAsUpIndicator(R.drawable.navigation_dissabeled);
        // Passes null when the drawer is enabled and a click-consuming listener when it is
        // disabled.
        getMainActivity().getDrawer().setOnDrawerNavigationListener(getListener());
    }

    private void setupDrawerTitle() {
        TextView titleTv = (TextView) getMainActivity().getDrawer().getHeader().findViewById(R.id.app_name_title);
        // When no restaurant bean is loaded, the header falls back to the app name, matching
        // getTitle.
        if (restaurantTitle() != null) {
            titleTv.setText(restaurantTitle());
        } else {
            titleTv.setText(getText(R.string.app_name));
        }
    }

    private void setDrawerItemSelected() {
        // The item is selected only if the subclass named one and it is not already selected;
        // passing false to setSelection keeps that item's click handler from firing.
        if (getSelectedItem() != NO_POSITION) {
            if (!getMainActivity().getDrawer().getDrawerItem(getSelectedItem()).isSelected()) {
                getMainActivity().getDrawer().setSelection(getSelectedItem(), false);
            }
        }
    }

    // should return the drawer item to select, or NO_POSITION to leave the selection as is
    protected long getSelectedItem() {
        return NO_POSITION;
    }

    protected String getTitle() {
        return restaurantTitle() != null ? restaurantTitle() : getString(R.string.app_name);
    }

    @Nullable
    private String restaurantTitle() {
        // Null while the application holds no restaurant bean, which sends both callers to their
        // app-name fallback.
        return getApplication().getRestaurantBean() != null
                ? getApplication().getRestaurantBean().getName()
                : null;
    }

    // should return true if the drawer can be opened on this screen
    protected boolean isDrawerEnabled() {
        return false;
    }

    // should return true if the OrderNow fab should be visible
    protected boolean isOrderNowFabVisible() {
        return false;
    }

    // if isDrawerEnabled(), getListener() should return null
    private Drawer.OnDrawerNavigationListener getListener() {
        // Returning true reports the navigation click as handled.
        return isDrawerEnabled() ? null : new Drawer.OnDrawerNavigationListener() {
            @Override
            public boolean onNavigationClickListener(View clickedView) {
                // consume the click so the disabled navigation icon does nothing
                return true;
            }
        };
    }

    private void showOrderNowFab() {
        if (isOrderNowFabVisible()) {
            getMainActivity().getOrderNow().show();
        } else {
            getMainActivity().getOrderNow().hide();
        }
    }

    protected MainActivity getMainActivity() {
        // Unchecked cast: it throws ClassCastException if the host is not a MainActivity, and it
        // returns null once the fragment is detached.
        return (MainActivity) getActivity();
    }

    protected IWaiterApplication getApplication() {
        return (IWaiterApplication) getActivity().getApplication();
    }
}
