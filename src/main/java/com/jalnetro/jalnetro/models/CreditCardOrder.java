/*
 * Holds one card payment: the CVV, a stored-method token, a one-time nonce and the 3-D Secure
 * flag, set once in the constructor and only read afterwards.
 */
package com.jalnetro.jalnetro.models;

/**
 * The card data of a card payment, copied into the CreateOrderAndPayBill_Vzero params.
 */
public class CreditCardOrder {
    private String cvv;
    private String paymentMethodToken;
    private String paymentMethodNonce;
    private boolean isThreeDs;

    /**
     * Values are stored as given; null or empty arguments are not checked here.
     */
    public CreditCardOrder(String cvv, String paymentMethodToken, String paymentMethodNonce, boolean isThreeDs) {
        this.cvv = cvv;
        this.paymentMethodToken = paymentMethodToken;
        this.paymentMethodNonce = paymentMethodNonce;
        this.isThreeDs = isThreeDs;
    }

    public String getCvv() {
        return cvv;
    }

    public String getPaymentMethodToken() {
        return paymentMethodToken;
    }

    public String getPaymentMethodNonce() {
        return paymentMethodNonce;
    }

    public boolean isThreeDs() {
        return isThreeDs;
    }
}
