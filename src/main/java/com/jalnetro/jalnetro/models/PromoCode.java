/*
 * Read-only result of a promo code check: the server's id, the code text and its whole-number
 * discount percent.
 */
package com.jalnetro.jalnetro.models;

/**
 * A promo code accepted by PromoCode/Check.
 */
public class PromoCode {
    private long id;
    private String code;
    private int discountPercent;

    public long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public int getDiscountPercent() {
        return discountPercent;
    }
}
