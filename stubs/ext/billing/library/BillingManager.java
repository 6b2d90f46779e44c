// Stand-in for the ext.billing.library.BillingManager helper (not available here): answers
// unpaid. Construction reports no owned purchases, the product query answers OK with the
// requested products, and the purchase flow ends in onCancelled(). Only a test calling
// setOwnedPurchaseForTest() makes it hold a purchase. Every callback is posted to the main
// looper, never run inside the call: TBilling assigns mBilling only after the constructor
// returns, and TAuthentication.tick() sets its phase only after purchase() returns.
package ext.billing.library;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingManager {

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onPurchasesUpdated(List<Purchase> purchases);

        void onConsumeFinished(String token, BillingResult billingResult);

        void onCancelled();

        void onError();
    }

    public interface ProductDetailsListener {
        void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
    }

    private static volatile String ownedProductId;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BillingUpdatesListener listener;

    // key and flag are what the app passes (first gpdata line, false); both are ignored.
    public BillingManager(Activity activity, String key, boolean flag, BillingUpdatesListener listener) {
        this.listener = listener;
        final List<Purchase> owned = ownedPurchases();
        handler.post(() -> {
            listener.onBillingClientSetupFinished();
            listener.onPurchasesUpdated(owned);
        });
    }

    public void queryProductDetailsAsync(String productType, List<String> productIds,
                                         ProductDetailsListener detailsListener) {
        final List<ProductDetails> details = new ArrayList<>();
        for (String productId : productIds) {
            details.add(new ProductDetails(productId));
        }
        handler.post(() -> detailsListener.onProductDetailsResponse(
                new BillingResult(BillingClient.BillingResponseCode.OK), details));
    }

    public String getSku(ProductDetails productDetails) {
        return productDetails.getProductId();
    }

    public void initiatePurchaseFlow(String productId) {
        final List<Purchase> owned = ownedPurchases();
        handler.post(() -> {
            if (owned.isEmpty()) {
                listener.onCancelled();
            } else {
                listener.onPurchasesUpdated(owned);
            }
        });
    }

    // Test hook: from now on the store holds a purchase of productId (null = none).
    public static void setOwnedPurchaseForTest(String productId) {
        ownedProductId = productId;
    }

    public static void resetForTest() {
        ownedProductId = null;
    }

    private static List<Purchase> ownedPurchases() {
        String productId = ownedProductId;
        return productId == null ? Collections.<Purchase>emptyList()
                : Collections.singletonList(new Purchase(productId));
    }
}
