package app

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.ss.berris.home.Home
import com.ss.berris.saas.LeanCloudObject

import hacker.world.ironman.R

import indi.shinado.piping.account.UserInfo
import indi.shinado.piping.account.UserManager
import indi.shinado.piping.saas.ISucceedCallback

import org.greenrobot.eventbus.Subscribe
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// What the tests share: the app started as Android starts it, and the screens read and touched as
// a user would.

fun launchHome(): Home = Robolectric.buildActivity(Home::class.java).setup().get()

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The row of a settings dialog that shows this title. */
fun Dialog.row(title: Int): View {
    idle()
    val rows = findViewById<RecyclerView>(R.id.recyclerView)
    return (0 until rows.childCount).map { rows.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.config_title).text == context.getString(title) }
}

fun Dialog.click(id: Int) = findViewById<View>(id).performClick()

fun Dialog.text(id: Int, card: Int = View.NO_ID): String {
    idle()
    val parent = if (card == View.NO_ID) window!!.decorView else findViewById<View>(card)
    return parent.findViewById<TextView>(id).text.toString()
}

/** Picks an item of a list dialog (the settings list, an options chooser). */
fun Dialog.pick(index: Int) {
    val list = (this as AlertDialog).listView
    list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
}

/** Types a colour into the colour picker that shows and presses OK. */
fun pickColour(colour: String) {
    val picker = latestDialog() as android.app.AlertDialog
    picker.window!!.decorView.find(EditText::class.java)!!.setText(colour)
    picker.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
}

fun <T : View> View.find(type: Class<T>): T? {
    if (type.isInstance(this)) return type.cast(this)
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(type)?.let { return it }
    return null
}

/** A user of the cloud's (of no cloud record, when that is null), signed in on this device. */
fun signIn(context: Context, name: String, cloudRecord: Map<String, Any>? = mapOf()): String {
    val record = LeanCloudObject()
    record.setName("Users")
    record.put("nickName", name)
    cloudRecord?.forEach { (key, value) -> record.put(key, value) }
    if (cloudRecord != null) record.save(object : ISucceedCallback {
        override fun onSucceed(objectId: String?) {}
        override fun onFail(message: String?) = throw AssertionError(message)
    })
    val id = record.objectId ?: "$name-not-in-the-cloud"
    UserManager(context).user = UserInfo(id, name, false, false)
    return id
}

/** Records every event posted on EventBus while it is registered. */
class PostedEvents {
    val events = ArrayList<Any>()

    @Subscribe
    fun onEvent(event: Any) {
        events.add(event)
    }
}
