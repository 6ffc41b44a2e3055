package indi.shinado.piping.bill;

import java.util.List;

/** The billing service: the store's products and their purchase. */
public interface IBillManager {

    void querySkuDetails(List<String> skus, String type, SkuDetailsCallback callback);

    /** Answers false when the purchase could not be started. */
    boolean startPurchase(String sku, PurchaseItemCallback callback);

    interface SkuDetailsCallback {
        void onSkuDetails(List<SkuItem> items);
    }
}
