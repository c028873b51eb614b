/*
 * Read-only holder of a card's masked number, card type and token; it has no setters, so fields
 * are filled only when a response is parsed into it.
 */
package com.jalnetro.jalnetro.beans;

/**
 * The saved card of GetCreditCardResponse and UpdateCreditCardResponse.
 */
public class CreditCardBean {
    private String maskedNumber;
    private String cardType;
    private String token;

    public String getMaskedNumber() {
        return maskedNumber;
    }

    public String getCardType() {
        return cardType;
    }

    public String getToken() {
        return token;
    }
}
