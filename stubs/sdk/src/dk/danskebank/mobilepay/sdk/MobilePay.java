package dk.danskebank.mobilepay.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import dk.danskebank.mobilepay.sdk.model.FailureResult;
import dk.danskebank.mobilepay.sdk.model.Payment;
import dk.danskebank.mobilepay.sdk.model.SuccessResult;

/**
 * Stand-in for the MobilePay AppSwitch SDK (1.x API), which no registry serves. It is a billing
 * stand-in that answers unpaid: the MobilePay app counts as not installed until a test calls
 * setInstalledForTest(true). handleResult reads the result a test put into the Intent:
 * RESULT_OK with extras "signature", "orderId", "transactionId" -> onSuccess; RESULT_CANCELED ->
 * onCancel; any other code -> onFailure with the extra "errorMessage".
 */
public class MobilePay {

    public static final String MOBILE_PAY_PACKAGE = "dk.danskebank.mobilepay";
    public static final String ACTION_PAYMENT = MOBILE_PAY_PACKAGE + ".PAYMENT";

    public static final String EXTRA_SIGNATURE = "signature";
    public static final String EXTRA_ORDER_ID = "orderId";
    public static final String EXTRA_TRANSACTION_ID = "transactionId";
    public static final String EXTRA_ERROR_MESSAGE = "errorMessage";
    public static final String EXTRA_PRODUCT_PRICE = "productPrice";

    private static MobilePay instance;

    private String merchantId;
    private CaptureType captureType;
    private int timeoutSeconds;
    private int returnSeconds;
    private boolean installedForTest;

    public static MobilePay getInstance() {
        if (instance == null) {
            instance = new MobilePay();
        }
        return instance;
    }

    public void init(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setCaptureType(CaptureType captureType) {
        this.captureType = captureType;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public void setReturnSeconds(int returnSeconds) {
        this.returnSeconds = returnSeconds;
    }

    /**
     * Only a test may make the MobilePay app count as installed.
     */
    public void setInstalledForTest(boolean installed) {
        installedForTest = installed;
    }

    public boolean isMobilePayInstalled(Context context) {
        return installedForTest;
    }

    /**
     * The Intent that would switch to the MobilePay app; it carries the order id and price so a
     * test can answer it.
     */
    public Intent createPaymentIntent(Payment payment) {
        Intent intent = new Intent(ACTION_PAYMENT);
        intent.setPackage(MOBILE_PAY_PACKAGE);
        intent.putExtra(EXTRA_ORDER_ID, payment.getOrderId());
        intent.putExtra(EXTRA_PRODUCT_PRICE, payment.getProductPrice());
        return intent;
    }

    public Intent createDownloadMobilePayIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MOBILE_PAY_PACKAGE));
    }

    public void handleResult(int resultCode, Intent data, ResultCallback callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (resultCode == Activity.RESULT_OK && data != null) {
            callback.onSuccess(new SuccessResult(data.getStringExtra(EXTRA_SIGNATURE),
                    data.getStringExtra(EXTRA_ORDER_ID), data.getStringExtra(EXTRA_TRANSACTION_ID), null));
        } else {
            callback.onFailure(new FailureResult(data == null ? null : data.getStringExtra(EXTRA_ERROR_MESSAGE)));
        }
    }
}
