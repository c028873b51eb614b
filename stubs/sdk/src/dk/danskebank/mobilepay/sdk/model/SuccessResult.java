package dk.danskebank.mobilepay.sdk.model;

import java.math.BigDecimal;

/**
 * Stand-in for the MobilePay AppSwitch SDK's SuccessResult: a completed MobilePay payment.
 */
public class SuccessResult {

    private final String signature;
    private final String orderId;
    private final String transactionId;
    private final BigDecimal amountWithdrawn;

    public SuccessResult(String signature, String orderId, String transactionId, BigDecimal amountWithdrawn) {
        this.signature = signature;
        this.orderId = orderId;
        this.transactionId = transactionId;
        this.amountWithdrawn = amountWithdrawn;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
