/*
 * Both flags come from keys of the same names and default to false when the server leaves them
 * out.
 */
package com.jalnetro.jalnetro.response;

import com.jalnetro.jalnetro.other.ServerResponse;

/**
 * User/CheckVersion and User/UpdateBundleId.
 */
public class NeedUpdateResponse extends ServerResponse {
    private boolean needUpdate;
    private boolean needForceUpdate;

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public boolean isNeedForceUpdate() {
        return needForceUpdate;
    }
}
