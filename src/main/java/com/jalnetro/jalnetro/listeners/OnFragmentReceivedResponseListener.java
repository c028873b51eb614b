package com.jalnetro.jalnetro.listeners;

import com.jalnetro.jalnetro.other.ServerResponse;

/**
 * Called by IWaiterRequest on the UI thread with the parsed answer, when a fragment made the request.
 */
public interface OnFragmentReceivedResponseListener {
    void OnFragmentReceivedResponse(ServerResponse serverResponse);
}
