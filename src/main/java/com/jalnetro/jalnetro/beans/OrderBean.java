/*
 * Holds one past order as parsed data: header fields plus OrderItem lines, each with its own
 * OrderAddon list. OrdersListAdapter matches the item and add-on ids against the current
 * restaurant menu when reordering. Titles are kept so that a line no longer in the menu can still
 * be named. The lists are returned as stored, with no null guard.
 */
package com.jalnetro.jalnetro.beans;

import java.util.List;

/**
 * A past order from Order/GetOrdersHistory; date in ms (UTC), money in currency units.
 */
public class OrderBean {
    private int orderId;
    private long restaurantId;
    private long date;
    private double amount;
    private boolean isDelivery;
    private boolean isTakeaway;
    private List<OrderItem> items;

    public int getOrderId() {
        return orderId;
    }

    public long getDate() {
        return date;
    }

    public double getAmount() {
        return amount;
    }

    public boolean isDelivery() {
        return isDelivery;
    }

    public boolean isTakeaway() {
        return isTakeaway;
    }

    public List<OrderItem> getItems() {
        return items;
    }

    /**
     * One ordered line: qty units of the menu item with this id; reorder adds qty to the matching
     * add-on combination of that item.
     */
    public static class OrderItem {
        private long id;
        private int qty;
        private double price;
        private String title;
        private List<OrderAddon> addons;

        public long getId() {
            return id;
        }

        public int getQty() {
            return qty;
        }

        public String getTitle() {
            return title;
        }

        public List<OrderAddon> getAddons() {
            return addons;
        }
    }

    /**
     * An add-on chosen on one line; reorder looks it up by id only within that line's menu item.
     */
    public static class OrderAddon {
        private long id;
        private double price;
        private String title;

        public long getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }
}
