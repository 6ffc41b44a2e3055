package purchase

class PurchaseResult {

    /** How a premium dialog ended, as its dismiss callback hears it. */
    enum class PurchaseState {
        NONE, LOGGED_IN, PURCHASED_SINGLE, PURCHASED_VIP, PURCHASE_FAILED
    }
}
