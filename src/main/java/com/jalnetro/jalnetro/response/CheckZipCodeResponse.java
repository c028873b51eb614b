package com.jalnetro.jalnetro.response;

import com.jalnetro.jalnetro.other.ServerResponse;

/**
 * Restaurant/CheckZipCode: whether the postcode is valid, known to the restaurant, and its delivery fee.
 */
public class CheckZipCodeResponse extends ServerResponse {
    private boolean valid;
    private boolean existingInDB;
    private double price;

    public boolean isValid() {
        return valid;
    }

    public boolean isExistingInDB() {
        return existingInDB;
    }

    public double getPrice() {
        return price;
    }
}
