package dialogs

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context

object LoadingDialog {

    /** Shows a progress dialog and answers it, for the caller to dismiss. */
    fun create(context: Context, title: String, message: String): Dialog =
        ProgressDialog.show(context, title, message)
}
