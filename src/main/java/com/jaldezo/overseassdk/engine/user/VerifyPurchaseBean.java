/*
 * Carries the order number and purchase token for a purchase verification.
 */
package com.jaldezo.overseassdk.engine.user;

public class VerifyPurchaseBean {

    // 订单号
    private String order_number;

    // 购买的token
    private String purchase_token;

    public String getOrder_number() {
        return order_number;
    }

    public String getPurchase_token() {
        return purchase_token;
    }

    public void setOrder_number(String order_number) {
        this.order_number = order_number;
    }

    public void setPurchase_token(String purchase_token) {
        this.purchase_token = purchase_token;
    }
}
