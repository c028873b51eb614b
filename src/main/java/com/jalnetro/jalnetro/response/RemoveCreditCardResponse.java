package com.jalnetro.jalnetro.response;

import com.jalnetro.jalnetro.other.ServerResponse;

/**
 * User/DeleteCreditCard: the envelope only.
 */
public class RemoveCreditCardResponse extends ServerResponse {
}
