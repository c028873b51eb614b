package com.jalnetro.jalnetro.models;

import java.util.List;

/**
 * One item and add-on combination of the order in NewOrderInfo; price is the unit price in
 * currency units with the category discount taken off.
 */
public class Item {
    private long id;
    private int qty;
    private double price;
    private List<Addon> addons;

    public void setId(long id) {
        this.id = id;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setAddons(List<Addon> addons) {
        this.addons = addons;
    }
}
