// Stand-in for Google Play Billing's ProductDetails (not available here): holds only the
// product id, which the stand-in BillingManager.getSku() hands back.
package com.android.billingclient.api;

public final class ProductDetails {

    private final String productId;

    public ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
