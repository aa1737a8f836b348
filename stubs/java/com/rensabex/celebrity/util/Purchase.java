// Stand-in for the in-app billing helper's record of one paid purchase.
package com.rensabex.celebrity.util;

/**
 * Holds one purchase's sku, developer payload and order id, returned exactly as passed to the
 * constructor.
 */
public class Purchase {
    private final String sku;
    private final String developerPayload;
    private final String orderId;

    Purchase(String sku, String developerPayload, String orderId) {
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.orderId = orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOrderId() {
        return orderId;
    }
}
