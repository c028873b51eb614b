package com.jalnetro.jalnetro.other;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;

import java.util.HashSet;
import java.util.List;

public class AdapterTools {

    /**
     * Shows the minus button and the "Nx" quantity while the row's count is above zero, hides
     * both otherwise, and keeps the item's id in orderedIds while any of it is ordered.
     *
     * @param addons    the add-on combination of the row
     * @param allAddons true to count the item over all its add-on combinations, false to count
     *                  only the given combination
     */
    public static void showMinusAndQuantity(MenuItemBean menuItem, ImageView minusBtn, TextView quantityTv,
                                            HashSet<Long> orderedIds, List<MenuAddonBean.MenuAddonItem> addons,
                                            boolean allAddons) {
        int quantity = allAddons ? menuItem.getQuantity() : menuItem.getQuantityForOrderedAddons(addons);
        if (quantity > 0) {
            minusBtn.setVisibility(View.VISIBLE);
            quantityTv.setVisibility(View.VISIBLE);
            quantityTv.setText(quantity + "x");
        } else {
            minusBtn.setVisibility(View.GONE);
            quantityTv.setVisibility(View.GONE);
        }
        if (menuItem.getQuantity() > 0) {
            orderedIds.add(menuItem.getRestaurantMenuItemId());
        } else {
            orderedIds.remove(menuItem.getRestaurantMenuItemId());
        }
    }
}
