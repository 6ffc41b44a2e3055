package app.billing

/**
 * The store's product ids, and the prices that the store answered for them. The promo product is
 * the full VIP price: struck through while the promotion runs, charged once it is over. A promo
 * code buys the discount product.
 */
object SkuIds {

    private var singlePrice = ""
    private var vipPrice = ""
    private var discountPrice = ""
    private var promoPrice = ""

    fun singleSku() = "premium_single"

    fun vipSku() = "premium_vip"

    fun discountSku() = "premium_vip_discount"

    fun promoSku() = "premium_vip_promo"

    fun subSku() = "premium_sub"

    fun plusSku() = "premium_plus"

    fun plusUpgradeSku() = "premium_plus_upgrade"

    fun skuType() = "inapp"

    fun setSinglePrice(price: String) {
        singlePrice = price
    }

    fun setVipPrice(price: String) {
        vipPrice = price
    }

    fun setDiscountPrice(price: String) {
        discountPrice = price
    }

    fun setPromoPrice(price: String) {
        promoPrice = price
    }

    fun originalPriceText() = promoPrice

    fun currentPriceText() = discountPrice
}
