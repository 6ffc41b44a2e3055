/*
 * Hears a purchase update, or a cancellation with its error code.
 */
package indi.shinado.piping.bill;

public interface PurchaseItemCallback {

    void onPurchasesUpdated(PurchaseItem item);

    void onPurchaseCancelled(PurchaseItem item, int error);
}
