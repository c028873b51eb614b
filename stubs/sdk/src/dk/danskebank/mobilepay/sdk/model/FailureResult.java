package dk.danskebank.mobilepay.sdk.model;

/**
 * Stand-in for the MobilePay AppSwitch SDK's FailureResult: a MobilePay payment that failed.
 */
public class FailureResult {

    private final String errorMessage;
    private final String orderId;

    public FailureResult(String errorMessage, String orderId) {
        this.errorMessage = errorMessage;
        this.orderId = orderId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getOrderId() {
        return orderId;
    }
}
