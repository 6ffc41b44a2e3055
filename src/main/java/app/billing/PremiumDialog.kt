/*
 * Shows the premium purchase dialog, either as a two-card choice between PLUS (single card) and
 * VIP (multiple card) or, for a synced premium user opening "premiumPlus", as an upgrade screen.
 * Construction builds the dialog, reads feature flags and the saved promotion end, lays out the
 * views and fills prices later from an asynchronous SKU query. The purchase button picks a SKU,
 * makes sure the user is logged in where required, and starts billing. A completed purchase has
 * its order id checked, is stored locally and may be written to server records with retries.
 * purchaseResult gathers the outcome and is passed to the dismiss callback once the dialog closes.
 */
package app.billing

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Handler
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ss.berris.accounts.LoginActivity
import com.ss.berris.saas.LeanCloudObject
import com.ss.common.Logger

import hacker.world.ironman.R

import indi.shinado.piping.account.UserInfo
import indi.shinado.piping.account.UserLoginEvent
import indi.shinado.piping.account.UserManager
import indi.shinado.piping.bill.IBillManager
import indi.shinado.piping.bill.PurchaseItem
import indi.shinado.piping.bill.PurchaseItemCallback
import indi.shinado.piping.bill.SkuItem
import indi.shinado.piping.saas.ISucceedCallback

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import config.FeatureFlags
import dialogs.LoadingDialog
import events.RefreshEvent
import purchase.PurchaseResult.PurchaseState
import settings.AppSettings
import settings.BuildInfo
import verification.PurchaseVerifier

/**
 * name picks the dialog kind, the layout and the texts, and chooses between some SKUs; callback,
 * when given, is told about purchase updates, cancellations and, if it is a
 * PurchaseDismissListener, the cancel button.
 */
class PremiumDialog(val activity: Activity,
                    val billingManager: IBillManager,
                    val name: String,
                    val callback: PurchaseItemCallback? = null) {

    private val context = activity
    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog, so every
     * callback posted through it runs there after the current work ends.
     */
    private val handler = Handler()
    val premiumStore = AppSettings(activity)

    /**
     * Built while the properties are initialised, before the init block, and reads the constructor
     * property name; every findViewById in this class goes through this one dialog.
     */
    private val dialog: Dialog = makeDialog()
    private val settings = FeatureFlags()
    /**
     * Count of server write retries after the first attempt; see handleMaxRetry.
     */
    private val maxRetry = 5

    /**
     * These four flags are read once at construction, so a flag change only takes effect for a
     * newly built dialog.
     */
    private val showOriginalPrice: Boolean = settings.isEnabled(FeatureFlags.showOriginalPriceKey())
    private val showPromotion = settings.isEnabled(FeatureFlags.showPromotionKey())
    private val loginRequired = settings.isEnabled(FeatureFlags.loginRequiredKey())
    private val vipEnabled = settings.isEnabled(FeatureFlags.vipEnabledKey())
    /**
     * Keyed by SKU id and filled from the query results; onUpgradeSkuDetails reads prices back out
     * of it.
     */
    private val skuDetails = hashMapOf<String, SkuItem>()
    /**
     * Set from UserManager in initViews and replaced in onUserLoggedIn; a null value means
     * purchases go through login or skip the server user update.
     */
    var userInfo: UserInfo? = null
        private set

    /**
     * Epoch milliseconds; the default 0 counts as an expired promotion, because 0 is less than the
     * current time.
     */
    var promotionEndTime = 0L

    // run when the login screen reports back through onUserLoggedIn
    private var pendingLoginAction: () -> Unit = {}

    /**
     * 0 selects the PLUS card, 1 the VIP card; onGoPremiumClick maps the value to a SKU.
     */
    private var selectedOption = 0
    /**
     * Set before the SKU query for "discount" and "freePremium", so onSkuDetails shows the
     * discount price in place of the VIP price.
     */
    private var isDiscounted = false

    /**
     * Last outcome seen; its value at dismiss time is what dismissCallback receives.
     */
    var purchaseResult = PurchaseState.NONE

    /**
     * Property initialisers and init blocks run in the order they are written, so dismissCallback
     * and url, declared further down, are not yet assigned while this block runs; code called from
     * here must not read them.
     */
    init {
        loadPromotionEnd()
        initViews()
        dialog.setOnDismissListener {
            onDismiss()
        }
    }

    /**
     * The two preview names get a bottom sheet; every other name gets a plain dialog with the
     * MGDialog style.
     */
    private fun makeDialog() =
            if(name == "previewWidget" || name == "previewTheme"){
                BottomSheetDialog(activity, R.style.MGDialog_Translucent)
            }else {
                Dialog(activity, R.style.MGDialog)
            }

    /**
     * Runs on every dismissal, whether from the cancel button, a finished purchase or the user,
     * and ends the EventBus subscription that show() started.
     */
    private fun onDismiss() {
        log("dismiss")
        try {
            EventBus.getDefault().unregister(this)
        }catch (e: Exception){}
        // Posted so that the callback runs after the dismissal has finished, and reads
        // purchaseResult at that later moment.
        handler.post { dismissCallback(purchaseResult) }
    }

    /**
     * Failure handler for SkuLoader in showPremium: it closes the loading dialog and reports
     * PURCHASE_FAILED to the dismiss callback.
     */
    private class ShowFailed(val dialog: Dialog, var pendingAction: ((PurchaseState) -> Unit)?): ShowError{
        override fun onError(error: Int) {
            dialog.dismiss()
            pendingAction?.invoke(PurchaseState.PURCHASE_FAILED)
            // Cleared after the first call, so a second error does not report the failure again.
            pendingAction = null
        }
    }

    /**
     * Same behaviour as ShowFailed, used by showWithUrl.
     */
    private class ShowUrlFailed(val dialog: Dialog, var pendingAction: ((PurchaseState) -> Unit)?): ShowError{
        override fun onError(error: Int) {
            dialog.dismiss()
            pendingAction?.invoke(PurchaseState.PURCHASE_FAILED)
            pendingAction = null
        }
    }

    /**
     * Turns the save result into a Boolean; the action runs on failure as well as on success, so
     * callers that ignore the flag carry on either way.
     */
    private class SaveRecordCallback(val action: (Boolean) -> Unit): ISucceedCallback{
        override fun onFail(message: String?) {
            action(false)
        }

        override fun onSucceed(objectId: String?) {
            action(true)
        }
    }

    /**
     * Receives billing results for one purchase attempt; dialog is the loading dialog that
     * launchPurchase opened.
     */
    private class StartPurchaseCallback(val premiumDialog: PremiumDialog, val dialog: Dialog?) : PurchaseItemCallback{
        override fun onPurchaseCancelled(item: PurchaseItem?, error: Int) {
            premiumDialog.log("purchase cancelled: $error")
            // Recorded before dismissing so that the dismiss callback sees the failure.
            premiumDialog.purchaseResult = PurchaseState.PURCHASE_FAILED

            dialog?.dismiss()
            premiumDialog.callback?.onPurchaseCancelled(item, error)
        }

        override fun onPurchasesUpdated(item: PurchaseItem?) {
            // A null item only closes the loading dialog and leaves purchaseResult as it was.
            if(item == null) {
                dialog?.dismiss()
                return
            }
            // A non-null item requires the loading dialog; with a null dialog the !! throws.
            premiumDialog.onPurchased(item, this.dialog!!)
        }
    }

    /**
     * The Runnable runs once straight away and then reposts itself on a new Handler every second
     * while time remains; timeOver is true only for the "discount" dialog.
     */
    private fun startCountdown(timeOver: Boolean, textView: TextView?){
        Handler().run{
            object : Runnable {
                override fun run() {
                    // Example: an end time 3,725,000 ms from now shows "01:02:05" through
                    // formatDuration.
                    val remains = promotionEndTime - System.currentTimeMillis()
                    if(remains>0){
                        textView?.text = context.getString(R.string.promotion_ends_in, formatDuration(remains))
                        postDelayed(this, 1000)
                    }else if(timeOver){
                        // the discount offer is extended by one hour once it runs out
                        promotionEndTime += (60*60*1000)
                    }else {
                        // Reached when the promotion has ended and no extension applies.
                        textView?.setText(R.string.promotion_is_over)
                    }
                }
            }.run()
        }
    }

    /**
     * Dismissing fires the listener set in init, so onDismiss and the dismiss callback follow.
     */
    private fun dismissDialog(){
        dialog.dismiss()
    }

    /**
     * Writes one "Purchases" record with the purchase details and the given state code, then
     * passes the save result to afterSaved.
     */
    private fun savePurchase(item: PurchaseItem, code: Int, afterSaved: (Boolean) -> Unit = {}) {
        log("updating purchase r....")
        val r = LeanCloudObject()
        r.setName("Purchases")
        // Falls back to an empty id when no user is known.
        r.put("uId", userInfo?.id?:"")
        r.put("sku", item.skuId)
        r.put("price", item.price)
        r.put("states", code)
        r.put("version", BuildInfo.appVersion())
        r.put("packageName", context.packageName)
        r.put("orderId", item.orderId)
        r.put("original", premiumStore.originalSku?: "")

        log("update purchase: ${userInfo?.id}, ${item.skuId}")

        // The save is asynchronous; afterSaved runs from its callback, not before this method
        // returns.
        r.save(SaveRecordCallback(afterSaved))
    }

    /**
     * Shows the success dialog, then dismisses the premium dialog, which in turn triggers the
     * dismiss callback.
     */
    private fun showVipDialog() {
        Analytics.track(activity, name, "displayVIPDialog")

        val dialog = Dialog(context, R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_became_vip)
        dialog.show()

        PurchaseVerifier.fit(dialog)
        dismissDialog()
    }

    /**
     * Marks the logged-in user as VIP, and as PLUS for the PLUS SKU, on the server. The default
     * dialog is a new loading dialog made at call time; the default onDone, which may read that
     * dialog because parameters earlier in the list are in scope, sets PURCHASED_VIP, notifies the
     * callback and shows the VIP dialog.
     */
    private fun updateVipStates(item: PurchaseItem, retry: Int=0,
                                dialog: Dialog? = LoadingDialog.create(
                                    activity,
                                    context.getString(R.string.loading),
                                    context.getString(R.string.writing_purchase_information)
                                                    ),
                                onDone: () -> Unit = {
                                    purchaseResult = PurchaseState.PURCHASED_VIP
                                    callback?.onPurchasesUpdated(item)
                                    dialog?.dismiss()
                                    showVipDialog()
                                }) {

        log("updateing VIP states")

        // Without a user there is no record to update, so the success path runs at once.
        if(userInfo == null) {
            onDone()
            return
        }

        val r = LeanCloudObject()
        r.setName("Users")

        r.setObjectId(userInfo!!.id)
        r.put("isVIP", true)

        if(item.skuId == SkuIds.plusSku()) {
            r.put("isPLUS", true)
        }

        r.save(object: ISucceedCallback {
            override fun onFail(message: String?) {
                log("update purchase failed: $message")

                Analytics.track(activity, name, "Retry")

                // Retries run at once, with no delay, and pass on the same dialog. Trace: attempts
                // with retry 0 to 4 fail and recurse; the attempt with retry 5 fails,
                // handleMaxRetry(5) returns true, and the chain stops after six writes.
                if(!handleMaxRetry(item, retry)){
                    updateVipStates(item, retry + 1, dialog)

                    Toast.makeText(
                        context,
                        context.getString(
                            R.string.retry_on_failure_to_write_purchase_info,
                            retry
                        ), Toast.LENGTH_LONG
                                  ).show()
                } else {
                    // Once the limit is reached, handleMaxRetry has already reported the failure,
                    // so only the loading dialog is closed here.
                    dialog?.dismiss()
                }
            }

            override fun onSucceed(objectId: String?) {
                log("update purchase succeed")
                onDone()
            }
        })
    }

    private fun isTooManyVideos() = name == "tooManyVideos"

    /**
     * Pads to at least two digits: 7 gives "07", 12 gives "12", 100 stays "100".
     */
    private fun twoDigits(n: Int): String = if(n >= 10) "$n" else "0$n"


    /**
     * Runs the action at once for a user with a non-empty id, or when login is not required;
     * otherwise opens the login screen and runs the action from onUserLoggedIn.
     */
    private fun makeSureLoggedIn(action: () -> Unit) {
        return if (userInfo != null && !userInfo!!.id.isNullOrEmpty()) {
            action()
        } else if(loginRequired){
            Analytics.track(activity, name, "login4VIP")
            login(action)
        }else {
            action()
        }
    }

    private fun createAlertBuilder() = AlertDialog.Builder(context, R.style.Base_Theme_AppCompat_Dialog)

    /**
     * Every purchase goes through makeSureLoggedIn, so with loginRequired set the billing flow
     * starts only after the login event.
     */
    private fun launchPurchase(sku: String) {
        makeSureLoggedIn {
            // A user who is already VIP premium is not charged again; the dialog just closes.
            if(userInfo != null &&  userInfo!!.isVIPPremium){
                dismissDialog()
            }else {
                val dialog = LoadingDialog.create(activity, context.getString(R.string.purchase_in_progress), context.getString(R.string.please_wait_until_dismiss))
                // startPurchase returns false when the flow could not start; that case is only
                // tracked.
                if(!billingManager.startPurchase(sku, StartPurchaseCallback(this, dialog))){
                    Analytics.track(activity, name, "failed")
                }
            }
        }
    }

    /**
     * Lays out the two-card screen, adapts the texts to name, hooks up the clicks and starts the
     * price query whose results arrive in onSkuDetails.
     */
    private fun setupPremiumLayout() {
        setLayout(R.layout.dialog_go_premium_v3)

        val backButton = dialog.findViewById<View>(R.id.btn_cancel)

        // The cancel button is hidden unless the "premium_cancel_btn" flag is on.
        if(settings.getBoolean(context, "premium_cancel_btn", false)){
            backButton?.visibility = View.VISIBLE
        }else{
            backButton?.visibility = View.GONE
        }

        // Defaults to the VIP card; only "premiumPlus" preselects PLUS.
        var firstSelected = 1

        val subTitleView = dialog.findViewById<TextView>(R.id.premium_dialog_subtitle_tv)
        when(name) {
            "unlockWidget" -> {
                firstSelected = 1
                subTitleView?.visibility = View.VISIBLE
                subTitleView?.setText(R.string.item_locked_content)
            }
            "previewWidget" -> {
                firstSelected = 1
                subTitleView?.visibility = View.VISIBLE
                subTitleView?.setText(R.string.item_locked_widget)
                dialog.findViewById<View>(R.id.premium_banner)?.visibility = View.GONE
                dialog.findViewById<View>(R.id.btn_login)?.visibility = View.GONE
            }
            "previewTheme" -> {
                firstSelected = 1
                subTitleView?.visibility = View.VISIBLE
                subTitleView?.setText(R.string.item_locked_content)
                dialog.findViewById<View>(R.id.premium_banner)?.visibility = View.GONE
                dialog.findViewById<View>(R.id.btn_login)?.visibility = View.GONE
            }
            "selectWidget" -> {
                firstSelected = 1
                subTitleView?.visibility = View.VISIBLE
                subTitleView?.setText(R.string.item_locked_widget)
            }
            "config" -> {
                firstSelected = 1
            }
            "feedAd", "bannerAd", "Ads" -> {
                dialog.findViewById<TextView>(R.id.premium_dialog_title_tv)?.setText(R.string.too_many_ads)
                subTitleView?.visibility = View.VISIBLE
                subTitleView?.setText(R.string.remove_ads_n_unlock_widget)
            }
            "applyTheme", "configTheme" -> {
                subTitleView?.visibility = View.VISIBLE
                subTitleView?.setText(R.string.theme_contains_locked_feature)
            }
            "features" -> {
                subTitleView?.visibility = View.VISIBLE
                subTitleView?.setText(R.string.feature_require_premium)
            }
            "tooManyVideos" -> {
                val titleTextView = dialog.findViewById<TextView>(R.id.premium_dialog_title_tv)
                titleTextView?.setText(R.string.tired_of_videos)
                subTitleView?.visibility = View.VISIBLE
                subTitleView?.setText(R.string.unlock_widget_promotion)
            }
            "landscape" -> {
                val img = dialog.findViewById<ImageView>(R.id.premium_banner)
                img?.setImageResource(R.drawable.premium_porsche)

                val titleTextView = dialog.findViewById<TextView>(R.id.premium_dialog_title_tv)
                titleTextView?.setText(R.string.car_mode_locked_title)

                subTitleView?.visibility = View.VISIBLE
                subTitleView?.setText(R.string.car_mode_locked_subtitle)
            }
            "premiumPlus" -> {
                firstSelected = 0
            }
            "discount", "freePremium" -> {
                isDiscounted = true

                dialog.findViewById<TextView>(R.id.premium_dialog_title_tv)?.setText(R.string.go_premium)
                subTitleView?.visibility = View.VISIBLE
                subTitleView?.setText(R.string.limited_offer)
            }
        }

        // Only controls cancelling by touching outside the dialog.
        setCancelable(true)
        // Since selectedOption starts at 0, selectOption(0) returns without painting and the cards
        // keep the colours of the layout.
        selectOption(firstSelected)

        val single = dialog.findViewById<CardView>(R.id.premium_selection_single)
        val multiple = dialog.findViewById<CardView>(R.id.premium_selection_multiple)

        multiple?.findViewById<TextView>(R.id.purchase_title)?.setText(R.string.title_subscribe_vip)
        multiple?.findViewById<TextView>(R.id.purchase_desc)?.setText(R.string.access_vip)

        single?.findViewById<TextView>(R.id.purchase_title)?.setText(R.string.title_subscribe_plus)
        single?.findViewById<TextView>(R.id.purchase_desc)?.setText(R.string.access_plus)

        val listener = View.OnClickListener { view ->
            onSelectionClick(view)
        }

        single?.setOnClickListener(listener)
        multiple?.setOnClickListener(listener)

        // The PLUS card never shows promotion or original prices.
        single?.findViewById<TextView>(R.id.purchase_price_promotion)?.visibility = View.GONE
        single?.findViewById<TextView>(R.id.purchase_price_original)?.visibility = View.GONE

        if(isPromotionExpired()) {
            single?.findViewById<TextView>(R.id.purchase_price_original)?.visibility = View.GONE
        }

        // The result list may cover any subset of these four SKUs; onSkuDetails ignores ids it
        // does not know.
        val skuList = listOf(SkuIds.vipSku(), SkuIds.discountSku(), SkuIds.plusSku(), SkuIds.promoSku())
        billingManager.querySkuDetails(skuList, SkuIds.skuType()) { list ->
            onSkuDetails(list)
        }

        dialog.findViewById<View>(R.id.btn_go_premium)?.setOnClickListener { view ->
            onGoPremiumClick(view)
        }
    }

    /**
     * Ignored when BuildInfo reports the app as already premium; the multiple card selects VIP,
     * any other view selects PLUS.
     */
    private fun onSelectionClick(view: View) {
        if(!BuildInfo.isAlreadyPremium()){
            if(view.id == R.id.premium_selection_multiple){
                selectOption(1)
            }else{
                selectOption(0)
            }
        }
    }

    /**
     * Stores every result first, then writes prices into the cards; a null list changes nothing.
     */
    private fun onSkuDetails(list: List<SkuItem>?) {
        log("query skus -> " + list?.size)
        if(list != null) {
            for (item in list) {
                skuDetails[item.sku] = item
            }

            for (item in list) {
                log("sku: " + item.sku)
                val multiple = dialog.findViewById<View>(R.id.premium_selection_multiple)
                val single = dialog.findViewById<View>(R.id.premium_selection_single)

                when(item.sku){
                    // The plain VIP price is shown only while a promotion is running and no
                    // discount applies; otherwise the promo or discount SKU fills the VIP card.
                    SkuIds.vipSku() -> {
                        if (!isPromotionExpired() && !isDiscounted){
                            multiple?.run{
                                val priceTV = findViewById<TextView>(R.id.purchase_price)
                                priceTV?.text = item.price
                            }
                        }
                    }
                    // The price is saved in SkuIds even when it is not displayed here.
                    SkuIds.discountSku() -> {
                        SkuIds.setDiscountPrice(item.price)

                        if (isDiscounted){
                            multiple?.run{
                                findViewById<TextView>(R.id.purchase_price)?.text = item.price
                            }
                        }
                    }
                    SkuIds.plusSku() -> {
                        single?.run{
                            findViewById<TextView>(R.id.purchase_price)?.text = item.price
                        }
                    }
                    // After the promotion ends, the VIP card shows the promo SKU price, which is
                    // also the SKU that onGoPremiumClick buys then; while it runs, that price
                    // appears as the original price next to the countdown.
                    SkuIds.promoSku() -> {
                        SkuIds.setPromoPrice(item.price)

                        if(isPromotionExpired()) {
                            multiple?.run{
                                findViewById<TextView>(R.id.purchase_price)?.text = item.price

                                if(showPromotion) {
                                    findViewById<TextView>(R.id.purchase_price_promotion)?.setText(R.string.promotion_is_over)
                                }
                            }
                        } else {
                            if (showOriginalPrice) {
                                multiple?.findViewById<TextView>(R.id.purchase_price_original)
                                    ?.setText(Html.fromHtml(context.getString(R.string.promotion_original_price, item.price)))
                            }

                            if(showPromotion && !isTooManyVideos()) {
                                // The countdown is not started for "tooManyVideos", and the
                                // one-hour extension only applies to "discount".
                                startCountdown(name == "discount", multiple?.findViewById(R.id.purchase_price_promotion))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the selected card and the promotion state to a SKU and starts the purchase.
     */
    private fun onGoPremiumClick(view: View) {
        val type = if(selectedOption == 0) "PLUS" else "VIP"

        Analytics.track(activity, name, "start$type")

        // Example: a "discount" dialog with VIP selected and a promotion still running buys
        // discountSku; after the promotion has ended the same case buys promoSku; with PLUS
        // selected it is always plusSku.
        val sku = if(selectedOption == 0){
            SkuIds.plusSku()
        }else {
            if(isPromotionExpired()) {
                SkuIds.promoSku()
            }else {
                when(name) {
                    "discount" -> {
                        SkuIds.discountSku()
                    }
                    else -> SkuIds.vipSku()
                }
            }
        }

        launchPurchase(sku)
    }

    /**
     * The upgrade screen is used only for "premiumPlus" with a synced premium; every other case
     * builds the two-card screen.
     */
    private fun initViews() {
        if(name != "premiumPlus" || !premiumStore.isPremiumSynced) {
            Analytics.track(context, "start_go")
            setupPremiumLayout()
        }else{
            Analytics.track(context, "start_up")
            setupUpgradePlan()
        }

        // Set after either layout is built, so in the upgrade layout it replaces the cancel
        // listener that setupUpgradePlan set, and both layouts cancel through onCancelClick.
        dialog.findViewById<View>(R.id.btn_cancel)?.setOnClickListener { view ->
            onCancelClick(view)
        }

        // Read after the layout is built, so setupPremiumLayout runs while userInfo is still null.
        userInfo = UserManager(context).user

        val loginButton = dialog.findViewById<TextView>(R.id.btn_login)

        // The login link is shown only when no user is stored.
        if(userInfo == null) {
            log("user is null")
            loginButton?.text = Html.fromHtml(context.getString(R.string.login_if_have_account))
            loginButton?.visibility = View.VISIBLE
            loginButton?.setOnClickListener { view ->
                onLoginClick(view)
            }

        } else {
            log("how come user is not null??? ${userInfo!!.nickName}")
            loginButton?.visibility = View.GONE
        }

        Analytics.track(activity, name, "display")
    }

    /**
     * After the login event, a synced premium just closes the dialog; otherwise a welcome toast
     * appears and the dialog stays open.
     */
    private fun onLoginClick(view: View) {
        login {
            if (premiumStore.isPremiumSynced) {
                dismissDialog()
            } else {
                Toast.makeText(context, R.string.welcome_back, Toast.LENGTH_SHORT).show()
            }

        }
    }

    /**
     * The smart cast on callback works because it is a val; onDismissed is posted, so it runs
     * after the dismissal.
     */
    private fun onCancelClick(view: View) {
        if (callback is PurchaseDismissListener) {
            handler.post {
                callback.onDismissed()
            }
        }
        dismissDialog()
    }

    /**
     * Copies the stored end time once; later changes, such as the countdown extension, live only
     * in this dialog.
     */
    private fun loadPromotionEnd() {
        promotionEndTime = premiumStore.promotionEnd
    }

    /**
     * Upgrade screen: queries the PLUS and upgrade prices and buys the upgrade SKU from the
     * button.
     */
    private fun setupUpgradePlan() {
        setLayout(R.layout.dialog_go_premium_upgrade_plan)

        dialog.findViewById<View>(R.id.btn_cancel)?.setOnClickListener { view ->
            onUpgradeCancelClick(view)
        }

        val skuList = listOf(SkuIds.plusSku(), SkuIds.plusUpgradeSku())
        billingManager.querySkuDetails(skuList, SkuIds.skuType()) { list ->
            onUpgradeSkuDetails(list)
        }

        dialog.findViewById<View>(R.id.btn_go_premium)?.setOnClickListener { view ->
            onPlusClick(view)
        }
    }

    private fun onUpgradeCancelClick(view: View) {
        dismissDialog()
    }

    /**
     * Fills the subtitle with the upgrade price first and the PLUS price second, both looked up in
     * skuDetails.
     */
    private fun onUpgradeSkuDetails(list: List<SkuItem>?) {
        log("query skus -> " + list?.size)
        if(list != null) {
            for (item in list) {
                skuDetails[item.sku] = item
            }

            val tv = dialog.findViewById<TextView>(R.id.premium_dialog_subtitle_tv)
            tv?.setText(context.getString(R.string.go_premium_upgrade_plan_content, skuDetails[SkuIds.plusUpgradeSku()]?.price, skuDetails[SkuIds.plusSku()]?.price))
        }
    }

    private fun onPlusClick(view: View) {
        Analytics.track(activity, name, "startPLUS_")
        launchPurchase(SkuIds.plusUpgradeSku())
    }

    /**
     * "tooManyVideos" never counts as expired; for other names the promotion has ended once the
     * end time is in the past.
     */
    private fun isPromotionExpired(): Boolean = if (isTooManyVideos()) false else promotionEndTime < System.currentTimeMillis()


    private fun log(s: String){
        Logger.d("BillingDialog", s)
    }

    /**
     * Only one action is pending at a time; a second call replaces the first. The action runs only
     * if show() has registered this object with EventBus, since the result arrives as a
     * UserLoginEvent.
     */
    private fun login(onDone: () -> Unit){
        pendingLoginAction = onDone

        context.startActivity(Intent(context, LoginActivity::class.java))
    }

    /**
     * Returns false while retry is below maxRetry. At the limit it marks the purchase as failed,
     * posts a cancellation to the callback, closes the premium dialog and offers an email alert,
     * then returns true so the caller stops retrying.
     */
    private fun handleMaxRetry(item: PurchaseItem, retry: Int): Boolean {
        if(retry >= maxRetry) {
            Analytics.track(activity, name, "MaxRetry")

            purchaseResult = PurchaseState.PURCHASE_FAILED
            handler.post { callback?.onPurchaseCancelled(item, -203) }
            dismissDialog()

            createAlertBuilder()
                .setTitle(R.string.failed)
                .setMessage(R.string.failed_to_write_purchase_info)
                .setPositiveButton(R.string.send_email) { di, _ ->
                    val intent = Intent(Intent.ACTION_SENDTO)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, "Error message: [max retry reached]")
                    intent.putExtra(Intent.EXTRA_TITLE, "Aris Premium Error in purchasing VIP")
                    intent.data = Uri.parse("mailto:support@mail.example")
                    intent.putExtra(Intent.EXTRA_SUBJECT, "")
                    val chooser = Intent.createChooser(intent, context.getString(R.string.send_email))
                    context.startActivity(chooser)

                    di.dismiss()
                }
                .show()

            return true
        }

        return false
    }

    /**
     * Splits milliseconds into hours, minutes and seconds; hours are not wrapped at 24, and the
     * milliseconds below one second are dropped.
     */
    private fun formatDuration(millisecond: Long): String{
        val total = (millisecond/1000).toInt()
        val hours = total/3600

        val minutes = (total - hours*3600)/60
        val sec = total % 60
        return "${twoDigits(hours)}:${twoDigits(minutes)}:${twoDigits(sec)}"
    }


    /**
     * Checks the order id first; an invalid id records the error and shows an alert, while a valid
     * id sets the local VIP and PLUS flags and then takes one of three paths.
     */
    private fun onPurchased(item: PurchaseItem, dialog: Dialog) {
        log("onInAppItemPurchased")

        val orderId = item.orderId
        if(!PurchaseVerifier.verifyOrder(orderId)) {
            Analytics.track(activity, name, "invalidOrderId")

            // The error record is saved without a follow-up action.
            savePurchase(item, PurchaseItem.ERROR_CODE_INVALID_ID)

            purchaseResult = PurchaseState.PURCHASE_FAILED
            // The callback gets onPurchasesUpdated even on this failure path; purchaseResult
            // carries the failure.
            handler.post { callback?.onPurchasesUpdated(item) }
            dialog.dismiss()
            createAlertBuilder()
                    .setTitle(R.string.invalid_id)
                    .setMessage(R.string.failed_to_purchase_invalid_id)
                    .setPositiveButton(R.string.send_email) { di, _ ->
                        val intent = Intent(Intent.ACTION_SENDTO)
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_TEXT, "Aris Premium Invalid Order id: ${orderId}")
                        intent.putExtra(Intent.EXTRA_TITLE, "Aris Premium Invalid Order Id")
                        intent.data = Uri.parse("mailto:support@mail.example")
                        intent.putExtra(Intent.EXTRA_SUBJECT, "")
                        val chooser = Intent.createChooser(intent, context.getString(R.string.send_email))
                        activity.startActivity(chooser)

                        di.dismiss()
                    }
                    .show()
        } else {
            log("valid")

            val type = if(item.skuId == SkuIds.plusSku()) "PLUS" else "VIP"
            Analytics.track(activity, name, "update$type")

            log("set VIP")

            // Local flags are set before any server write, so the purchase is recorded on the
            // device even if the server update later fails.
            premiumStore.setVip(true)
            if(item.skuId == SkuIds.plusSku()){
                premiumStore.setPlus(true)
            }

            // Posted so that listeners refresh after the current callback ends.
            handler.post {
                EventBus.getDefault().post(RefreshEvent(true))
            }

            // With vipEnabled the purchase finishes locally with no server record; without it a
            // missing user is asked to log in first, and a known user goes straight to the server
            // writes.
            if(vipEnabled) {
                purchaseResult = PurchaseState.PURCHASED_VIP
                handler.post {
                    callback?.onPurchasesUpdated(item)
                    dialog.dismiss()
                    showVipDialog()
                }
            }else if(userInfo == null) {
                handler.post { loginThenPurchase(item, dialog) }
            }else{
                handler.post { savePurchaseAfterLogin(item, dialog) }
            }
        }
    }

    /**
     * The purchase record is saved first, and the VIP update follows whatever the save result was.
     */
    private fun savePurchaseAfterLogin(item: PurchaseItem, dialog: Dialog) {
        savePurchase(item, PurchaseItem.CODE_SUCCEED) {
            updateVipStates(item, 0, dialog)
        }
    }

    /**
     * Same writes as savePurchaseAfterLogin, but started from the login event, so userInfo is set
     * by then when login succeeds.
     */
    private fun loginThenPurchase(item: PurchaseItem, dialog: Dialog) {
        login {
            savePurchase(item, PurchaseItem.CODE_SUCCEED) {
                updateVipStates(item, 0, dialog)
            }
        }
    }

    /**
     * Paints the chosen card blue and restyles the privilege rows: PLUS shows ticks in white text,
     * VIP shows crosses with struck-through gray text.
     */
    private fun selectOption(option: Int) {
        if(selectedOption == option){
            return
        }

        val privileges = dialog.findViewById<ViewGroup>(R.id.privilege_group)
        val single = dialog.findViewById<CardView>(R.id.premium_selection_single)
        val multiple = dialog.findViewById<CardView>(R.id.premium_selection_multiple)

        if(option == 0){
            single?.setCardBackgroundColor(context.resources.getColor(R.color.blue))
            multiple?.setCardBackgroundColor(context.resources.getColor(R.color.backgroundDialogDescend))
        }else{
            single?.setCardBackgroundColor(context.resources.getColor(R.color.backgroundDialogDescend))
            multiple?.setCardBackgroundColor(context.resources.getColor(R.color.blue))
        }

        // the first two children are not privilege rows
        for (i in 2 until (privileges?.childCount?:0)) {
            // Each row from index 2 on must be a ViewGroup with an ImageView first and a TextView
            // second, or the casts throw.
            val row = privileges!!.getChildAt(i) as ViewGroup
            val img = row.getChildAt(0) as ImageView
            val tv = row.getChildAt(1) as TextView

            if(option == 0) {
                tv.setTextColor(context.resources.getColor(R.color.white))
                // Flags 0 also clears anti-aliasing, which the VIP branch sets together with the
                // strike-through.
                tv.paint.setFlags(0)
                img.setImageResource(R.drawable.ic_premium_tick)
            }else{
                tv.setTextColor(context.resources.getColor(R.color.gray))
                tv.paint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG)
                img.setImageResource(R.drawable.ic_premium_cross)
            }
        }

        // Stored last, so the early return above compares with the option that was actually
        // painted.
        selectedOption = option
    }

    private fun noOp() {
    }

    private fun setCancelable(cancelable: Boolean){
        dialog.setCanceledOnTouchOutside(cancelable)
    }

    /**
     * The default is an empty action, which applies when setDismissCallback is never called.
     */
    private var dismissCallback: (PurchaseState) -> Unit = {}

    private fun setLayout(layoutId: Int) {
        dialog.setContentView(layoutId)
    }

    private var url: String? = null

    /**
     * Returns this so that calls can be chained, as in showWithUrl.
     */
    fun setUrl(url: String): PremiumDialog {
        this.url = url
        return this
    }

    /**
     * Registration follows show(), so if show() throws, the dialog is not subscribed and login
     * results are not delivered.
     */
    fun show() {
        log("show")
        try {
            dialog.show()
            EventBus.getDefault().register(this)
        } catch (e: Exception) {

        }
    }

    /**
     * The pending action runs whether or not the event carries a user.
     */
    @Subscribe
    fun onUserLoggedIn(event: UserLoginEvent){
        if(event.user != null) {
            dialog.findViewById<View>(R.id.btn_login)?.visibility = View.GONE

            // A user who is already premium or VIP counts as PURCHASED_VIP; any other user as
            // LOGGED_IN.
            purchaseResult = if(!event.user.isPremium && !event.user.isVIPPremium) PurchaseState.LOGGED_IN else PurchaseState.PURCHASED_VIP
            userInfo = (event.user)

            pendingLoginAction()
        }else{
            pendingLoginAction()
        }
    }

    /**
     * Returns this so that it can be chained after the constructor and before show().
     */
    fun setDismissCallback(dismissCallback: (PurchaseState) -> Unit): PremiumDialog{
        this.dismissCallback = dismissCallback

        return this
    }

    companion object {
        /**
         * Loads SKU data first, then builds and shows the dialog on success; a failure closes the
         * loading dialog and reports PURCHASE_FAILED through dismissCallback.
         */
        fun showPremium(activity: Activity, name: String, dismissCallback: (PurchaseState) -> Unit) {
            val loadingDialog = LoadingDialog.create(activity, activity.getString(R.string.loading), activity.getString(R.string.please_wait))
            val billHelper = SkuLoader(activity)
            billHelper.load(activity, { _ ->
                try {
                    // Exceptions from building or showing are only printed.
                    PremiumDialog(activity, billHelper, name).setDismissCallback(dismissCallback).show()
                    loadingDialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, ShowFailed(loadingDialog, dismissCallback))

        }

        /**
         * Same flow as showPremium, with url stored on the dialog before it is shown.
         */
        fun showWithUrl(activity: Activity, name: String, url: String, dismissCallback: (PurchaseState) -> Unit) {
            val loadingDialog = LoadingDialog.create(activity, activity.getString(R.string.loading), activity.getString(R.string.please_wait))
            val billHelper = SkuLoader(activity)
            billHelper.load(activity, { _ ->
                try {
                    PremiumDialog(activity, billHelper, name).setUrl(url).setDismissCallback(dismissCallback).show()
                    loadingDialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, ShowUrlFailed(loadingDialog, dismissCallback))

        }
    }

    /**
     * A callback that implements this interface is also told when the user taps the cancel button.
     */
    interface PurchaseDismissListener: PurchaseItemCallback{
        fun onDismissed()
    }
}
