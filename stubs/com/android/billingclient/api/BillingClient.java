// Stand-in for Google Play Billing's BillingClient (not available here): only the
// constants TBilling uses. Values are arbitrary; callers only compare against them.
package com.android.billingclient.api;

public final class BillingClient {

    private BillingClient() {
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int ERROR = 6;

        private BillingResponseCode() {
        }
    }
}
