package verification

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.WindowManager

object PurchaseVerifier {

    // A Google Play order id, with an optional renewal suffix ("..0", "..1", ...)
    private val ORDER_ID = Regex("GPA\\.\\d{4}-\\d{4}-\\d{4}-\\d{5}(\\.\\.\\d+)?")

    fun verifyOrder(orderId: String?): Boolean = orderId != null && ORDER_ID.matches(orderId)

    /** Opens this app's page in the store. */
    fun openPremiumPage(activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
    }

    /** Sizes a shown dialog's window to the screen's width. */
    fun fit(dialog: Dialog) {
        dialog.window?.setLayout(
            dialog.context.resources.displayMetrics.widthPixels,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
    }
}
