package dk.danskebank.mobilepay.sdk.model;

import java.math.BigDecimal;

/**
 * Stand-in for the MobilePay AppSwitch SDK's Payment: what the app asks MobilePay to charge.
 */
public class Payment {

    private BigDecimal productPrice;
    private String productName;
    private String receiptMessage;
    private String orderId;

    public BigDecimal getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(BigDecimal productPrice) {
        this.productPrice = productPrice;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setReceiptMessage(String receiptMessage) {
        this.receiptMessage = receiptMessage;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
