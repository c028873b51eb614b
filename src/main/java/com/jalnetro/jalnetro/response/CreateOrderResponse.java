package com.jalnetro.jalnetro.response;

import com.jalnetro.jalnetro.other.ServerResponse;

/**
 * Order/CreateOrderAndPayBill_Vzero. Error code 4010 comes with the nonce to verify by 3-D Secure.
 */
public class CreateOrderResponse extends ServerResponse {
    private String nonceFor3Ds;

    public String getNonceFor3Ds() {
        return nonceFor3Ds;
    }
}
