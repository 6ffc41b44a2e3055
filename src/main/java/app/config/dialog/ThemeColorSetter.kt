/*
 * Shows a colour picker that starts at the given colour with its editor open. Only the OK button
 * writes: it stores the picked colour as the THEME text colour in InternalConfigs, then closes the
 * picker.
 */
package app.config.dialog

import com.ss.aris.open.console.functionality.ITextureAris
import com.ss.berris.home.Home

import hacker.world.ironman.R

import indi.shinado.piping.config.InternalConfigs

import picker.DialogBuilder

/** Opens the colour picker for the theme colour; OK stores the picked colour. */
class ThemeColorSetter(private val home: Home) {

    fun show(color: Int) {
        DialogBuilder.with(home)
            .initialColor(color)
            .showEditor(true)
            .setPositiveButton(R.string.ok) { dialog, picked, _ ->
                InternalConfigs(home).setTextColor(ITextureAris.ColorType.THEME, picked)
                dialog.dismiss()
            }
            .build()
            .show()
    }
}
