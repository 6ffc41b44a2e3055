/*
 * Stand-in for the remote config service: the flags with the values this build runs with. A key
 * that it holds no value for answers the caller's default.
 */
package config

import android.content.Context

class FeatureFlags {

    fun isEnabled(key: String) = FLAGS[key] ?: false

    fun getBoolean(context: Context, key: String, default: Boolean) = FLAGS[key] ?: default

    companion object {
        fun showOriginalPriceKey() = "show_original_price"

        fun showPromotionKey() = "show_promotion"

        fun loginRequiredKey() = "login_required"

        fun vipEnabledKey() = "vip_enabled"

        private val FLAGS = mapOf(
            showOriginalPriceKey() to true,
            showPromotionKey() to true,
            "premium_cancel_btn" to true,
            loginRequiredKey() to false,
            vipEnabledKey() to false
        )
    }
}
