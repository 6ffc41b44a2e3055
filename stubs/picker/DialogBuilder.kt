/*
 * Stand-in for the colour-picker library that the settings dialogs are written for, which no
 * registry here serves: an editor that holds the colour as #AARRGGBB beside a swatch of it. OK hands
 * on the typed colour; text that is no colour hands on the initial colour.
 */
package picker

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

class DialogBuilder private constructor(private val context: Context) {

    private var color = Color.WHITE
    private var showEditor = false
    private var positiveText = 0
    private var onPositive: ((DialogInterface, Int, Array<Int>) -> Unit)? = null

    fun initialColor(color: Int) = apply { this.color = color }

    fun showEditor(show: Boolean) = apply { showEditor = show }

    fun setPositiveButton(text: Int, listener: (DialogInterface, Int, Array<Int>) -> Unit) = apply {
        positiveText = text
        onPositive = listener
    }

    fun build(): Dialog {
        val swatch = View(context)
        swatch.setBackgroundColor(color)
        val editor = EditText(context)
        editor.setText(String.format("#%08X", color))
        // With showEditor(false) this stub gives the user no way to change the colour, so OK
        // always hands on the initial colour, unlike a colour-picker library's dialog, where the
        // user can still pick a colour without the text editor.
        editor.visibility = if (showEditor) View.VISIBLE else View.GONE
        editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = swatch.setBackgroundColor(parse(editor))
        })
        val layout = LinearLayout(context)
        layout.addView(swatch, LinearLayout.LayoutParams(SWATCH_SIZE, SWATCH_SIZE))
        layout.addView(editor, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val builder = AlertDialog.Builder(context).setView(layout)
        onPositive?.let { listener ->
            builder.setPositiveButton(positiveText) { dialog, _ ->
                val picked = parse(editor)
                listener(dialog, picked, arrayOf(picked))
            }
        }
        return builder.create()
    }

    private fun parse(editor: EditText) =
        try {
            Color.parseColor(editor.text.toString().trim())
        } catch (e: RuntimeException) {
            color
        }

    companion object {
        private const val SWATCH_SIZE = 96

        fun with(context: Context) = DialogBuilder(context)
    }
}
