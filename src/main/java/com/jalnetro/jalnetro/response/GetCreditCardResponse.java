/*
 * Gson sets cardFound and creditCard from keys of the same names. Absent keys leave false and
 * null, so check isCardFound before using the card.
 */
package com.jalnetro.jalnetro.response;

import com.jalnetro.jalnetro.beans.CreditCardBean;
import com.jalnetro.jalnetro.other.ServerResponse;

/**
 * User/GetCreditCard: the user's saved card, if any.
 */
public class GetCreditCardResponse extends ServerResponse {
    private boolean cardFound;
    private CreditCardBean creditCard;

    public boolean isCardFound() {
        return cardFound;
    }

    public CreditCardBean getCreditCard() {
        return creditCard;
    }
}
