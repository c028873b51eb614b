package dk.danskebank.mobilepay.sdk;

/**
 * Stand-in for the MobilePay AppSwitch SDK's CaptureType (the SDK is not served by any registry).
 * Only the constant the app passes.
 */
public enum CaptureType {
    RESERVE
}
