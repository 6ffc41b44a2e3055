/*
 * Drives the premium dialog on a Home launched under Robolectric and checks how it ends through
 * the callback, which stores the final PurchaseState in ended. Each test opens the dialog through
 * showBilling and reads the newest dialog for prices and alerts, and ShadowToast for toasts. A
 * test sets up sign-in, cloud records, stored settings and SkuLoader.paidOrderId before the dialog
 * opens. It then reads the cloud store and AppSettings afterwards to check what was written.
 */
package app.billing

import android.content.Context
import android.view.View
import android.widget.TextView

import app.click
import app.idle
import app.latestDialog
import app.launchHome
import app.signIn
import app.text

import com.ss.berris.accounts.LoginActivity
import com.ss.berris.home.Home
import com.ss.berris.saas.LeanCloudObject

import hacker.world.ironman.R

import indi.shinado.piping.account.UserManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import purchase.PurchaseResult.PurchaseState

import settings.AppSettings

@RunWith(RobolectricTestRunner::class)
class BillingDialogTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own Home and a null ended.
     */
    private val home: Home = launchHome()
    private var ended: PurchaseState? = null

    /**
     * The newest dialog, read right after show, is taken as the billing dialog.
     */
    private fun showBilling(name: String = "features") =
        BillingDialog.show(home, name) { ended = it }.let { latestDialog() }

    /**
     * Both product cards hold a view with the same price id, so the card's id picks which one is
     * read.
     */
    private fun price(card: Int) = latestDialog().text(R.id.purchase_price, card)

    @Test
    fun opensWithTheStorePricesAndTheRunningPromotion() {
        showBilling()

        assertEquals("$1.99", price(R.id.premium_selection_single))
        assertEquals("$4.99", price(R.id.premium_selection_multiple))
        assertEquals("Was $9.99", latestDialog().text(R.id.purchase_price_original, R.id.premium_selection_multiple))
        assertTrue(latestDialog().text(R.id.purchase_price_promotion, R.id.premium_selection_multiple).startsWith("Ends in "))
    }

    @Test
    fun onceThePromotionIsOverTheFullPriceIsShown() {
        // The value 1 is nonzero, so getPromotionEnd keeps it instead of starting a new promotion,
        // and it lies in the past. commit finishes the write before the dialog reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit().putLong("promotionEnd", 1).commit()
        showBilling()

        assertEquals("$9.99", price(R.id.premium_selection_multiple))
        assertEquals("The promotion is over", latestDialog().text(R.id.purchase_price_promotion, R.id.premium_selection_multiple))
    }

    @Test
    fun unpaidPurchaseEndsInFailure() {
        // No user is signed in and no paid order id is set here.
        val billing = showBilling()
        billing.click(R.id.btn_go_premium)
        billing.click(R.id.btn_cancel)
        idle()

        assertEquals(PurchaseState.PURCHASE_FAILED, ended)
        assertFalse(AppSettings(home).isPremiumSynced())
    }

    @Test
    fun paidPurchaseIsRecordedAndMakesTheUserVip() {
        // signIn's default empty map is non-null, so the user gets a saved Users record, and its
        // id comes back.
        val id = signIn(home, "buyer")
        // This matches PurchaseVerifier's ORDER_ID: "GPA." followed by groups of 4, 4, 4 and 5
        // digits.
        SkuLoader.paidOrderId = "GPA.1234-5678-9012-34567"
        val billing = showBilling()
        billing.click(R.id.btn_go_premium)
        idle()

        assertEquals(PurchaseState.PURCHASED_VIP, ended)
        assertFalse(billing.isShowing)
        assertTrue(latestDialog().isShowing)
        // Reading .id throws if the newest dialog has no btn_cta view, so this checks that the
        // view is present.
        assertEquals(R.id.btn_cta, latestDialog().findViewById<View>(R.id.btn_cta).id)
        assertTrue(AppSettings(home).isPremiumSynced())
        assertEquals(true, LeanCloudObject.STORE["Users"]!![id]!!.get("isVIP"))
        // single also fails if more than one Purchases record holds this order id.
        val purchase = LeanCloudObject.STORE["Purchases"]!!.values.single { it.get("orderId") == "GPA.1234-5678-9012-34567" }
        assertEquals(id, purchase.get("uId"))
        assertEquals(SkuIds.vipSku(), purchase.get("sku"))
    }

    @Test
    fun invalidOrderIdIsRefused() {
        signIn(home, "mistaken")
        // "12345" does not match ORDER_ID.
        SkuLoader.paidOrderId = "12345"
        val billing = showBilling()
        billing.click(R.id.btn_go_premium)

        assertEquals(home.getString(R.string.invalid_id), latestDialog().text(R.id.alertTitle))
        billing.dismiss()
        idle()
        assertEquals(PurchaseState.PURCHASE_FAILED, ended)
    }

    @Test
    fun cloudUpdateThatKeepsFailingIsRetriedUpToTheLimit() {
        // With a null cloudRecord, nothing is saved, and the device user's id becomes
        // "ghost-not-in-the-cloud".
        signIn(home, "ghost", cloudRecord = null)
        // The "..1" renewal suffix is one that ORDER_ID accepts.
        SkuLoader.paidOrderId = "GPA.1111-2222-3333-44444..1"
        showBilling().click(R.id.btn_go_premium)
        idle()

        // ShadowToast counts every toast shown during the test.
        assertEquals(5, ShadowToast.shownToastCount())
        assertEquals(home.getString(R.string.failed), latestDialog().text(R.id.alertTitle))
        assertEquals(PurchaseState.PURCHASE_FAILED, ended)
    }

    @Test
    fun promoCodeThatAUserHoldsAppliesTheDiscountPrice() {
        // The saved record holds "FRIEND10", the code that the loop enters second.
        signIn(home, "friend", mapOf("invitationCode" to "FRIEND10"))
        val billing = showBilling()
        // First comes an unknown code, which must leave the price at $4.99; then comes the code
        // the user holds.
        for (code in listOf("NOBODY", "FRIEND10")) {
            billing.click(R.id.btn_promo_code)
            // After btn_promo_code, the newest dialog is the promo code entry.
            latestDialog().findViewById<TextView>(R.id.promo_code_input).text = code
            latestDialog().click(R.id.btn_enter_promo)
            if (code == "NOBODY") {
                assertEquals(home.getString(R.string.promo_code_not_found), ShadowToast.getTextOfLatestToast())
                assertEquals("$4.99", billing.text(R.id.purchase_price, R.id.premium_selection_multiple))
            }
        }

        assertEquals(home.getString(R.string.promo_code_applied), ShadowToast.getTextOfLatestToast())
        assertEquals("$2.99", billing.text(R.id.purchase_price, R.id.premium_selection_multiple))
    }

    @Test
    fun signingInFromTheDialogReachesIt() {
        val billing = showBilling()
        billing.click(R.id.btn_login)
        // The intent that btn_login started is taken from Home's shadow and builds LoginActivity
        // as Android would.
        val intent = shadowOf(home).nextStartedActivity
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        // The name field is still empty, so the screen must stay open.
        login.findViewById<View>(R.id.login_button).performClick()
        assertEquals(home.getString(R.string.name_required), ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)

        login.findViewById<TextView>(R.id.login_name).text = "newcomer"
        login.findViewById<View>(R.id.login_button).performClick()
        // idle runs the posted callbacks, so the save and the login complete.
        idle()

        assertTrue(login.isFinishing)
        assertEquals("newcomer", UserManager(home).user!!.nickName)
        // Exactly one record means signUp added the name once.
        assertEquals(1, LeanCloudObject.STORE["Users"]!!.values.count { it.get("nickName") == "newcomer" })
        assertEquals(home.getString(R.string.welcome_back), ShadowToast.getTextOfLatestToast())
        // The billing dialog outlives the sign-in and hides its login button; dismissing it then
        // reports LOGGED_IN.
        assertTrue(billing.isShowing)
        assertEquals(View.GONE, billing.findViewById<View>(R.id.btn_login).visibility)
        billing.dismiss()
        idle()
        assertEquals(PurchaseState.LOGGED_IN, ended)
    }
}
