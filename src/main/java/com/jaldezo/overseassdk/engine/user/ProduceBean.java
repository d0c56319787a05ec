/*
 * Carries the order number and product ID for a purchase.
 */
package com.jaldezo.overseassdk.engine.user;

public class ProduceBean {

    // 订单号
    private String order_number;

    // 商品ID
    private String product_id;

    public String getOrder_number() {
        return order_number;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setOrder_number(String order_number) {
        this.order_number = order_number;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }
}
