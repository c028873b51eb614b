package com.jalnetro.jalnetro.listeners;

import com.jalnetro.jalnetro.other.ServerResponse;

/**
 * Called by IWaiterRequest on its Context when no fragment made the request.
 */
public interface OnServerResponseReceivedListener {
    void onServerResponseReceived(ServerResponse serverResponse);
}
