package com.jalnetro.jalnetro.models;

/**
 * An ordered add-on inside Item (CalculatePaymentFees body), price in currency units.
 */
public class Addon {
    private int id;
    private double price;

    public void setId(int id) {
        this.id = id;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
