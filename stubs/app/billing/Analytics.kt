/* Stand-in for the analytics service: each event is logged. */
package app.billing

import android.content.Context

import com.ss.common.Logger

object Analytics {

    fun track(context: Context, event: String) {
        Logger.d("Analytics", event)
    }

    fun track(context: Context, name: String, event: String) {
        Logger.d("Analytics", "$name: $event")
    }
}
