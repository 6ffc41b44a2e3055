/*
 * Stand-in for Google Play Billing: a catalogue of the SkuIds products with their prices. A purchase
 * is never paid here, and is answered as cancelled by the user, unless a test's own call has set
 * the next purchase paid under an order id (paidOrderId).
 */
package app.billing

import android.app.Activity

import indi.shinado.piping.bill.IBillManager
import indi.shinado.piping.bill.PurchaseItem
import indi.shinado.piping.bill.PurchaseItemCallback
import indi.shinado.piping.bill.SkuItem

class SkuLoader(private val activity: Activity) : IBillManager {

    /** Answers the store's products; this catalogue is always at hand, so onError is never told. */
    fun load(activity: Activity, onLoaded: (List<SkuItem?>?) -> Unit, onError: ShowError) {
        onLoaded(CATALOGUE.map { (sku, price) -> SkuItem(sku, price) })
    }

    override fun querySkuDetails(skus: List<String>, type: String, callback: IBillManager.SkuDetailsCallback) {
        callback.onSkuDetails(skus.filter { it in CATALOGUE }.map { SkuItem(it, CATALOGUE[it]) })
    }

    override fun startPurchase(sku: String, callback: PurchaseItemCallback): Boolean {
        val orderId = paidOrderId
        paidOrderId = null
        val item = PurchaseItem(sku, CATALOGUE[sku], orderId, orderId?.let { "token-" + activity.packageName + "-" + it })
        if (orderId == null) {
            callback.onPurchaseCancelled(item, USER_CANCELED)
        } else {
            callback.onPurchasesUpdated(item)
        }
        return true
    }

    companion object {
        const val USER_CANCELED = 1

        private val CATALOGUE = mapOf(
            SkuIds.singleSku() to "$1.99",
            SkuIds.vipSku() to "$4.99",
            SkuIds.discountSku() to "$2.99",
            SkuIds.promoSku() to "$9.99",
            SkuIds.subSku() to "$0.99",
            SkuIds.plusSku() to "$6.99",
            SkuIds.plusUpgradeSku() to "$2.49"
        )

        /** Set by a test only: the next purchase is paid under this order id. */
        var paidOrderId: String? = null
    }
}
