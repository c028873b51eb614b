/*
 * Read-only; the token is filled only when the server's JSON is parsed.
 */
package com.jalnetro.jalnetro.models;

/**
 * User/GetBraintreeClientToken/{id}.
 */
public class BraintreeClientToken {
    private String clientToken;

    public String getClientToken() {
        return clientToken;
    }
}
