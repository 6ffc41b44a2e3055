/*
 * Shows a premium purchase dialog with a one-off single unlock and a VIP option. It fills prices
 * from a SKU query and starts the purchase through an IBillManager. It then verifies the order,
 * records it remotely and marks the user VIP. The companion launcher loads SKUs first and only
 * then builds the dialog; init lays out the views from dialogName, and show() registers the
 * instance on EventBus so onUserLoggedIn can resume a flow paused by startLogin. Fields carry
 * state between steps: selectedOption picks the SKU, user and promoCode feed the purchase records,
 * and purchaseState is reported to the dismiss callback after the dialog closes.
 */
package app.billing

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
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
import com.ss.berris.saas.LeanCloudQuery
import com.ss.common.Logger
import settings.AppSettings
import settings.BuildInfo
import indi.shinado.piping.account.UserInfo
import indi.shinado.piping.account.UserLoginEvent
import indi.shinado.piping.account.UserManager
import indi.shinado.piping.bill.IBillManager
import indi.shinado.piping.bill.PurchaseItem
import indi.shinado.piping.bill.PurchaseItemCallback
import indi.shinado.piping.bill.SkuItem
import indi.shinado.piping.saas.IFoundCallback
import indi.shinado.piping.saas.ISObject
import indi.shinado.piping.saas.ISucceedCallback
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import dialogs.LoadingDialog
import purchase.PurchaseResult.PurchaseState
import config.FeatureFlags
import verification.PurchaseVerifier
import events.VipStateEvent
import hacker.world.ironman.R

/**
 * All setup runs in init, so a caller only chains setters and calls show(). callback, when given,
 * receives purchase updates and cancellations. It receives onCancelled only if it also implements
 * PurchaseCancelListener.
 */
class BillingDialog(
    activity: Activity,
    private val billingManager: IBillManager,
    private val dialogName: String,
    private val callback: PurchaseItemCallback? = null
) {
    private val baseActivity: Activity
    /**
     * Handler() binds to the looper of the thread that constructs the dialog. Every deferred
     * notification in this class is posted through it, so it runs on a later turn of that loop.
     */
    private val handler = Handler()
    private val userStore: AppSettings
    private var purchaseUrl: String? = null
    private var user: UserInfo? = null
    /**
     * Maps each SKU id to its details from the query in setupViews; a later result with the same
     * id overwrites the earlier one.
     */
    private val skuItems = HashMap<String, SkuItem>()
    /**
     * Set only after checkInvitationCode finds a user with that invitation code. When non-null, it
     * steers a VIP purchase to the discount SKU (unless the promotion has expired) and is written
     * into each purchase record.
     */
    private var promoCode: String? = null
    /**
     * Promotion end in epoch milliseconds, loaded from AppSettings in init; any value earlier than
     * now, including 0, counts as expired.
     */
    private var promotionEndTime = 0L

    private val activity: Activity
    /**
     * Outcome handed to dismissCallback when the dialog closes. It starts at NONE and is
     * overwritten by the purchase, login and failure paths, so the last write before dismissal is
     * what the caller sees.
     */
    private var purchaseState = PurchaseState.NONE
    private var dismissCallback: (PurchaseState) -> Unit = {}
    /**
     * True only for the discount and freePremium names; the VIP card then shows the discount SKU
     * price instead of the VIP price.
     */
    private var discountApplied = false
    private val features = FeatureFlags()
    private val showOriginalPrice: Boolean

    private val showPromotion: Boolean
    private val dialog: Dialog
    /**
     * When true, a VIP purchase by a user without an id is sent to login first.
     */
    private val requiresLogin : Boolean
    /**
     * When true, a verified VIP purchase finishes locally, skipping the purchase record and the
     * remote VIP write.
     */
    private val hasPremiumPref : Boolean
    private val maxRetries = 5
    private var selectedOption = 0 // 0: single, 1: VIP
    /**
     * When true, the single card is greyed out and updateSelection refuses option 0. Several
     * dialog names force it on in setupViews.
     */
    private var premiumUnlocked = BuildInfo.isUnlocked()
    /**
     * Continuation stored by startLogin and run by onUserLoggedIn; a second startLogin replaces
     * the first.
     */
    private var loginCallback: () -> Unit = {}

    init {
        baseActivity = activity
        userStore = AppSettings(activity)
        showOriginalPrice = features.isEnabled(FeatureFlags.showOriginalPriceKey())
        showPromotion = features.isEnabled(FeatureFlags.showPromotionKey())
        requiresLogin = features.isEnabled(FeatureFlags.loginRequiredKey())
        hasPremiumPref = features.isEnabled(FeatureFlags.vipEnabledKey())
        this.activity = activity
        // Only the two preview names get a bottom sheet; every other name, including unknown ones,
        // gets a centred dialog.
        dialog = if ("previewWidget" == dialogName || "previewTheme" == dialogName) {
            BottomSheetDialog(activity, R.style.MGDialog_Translucent)
        } else {
            Dialog(activity, R.style.MGDialog)
        }
        // Must run before setupViews, because the SKU callback and the price labels test
        // isPromotionExpired.
        loadPromotionExpiry()
        setupViews()
        // Unregistering here pairs with the register call in show(). Any exception from it, for
        // example when show() never registered, is swallowed so the dismissal still completes.
        dialog.setOnDismissListener {
            logMessage("dismiss")
            try {
                EventBus.getDefault().unregister(this@BillingDialog)
            } catch (ignored: Exception) {
            }
            // Posted so the dismiss callback runs after the dismissal has finished, carrying
            // whichever purchaseState was set last.
            handler.post { notifyDismissed() }
        }
    }

    /**
     * Binds the layout and tailors the title, subtitle, banner and login link to dialogName. It
     * then styles the two option cards, queries SKU prices asynchronously and wires the buttons. A
     * name that matches no branch keeps the layout defaults.
     */
    private fun setupViews() {
        dialog.setContentView(R.layout.dialog_go_premium_v2)
        dialog.findViewById<View>(R.id.btn_cancel)?.visibility =
            if (features.getBoolean(activity, "premium_cancel_btn", false)) View.VISIBLE else View.GONE
        val btnPromoCode = dialog.findViewById<View>(R.id.btn_promo_code)
        btnPromoCode?.setOnClickListener { showPromoCodeDialog() }
        val tvSubtitle = dialog.findViewById<TextView>(R.id.premium_dialog_subtitle_tv)


        if (dialogName == "unlockWidget") {
            tvSubtitle?.visibility = View.VISIBLE
            tvSubtitle?.setText(R.string.item_locked_content)
        } else if (dialogName == "previewWidget") {
            tvSubtitle?.visibility = View.VISIBLE
            tvSubtitle?.setText(R.string.item_locked_widget)
            dialog.findViewById<View>(R.id.premium_banner)?.visibility = View.GONE
            dialog.findViewById<View>(R.id.btn_login)?.visibility = View.GONE
        } else if (dialogName == "previewTheme") {
            tvSubtitle?.visibility = View.VISIBLE
            tvSubtitle?.setText(R.string.item_locked_content)
            dialog.findViewById<View>(R.id.premium_banner)?.visibility = View.GONE
            dialog.findViewById<View>(R.id.btn_login)?.visibility = View.GONE
        } else if (dialogName == "selectWidget") {
            tvSubtitle?.visibility = View.VISIBLE
            tvSubtitle?.setText(R.string.item_locked_widget)
        } else if (dialogName == "config") {
            // Forces premiumUnlocked, so only the VIP option can be picked.
            premiumUnlocked = true
        } else if (dialogName == "feedAd" || dialogName == "bannerAd" || dialogName == "Ads") {
            premiumUnlocked = true
            val tvTitle = dialog.findViewById<TextView>(R.id.premium_dialog_title_tv)
            tvTitle?.setText(R.string.too_many_ads)
            tvSubtitle?.visibility = View.VISIBLE
            tvSubtitle?.setText(R.string.remove_ads_n_unlock_widget)
        } else if (dialogName == "applyTheme" || dialogName == "configTheme") {
            tvSubtitle?.visibility = View.VISIBLE
            tvSubtitle?.setText(R.string.theme_contains_locked_feature)
        } else if (dialogName == "features") {
            tvSubtitle?.visibility = View.VISIBLE
            tvSubtitle?.setText(R.string.feature_require_premium)
        } else if (dialogName == "tooManyVideos") {
            val tvTitle = dialog.findViewById<TextView>(R.id.premium_dialog_title_tv)
            tvTitle?.setText(R.string.tired_of_videos)
            tvSubtitle?.visibility = View.VISIBLE
            tvSubtitle?.setText(R.string.unlock_widget_promotion)
        } else if (dialogName == "landscape") {
            val ivBanner = dialog.findViewById<ImageView>(R.id.premium_banner)
            ivBanner?.setImageResource(R.drawable.premium_porsche)
            val tvTitle = dialog.findViewById<TextView>(R.id.premium_dialog_title_tv)
            tvTitle?.setText(R.string.car_mode_locked_title)
            tvSubtitle?.visibility = View.VISIBLE
            tvSubtitle?.setText(R.string.car_mode_locked_subtitle)
        } else if ("discount" == dialogName || "freePremium" == dialogName) {
            premiumUnlocked = true
            discountApplied = true
            val tvTitle = dialog.findViewById<TextView>(R.id.premium_dialog_title_tv)
            tvTitle?.setText(R.string.go_premium)
            tvSubtitle?.visibility = View.VISIBLE
            tvSubtitle?.setText(R.string.limited_offer)
        } else if ("premiumPlus" == dialogName) {
            premiumUnlocked = true
        }
        // Lite builds hide the fifth privilege row.
        if (BuildInfo.isLite()) {
            dialog.findViewById<View>(R.id.privilege_5)?.visibility = View.GONE
        }
        dialog.setCanceledOnTouchOutside(true)

        // Runs before the cards are restyled below. Because selectedOption starts at 0, this call
        // is not skipped and paints the VIP card as selected and the privileges as ticked.
        updateSelection(1)
        val singleSelection = dialog.findViewById<CardView>(R.id.premium_selection_single)
        val multipleSelection = dialog.findViewById<CardView>(R.id.premium_selection_multiple)

        multipleSelection?.findViewById<TextView>(R.id.purchase_title)?.setText(R.string.title_subscribe_vip)
        multipleSelection?.findViewById<TextView>(R.id.purchase_desc)?.setText(R.string.access_vip)

        singleSelection?.findViewById<TextView>(R.id.purchase_title)?.setText(R.string.title_subscribe_single)
        // With the single option locked out, its card is greyed, its description reads not
        // applicable, its price is struck through and the first privilege row is hidden.
        if (premiumUnlocked) {
            dialog.findViewById<View>(R.id.privilege_1)?.visibility = View.GONE

            singleSelection?.setCardBackgroundColor(
                activity.resources.getColor(
                    R.color.backgroundDialogDisabled
                )
            )
            singleSelection?.findViewById<TextView>(R.id.purchase_desc)?.setText(R.string.not_applicatable)
            singleSelection?.findViewById<TextView>(R.id.purchase_price)?.paint?.flags = Paint.ANTI_ALIAS_FLAG or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            singleSelection?.findViewById<TextView>(R.id.purchase_desc)?.setText(R.string.access_single)
        }

        // Taps switch the highlighted card unless the build already reports premium. A tap on the
        // single card is also ignored by updateSelection while premiumUnlocked is set.
        val optionSelector = View.OnClickListener { v ->
            if (!BuildInfo.isAlreadyPremium()) {
                if (v.id == R.id.premium_selection_multiple) {
                    updateSelection(1)
                } else {
                    updateSelection(0)
                }
            }
        }

        singleSelection?.setOnClickListener(optionSelector)
        multipleSelection?.setOnClickListener(optionSelector)

        // The single card never shows the original price or promotion rows; only the VIP card can.
        singleSelection?.findViewById<TextView>(R.id.purchase_price_promotion)?.visibility = View.GONE
        singleSelection?.findViewById<TextView>(R.id.purchase_price_original)?.visibility = View.GONE


        // All four SKU ids are queried in one call with a single SKU type.
        val skus = arrayOf(
            SkuIds.singleSku(),
            SkuIds.vipSku(),
            SkuIds.discountSku(),
            SkuIds.promoSku()
        )
        billingManager.querySkuDetails(skus.toList()
            , SkuIds.skuType()
        ) { list: List<SkuItem>? ->
            logMessage("query skus -> " + list?.size)

            // A null list leaves the layout's placeholder prices in place. The map is filled in a
            // first pass so every result is present before any label is changed.
            if (list != null) {
                for (sku in list) {
                    skuItems[sku.sku] = sku
                }

                for (sku in list) {
                    logMessage("sku: " + sku.sku)
                    if (sku.sku == SkuIds.singleSku()) {
                        SkuIds.setSinglePrice(sku.price)
                        // An already premium build keeps the you-are-premium text on the single
                        // card instead of the price.
                        if (!BuildInfo.isAlreadyPremium()) {
                            dialog.findViewById<View>(R.id.premium_selection_single)?.findViewById<TextView>(
                                R.id.purchase_price
                            )?.text = sku.price
                        }
                    } else if (sku.sku == SkuIds.vipSku()) {
                        SkuIds.setVipPrice(sku.price)
                        // The plain VIP price is shown only while the promotion runs and no
                        // discount applies. Otherwise the promo or discount branch owns that
                        // label.
                        if (!isPromotionExpired() && !discountApplied) {
                            dialog.findViewById<View>(R.id.premium_selection_multiple)?.findViewById<TextView>(
                                R.id.purchase_price
                            )?.text = sku.price
                        }
                    } else if (sku.sku == SkuIds.discountSku()) {
                        SkuIds.setDiscountPrice(sku.price)
                        if (discountApplied) {
                            dialog.findViewById<View>(R.id.premium_selection_multiple)?.findViewById<TextView>(
                                R.id.purchase_price
                            )?.text = sku.price
                        }
                    } else if (sku.sku == SkuIds.promoSku()) {
                        SkuIds.setPromoPrice(sku.price)
                        val multSelection = dialog.findViewById<ViewGroup>(R.id.premium_selection_multiple)
                        // Without showOriginalPrice, the original and promotion rows are hidden
                        // and the promo price is never shown.
                        if (showOriginalPrice) {
                            if (multSelection != null) {
                                multSelection.findViewById<TextView>(R.id.purchase_price_original)?.visibility = View.VISIBLE
                                multSelection.findViewById<TextView>(R.id.purchase_price_promotion)?.visibility = View.VISIBLE
                            }
                            // After the promotion ends, the promo SKU price becomes the main VIP
                            // price. This matches onGoPremiumClick, which buys promoSku once the
                            // promotion has expired.
                            if (isPromotionExpired()) {
                                multSelection?.findViewById<TextView>(R.id.purchase_price)?.setText(
                                    sku.price
                                )
                                if (showPromotion && multSelection != null) {
                                    multSelection.findViewById<TextView>(
                                        R.id.purchase_price_promotion
                                    )?.setText(R.string.promotion_is_over)
                                }
                            } else {
                                // While the promotion runs, the promo SKU price fills the
                                // original-price row through the HTML string. If showPromotion is
                                // set, the countdown starts; for the discount name the countdown
                                // extends the promotion instead of ending it.
                                multSelection?.findViewById<TextView>(R.id.purchase_price_original)
                                    ?.setText(
                                        Html.fromHtml(
                                            activity.getString(
                                                R.string.promotion_original_price,
                                                sku.price
                                            )
                                        )
                                    )
                                if (showPromotion) {
                                    startPromotionCountdown(
                                        "discount" == dialogName,
                                        multSelection?.findViewById(R.id.purchase_price_promotion)
                                    )
                                }
                            }
                        } else {
                            multSelection?.findViewById<TextView>(R.id.purchase_price_original)?.visibility = View.GONE
                            multSelection?.findViewById<TextView>(R.id.purchase_price_promotion)?.visibility = View.GONE
                        }
                    }
                }
            }
        }
        // Runs right after the query call. The single card turns grey and reads you-are-premium,
        // and the price branch above leaves it alone.
        if (BuildInfo.isAlreadyPremium()) {
            val premiumSingle = dialog.findViewById<CardView>(R.id.premium_selection_single)
            premiumSingle?.setCardBackgroundColor(Color.GRAY)
            premiumSingle?.findViewById<TextView>(R.id.purchase_price)?.setText(
                R.string.you_are_premium
            )
        }

        dialog.findViewById<View>(R.id.btn_go_premium)?.setOnClickListener { onGoPremiumClick() }
        dialog.findViewById<View>(R.id.btn_cancel)?.setOnClickListener{onCancelClick()}

        // Read once here. onUserLoggedIn replaces it after a login, and hasLoggedInUser, doBill
        // and the remote records all read this field.
        user = UserManager(activity).user
        val tvLogin = dialog.findViewById<TextView>(R.id.btn_login)
        if (user == null) {
            logMessage("user is null")
            tvLogin?.text = Html.fromHtml(activity.getString(R.string.login_if_have_account))
            tvLogin?.visibility = View.VISIBLE
            tvLogin?.setOnClickListener { onLoginClick() }
        } else {
            logMessage("how come user is not null??? " + user!!.nickName)
            tvLogin?.visibility = View.GONE
        }
        Analytics.track(baseActivity, dialogName, "display")
    }

    /**
     * Highlights option 0 (single) or 1 (VIP) and restyles the privilege rows: single strikes them
     * through with crosses, VIP shows white text with ticks. It returns early when the option is
     * already selected and refuses 0 while premiumUnlocked. Example: after init selectedOption is
     * 1; tapping the single card calls this with 0, which sets the button to unlock and crosses
     * out rows 1 onward.
     */
    private fun updateSelection(selection: Int) {
        if (premiumUnlocked && selection == 0) {
            return
        }
        if (selectedOption == selection) return
        val privileges = dialog.findViewById<ViewGroup>(R.id.privilege_group)
        val single = dialog.findViewById<CardView>(R.id.premium_selection_single)
        val multiple = dialog.findViewById<CardView>(R.id.premium_selection_multiple)
        if (selection == 0) {
            dialog.findViewById<TextView>(R.id.btn_go_premium)?.setText(R.string.unlock)
            single?.setCardBackgroundColor(activity.resources.getColor(R.color.blue))
            multiple?.setCardBackgroundColor(
                activity.resources.getColor(
                    R.color.backgroundDialogDescend
                )
            )
        } else {
            dialog.findViewById<TextView>(R.id.btn_go_premium)?.setText(R.string.go_premium)
            single?.setCardBackgroundColor(
                activity.resources.getColor(
                    R.color.backgroundDialogDescend
                )
            )
            multiple?.setCardBackgroundColor(activity.resources.getColor(R.color.blue))
        }
        // Child 0 of the privilege group is skipped. Every later child must be a ViewGroup whose
        // first child is an ImageView and second a TextView, or the casts throw.
        for (i in 1 until (privileges?.childCount ?: 0)) {
            val row = privileges!!.getChildAt(i) as ViewGroup
            val iv = row.getChildAt(0) as ImageView
            val tv = row.getChildAt(1) as TextView
            if (selection == 0) {
                tv.setTextColor(activity.resources.getColor(R.color.gray))
                tv.paint.flags = Paint.ANTI_ALIAS_FLAG or Paint.STRIKE_THRU_TEXT_FLAG
                iv.setImageResource(R.drawable.ic_premium_cross)
            } else {
                tv.setTextColor(activity.resources.getColor(R.color.white))
                tv.paint.flags = 0
                iv.setImageResource(R.drawable.ic_premium_tick)
            }
        }
        // Stored last, so the early return above only skips a selection that was fully applied.
        selectedOption = selection
    }

    private fun onGoPremiumClick() {

        // The type string becomes part of the analytics events, such as startVIP or failedSingle.
        val type = if (selectedOption == 0) "Single" else "VIP"
        Analytics.track(baseActivity, dialogName, "start$type")

        // Single always buys singleSku. For VIP the checks run in order: an expired promotion buys
        // promoSku; then the discount name or an applied promo code buys discountSku; otherwise
        // vipSku. Example: VIP is chosen, the promotion is still running, the name is applyTheme
        // and promoCode is set, so discountSku is bought.
        val sku =
            if (selectedOption == 0) SkuIds.singleSku() else if (isPromotionExpired()) SkuIds.promoSku() else if ("discount" == dialogName) SkuIds.discountSku() else if (promoCode != null) SkuIds.discountSku() else SkuIds.vipSku()

        // Skips the purchase and closes the dialog when the current user is already VIP premium.
        // Otherwise it creates a loading dialog and hands it to PurchaseStartCallback, which
        // dismisses it when the purchase updates or is cancelled. A false return from
        // startPurchase is only tracked as a failure.
        val doBill = {
            val user = getUser2()
            if (user == null || !user.isVIPPremium) {
                val loading = LoadingDialog.create(
                    baseActivity,
                    activity.getString(R.string.purchase_in_progress),
                    activity.getString(R.string.please_wait_until_dismiss)
                )
                if (!billingManager.startPurchase(
                        sku,
                        PurchaseStartCallback(this, type, loading)
                    )
                ) {
                    Analytics.track(baseActivity, dialogName, "failed$type")
                }
            } else {
                //already vip, ignore;
                dismissDialog()
            }
        }
        // Only VIP can require login: a user without an id is sent to LoginActivity when
        // requiresLogin is set, and doBill then runs from onUserLoggedIn. Users with an id, and
        // single purchases, buy at once.
        if (selectedOption == 1) {
            if (hasLoggedInUser()) {
                doBill.invoke()
            } else if (requiresLogin) {
                Analytics.track(baseActivity, dialogName, "login4VIP")
                startLogin(doBill)
            } else {
                doBill.invoke()
            }
        } else {
            doBill.invoke()
        }

    }

    private fun onCancelClick() {
        // Smart cast: onCancelled exists only on PurchaseCancelListener, and it is posted so it
        // runs after this click returns.
        if (callback is PurchaseCancelListener) {
            handler.post { callback.onCancelled() }
        }
        dismissDialog()
    }

    /**
     * After a login, the dialog closes if AppSettings reports premium as synced; otherwise it
     * stays open and shows a welcome toast.
     */
    private fun onLoginClick() {
        val afterLogin = {
            if (userStore.isPremiumSynced) {
                dismissDialog()
            } else {
                Toast.makeText(activity, R.string.welcome_back, Toast.LENGTH_SHORT).show()
            }
        }
        startLogin(afterLogin)
    }

    private fun loadPromotionExpiry() {
        promotionEndTime = userStore.getPromotionEnd()
    }

    /**
     * Strict comparison: an expiry exactly equal to now still counts as running.
     */
    private fun isPromotionExpired(): Boolean {
        return promotionEndTime < System.currentTimeMillis()
    }

    private fun notifyDismissed() {
        dismissCallback(purchaseState)
    }

    /**
     * Opens a separate dialog. Pressing enter checks the trimmed code and closes that dialog at
     * once, without waiting for the lookup result.
     */
    private fun showPromoCodeDialog() {
        val builder = Dialog(activity, R.style.MGDialog)
        builder.setContentView(R.layout.dialog_enter_promo_code)
        builder.show()
        builder.findViewById<View>(R.id.btn_enter_promo).setOnClickListener {
            checkInvitationCode(builder.findViewById<TextView>(R.id.promo_code_input).text.toString().trim())
            builder.dismiss()
        }
    }

    /**
     * Queries users whose invitationCode equals the code; any match accepts it. An empty input is
     * queried as it is. The loading dialog is dismissed on every outcome.
     */
    private fun checkInvitationCode(code: String) {
        //check invitataion code
        val loading = LoadingDialog.create(activity,
            activity.getString(R.string.loading),
            activity.getString(R.string.loading_information))
        loading.show()

        LeanCloudQuery.getUsers().equalTo("invitationCode", code).find(object : IFoundCallback {
            override fun found(objects: List<ISObject?>?) {
                // A null list and an empty list both count as not found.
                if (objects?.isNotEmpty() == true) {
                    promoCode = code
                    showPromoApplied()
                } else {
                    Toast.makeText(activity, R.string.promo_code_not_found, Toast.LENGTH_SHORT)
                        .show()
                }
                loading.dismiss()
            }

            override fun onFailed(e: String) {
                Toast.makeText(activity, R.string.error_retry_again, Toast.LENGTH_SHORT).show()
                loading.dismiss()
            }
        })
    }




    /**
     * Writes the time left to the label and reschedules itself every second on its own Handler
     * while time remains. At zero or below, the discount case moves the in-memory expiry one hour
     * forward; otherwise the label says the promotion is over. The first tick runs synchronously.
     */
    private fun startPromotionCountdown(expiredExtends: Boolean, priceTv: TextView?) {
        val countdownHandler = Handler()
        val countDown: Runnable = object : Runnable {
            override fun run() {
                // The expiry is re-read through getPromotionExpiry on each tick, so a
                // setPromotionExpiry call takes effect on the next tick.
                val countdown = getPromotionExpiry() - System.currentTimeMillis()
                if (countdown > 0) {
                    priceTv?.text =
                        activity.getString(R.string.promotion_ends_in, formatDuration(countdown))
                    countdownHandler.postDelayed(this, 1000)
                } else {
                    if (expiredExtends) {
                        // 1000 * 60 * 60 = 3,600,000 ms, one hour; the Int product fits and is
                        // widened when added to the Long.
                        setPromotionExpiry(getPromotionExpiry() + 1000 * 60 * 60)
                    } else {
                        priceTv?.setText(R.string.promotion_is_over)
                    }
                }
            }
        }
        countDown.run()
    }


    /**
     * Saves one Purchases object holding the user id, SKU, price, state code, promo code, app
     * version, package, order id, token and original SKU. It then reports true or false through
     * callback. A missing user id, promo code or original SKU is stored as an empty string, and
     * the default callback ignores the result.
     */
    private fun savePurchaseRecord(
        bill: PurchaseItem,
        states: Int,
        callback: (Boolean) -> Unit = {}
    ) {
        logMessage("updating purchase record....")
        val purchase = LeanCloudObject()
        purchase.setName("Purchases")
        purchase.put("uId", user?.id ?: "")
        purchase.put("sku", bill.skuId)
        purchase.put("price", bill.price)
        purchase.put("states", states)
        purchase.put("promo", promoCode ?: "")
        // Stored as name(code), for example 2.3.1(231) for versionName 2.3.1 and versionCode 231.
        purchase.put("version", BuildInfo.versionName() + "(" + BuildInfo.versionCode() + ")")
        purchase.put("packageName", activity.packageName)
        purchase.put("orderId", bill.orderId)
        purchase.put("token", bill.token)
        purchase.put("original", userStore.originalSku ?: "")

        logMessage("update purchase: ${user?.id}, ${bill.skuId}")
        purchase.save(object : ISucceedCallback {
            override fun onFail(e: String) {
                logMessage("update purchase failed: $e")
                callback.invoke(false)

            }

            override fun onSucceed(objectId: String) {
                callback.invoke(true)
                logMessage("update purchase succeed")
            }
        })
    }



    /**
     * Marks the user VIP in the remote Users object, then runs postProcess. With no user, it runs
     * postProcess at once. Failures retry recursively with the same loading dialog until
     * handleMaxRetry gives up at retry 5. Calls with retry 0 through 4 fail and retry, and the
     * call with retry 5 fails and stops, so there are at most six attempts. Default arguments are
     * evaluated per call, so the default postProcess closes over the pDialog passed in.
     */
    private fun updateVipState(
        bill: PurchaseItem,
        retry: Int = 0,
        pDialog: Dialog? = LoadingDialog.create(
            baseActivity,
            activity.getString(R.string.loading),
            activity.getString(R.string.writing_purchase_information)
        ),
        postProcess: () -> Unit = {
            purchaseState = PurchaseState.PURCHASED_VIP
            callback?.onPurchasesUpdated(bill)
            pDialog?.dismiss()
            showVipDialog()
        }
    ) {
        logMessage("updateing VIP states")
        if (user == null) {
            postProcess()
            return
        }

        // Only non-single SKUs write the isVIP flag.
        if (bill.skuId != SkuIds.singleSku()) {
            val userObject = LeanCloudObject()
            userObject.setName("Users")
            userObject.setObjectId(user!!.id)
            userObject.put("isVIP", true)
            userObject.save(object : ISucceedCallback {
                override fun onFail(s: String) {
                    logMessage("update purchase failed: $s")
                    Analytics.track(baseActivity, dialogName, "Retry")
                    if (!handleMaxRetry(bill, retry)) {
                        // The recursive call leaves postProcess out, so every retry uses the
                        // default postProcess whatever the first call passed.
                        updateVipState(bill, retry + 1, pDialog)
                        Toast.makeText(
                            activity,
                            activity.getString(
                                R.string.retry_on_failure_to_write_purchase_info,
                                retry
                            ),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        pDialog?.dismiss()
                    }
                }

                override fun onSucceed(s: String) {
                    logMessage("update purchase succeed")
                    postProcess()
                }
            })
        }
    }

    /**
     * Broadcasts VIP true to any EventBus subscriber, separate from this dialog's own login
     * subscription.
     */
    private fun postVipStateEvent() {
        EventBus.getDefault().post(VipStateEvent(true))
    }

    private fun dismissDialog() {
        dialog.dismiss()
    }

    /**
     * Truncates to whole seconds and splits them into hours, minutes and seconds. Example:
     * 3,725,400 ms gives 3725 s, h = 1, m = (3725 - 3600) / 60 = 2, s = 5, so the result is
     * 01:02:05. Hours are not capped, so 125 hours show as 125.
     */
    private fun formatDuration(time: Long): String {
        val totalSec = (time / 1000).toInt()
        val h = totalSec / 3600
        val m = (totalSec - h * 3600) / 60
        val s = totalSec % 60
        return padTwoDigits(h) + ":" + padTwoDigits(m) + ":" + padTwoDigits(s)
    }

    /**
     * Pads only values 0 to 9; values of 10 and above are returned as they are.
     */
    private fun padTwoDigits(i: Int): String {
        return if (i >= 10) "$i" else "0$i"
    }

    /**
     * Reveals both extra rows on the VIP card and fills the original-price row with
     * SkuIds.originalPriceText. It labels the promotion row as promo applied and sets the main
     * price to SkuIds.currentPriceText.
     */
    private fun showPromoApplied() {
        Toast.makeText(activity, R.string.promo_code_applied, Toast.LENGTH_SHORT).show()
        dialog.findViewById<ViewGroup>(R.id.premium_selection_multiple)
            ?.findViewById<TextView>(R.id.purchase_price_original)?.visibility = View.VISIBLE
        dialog.findViewById<ViewGroup>(R.id.premium_selection_multiple)
            ?.findViewById<TextView>(R.id.purchase_price_promotion)?.visibility = View.VISIBLE
        dialog.findViewById<ViewGroup>(R.id.premium_selection_multiple)
            ?.findViewById<TextView>(R.id.purchase_price_original)
            ?.text = Html.fromHtml(activity.getString(R.string.promotion_original_price, SkuIds.originalPriceText()))
        dialog.findViewById<ViewGroup>(R.id.premium_selection_multiple)
            ?.findViewById<TextView>(R.id.purchase_price_promotion)?.setText(R.string.promo_code_applied)
        dialog.findViewById<ViewGroup>(R.id.premium_selection_multiple)
            ?.findViewById<TextView>(R.id.purchase_price)?.text = SkuIds.currentPriceText()
    }


    /**
     * Entry point after the billing manager reports a purchase. It verifies the order id first.
     * Invalid ids end in a failure record and an alert. Valid single purchases are recorded and
     * reported. Valid VIP purchases set local VIP and then continue on one of three paths.
     */
    private fun onPurchaseCompleted(bill: PurchaseItem, pDialog: Dialog) {
        logMessage("onInAppItemPurchased")
        val orderId = bill.orderId
        // On an invalid id, the record is saved with the invalid-id error code and the state
        // becomes failed. The callback is notified on a later turn, and the loading dialog is
        // closed before the alert appears.
        if (!PurchaseVerifier.verifyOrder(orderId)) {
            Analytics.track(baseActivity, dialogName, "invalidOrderId")
            savePurchaseRecord(bill, PurchaseItem.ERROR_CODE_INVALID_ID)
            purchaseState = PurchaseState.PURCHASE_FAILED
            handler.post { notifyPurchaseUpdated(bill) }
            pDialog.dismiss()

            createAlertBuilder()
                .setTitle(R.string.invalid_id)
                .setMessage(R.string.failed_to_purchase_invalid_id)
                .setPositiveButton(
                    R.string.send_email
                ) { dialogInterface, _ ->
                    val intent = Intent(Intent.ACTION_SENDTO)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, "Aris Premium Invalid Order id: " + bill.orderId)
                    intent.putExtra(Intent.EXTRA_TITLE, "Aris Premium Invalid Order Id")
                    intent.data = Uri.parse("mailto:support@mail.example")
                    intent.putExtra(Intent.EXTRA_SUBJECT, "")
                    baseActivity.startActivity(
                        Intent.createChooser(
                            intent,
                            activity.getString(R.string.send_email)
                        )
                    )
                    dialogInterface.dismiss()
                }
                .show()
        } else {
            logMessage("valid")
            // Analytics tag only: subSku maps to Sub, the single SKU to Single, and any other SKU
            // to VIP.
            val btnTag = if (bill.skuId == SkuIds.singleSku()) {
                "Single"
            } else if (bill.skuId == SkuIds.subSku()) {
                "Sub"
            } else {
                "VIP"
            }
            Analytics.track(baseActivity, dialogName, "update$btnTag")

            // The single path saves the record without waiting for the result, closes the loading
            // dialog and sets PURCHASED_SINGLE before notifying the callback.
            if (bill.skuId == SkuIds.singleSku()) {
                logMessage("single")
                savePurchaseRecord(bill, PurchaseItem.CODE_SUCCEED)
                pDialog.dismiss()
                purchaseState = PurchaseState.PURCHASED_SINGLE
                handler.post { notifySingleUpdated(bill) }
                handler.post { onVipDialogShown() }
            } else {
                logMessage("set VIP")
                // VIP is stored locally and broadcast before any remote write, so the local flag
                // is set even if the remote writes later fail.
                userStore.setVip(true)
                handler.post { postVipStateEvent() }

                // Three paths: hasPremiumPref finishes at once. Without a user, the user must log
                // in before the record is written. Otherwise the record is saved and then the VIP
                // state is written.
                if (hasPremiumPref) {
                    purchaseState = PurchaseState.PURCHASED_VIP
                    handler.post { finishVipPurchase(bill, pDialog) }
                } else if (user == null) {
                    handler.post { onLoginForPurchase(bill, pDialog) }
                } else {
                    handler.post { handleLoginPurchase(bill, pDialog) }
                }
            }
        }
    }

    private fun notifySingleUpdated(bill: PurchaseItem) {
        callback?.onPurchasesUpdated(bill)
    }

    private fun notifyPurchaseUpdated(bill: PurchaseItem) {
        callback?.onPurchasesUpdated(bill)
    }

    /**
     * Saves the record first. The VIP write starts only from the save callback, whatever the save
     * result.
     */
    private fun handleLoginPurchase(bill: PurchaseItem, pDialog: Dialog) {
        savePurchaseRecord(bill, PurchaseItem.CODE_SUCCEED) { updateVipState(bill, 0, pDialog) }
    }

    /**
     * For a VIP bought without a user, it asks for login, then saves the record and writes the VIP
     * state through VipSaveCallback. If the login event carries no user, updateVipState finds user
     * null and runs its postProcess directly.
     */
    private fun onLoginForPurchase(bill: PurchaseItem, pDialog: Dialog) {
        val afterLogin = { savePurchaseRecord(bill, PurchaseItem.CODE_SUCCEED, VipSaveCallback(this, bill, pDialog)) }
        startLogin(afterLogin)
    }

    /**
     * Used when hasPremiumPref is set: purchaseState was already set to VIP by the caller, and the
     * remote writes are skipped.
     */
    private fun finishVipPurchase(bill: PurchaseItem, pDialog: Dialog) {
        callback?.onPurchasesUpdated(bill)
        pDialog.dismiss()
        showVipDialog()
    }

    private fun onVipDialogShown() {
    }

    /**
     * Shows a non-cancellable congratulation dialog whose button opens the premium page, then
     * closes this billing dialog. Closing it fires the dismiss listener, which reports
     * purchaseState.
     */
    private fun showVipDialog() {
        Analytics.track(baseActivity, dialogName, "displayVIPDialog")
        val hurray = Dialog(activity, R.style.MGDialog)
        hurray.setContentView(R.layout.dialog_became_vip)
        hurray.setCancelable(false)
        hurray.show()
        hurray.findViewById<View>(R.id.btn_cta).setOnClickListener {
            PurchaseVerifier.openPremiumPage(activity)
            hurray.dismiss()
        }
        PurchaseVerifier.fit(hurray)
        dismissDialog()
    }

    /**
     * Stores the continuation before opening LoginActivity. It runs when onUserLoggedIn receives
     * the login event, which reaches this instance only while it is registered, between show() and
     * dismissal.
     */
    private fun startLogin(afterLogin : ()-> Unit) {
        loginCallback = afterLogin
        val intent = Intent(activity, LoginActivity::class.java)
        activity.startActivity(intent)
    }

    /**
     * False for no user, a null id or an empty id.
     */
    private fun hasLoggedInUser(): Boolean {
        return user?.id?.isNotEmpty() == true
    }

    private fun createAlertBuilder(): AlertDialog.Builder {
        return AlertDialog.Builder(
            activity,
            R.style.Base_Theme_AppCompat_Dialog
        )
    }

    private fun logMessage(msg: String) {
        Logger.d("BillingDialog", msg)
    }


    /**
     * Runs the stored continuation whether or not the event carries a user. With a user, it hides
     * the login link and sets the state to VIP if the user is premium or VIP premium, else
     * LOGGED_IN. It replaces user before the continuation so the continuation sees the new
     * account.
     */
    @Subscribe
    fun onUserLoggedIn(eventEmpty: UserLoginEvent) {
        if (eventEmpty.user != null) {
            dialog.findViewById<View?>(R.id.btn_login)?.visibility = View.GONE
            purchaseState = if (eventEmpty.user.isPremium || eventEmpty.user.isVIPPremium) {
                PurchaseState.PURCHASED_VIP
            } else {
                PurchaseState.LOGGED_IN
            }
            user = eventEmpty.user
            loginCallback()
        } else {
            loginCallback()
        }

    }

    /**
     * Returns false below maxRetries so the caller retries. At the limit it marks the purchase
     * failed, notifies the callback with code -203 on a later turn and closes the billing dialog.
     * It then shows an alert offering an email report and returns true.
     */
    private fun handleMaxRetry(bill: PurchaseItem, retry: Int): Boolean {
        if (retry >= maxRetries) {
            Analytics.track(baseActivity, dialogName, "MaxRetry")
            purchaseState = PurchaseState.PURCHASE_FAILED
            handler.post { notifyPurchaseFailed(bill) }
            dismissDialog()

            createAlertBuilder()
                .setTitle(R.string.failed)
                .setMessage(R.string.failed_to_write_purchase_info)
                .setPositiveButton(
                    R.string.send_email
                ) { dialogInterface: DialogInterface, _: Int ->
                    val intent = Intent(
                        Intent.ACTION_SENDTO
                    )
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, "Error message: [max retry reached]")
                    intent.putExtra(Intent.EXTRA_TITLE, "Aris Premium Error in purchasing VIP")
                    intent.data = Uri.parse("mailto:support@mail.example")
                    intent.putExtra(Intent.EXTRA_SUBJECT, "")
                    activity.startActivity(
                        Intent.createChooser(
                            intent,
                            activity.getString(R.string.send_email)
                        )
                    )
                    dialogInterface.dismiss()
                }
                .show()
            return true
        }
        return false
    }

    /**
     * Reports the failed write as a cancellation with code -203 and the bill.
     */
    private fun notifyPurchaseFailed(bill: PurchaseItem) {
        callback?.onPurchaseCancelled(bill, -203)
    }

    /**
     * Accessors expose the dialog's collaborators and state to code outside this class.
     */
    fun getBaseActivity(): Activity {
        return baseActivity
    }

    fun getUserStore(): AppSettings{
        return userStore
    }

    fun getBillingManager(): IBillManager {
        return billingManager
    }

    fun getCallback(): PurchaseItemCallback? {
        return callback
    }

    fun getName(): String {
        return dialogName
    }

    fun getPromotionExpiry(): Long {
        return promotionEndTime
    }

    /**
     * Changes only the in-memory expiry. The countdown and price checks read it, while AppSettings
     * keeps its stored value.
     */
    fun setPromotionExpiry(expiry : Long) {
        promotionEndTime = expiry
    }

    /**
     * Returns the current user, which doBill checks for existing VIP status just before each
     * purchase.
     */
    fun getUser2(): UserInfo? {
        return user
    }

    /**
     * Chainable setter, used by showWithUrl before show().
     */
    fun setPurchaseUrl(url: String): BillingDialog {
        purchaseUrl = url
        return this
    }

    fun setPurchaseState(state: PurchaseState) {
        purchaseState = state
    }

    /**
     * Chainable. The callback runs after each dismissal, posted by the dismiss listener with the
     * last purchaseState.
     */
    fun setDismissCallback(callback: (PurchaseState) -> Unit): BillingDialog {
        dismissCallback = callback
        return this
    }

    /**
     * Registers on EventBus only after the dialog shows. If showing throws, the exception is
     * swallowed and the instance stays unregistered, so login events do not reach it.
     */
    fun show() {
        logMessage("show")
        try {
            dialog.show()
            EventBus.getDefault().register(this)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Callers that implement this also learn when the cancel button closes the dialog without a
     * purchase.
     */
    interface PurchaseCancelListener : PurchaseItemCallback {
        fun onCancelled()
    }

    /**
     * Carries the billing manager's purchase result back into the dialog. A null item only
     * dismisses the loading dialog. A real item goes to onPurchaseCompleted, which takes over
     * dismissing it.
     */
    private class PurchaseStartCallback(
        val dialog: BillingDialog,
        val type: String,
        val loading: Dialog
    ) : PurchaseItemCallback {
        override fun onPurchasesUpdated(item: PurchaseItem?) {
            if (item == null) {
                loading.dismiss()
                return
            }
            dialog.onPurchaseCompleted(item, loading)
        }

        /**
         * A cancelled purchase sets the failed state, closes the loading dialog and forwards the
         * error code unchanged to the outer callback.
         */
        override fun onPurchaseCancelled(item: PurchaseItem?, error: Int) {
            dialog.logMessage("purchase $type cancelled: $error")
            dialog.purchaseState = PurchaseState.PURCHASE_FAILED
            loading.dismiss()
            dialog.callback?.onPurchaseCancelled(item, error)
        }
    }

    /**
     * Save callback for the login-then-purchase path. It ignores whether the record was saved and
     * always starts updateVipState at retry 0 with the same loading dialog.
     */
    private class VipSaveCallback(
        val dialog: BillingDialog,
        val bill: PurchaseItem,
        val loading: Dialog
    ) : (Boolean) -> Unit {
        override fun invoke(saved: Boolean) {
            dialog.updateVipState(bill, 0, loading)
        }
    }

    /**
     * Dismisses the loading dialog and reports PURCHASE_FAILED once; clearing the callback makes
     * any later error only dismiss.
     */
    private class SkuLoadFailure(
        val loading: Dialog,
        var callback: ((PurchaseState) -> Unit)?
    ) : ShowError {
        override fun onError(error: Int) {
            loading.dismiss()
            callback?.invoke(PurchaseState.PURCHASE_FAILED)
            callback = null
        }
    }

    /**
     * Entry points that load SKUs through a SkuLoader before the dialog exists. The same loader is
     * passed in as the IBillManager, so the dialog's SKU query and purchase go through it.
     */
    companion object Launcher {
        fun show(
            activity: Activity,
            name: String,
            callback: (PurchaseState) -> Unit = {}) {
            Logger.d("PluginV2", "show -> $name")

            val dialog = LoadingDialog.create(
                activity,
                activity.getString(R.string.loading),
                activity.getString(R.string.please_wait)
            )
            // The dialog is built only from the success lambda; the loaded list itself is ignored.
            val skuLoader = SkuLoader(activity)
            skuLoader.load(
                activity,
                { _: List<SkuItem?>? ->
                    try {
                        // If building or showing throws, the stack trace is printed and the
                        // loading dialog is not dismissed.
                        BillingDialog(activity, skuLoader, name, null).setDismissCallback(callback)
                            .show()
                        dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                },
                SkuLoadFailure(dialog, callback)
                )

        }

        /**
         * Same flow as show(), but stores url on the dialog and requires the dismiss callback.
         */
        fun showWithUrl(
            activity: Activity,
            name: String,
            url: String,
            callback: (PurchaseState) -> Unit) {

            val dialog = LoadingDialog.create(
                activity,
                activity.getString(R.string.loading),
                activity.getString(R.string.please_wait)
            )
            val skuLoader = SkuLoader(activity)
            skuLoader.load(
                activity,
                { _: List<SkuItem?>? ->
                    try {
                        BillingDialog(activity, skuLoader, name, null)
                            .setPurchaseUrl(url)
                            .setDismissCallback(callback)
                            .show()
                        dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                },
                SkuLoadFailure(dialog, callback)
                )

        }

    }
}
