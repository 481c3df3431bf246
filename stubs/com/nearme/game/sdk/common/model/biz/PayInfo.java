// Stand-in for the OPPO game center SDK (sign-in and billing service): an order to pay.
package com.nearme.game.sdk.common.model.biz;

/**
 * Holds an order with no getters, so its fields are read back only through toString, which doPay
 * logs.
 */
public class PayInfo {
    private final String order;
    private final String attach;
    private final int amount;
    private String productDesc;
    private String productName;
    private String callbackUrl;

    public PayInfo(String order, String attach, int amount) {
        this.order = order;
        this.attach = attach;
        this.amount = amount;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    @Override
    public String toString() {
        return "order=" + order + " attach=" + attach + " amount=" + amount + " name=" + productName
                + " desc=" + productDesc + " callback=" + callbackUrl;
    }
}
