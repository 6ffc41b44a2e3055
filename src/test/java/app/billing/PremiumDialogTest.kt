/*
 * Drives PremiumDialog under Robolectric on a freshly launched Home, reads the shown dialog
 * through the app test helpers, and catches the purchase state the dialog reports in ended. Prices
 * and purchase outcomes come from the SkuLoader stub, whose companion paidOrderId decides whether
 * the next purchase is paid, and the cloud side is checked through LeanCloudObject's in-process
 * STORE.
 */
package app.billing

import android.view.View

import app.click
import app.idle
import app.latestDialog
import app.launchHome
import app.signIn
import app.text

import com.ss.berris.home.Home
import com.ss.berris.saas.LeanCloudObject

import hacker.world.ironman.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import purchase.PurchaseResult.PurchaseState

import settings.AppSettings

@RunWith(RobolectricTestRunner::class)
class PremiumDialogTest {

    private val home: Home = launchHome()
    /**
     * Stays null until the dialog's callback reports a state, so a test that never reaches the
     * callback sees null, not a failure state.
     */
    private var ended: PurchaseState? = null

    /**
     * PremiumDialog.showPremium's own result is dropped; the dialog the call just showed is taken
     * from latestDialog().
     */
    private fun showPremium(name: String = "features") =
        PremiumDialog.showPremium(home, name) { ended = it }.let { latestDialog() }

    @Test
    fun opensWithTheStorePricesAndTheRunningPromotion() {
        val premium = showPremium()

        // Every expected price is a SkuLoader catalogue price: $6.99 for plusSku, $4.99 for vipSku
        // and $9.99 for promoSku.
        assertEquals("$6.99", premium.text(R.id.purchase_price, R.id.premium_selection_single))
        assertEquals("$4.99", premium.text(R.id.purchase_price, R.id.premium_selection_multiple))
        assertEquals("Was $9.99", premium.text(R.id.purchase_price_original, R.id.premium_selection_multiple))
        assertTrue(premium.text(R.id.purchase_price_promotion, R.id.premium_selection_multiple).startsWith("Ends in "))
    }

    @Test
    fun unpaidPurchaseEndsInFailure() {
        val premium = showPremium()
        // No paidOrderId is set, so SkuLoader.startPurchase answers onPurchaseCancelled with
        // USER_CANCELED.
        premium.click(R.id.btn_go_premium)
        premium.click(R.id.btn_cancel)
        idle()

        assertEquals(PurchaseState.PURCHASE_FAILED, ended)
    }

    @Test
    fun paidPurchaseMakesTheUserVipInTheCloud() {
        val id = signIn(home, "premium buyer")
        // startPurchase reads this order id and clears it, so it pays exactly one purchase.
        SkuLoader.paidOrderId = "GPA.9876-5432-1098-76543"
        showPremium().click(R.id.btn_go_premium)
        idle()

        assertEquals(PurchaseState.PURCHASED_VIP, ended)
        // The Users record is keyed by the objectId that signIn returned.
        assertEquals(true, LeanCloudObject.STORE["Users"]!![id]!!.get("isVIP"))
        assertTrue(latestDialog().findViewById<View>(R.id.btn_cta) != null)
        assertTrue(AppSettings(home).isPremiumSynced())
    }

    @Test
    fun premiumUserIsOfferedTheUpgradeToPlus() {
        AppSettings(home).setVip(true)
        val upgrade = showPremium("premiumPlus")

        // $2.49 is plusUpgradeSku's catalogue price and $6.99 is plusSku's.
        assertEquals("Upgrade to Plus for $2.49 instead of $6.99", upgrade.text(R.id.premium_dialog_subtitle_tv))
    }
}
