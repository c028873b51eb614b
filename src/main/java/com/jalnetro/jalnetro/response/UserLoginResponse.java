package com.jalnetro.jalnetro.response;

import com.jalnetro.jalnetro.other.ServerResponse;

/**
 * User/Login: the token for Authorization-Token and the profile known to the server.
 */
public class UserLoginResponse extends ServerResponse {
    private String authToken;
    private String name;
    private String address;
    private String phone;

    public String getAuthToken() {
        return authToken;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }
}
