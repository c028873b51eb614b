/*
 * Collects the order the server prices: restaurant, table, order type, delivery and takeaway
 * flags, items, timing and optional delivery, promo and offer values, set one at a time through
 * the setters and then serialised as a whole.
 */
package com.jalnetro.jalnetro.models;

import java.util.List;

/**
 * Body of Order/CalculatePaymentFees, written by Gson. Optional values left unset stay null and
 * are left out of the JSON.
 */
public class NewOrderInfo {
    private String deliveryAddress1;
    private String deliveryAddress2;
    private String deliveryPhone;
    /**
     * Boxed types let these stay null until set; each setter takes a primitive and boxes it, so
     * once set a value cannot be cleared back to null.
     */
    private Double deliveryAmount;
    private Long promoCodeId;
    private Float promoCodeDiscountAmount;
    /**
     * Primitive fields are always sent, as 0 or false when never set.
     */
    private double amount;
    private int table;
    private long restaurantId;
    private int orderId;
    private int type;
    private boolean isDelivery;
    private boolean isTakeaway;
    private List<Item> items;
    private boolean asap;
    /**
     * pickupTime is a ready-made string; it is neither parsed nor checked here.
     */
    private String pickupTime;
    private String customizeOrder;
    private Long specialOfferId;

    public void setDeliveryAddress1(String deliveryAddress1) {
        this.deliveryAddress1 = deliveryAddress1;
    }

    public void setDeliveryAddress2(String deliveryAddress2) {
        this.deliveryAddress2 = deliveryAddress2;
    }

    public void setDeliveryPhone(String deliveryPhone) {
        this.deliveryPhone = deliveryPhone;
    }

    /**
     * Calling this with 0 still sets the field, so a delivery amount of 0 is sent rather than left
     * out.
     */
    public void setDeliveryAmount(double deliveryAmount) {
        this.deliveryAmount = deliveryAmount;
    }

    public void setPromoCodeId(long promoCodeId) {
        this.promoCodeId = promoCodeId;
    }

    public void setPromoCodeDiscountAmount(float promoCodeDiscountAmount) {
        this.promoCodeDiscountAmount = promoCodeDiscountAmount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setTable(int table) {
        this.table = table;
    }

    public void setRestaurantId(long restaurantId) {
        this.restaurantId = restaurantId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setIsDelivery(boolean isDelivery) {
        this.isDelivery = isDelivery;
    }

    public void setIsTakeaway(boolean isTakeaway) {
        this.isTakeaway = isTakeaway;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public void setAsap(boolean asap) {
        this.asap = asap;
    }

    public void setPickupTime(String pickupTime) {
        this.pickupTime = pickupTime;
    }

    public void setCustomizeOrder(String customizeOrder) {
        this.customizeOrder = customizeOrder;
    }

    /**
     * Any call, even with 0, makes specialOfferId appear in the JSON.
     */
    public void setSpecialOfferId(long specialOfferId) {
        this.specialOfferId = specialOfferId;
    }
}
