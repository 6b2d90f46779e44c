/*
 * Wraps BillingManager for one in-app product, whose id is the second line of the gpdata resource
 * text. create() builds the manager; its listener stores the outcome in result and posts this
 * object to the UI thread, where run() passes mode and result to the activity's TAuthentication.
 * details() looks up the product asynchronously, and purchase() starts the purchase flow only if
 * that lookup found it. isBusy() reports whether setup or the lookup is still waiting. clean()
 * drops the manager and resets the flags, so the next create() builds a new one.
 */
package net.torrario.avg.aqua_gp;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import ext.billing.library.BillingManager;

import java.util.ArrayList;
import java.util.List;

public class TBilling implements Runnable {

  /**
   * True from create() until the first purchases update arrives.
   */
  private boolean isCreate;
  private boolean isDetails;
  /**
   * Set when the product lookup returns the configured product; purchase() requires it.
   */
  private boolean productDetailsFlag;
  private int mode;
  private int result;
  private int responseCode;
  private List<String> lines;
  private Avg avg;
  private BillingManager mBilling;
  public static final int RESULTE_NONE = 0;
  public static final int RESULTE_UPDATE = 1;
  public static final int RESULTE_CANCEL = 2;
  public static final int RESULTE_ERROR = 3;

  public static final int MODE_BUYCHECK = 0;
  public static final int MODE_PURCHASE = 1;
  static final int StatusOK = 0;
  static final int StatusNotPurchase = 1;
  static final int StatusError = 2;
  static final int StatusNone = -1;

  TBilling(Avg avg) {
    this.avg = avg;
    clean();
  }

  public void create(final int mode) {
    this.mode = mode;
    result = RESULTE_NONE;

    // Builds a manager only when none exists; callers clean() first to force a new one.
    if (mBilling == null) {
      isCreate = true;
      TBilling tBilling = this;
      // The first line of the text is passed to BillingManager, and the second is the product id.
      lines = avg.tstorage.getResourceEncText("gpdata");
      final String sku = lines.get(1);
      mBilling = new BillingManager(avg, lines.get(0), false, new BillingManager.BillingUpdatesListener() {
        @Override
        public void onBillingClientSetupFinished() {
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
          // Only the first product of each purchase is compared. With no match, result stays
          // RESULTE_NONE, which TAuthentication reads as not found.
          for (Purchase purchase : purchases) {
            if (purchase.getProducts().get(0).equals(sku)) {
              result = RESULTE_UPDATE;
              break;
            }
          }
          isCreate = false;
          // Results are delivered on the UI thread, because run() leads into TAuthentication code
          // that shows dialogs.
          avg.runOnUiThread(tBilling);
        }

        @Override
        public void onConsumeFinished(String token, BillingResult billingResult) {
        }

        @Override
        public void onCancelled() {
          result = RESULTE_CANCEL;
          avg.runOnUiThread(tBilling);
        }

        @Override
        public void onError() {
          result = RESULTE_ERROR;
          avg.runOnUiThread(tBilling);
        }
      });
    }
  }

  @Override
  public void run() {
    avg.tAuthentication.onBillingResult(mode, result);
  }

  public void clean() {
    mBilling = null;
    productDetailsFlag = false;
    lines = null;
    isCreate = false;
    isDetails = false;
    mode = MODE_BUYCHECK;
    result = RESULTE_NONE;
  }

  public void details() {
    if (mBilling != null) {
      isDetails = true;
      List<String> list = new ArrayList<String>();
      list.add(lines.get(1));
      // The callback stores the response code; an OK response with a null or empty list is stored
      // as ERROR instead.
      mBilling.queryProductDetailsAsync(BillingClient.ProductType.INAPP, list, (billingResult, productDetailsList) -> {
        responseCode = billingResult.getResponseCode();
        if (isResponseOk()) {
          if (productDetailsList != null && productDetailsList.size() > 0) {
            for (ProductDetails productDetails : productDetailsList) {
              if (mBilling.getSku(productDetails).equals(lines.get(1))) {
                productDetailsFlag = true;
                break;
              }
            }
          } else {
            responseCode = BillingClient.BillingResponseCode.ERROR;
          }
        }
        // Cleared on every response, so that isBusy() turns false and TAuthentication.tick() stops
        // waiting.
        isDetails = false;
      });
    }
  }

  public boolean purchase() {
    if (productDetailsFlag == false) {
      return false;
    }
    mBilling.initiatePurchaseFlow(lines.get(1));
    return true;
  }

  public void destroy() {
  }

  public boolean isBusy() {
    return isCreate || isDetails;
  }

  public int getResponseCode() {
    return responseCode;
  }

  public boolean isResponseOk() {
    return responseCode == BillingClient.BillingResponseCode.OK;
  }
}
