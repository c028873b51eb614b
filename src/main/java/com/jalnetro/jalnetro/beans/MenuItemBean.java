package com.jalnetro.jalnetro.beans;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A dish. prices holds the price per level in currency units (index 0 = default level). The
 * ordered quantity is kept per add-on combination (in the order first added); an item without
 * add-ons is ordered with the empty combination.
 */
public class MenuItemBean {
    private long restaurantMenuItemId;
    private long restaurantMenuCategoryId;
    private String title;
    private String description;
    private double[] prices;
    private ArrayList<MenuAddonBean> menuAddons;
    private transient LinkedHashMap<List<MenuAddonBean.MenuAddonItem>, Integer> mOrderedAddons = new LinkedHashMap<>();

    public long getRestaurantMenuItemId() {
        return restaurantMenuItemId;
    }

    public long getRestaurantMenuCategoryId() {
        return restaurantMenuCategoryId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<MenuAddonBean> getMenuAddons() {
        if (menuAddons == null) {
            menuAddons = new ArrayList<>();
        }
        return menuAddons;
    }

    public boolean hasAddons() {
        return !getMenuAddons().isEmpty();
    }

    /**
     * Price at the given level in currency units; a level the item does not have gives the default price.
     */
    public double getPrice(int pricePosition) {
        if (pricePosition < 0 || pricePosition >= prices.length) {
            return prices[0];
        }
        return prices[pricePosition];
    }

    public float getMenuItemPriceInCents() {
        return Math.round(getPrice(0) * 100);
    }

    /**
     * Unit price in cents of one combination: the item price at the level chosen by its level-one
     * add-on (pricePosition >= 0; default level without one) plus every ordinary add-on's price.
     */
    public double getPriceWithAddonWithoutDiscountCents(List<MenuAddonBean.MenuAddonItem> addons) {
        int level = 0;
        double addonsCents = 0;
        for (MenuAddonBean.MenuAddonItem addon : addons) {
            if (addon.getPricePosition() >= 0) {
                level = addon.getPricePosition();
            } else {
                addonsCents += Math.round(addon.getPrice(-1) * 100);
            }
        }
        return Math.round(getPrice(level) * 100) + addonsCents;
    }

    /**
     * Sum over the ordered combinations of quantity * unit price, less the category discount percent.
     */
    public float getTotalPriceCents(int discount) {
        float total = 0;
        for (Map.Entry<List<MenuAddonBean.MenuAddonItem>, Integer> entry : mOrderedAddons.entrySet()) {
            total += (float) (entry.getValue() * getPriceWithAddonWithoutDiscountCents(entry.getKey()) * (100 - discount) / 100.0);
        }
        return total;
    }

    public Set<List<MenuAddonBean.MenuAddonItem>> getOrderedAddonsSet() {
        return mOrderedAddons.keySet();
    }

    public int getQuantityForOrderedAddons(List<MenuAddonBean.MenuAddonItem> addons) {
        Integer quantity = mOrderedAddons.get(addons);
        return quantity == null ? 0 : quantity;
    }

    public void addItemWithAddon(int qty, List<MenuAddonBean.MenuAddonItem> addons) {
        List<MenuAddonBean.MenuAddonItem> key = addons == null ? new ArrayList<MenuAddonBean.MenuAddonItem>()
                : new ArrayList<>(addons);
        mOrderedAddons.put(key, getQuantityForOrderedAddons(key) + qty);
    }

    /**
     * One less of the combination; the combination is dropped when it reaches 0.
     */
    public void decreaseItemQuantity(List<MenuAddonBean.MenuAddonItem> addons) {
        List<MenuAddonBean.MenuAddonItem> key = addons == null ? new ArrayList<MenuAddonBean.MenuAddonItem>() : addons;
        int quantity = getQuantityForOrderedAddons(key) - 1;
        if (quantity > 0) {
            mOrderedAddons.put(key, quantity);
        } else {
            mOrderedAddons.remove(key);
        }
    }

    public int getQuantity() {
        int quantity = 0;
        for (Integer q : mOrderedAddons.values()) {
            quantity += q;
        }
        return quantity;
    }

    public boolean isOrdered() {
        return getQuantity() > 0;
    }

    public void clearOrdered() {
        mOrderedAddons.clear();
    }
}
