package dk.danskebank.mobilepay.sdk.model;

/**
 * Stand-in for the MobilePay AppSwitch SDK's FailureResult: a MobilePay payment that failed.
 */
public class FailureResult {

    private final String errorMessage;

    public FailureResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
