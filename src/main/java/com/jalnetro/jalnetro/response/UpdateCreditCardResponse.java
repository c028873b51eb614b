/*
 * Gson reads the "creditCard" key into the bean; without that key the getter returns null.
 */
package com.jalnetro.jalnetro.response;

import com.jalnetro.jalnetro.beans.CreditCardBean;
import com.jalnetro.jalnetro.other.ServerResponse;

/**
 * User/UpdateCreditCard_Vzero: the card as saved.
 */
public class UpdateCreditCardResponse extends ServerResponse {
    private CreditCardBean creditCard;

    public CreditCardBean getCreditCard() {
        return creditCard;
    }
}
