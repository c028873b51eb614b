package com.jalnetro.jalnetro.listeners;

/**
 * Implemented by every screen fragment; MainActivity forwards the back key to the shown one.
 */
public interface OnBackButtonPressedListener {
    void onBackButtonPressed();
}
