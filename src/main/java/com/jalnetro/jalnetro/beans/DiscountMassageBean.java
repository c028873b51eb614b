package com.jalnetro.jalnetro.beans;

/**
 * One discount message line shown on the menu when the restaurant has no special offer.
 */
public class DiscountMassageBean {
    private String discountMassage;

    public String getDiscountMassage() {
        return discountMassage;
    }
}
