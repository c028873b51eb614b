package com.jalnetro.jalnetro.models;

/**
 * A restaurant's offer: type 1 free delivery, type 2 discountPercent off, from minimumAmount
 * (currency units) on.
 */
public class SpecialOffer {
    private long specialOfferId;
    private int offerTypeId;
    private double minimumAmount;
    private int discountPercent;

    public long getSpecialOfferId() {
        return specialOfferId;
    }

    public int getOfferTypeId() {
        return offerTypeId;
    }

    public double getMinimumAmount() {
        return minimumAmount;
    }

    public int getDiscountPercent() {
        return discountPercent;
    }
}
