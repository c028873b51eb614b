package com.jalnetro.jalnetro.beans;

/**
 * Element type of IWaiterApplication.mSpinnerSelected; no member is used.
 */
public class SpinnerSelected {
}
