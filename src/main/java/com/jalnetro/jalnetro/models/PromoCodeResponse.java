package com.jalnetro.jalnetro.models;

/**
 * PromoCode/Check: result true with the code when it is accepted.
 */
public class PromoCodeResponse {
    private boolean result;
    private PromoCode promoCode;

    public boolean isResult() {
        return result;
    }

    public PromoCode getPromoCode() {
        return promoCode;
    }
}
