package dk.danskebank.mobilepay.sdk.model;

import java.math.BigDecimal;

/**
 * Stand-in for the MobilePay SDK's Payment: the price and order id of a payment.
 */
public class Payment {

    private BigDecimal productPrice;
    private String orderId;

    public BigDecimal getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(BigDecimal productPrice) {
        this.productPrice = productPrice;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
