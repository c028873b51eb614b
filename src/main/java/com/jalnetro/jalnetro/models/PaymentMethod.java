package com.jalnetro.jalnetro.models;

/**
 * An element of Order/CalculatePaymentFees: paidBy 0 card, 1 cash, 2 MobilePay; fee in currency units.
 */
public class PaymentMethod {
    private int paidBy;
    private String subtype;
    private double fee;
    private int paymentTypeId;

    public int getPaidBy() {
        return paidBy;
    }

    public String getSubtype() {
        return subtype;
    }

    public double getFee() {
        return fee;
    }

    public int getPaymentTypeId() {
        return paymentTypeId;
    }
}
