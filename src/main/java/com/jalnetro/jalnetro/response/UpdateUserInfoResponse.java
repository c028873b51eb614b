package com.jalnetro.jalnetro.response;

import com.jalnetro.jalnetro.other.ServerResponse;

/**
 * User/UpdateUserInfo: the envelope only.
 */
public class UpdateUserInfoResponse extends ServerResponse {
}
