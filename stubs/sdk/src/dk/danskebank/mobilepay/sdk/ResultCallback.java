package dk.danskebank.mobilepay.sdk;

import dk.danskebank.mobilepay.sdk.model.FailureResult;
import dk.danskebank.mobilepay.sdk.model.SuccessResult;

/**
 * Stand-in for the MobilePay AppSwitch SDK's ResultCallback: how MobilePay.handleResult reports the
 * outcome of a payment.
 */
public interface ResultCallback {

    void onSuccess(SuccessResult result);

    void onFailure(FailureResult result);

    void onCancel();
}
