/*
 * Opens a list of two settings pages on the given Home. Index 0 opens the main settings dialog,
 * and any other index opens the keyboard settings dialog, each built anew.
 */
package config

import androidx.appcompat.app.AlertDialog

import app.config.dialog.KeyboardConfigDialog
import app.config.dialog.MainConfigDialog

import com.ss.berris.home.Home

import hacker.world.ironman.R

/** The list of settings pages that the dialogs' "more" button opens. */
object ConfigDialogs {

    fun show(home: Home) {
        AlertDialog.Builder(home)
            .setItems(arrayOf(home.getString(R.string.config), home.getString(R.string.config_keyboard))) { _, which ->
                if (which == 0) MainConfigDialog(home).show() else KeyboardConfigDialog(home).show()
            }
            .show()
    }
}
